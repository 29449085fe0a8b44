/*
 * Mirrors a SeekBar into the activity. On each progress change it stores progress plus 5 in
 * sliderValue, then calls onSliderChanged with whether the user made the move.
 */
package app.model;

import android.widget.SeekBar;

import ru.dorsaza.app.MainActivity;

public final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    public final MainActivity activity;

    public SeekBarListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The offset shifts the range, so progress 0 gives 5 and progress 10 gives 15.
        activity.sliderValue = progress + 5;
        activity.onSliderChanged(fromUser);
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {}

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {}
}
