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
        // The default action switches to "templates" before selecting, so the selection applies in
        // that mode.
        switch (action) {
        case 0: {
            MainActivity mainActivity = activity;
            int templateIndex = position;
            mainActivity.selectTemplate(templateIndex);
            return;
        }

        case 1: {
            MainActivity mainActivity = activity;
            int templateIndex = position;
            mainActivity.showDetails(templateIndex);
            return;
        }

        default: {
            MainActivity mainActivity = activity;
            int templateIndex = position;
            mainActivity.setMode("templates");
            mainActivity.selectTemplate(templateIndex);
        }
        }
    }
}
