package app.model;

import android.app.AlertDialog;

import java.net.SocketTimeoutException;

import ru.dorsaza.app.MainActivity;

/**
 * Reports a failed run on the main thread: mode 0 a photo from the AI service, 1 a photo from the
 * own server, 2 a clip. Running out of credits leads to the tariffs, or a guest to the login prompt;
 * other failures offer a retry through MainUiTask 2, 3 or 4.
 */
public final class ErrorPostTask implements Runnable {
    public final MainActivity activity;
    public final Exception error;
    public final int mode;

    public ErrorPostTask(MainActivity activity, Exception error, int mode) {
        this.activity = activity;
        this.error = error;
        this.mode = mode;
    }

    @Override
    public final void run() {
        String code = error instanceof ServerException ? ((ServerException) error).message
                : error instanceof HttpException ? ((HttpException) error).body
                : String.valueOf(error.getMessage());
        String message;
        if ("insufficient_balance".equals(code)) message = "Недостаточно кредитов";
        else if ("unauthorized".equals(code)) message = "Аккаунт не подключён · войдите снова";
        else if ("invalid_image".equals(code)) message = "Сервер не смог прочитать фото";
        else if ("render_failed".equals(code) || "video_generation_failed".equals(code)) message = "Ролик не собрался на сервере";
        else if (error instanceof SocketTimeoutException) message = "Сервер отвечает слишком долго";
        else if (error instanceof ServerException || error instanceof HttpException) message = "Сервер отклонил запрос · " + code;
        // Messages written for the user (in Russian) are shown as they are.
        else if (code.matches(".*[А-Яа-яЁё].*")) message = code;
        else message = "Нет связи с сервером · попробуйте ещё раз";
        activity.showError(message);
        if ("insufficient_balance".equals(code)) {
            if (activity.emailVerified) activity.showTariffs();
            else activity.showLoginPrompt(mode == 2);
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(mode == 2 ? "Ролик не получился" : "Фото не получилось")
                .setMessage(message)
                .setPositiveButton("Повторить", new DialogChoiceListener(activity, 2 + mode))
                .setNegativeButton("Закрыть", null).show();
    }
}
