/*
 * Runs the account fetch and posts the outcome back through the activity's main handler: the
 * fetched account on success, or a numbered UI task on each kind of failure.
 */
package app.model;

import android.os.Handler;

import ru.dorsaza.app.MainActivity;

public final class AccountRefreshTask implements Runnable {
    public final MainActivity activity;
    public final boolean reconcilePayment;

    public AccountRefreshTask(MainActivity a, boolean r) {
        activity = a;
        reconcilePayment = r;
    }

    @Override
    public final void run() {
        Handler handler = activity.mainHandler;
        try {
            Account account = activity.session.fetchAccount(activity.authToken, reconcilePayment);
            handler.post(new MainTask(activity, account, 1));
        } catch (HttpException error) {
            // A 401 means the stored token was rejected, so it is cleared from storage and from
            // memory before the UI is told; other HTTP codes leave the token in place.
            if (error.code == 401) {
                activity.accountStore.clearToken();
                activity.authToken = "";
                handler.post(new MainUiTask(activity, 15));
            } else handler.post(new MainUiTask(activity, 16));
        } catch (Exception error) {
            handler.post(new MainUiTask(activity, 17));
        }
    }
}
