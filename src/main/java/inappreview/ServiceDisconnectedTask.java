/*
 * Runs on the client's handler after the service disconnects. It runs the post-disconnect hook
 * first, while the service is still stored, and then drops the service and clears the binding
 * flag.
 */
package inappreview;

final class ServiceDisconnectedTask extends TaskRunnable {

    final ServiceConnectionImpl connection;

    ServiceDisconnectedTask(ServiceConnectionImpl connection) {
        this.connection = connection;
    }

    @Override
    public final void execute() {
        ReviewServiceClient.afterServiceDisconnected(connection.manager);
        ReviewServiceClient.setService(connection.manager, null);
        ReviewServiceClient.setBinding(connection.manager, false);
    }

}
