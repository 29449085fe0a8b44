/*
 * Reports a failed account HTTP request on the account screen. It resets the given button through
 * AccountActivity.setButtonState with false and a label, then shows
 * AccountActivity.errorMessage(error) in a long toast. action decides only which label comes back,
 * so one class serves both the code-request step and the login step.
 */
package app.model;

import android.widget.Button;
import android.widget.Toast;

import ru.dorsaza.app.AccountActivity;

public final class AccountErrorTask implements Runnable{
    public AccountErrorTask(AccountActivity accountActivity,Button button,HttpException error,int action){
        this.action=action;
        this.accountActivity=accountActivity;
        this.button=button;
        this.error=error;
    }

    @Override public final void run(){
        switch(action){
            // Every action other than 0 restores the login label.
            default:
                AccountActivity.setButtonState(button,false,"","Войти");
                Toast.makeText(accountActivity,AccountActivity.errorMessage(error),Toast.LENGTH_LONG).show();break;
            case 0:
                AccountActivity.setButtonState(button,false,"","Получить код");
                Toast.makeText(accountActivity,AccountActivity.errorMessage(error),Toast.LENGTH_LONG).show();break;
        }
    }

    public final int action;
    public final AccountActivity accountActivity;
    public final Button button;
    public final HttpException error;
}
