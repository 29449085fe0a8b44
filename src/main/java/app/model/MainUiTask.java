/*
 * Applies one UI change to MainActivity, chosen by action: progress steps, status texts and toasts
 * for payment, save and share failures, and the account-request flags. Every action except 5 only
 * sets views or fields, so it belongs on the thread that owns those views. Action 5 calls the
 * session in connectSession and reports back through mainHandler. On success it posts MainTask
 * action 0; on failure it posts this class with action 12.
 */
package app.model;

import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import ru.dorsaza.app.MainActivity;

public final class MainUiTask implements Runnable{
    public MainUiTask(MainActivity mainActivity,int action){
        this.action=action;
        this.mainActivity=mainActivity;}

    /**
     * Actions 0 through 18 each have a case, so default catches the rest. Among them is 19, which
     * BackgroundTask posts once a video URL arrives.
     */
    @Override public final void run(){switch(action){
        case 6:mainActivity.progressBar.setProgress(38);
            mainActivity.statusText.setText("Подбираем стиль...");break;
        case 7:mainActivity.progressBar.setProgress(72);
            mainActivity.statusText.setText("Собираем финальный кадр...");break;
        default:mainActivity.progressBar.setProgress(96);
            mainActivity.statusText.setText("Ролик готов · сохраняем его в историю...");break;
        case 1:mainActivity.statusText.setText("Не удалось открыть оплату · проверьте подключение");
            Toast.makeText(mainActivity,"Платёжный сервер временно недоступен",Toast.LENGTH_LONG).show();break;
        case 5:connectSession();break;
        // 16 and 17 only clear accountRequestRunning. 15 also marks the account disconnected and
        // calls requestSession again, while 12 refreshes labels and shows a connection failure.
        case 16:mainActivity.accountRequestRunning=false;break;
        case 15:
            mainActivity.accountRequestRunning=false;
            mainActivity.accountConnected=false;
            mainActivity.requestSession();break;
        case 12:
            mainActivity.accountRequestRunning=false;
            mainActivity.accountConnected=false;
            mainActivity.refreshLabels();
            if(mainActivity.statusText!=null){mainActivity.statusText.setText("Не удалось подключить аккаунт · проверьте сервер");}break;
        case 0:mainActivity.progressBar.setVisibility(View.GONE);break;
        case 13:mainActivity.progressBar.setVisibility(View.GONE);break;
        case 9:mainActivity.resultImage.setImageBitmap(mainActivity.resultBitmap);break;
        case 8:mainActivity.scrollView.smoothScrollTo(0,0);break;
        case 14:mainActivity.scrollView.smoothScrollTo(0,0);break;
        case 17:mainActivity.accountRequestRunning=false;break;
        case 10:mainActivity.statusText.setText("MP4 сохранён");
            Toast.makeText(mainActivity,"Ролик сохранён",Toast.LENGTH_SHORT).show();break;
        case 11:mainActivity.statusText.setText("Не удалось сохранить MP4");
            Toast.makeText(mainActivity,"Не удалось сохранить ролик",Toast.LENGTH_LONG).show();break;
        case 18:mainActivity.statusText.setText("Не удалось подготовить ролик к отправке");
            Toast.makeText(mainActivity,"Не удалось подготовить файл ролика",Toast.LENGTH_LONG).show();break;
        // Actions 2, 3 and 4 all start generation with true.
        case 2:
            mainActivity.startGeneration(true);break;
        case 3:
            mainActivity.startGeneration(true);break;
        case 4:
            mainActivity.startGeneration(true);break;
        }
    }

    // Logs in with the saved token, falling back to a guest login when there is none or it was rejected.
    private void connectSession(){Handler handler=mainActivity.mainHandler;
        // A null authToken counts as an empty one.
        try{String savedToken="";
            String token=mainActivity.authToken;
            if(token!=null){savedToken=token.trim();}
            Account account;
            // A saved token that is empty or only whitespace goes straight to guest login. The new
            // token is stored both in accountStore and in authToken.
            if(savedToken.isEmpty()){ApiResult apiResult=mainActivity.session.registerDevice(mainActivity.getInstallationId());
                String newToken=apiResult.key;
                mainActivity.accountStore.saveToken(newToken);
                mainActivity.authToken=newToken;
                account=((Account)apiResult.value);}
            else{try{account=mainActivity.session.fetchAccount(savedToken,true);}
                catch(HttpException error){if(error.code!=401){throw error;}
                    else{mainActivity.accountStore.clearToken();
                        ApiResult apiResult=mainActivity.session.registerDevice(mainActivity.getInstallationId());
                        mainActivity.accountStore.saveToken(apiResult.key);
                        mainActivity.authToken=apiResult.key;
                        account=((Account)apiResult.value);}}}
            // Both branches reach here with account set, whether it came from fetchAccount or
            // registerDevice.
            handler.post(new MainTask(mainActivity,account,0));}
        catch(Exception e){handler.post(new MainUiTask(mainActivity,12));}
    }

    public final MainActivity mainActivity;
    public final int action;
}
