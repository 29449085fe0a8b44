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
        String category_name;
        // Mode 0 passes value to setMode. Every other mode treats value as a category name for
        // setCategory.
        switch (mode) {
            case 0:
                MainActivity activity = this.activity;
                String category = value;
                String[][] raw = activity.templateCategories;
                activity.setMode(category);
                break;
            default:
                activity = this.activity;
                category_name = value;
                raw = activity.templateCategories;
                activity.setCategory(category_name);
                break;
        }
    }
}
