/*
 * Binder connection callbacks for the review client. Instead of doing the work inline, they post
 * connect and disconnect tasks to the client's handler, so the state changes those tasks make
 * happen on the handler's thread.
 */
package inappreview;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class ServiceConnectionImpl implements ServiceConnection {

    final ReviewServiceClient manager;

    ServiceConnectionImpl(ReviewServiceClient manager, ServiceCallbackImpl callback) {
        this.manager = manager;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        ReviewServiceClient.getLogger(manager).debug("ServiceConnectionImpl.onServiceConnected(%s)", name);
        manager.getHandler().post(new ServiceConnectedTask(this, binder));
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // Logs the component name, then leaves clearing the client state to
        // ServiceDisconnectedTask.
        ReviewServiceClient.getLogger(manager).debug("ServiceConnectionImpl.onServiceDisconnected(%s)", name);
        manager.getHandler().post(new ServiceDisconnectedTask(this));
    }

}
