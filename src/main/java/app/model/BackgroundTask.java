package app.model;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

import org.json.JSONObject;

import ru.dorsaza.app.AccountActivity;
import ru.dorsaza.app.MainActivity;

/**
 * One runnable covers several jobs, selected by action. callback, code and object hold different
 * types for each action, as cast in each branch.
 */
public final class BackgroundTask implements Runnable{
    public BackgroundTask(KeyEvent.Callback callback,Object code,Object object,int action){
        this.action=action;
        this.callback=callback;
        this.code=code;
        this.object=object;}

    /**
     * The prompt goes in code and the request in object. Action 4 is handled by default.
     */
    public BackgroundTask(MainActivity mainActivity,ShareRequest apiRequest,String prompt9x16){
        this(mainActivity,prompt9x16,apiRequest,4);}

    @Override public final void run(){
        switch(action){
            default: // start video generation
                MainActivity activity7=(MainActivity)callback;
                ShareRequest shareRequest=(ShareRequest)object;
                String string=(String)code;
                Handler handler=activity7.mainHandler;
                ApiResult job=null;
                try{job=activity7.requestVideoJob(shareRequest,string);
                    // Polls up to 120 times with a 5 s sleep between polls, about 10 minutes in
                    // all, before it cancels the job and gives up.
                    for(int attempt=0;attempt<120;attempt+=1){
                        // Progress rises one point per poll from 15 and stays at 92 from attempt
                        // 77 on.
                        int progress=Math.min(92,15+attempt);
                        handler.post(new MainUpdateRunnable(activity7,progress,3));
                        JSONObject progress2=activity7.fetchVideoStatus(job);
                        // The status is lowercased with Locale.ROOT, so FAILED or Error also stop
                        // polling.
                        String status=progress2.optString("status","").toLowerCase(Locale.ROOT);
                        String imageUrl=progress2.optString("video_url","");
                        // The video URL is checked before the status, so a URL wins even when the
                        // status reads failed.
                        if(!imageUrl.isEmpty()){
                            handler.post(new MainUiTask(activity7,19));
                            File file=activity7.downloadVideo(imageUrl,shareRequest.taskId);
                            MainActivity.removeAudioTrack(file);
                            Bitmap bitmap=MainActivity.extractVideoFrame(file);
                            handler.post(new BackgroundTask2(activity7,file,bitmap,shareRequest,2));
                            return;}
                        if("failed".equals(status)||"error".equals(status)){throw new IOException(progress2.optString("error","video_generation_failed"));}
                        Thread.sleep(5000);}
                    activity7.cancelVideoJob(job);
                    throw new IOException("Ролик не успел собраться. Попробуйте ещё раз.");}
                catch(Exception e){
                    // job is null only when requestVideoJob itself threw, so then there is nothing
                    // to cancel. An interrupted sleep also lands here.
                    if(job!=null){activity7.cancelVideoJob(job);}
                    handler.post(new ErrorPostTask(activity7,e,2));}
                break;
            case 0: // show the code entry screen
                AccountActivity activity6=(AccountActivity)callback;
                String email=(String)code;
                VerificationCode verificationCode=(VerificationCode)object;
                activity6.clearContainer();
                ViewGroup checkoutContainer=activity6.createCard();
                activity6.container.addView(checkoutContainer,AccountActivity.paramsWithBottomMargin(activity6.dp(14)));
                checkoutContainer.addView(activity6.createText("Проверьте почту",23,-460036,true));
                TextView textView=activity6.createText("Код отправлен на\n"+email,15,-3550234,false);
                textView.setPadding(0,activity6.dp(7),0,activity6.dp(16));
                checkoutContainer.addView(textView);
                EditText checkoutInput=activity6.createInput("000000");
                checkoutInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                checkoutInput.setMaxLines(1);
                checkoutInput.setLetterSpacing(0.16f);
                // debugCode must be non-null. A non-empty value prefills the field.
                String checkoutCode=verificationCode.debugCode;
                if(!checkoutCode.isEmpty()){checkoutInput.setText(checkoutCode);}
                checkoutContainer.addView(checkoutInput,AccountActivity.paramsWithBottomMargin(activity6.dp(12)));
                Button checkoutButton=activity6.createButton("Войти",-15894930,-460036);
                checkoutContainer.addView(checkoutButton,AccountActivity.paramsWithBottomMargin(0));
                checkoutButton.setOnClickListener(new OtpConfirmListener(activity6,checkoutInput,email,checkoutButton));
                // expiresIn is in seconds and is rounded up to minutes, with a floor of 1. For
                // example, 90 gives 2 and 0 gives 1.
                int expiresInMinutes=Math.max(1,(int)Math.ceil(verificationCode.expiresIn/60.0));
                TextView expiryText=activity6.createText("Код действует около "+expiresInMinutes+" мин.",12,-3550234,false);
                expiryText.setPadding(0,activity6.dp(12),0,activity6.dp(12));
                checkoutContainer.addView(expiryText);
                LinearLayout linearLayout=new LinearLayout(activity6);
                linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                checkoutContainer.addView(linearLayout,AccountActivity.paramsWithBottomMargin(0));
                TextView resendButton=activity6.createText("Отправить ещё раз",13,-10958849,true);
                resendButton.setPadding(0,activity6.dp(8),0,activity6.dp(8));
                resendButton.setOnClickListener(new SendCodeListener(activity6,email,checkoutButton,0));
                // Both links get zero width and weight 1, so they split the row in half.
                linearLayout.addView(resendButton,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
                TextView emailButton=activity6.createText("Изменить email",13,-10958849,true);
                emailButton.setPadding(0,activity6.dp(8),0,activity6.dp(8));
                emailButton.setGravity(Gravity.END);
                emailButton.setOnClickListener(new DialogClickListener2(activity6,email,0));
                linearLayout.addView(emailButton,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
                break;
            case 1:{ // request a login code for the entered email
                AccountActivity activity4=(AccountActivity)callback;
                String emailAddress=(String)code;
                Button sendButton=(Button)object;
                Handler handler4=activity4.mainHandler;
                try{VerificationCode sentCode=activity4.session.requestLoginCode(emailAddress);
                    // On success this class is re-posted with action 0, so the code screen is
                    // built through mainHandler.
                    handler4.post(new BackgroundTask(activity4,emailAddress,sentCode,0));}
                catch(HttpException error){handler4.post(new AccountErrorTask(activity4,sendButton,error,0));}
                catch(Exception e){handler4.post(new NetworkErrorTask(activity4,sendButton,0));}
                break;}
            case 2:{ // hide the preview once the video is playing
                VideoView videoView=(VideoView)callback;
                ImageView previewImage=(ImageView)code;
                TextView errorText=(TextView)object;
                // Does nothing if playback has not started yet.
                if(videoView.isPlaying()){
                    previewImage.setVisibility(View.INVISIBLE);
                    errorText.setVisibility(View.GONE);}
                break;}
            case 3: // copy the file to the chosen location
                MainActivity activity5=(MainActivity)callback;
                Uri uri4=(Uri)object;
                Handler mainHandler=activity5.mainHandler;
                // This works like try-with-resources. Streams close in reverse order, and close
                // failures are added as suppressed to the first error. Only an IOException becomes
                // action 11. Other throwables leave run.
                try{FileInputStream fileInputStream=new FileInputStream(((File)code));
                    try{OutputStream outputStream=activity5.getContentResolver().openOutputStream(uri4);
                        // A null stream from the resolver is treated as an I/O failure.
                        try{if(outputStream==null){throw new IOException("No output stream");}
                            byte[] bArr=new byte[65536];
                            while(true){int readData=fileInputStream.read(bArr);
                                // Success is posted once read returns -1, before the streams are
                                // closed.
                                if(readData!=-1){outputStream.write(bArr,0,readData);}
                                else{mainHandler.post(new MainUiTask(activity5,10));
                                    break;}}}
                        catch(Throwable error){if(outputStream!=null){try{outputStream.close();}
                            catch(Throwable suppressed){error.addSuppressed(suppressed);}}
                            throw error;}
                        outputStream.close();}
                    catch(Throwable error){try{fileInputStream.close();}
                        catch(Throwable suppressed){error.addSuppressed(suppressed);}
                        throw error;}
                    fileInputStream.close();}
                catch(IOException ioException){mainHandler.post(new MainUiTask(activity5,11));}break;
        }
    }

    public final KeyEvent.Callback callback;
    public final Object code;
    public final Object object;
    public final int action;
}
