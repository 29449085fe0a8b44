/*
 * Click handler that passes its stored string to MainActivity, calling setMode for mode 0 and
 * setCategory for any other mode.
 */
package app.model;

import android.view.View;

import ru.dorsaza.app.MainActivity;

public final class MainActionListener implements View.OnClickListener {

    public final int mode;
    public final MainActivity activity;
    public final String value;

    public MainActionListener(MainActivity activity, String value, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.value = value;
    }

    @Override
    public final void onClick(View v) {
        // Every mode other than 0, not just 1, routes to setCategory.
        switch (mode) {
            case 0:
                activity.setMode(value);
                break;
            default:
                activity.setCategory(value);
                break;
        }
    }
}
