/*
 * Runs a media job chosen by mode. Modes 0 and 1 decode a bitmap from a Uri and post the result to
 * the main handler, or an update task on IOException; both are tagged with id. The two modes
 * differ only in the numeric codes passed to the posted tasks. Any other mode points a VideoView
 * at a raw resource.
 */
package app.model;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.widget.VideoView;

import java.io.IOException;

import ru.dorsaza.app.MainActivity;

public final class MediaLoadTask implements Runnable
{
    public final int mode;
    public final MainActivity activity;
    public final Object target;
    public final int id;

    public MediaLoadTask(MainActivity a, Object t, int i, int mode)
    {
        this.mode = mode;
        activity = a;
        target = t;
        id = i;
    }

    @Override
    public final void run()
    {
        switch (mode) {
        case 0: {
            Uri uri = (Uri)target;
            Handler handler = activity.mainHandler;
            try {
                Bitmap bitmap = activity.decodeBitmap(uri);
                handler.post(new BitmapResultTask(activity, id, bitmap, 1));
            } catch (IOException exception) {
                // Only IOException is caught; other exceptions from decoding propagate out of
                // run().
                handler.post(new MainUpdateRunnable(activity, id, 2));
            }
            return;
        }
        case 1: {
            Uri uri = (Uri)target;
            Handler handler = activity.mainHandler;
            try {
                Bitmap bitmap = activity.decodeBitmap(uri);
                handler.post(new BitmapResultTask(activity, id, bitmap, 0));
            } catch (IOException exception) {
                handler.post(new MainUpdateRunnable(activity, id, 1));
            }
            return;
        }
        default: {
            // id здесь — идентификатор raw-ресурса с видео
            VideoView view = (VideoView)target;
            view.setVideoURI(Uri.parse("android.resource://" + activity.getPackageName() + "/" + id));
        }
        }
    }
}
