/*
 * Disconnects from the review service if one is stored. It unbinds the connection and clears the
 * binding, service and connection state.
 */
package inappreview;

final class UnbindTask extends TaskRunnable {

    final ReviewServiceClient manager;

    UnbindTask(ReviewServiceClient manager) {
        this.manager = manager;
    }

    @Override
    public final void execute() {
        // With no stored service nothing is unbound, but finishUnbind still runs.
        if (ReviewServiceClient.getService(manager) != null) {
            ReviewServiceClient.getLogger(manager).debug("Unbind from service.");
            ReviewServiceClient.getContext(manager).unbindService(ReviewServiceClient.getConnection(manager));
            ReviewServiceClient.setBinding(manager, false);
            ReviewServiceClient.setService(manager, null);
            ReviewServiceClient.setConnection(manager, null);
        }
        ReviewServiceClient.finishUnbind(manager);
    }

}
