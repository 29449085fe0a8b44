/*
 * Runs the background and UI steps of two screens. For MainActivity, the default action polls a
 * video job and action 3 copies a file to a chosen Uri. For AccountActivity, action 1 requests a
 * login code and action 0 builds the code entry screen. Action 2 swaps a video preview. Actions 1,
 * 3 and the default do long-running work (session calls, sleeps, file copying) and reach the UI
 * only through mainHandler posts, while 0 and 2 change views directly. Once the code is sent,
 * action 1 posts action 0 of this same class.
 */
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
 * One runnable covers several jobs, selected by action. target, first and second hold different
 * types for each action, as cast in each branch.
 */
public final class BackgroundTask implements Runnable{
    public BackgroundTask(KeyEvent.Callback target,Object first,Object second,int action){
        this.action=action;
        this.target=target;
        this.first=first;
        this.second=second;}

    /**
     * The prompt goes in first and the request in second. Action 4 is handled by default.
     */
    public BackgroundTask(MainActivity activity,ShareRequest request,String prompt){
        this(activity,prompt,request,4);}

    @Override public final void run(){
        switch(action){
            // Polls up to 120 times with 5 s sleeps, about ten minutes of waiting, then cancels
            // the job and fails with a timeout message.
            default:{ // start video generation
                MainActivity activity=(MainActivity)target;
                ShareRequest request=(ShareRequest)second;
                String prompt=(String)first;
                Handler handler=activity.mainHandler;
                // job stays null until requestVideoJob returns, so the catch cancels only a job
                // that was actually created.
                ApiResult job=null;
                try{job=activity.requestVideoJob(request,prompt);
                    for(int attempt=0;attempt<120;attempt+=1){
                        // Progress climbs one point per poll from 15: attempt 0 gives 15, attempt
                        // 40 gives 55, and from attempt 77 on it stays at 92.
                        int progress=Math.min(92,15+attempt);
                        handler.post(new MainUpdateRunnable(activity,progress,3));
                        JSONObject jobStatus=activity.fetchVideoStatus(job);
                        String status=jobStatus.optString("status","").toLowerCase(Locale.ROOT);
                        String videoUrl=jobStatus.optString("video_url","");
                        // A non-empty video_url is checked before status, so it wins even when
                        // status reads failed.
                        if(!videoUrl.isEmpty()){
                            // MainUiTask action 19 falls into its default branch, which sets
                            // progress to 96.
                            handler.post(new MainUiTask(activity,19));
                            // Download, audio removal and frame extraction run on this thread.
                            // Only the finished file, frame and request are posted, and the return
                            // skips the timeout path.
                            File file=activity.downloadVideo(videoUrl,request.taskId);
                            MainActivity.removeAudioTrack(file);
                            Bitmap bitmap=MainActivity.extractVideoFrame(file);
                            handler.post(new BackgroundTask2(activity,file,bitmap,request,2));
                            return;}
                        // status was lowercased with Locale.ROOT, so FAILED or Error also stop
                        // polling. The message comes from the error field or a fallback.
                        if("failed".equals(status)||"error".equals(status)){throw new IOException(jobStatus.optString("error","video_generation_failed"));}
                        Thread.sleep(5000);}
                    activity.cancelVideoJob(job);
                    throw new IOException("Ролик не успел собраться. Попробуйте ещё раз.");}
                catch(Exception e){
                    // Any failure cancels a created job and posts ErrorPostTask action 2 with the
                    // exception. This includes an interrupted sleep or a failed download after the
                    // URL arrived.
                    if(job!=null){activity.cancelVideoJob(job);}
                    handler.post(new ErrorPostTask(activity,e,2));}
                break;}
            case 0:{ // show the code entry screen
                AccountActivity activity=(AccountActivity)target;
                String email=(String)first;
                VerificationCode verificationCode=(VerificationCode)second;
                // The container is emptied first, so running this again replaces the card instead
                // of stacking a second one.
                activity.clearContainer();
                ViewGroup card=activity.createCard();
                activity.container.addView(card,AccountActivity.paramsWithBottomMargin(activity.dp(14)));
                card.addView(activity.createText("Проверьте почту",23,-460036,true));
                TextView sentText=activity.createText("Код отправлен на\n"+email,15,-3550234,false);
                sentText.setPadding(0,activity.dp(7),0,activity.dp(16));
                card.addView(sentText);
                EditText codeInput=activity.createInput("000000");
                codeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                codeInput.setMaxLines(1);
                codeInput.setLetterSpacing(0.16f);
                // verificationCode.debugCode must be non-null. When it is non-empty, the input is
                // prefilled with it.
                String debugCode=verificationCode.debugCode;
                if(!debugCode.isEmpty()){codeInput.setText(debugCode);}
                card.addView(codeInput,AccountActivity.paramsWithBottomMargin(activity.dp(12)));
                Button loginButton=activity.createButton("Войти",-15894930,-460036);
                card.addView(loginButton,AccountActivity.paramsWithBottomMargin(0));
                loginButton.setOnClickListener(new OtpConfirmListener(activity,codeInput,email,loginButton));
                // Seconds are rounded up to whole minutes, never below 1: 300 gives 5, 61 gives 2,
                // 0 gives 1.
                int expiresInMinutes=Math.max(1,(int)Math.ceil(verificationCode.expiresIn/60.0));
                TextView expiryText=activity.createText("Код действует около "+expiresInMinutes+" мин.",12,-3550234,false);
                expiryText.setPadding(0,activity.dp(12),0,activity.dp(12));
                card.addView(expiryText);
                LinearLayout links=new LinearLayout(activity);
                links.setOrientation(LinearLayout.HORIZONTAL);
                card.addView(links,AccountActivity.paramsWithBottomMargin(0));
                TextView resendButton=activity.createText("Отправить ещё раз",13,-10958849,true);
                resendButton.setPadding(0,activity.dp(8),0,activity.dp(8));
                // The resend link reuses SendCodeListener action 0 with the login button, not the
                // original send button.
                resendButton.setOnClickListener(new SendCodeListener(activity,email,loginButton,0));
                // Zero width with weight 1 on both links splits the row in half. The email link
                // sits at the right via Gravity.END.
                links.addView(resendButton,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
                TextView emailButton=activity.createText("Изменить email",13,-10958849,true);
                emailButton.setPadding(0,activity.dp(8),0,activity.dp(8));
                emailButton.setGravity(Gravity.END);
                emailButton.setOnClickListener(new DialogClickListener2(activity,email,0));
                links.addView(emailButton,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
                break;}
            case 1:{ // request a login code for the entered email
                AccountActivity activity=(AccountActivity)target;
                String emailAddress=(String)first;
                Button sendButton=(Button)second;
                Handler handler=activity.mainHandler;
                // Success posts action 0 of this class to build the code screen. An HttpException
                // resets sendButton to its get-code label via AccountErrorTask action 0, and other
                // failures go to NetworkErrorTask.
                try{VerificationCode sentCode=activity.session.requestLoginCode(emailAddress);
                    handler.post(new BackgroundTask(activity,emailAddress,sentCode,0));}
                catch(HttpException error){handler.post(new AccountErrorTask(activity,sendButton,error,0));}
                catch(Exception e){handler.post(new NetworkErrorTask(activity,sendButton,0));}
                break;}
            case 2:{ // hide the preview once the video is playing
                VideoView videoView=(VideoView)target;
                ImageView previewImage=(ImageView)first;
                TextView errorText=(TextView)second;
                // If the video has not started, nothing changes and the preview stays in place.
                if(videoView.isPlaying()){
                    previewImage.setVisibility(View.INVISIBLE);
                    errorText.setVisibility(View.GONE);}
                break;}
            case 3:{ // copy the file to the chosen location
                MainActivity activity=(MainActivity)target;
                Uri uri=(Uri)second;
                Handler handler=activity.mainHandler;
                // Copies the file into the Uri's stream in 64 KiB chunks. Only an IOException
                // reports failure action 11, while unchecked errors leave run.
                try{FileInputStream fileInputStream=new FileInputStream((File)first);
                    try{OutputStream outputStream=activity.getContentResolver().openOutputStream(uri);
                        // A provider that returns no stream ends in the IOException path and
                        // failure action 11.
                        try{if(outputStream==null){throw new IOException("No output stream");}
                            byte[] buffer=new byte[65536];
                            while(true){int read=fileInputStream.read(buffer);
                                if(read!=-1){outputStream.write(buffer,0,read);}
                                else{handler.post(new MainUiTask(activity,10));
                                    break;}}}
                        catch(Throwable error){if(outputStream!=null){try{outputStream.close();}
                            catch(Throwable suppressed){error.addSuppressed(suppressed);}}
                            // Close errors are attached as suppressed to the first error, which is
                            // rethrown, as try-with-resources would do.
                            throw error;}
                        outputStream.close();}
                    catch(Throwable error){try{fileInputStream.close();}
                        catch(Throwable suppressed){error.addSuppressed(suppressed);}
                        throw error;}
                    fileInputStream.close();}
                catch(IOException ioException){handler.post(new MainUiTask(activity,11));}break;}
        }
    }

    public final KeyEvent.Callback target;
    public final Object first;
    public final Object second;
    public final int action;
}
