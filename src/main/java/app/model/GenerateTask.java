package app.model;

import android.graphics.Bitmap;
import android.os.Handler;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.UUID;

import ru.dorsaza.app.MainActivity;

/**
 * Runs on the main thread to save a generated bitmap (modes 0 and 1), or off it to generate one
 * (any other mode). Saving holds the bitmap in payload, the file name in prompt and the folder in
 * name; generating holds the prompt, the file name in name and the folder in payload.
 */
public final class GenerateTask implements Runnable {
    public final int mode;
    public final MainActivity activity;

    public final Object payload;
    public final String prompt;
    public final String name;
    public final ShareRequest request;

    public GenerateTask(MainActivity activity, Bitmap bitmap, String fileName, String folder, ShareRequest request, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.payload = bitmap;
        this.prompt = fileName;
        this.name = folder;
        this.request = request;
    }

    /**
     * Always mode 2, generation, with the folder name as the payload.
     */
    public GenerateTask(MainActivity activity, ShareRequest request, String prompt, String fileName, String folder) {
        this.mode = 2;
        this.activity = activity;
        this.request = request;
        this.prompt = prompt;
        this.name = fileName;
        this.payload = folder;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                activity.saveResult((Bitmap) payload, prompt, name, request);
                return;
            case 1:
                activity.saveResult((Bitmap) payload, prompt, name, request);
                return;
            default: {
                String folder = (String) payload;
                Handler handler = activity.mainHandler;
                try {
                    // Kept for the retry so the server sees the same request and does not charge
                    // twice.
                    String requestId = "android-" + UUID.randomUUID();
                    Bitmap bitmap;
                    try {
                        bitmap = activity.generateImage(request, prompt, requestId);
                    } catch (IOException error) {
                        // Errors reported by the server skip the retry and go to the outer
                        // handler.
                        if (error instanceof ServerException) {
                            throw error;
                        }

                        String message;
                        if (error instanceof SocketTimeoutException) {
                            message = "Нейросеть отвечает дольше обычного · проверяем готовый результат без повторного списания…";
                        } else {
                            message = "Связь с сервером прервалась · проверяем готовый результат без повторного списания…";
                        }

                        handler.post(new ResultTask(activity, message, 5));
                        // Pause before the single retry. An interrupt here or a second failure
                        // ends in the error post.
                        Thread.sleep(1800L);
                        // one retry with the same request id
                        bitmap = activity.generateImage(request, prompt, requestId);
                    }

                    // Saving is handed back to the main thread as mode 1.
                    handler.post(new GenerateTask(activity, bitmap, name, folder, request, 1));
                } catch (Exception error) {
                    handler.post(new ErrorPostTask(activity, error, 1));
                }
                return;
            }
        }
    }
}
