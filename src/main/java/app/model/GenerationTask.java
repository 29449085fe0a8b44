/*
 * Requests an AI image from MainActivity for one request, pack, options and prompt, then hands the
 * outcome back through the activity's mainHandler. Success posts a GenerateTask with the bitmap,
 * file name, folder and request; any exception posts an ErrorPostTask, so follow-up work runs
 * through that handler, not in this run method.
 */
package app.model;

import android.graphics.Bitmap;
import android.os.Handler;

import ru.dorsaza.app.MainActivity;

public final class GenerationTask implements Runnable {
    public final ShareRequest request;
    public final ApiResult pack;
    public final ApiResult options;
    public final String prompt;
    public final String fileName;
    public final String folder;

    public final MainActivity activity;


    public GenerationTask(MainActivity activity, ShareRequest request, ApiResult pack,
                          ApiResult options, String prompt,
                          String fileName, String folder) {
        this.activity = activity;
        this.request = request;
        this.pack = pack;
        this.options = options;
        this.prompt = prompt;
        this.fileName = fileName;
        this.folder = folder;
    }

    @Override
    public final void run() {
        Handler handler = activity.mainHandler;
        try {
            Bitmap result = activity.requestAiImage(request, pack, options, prompt);
            handler.post(new GenerateTask(activity, result, fileName, folder, request, 0));
        } catch (Exception error) {
            handler.post(new ErrorPostTask(activity, error, 0));
        }
    }
}
