package app.model;

import android.widget.Button;
import android.widget.Toast;

import ru.dorsaza.app.AccountActivity;

/**
 * Reports a failed account request that never reached the server. Action 0 restores the
 * code-request label, and any other action restores the login label.
 */
public final class NetworkErrorTask implements Runnable{
    public NetworkErrorTask(AccountActivity accountActivity,Button button,int action){
        this.action=action;
        this.accountActivity=accountActivity;
        this.button=button;
    }

    @Override public final void run(){
        AccountActivity.setButtonState(button,false,"",action==0?"Получить код":"Войти");
        Toast.makeText(accountActivity,"Нет связи с сервером · проверьте интернет",Toast.LENGTH_LONG).show();
    }

    public final int action;
    public final AccountActivity accountActivity;
    public final Button button;
}
