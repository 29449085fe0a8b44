/*
 * Applies a fetched Account to MainActivity. Both modes call applyAccountState with the same
 * payload, so the mode value does not change the behavior.
 */
package app.model;

import ru.dorsaza.app.MainActivity;

public final class MainTask implements Runnable {
    public final int mode;

    public final MainActivity activity;

    public final Account payload;


    public MainTask(MainActivity activity, Account payload, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                activity.applyAccountState(payload);
                return;
            default:
                activity.applyAccountState(payload);
                return;
        }
    }
}
