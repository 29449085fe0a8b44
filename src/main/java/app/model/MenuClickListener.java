/*
 * Click handler that routes a list position by action: 0 selects a template, 1 opens details, and
 * any other value switches to template mode before selecting.
 */
package app.model;

import android.view.View;

import ru.dorsaza.app.MainActivity;

public final class MenuClickListener implements View.OnClickListener
{
    public final int action;
    public final MainActivity activity;
    public final int position;

    public MenuClickListener(MainActivity a, int position, int action)
    {
        this.action = action;
        activity = a;
        this.position = position;
    }

    @Override
    public final void onClick(View v)
    {
        switch (action) {
        case 0: {
            activity.selectTemplate(position);
            return;
        }

        case 1: {
            activity.showDetails(position);
            return;
        }

        default: {
            // The mode is switched first, so the selection happens with template mode already set.
            activity.setMode("templates");
            activity.selectTemplate(position);
        }
        }
    }
}
