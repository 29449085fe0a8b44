/*
 * Runs one of three jobs chosen by mode: login by emailed code, payment creation, or adding a
 * finished clip to history. The three untyped constructor arguments are cast to whatever types
 * that mode expects. The first two jobs call the backend session and report through ResultTask or
 * error tasks posted to the activity's main handler. The third sets MainActivity fields and views
 * directly. If the mode and its arguments don't match, the first cast throws a ClassCastException.
 */
package app.model;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.widget.Button;

import java.io.File;

import ru.dorsaza.app.AccountActivity;
import ru.dorsaza.app.MainActivity;

// 0: вход по коду из письма, 1: создание платежа, иначе: готовый ролик в историю
public final class BackgroundTask2 implements Runnable
{
    public final int mode;
    public final Activity activity;
    /**
     * Meaning depends on mode: first is the email, plan id or file; second is the code, email or
     * bitmap; third is the button, promo or share request.
     */
    public final Object first;
    public final Object second;
    public final Object third;

    public BackgroundTask2(Activity a, Object f, Object s, Object t, int mode)
    {
        this.mode = mode;
        activity = a;
        first = f;
        second = s;
        third = t;
    }

    @Override
    public final void run()
    {
        switch (mode) {
        case 0: {
            AccountActivity accountActivity = (AccountActivity)activity;
            String email = (String)first;
            String code = (String)second;
            Button button = (Button)third;
            Handler handler = accountActivity.mainHandler;
            try {
                // A null token is treated as empty, so the retry check can rely on isEmpty().
                final String currentToken = accountActivity.token == null ? "" : accountActivity.token.trim();
                ApiResult result;
                try {
                    result = accountActivity.session.verifyLoginCode(email, code, currentToken);
                } catch (HttpException error) {
                    // при 401 или ошибке сервера повторяем вход без старого токена
                    if (currentToken.isEmpty() || (error.code != 401 && error.code < 500))
                        throw error;
                    // Example: a stale token that gets a 401 or a 503 is retried once with no
                    // token. A 400, or any error when no token was sent, is rethrown to the outer
                    // handler.
                    result = accountActivity.session.verifyLoginCode(email, code, "");
                }
                // The new key is saved and set on the activity before the success result is
                // posted.
                accountActivity.accountStore.saveToken(result.key);
                accountActivity.token = result.key;
                handler.post(new ResultTask(accountActivity, result, 1));
            } catch (HttpException error) {
                // HTTP errors and other exceptions are reported by different tasks, and each one
                // receives the button.
                handler.post(new AccountErrorTask(accountActivity, button, error, 1));
            } catch (Exception error) {
                handler.post(new NetworkErrorTask(accountActivity, button, 1));
            }
            return;
        }
        case 1: {
            MainActivity mainActivity = (MainActivity)activity;
            final String planId = (String)first;
            final String email = (String)second;
            final String promo = (String)third;
            final Handler handler = mainActivity.mainHandler;
            try {
                PaymentResponse payment = mainActivity.session.createPayment(mainActivity.authToken, planId, email, promo);
                // The email is recorded only after createPayment returns without throwing.
                mainActivity.accountEmail = email;
                handler.post(new ResultTask(mainActivity, payment, 6));
            } catch (HttpException error) {
                handler.post(new ResultTask(mainActivity, error, 7));
            } catch (Exception error) {
                handler.post(new MainUiTask(mainActivity, 1));
            }
            return;
        }
        default: {
            MainActivity mainActivity = (MainActivity)activity;
            File file = (File)first;
            Bitmap bitmap = (Bitmap)second;
            ShareRequest request = (ShareRequest)third;
            // The still image is cleared and the clip file becomes the current output.
            mainActivity.resultBitmap = null;
            mainActivity.outputFile = file;
            // Without a thumbnail, a placeholder bitmap with a fixed label is generated and
            // scaled.
            if (bitmap == null) bitmap = MainActivity.scaleToMaxSide(MainActivity.createPlaceholderBitmap("\u25B6 \u0412\u0418\u0414\u0415\u041E"));
            MediaResult result = new MediaResult(bitmap, request.title, file, true);
            // Inserting at index 0 keeps the newest item first in history.
            mainActivity.historyItems.add(0, result);
            mainActivity.shownItem = result;
            mainActivity.showFinishedClip(request);
            // Busy is cleared and the create button re-enabled only after the history and view
            // updates above.
            mainActivity.busy = false;
            mainActivity.createButton.setEnabled(true);
            mainActivity.progressBar.setProgress(100);
            mainActivity.statusText.setText("\u0420\u043E\u043B\u0438\u043A \u0433\u043E\u0442\u043E\u0432 \u00B7 \u0441\u043E\u0445\u0440\u0430\u043D\u0451\u043D \u0432 \u0438\u0441\u0442\u043E\u0440\u0438\u044E");
            mainActivity.refreshPreview();
            mainActivity.playVideo(file, true);
            // A follow-up UI task is posted 450 ms later instead of running now.
            mainActivity.mainHandler.postDelayed(new MainUiTask(mainActivity, 0), 450L);
        }
        }
    }
}
