/*
 * Delivers a decoded bitmap into MainActivity, either as the source photo (mode 0) or as the
 * reference image (any other mode). A result whose request id no longer matches the activity's
 * current sequence counter is stale and is recycled instead of shown.
 */
package app.model;

import android.graphics.Bitmap;

import ru.dorsaza.app.MainActivity;

public final class BitmapResultTask implements Runnable {
    public final int mode;

    public final MainActivity activity;
    public final int requestId;

    public final Bitmap bitmap;


    public BitmapResultTask(MainActivity activity, int requestId, Bitmap bitmap, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.requestId = requestId;
        this.bitmap = bitmap;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                // A mismatch means a newer load has started since this one. No field will hold
                // this bitmap, so its pixels are freed.
                if (requestId != activity.loadSequence) {
                    bitmap.recycle();
                    return;
                }
                activity.sourceBitmap = bitmap;
                // A new source photo invalidates the earlier result, output file and shown item.
                activity.resultBitmap = null;
                activity.outputFile = null;
                activity.shownItem = null;
                activity.statusText.setText("Фото загружено · выберите сценарий и стиль");
                // The preview is redrawn only after the earlier result fields are cleared, so it
                // shows the new photo alone.
                activity.refreshPreview();
                return;
            }
            default: {
                // This check compares against referenceLoadSequence, not loadSequence.
                if (requestId != activity.referenceLoadSequence) {
                    bitmap.recycle();
                    return;
                } else {
                    activity.referenceBitmap = bitmap;
                    // Unlike mode 0, this path sets the reference preview directly and leaves the
                    // result and output fields unchanged.
                    activity.referencePreview.setImageBitmap(bitmap);
                    activity.statusText.setText("Образец загружен · можно создавать фото");
                    return;
                }
            }
        }
    }
}
