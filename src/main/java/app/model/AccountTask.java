/*
 * Runs account-screen steps chosen by action. Action 0 fetches the account with the stored token,
 * then posts a ResultTask through mainHandler: action 2 carries the Account and action 3 carries
 * an HttpException. Any other failure posts a new AccountTask with action 2, which falls to the
 * default branch and shows a connection error. Action 1 closes the screen with RESULT_OK and a
 * logged_out extra.
 */
package app.model;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

import ru.dorsaza.app.AccountActivity;

public final class AccountTask implements Runnable{
    public AccountTask(AccountActivity accountActivity,int action){
        this.action=action;
        this.accountActivity=accountActivity;}

    @Override public final void run(){
        switch(action){
            default:
                accountActivity.showError("Не удалось связаться с сервером");break;
            case 1:
                accountActivity.setResult(Activity.RESULT_OK,new Intent().putExtra("logged_out",true));
                accountActivity.finish();break;
            case 0:
                Handler handler=accountActivity.mainHandler;
                try{Account account=accountActivity.session.fetchAccount(accountActivity.token,true);
                    handler.post(new ResultTask(accountActivity,account,2));}
                catch(HttpException error){handler.post(new ResultTask(accountActivity,error,3));}
                catch(Exception e){handler.post(new AccountTask(accountActivity,2));}break;
        }
    }

    public final int action;
    public final AccountActivity accountActivity;
}
