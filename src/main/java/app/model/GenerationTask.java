package app.model;

import android.graphics.Bitmap;
import android.os.Handler;

import ru.dorsaza.app.MainActivity;

/**
 * Runs requestAiImage and posts either the bitmap or the error to the main handler. All UI changes
 * happen in the posted tasks.
 */
public final class GenerationTask implements Runnable {
    public final ShareRequest photo;
    public final ApiResult session;
    public final ApiResult fallbackSession;
    public final String outputName;
    public final String successTitle;
    public final String successMessage;

    public final MainActivity activity;


    public GenerationTask(MainActivity activity, ShareRequest photo, ApiResult session,
                          ApiResult fallbackSession, String outputName,
                          String successTitle, String successMessage) {
        this.activity = activity;
        this.photo = photo;
        this.session = session;
        this.fallbackSession = fallbackSession;
        this.outputName = outputName;
        this.successTitle = successTitle;
        this.successMessage = successMessage;
    }

    @Override
    public final void run() {
        Handler handler = activity.mainHandler;
        try {
            Bitmap result = activity.requestAiImage(photo, session, fallbackSession, outputName);
            handler.post(new GenerateTask(activity, result, successTitle, successMessage, photo, 0));
        } catch (Exception error) {
            handler.post(new ErrorPostTask(activity, error, 0));
        }
    }
}
