/*
 * Handles a dialog's confirm click and ignores which button was pressed. By action, it logs out,
 * applies a typed edit prompt, or starts video generation.
 */
package app.model;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import ru.dorsaza.app.AccountActivity;
import ru.dorsaza.app.MainActivity;

/**
 * data is a Button for action 0, an EditText for action 1, and a ShareRequest otherwise.
 */
public final class DialogClickListener implements DialogInterface.OnClickListener{
    public DialogClickListener(Activity activity,Object data,int action){
        this.action=action;
        this.activity=activity;
        this.data=data;}

    @Override public final void onClick(DialogInterface ignoredDialog,int ignoredWhich){
        switch(action){
            case 0: // log out
                Button button=(Button)data;
                String token=((AccountActivity)activity).token;
                // The button shows its busy state first. The logout request then runs in
                // ResultTask action 0 on a new thread, so the click returns at once.
                AccountActivity.setButtonState(button,true,"Выходим…","Выйти из аккаунта");
                new Thread(new ResultTask(activity,token,0)).start();break;
            case 1: // apply custom prompt
                MainActivity mainActivity=(MainActivity)activity;
                EditText input=(EditText)data;
                String prompt=input.getText().toString().trim();
                // A prompt that is empty after trimming only shows a toast and leaves the edit
                // state unchanged.
                if(prompt.isEmpty()){
                    Toast.makeText(mainActivity,"Напишите, что нужно изменить",Toast.LENGTH_SHORT).show();
                } else{
                    // The current result becomes the edit source and the prompt is stored before
                    // startEdit is called, so that call sees both.
                    mainActivity.editBitmap=mainActivity.resultBitmap;
                    mainActivity.lastPrompt=prompt;
                    mainActivity.startEdit();
                }
                break;
            default: // start video generation for the chosen request
                ((MainActivity)activity).startVideoGeneration((ShareRequest)data);
        }
    }

    public final Activity activity;
    public final Object data;
    public final int action;
}
