/*
 * Long-press handler that opens details for a fixed position and returns true, so the long press
 * is consumed.
 */
package app.model;

import android.view.View;

import ru.dorsaza.app.MainActivity;

public final class LongClickListener implements View.OnLongClickListener
{
    public final MainActivity activity;
    public final int position;

    public LongClickListener(MainActivity a, int p)
    {
        activity = a;
        position = p;
    }

    @Override
    public final boolean onLongClick(View v)
    {
        activity.showDetails(position);
        return true;
    }
}
