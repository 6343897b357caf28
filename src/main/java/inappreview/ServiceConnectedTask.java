/*
 * Runs on the client's handler after the service connects. It stores the service interface, runs
 * the post-connect hook and clears the binding flag, then runs every queued task and empties the
 * queue.
 */
package inappreview;

import android.os.IBinder;

import java.util.List;

final class ServiceConnectedTask extends TaskRunnable {

    final IBinder binder;

    final ServiceConnectionImpl connection;

    ServiceConnectedTask(ServiceConnectionImpl connection, IBinder binder) {
        this.connection = connection;
        this.binder = binder;
    }

    @Override
    public final void execute() {
        ReviewServiceClient.setService(connection.manager, ReviewServiceStub.asInterface(binder));
        ReviewServiceClient.afterServiceConnected(connection.manager);
        ReviewServiceClient.setBinding(connection.manager, false);
        // Queued tasks see the service because it is stored before the loop. The list is cleared
        // only after iterating, so it is never modified during the loop.
        for (Runnable runnable : (List<Runnable>) ReviewServiceClient.getPendingTasks(connection.manager)) {
            runnable.run();
        }
        ReviewServiceClient.getPendingTasks(connection.manager).clear();
    }

}
