/*
 * Routes taps on the main screen's buttons to actions on the owning MainActivity. Each button gets
 * its own listener instance, and the action id fixed at construction picks one branch of a single
 * switch. The activity holds all shared state: branches read or change its public fields, such as
 * presets, page, bitmaps, busy flag and prompt, and then call its methods. Some branches start
 * other activities with request codes, build a side-by-side comparison image, or open an edit
 * dialog whose confirm button is handled by DialogClickListener.
 */
package app.model;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Locale;

import app.poster.PosterRenderer;
import ru.dorsaza.app.LegalCenterActivity;
import ru.dorsaza.app.MainActivity;

/**
 * Click handler shared by the main screen buttons; the action id selects what the button does.
 */
public final class ActionClickListener implements View.OnClickListener
{
    /**
     * Both fields are set once in the constructor. actionId is compared against the case labels
     * below, and a value with no case reaches the default branch.
     */
    public final int actionId; public final MainActivity activity;
    public ActionClickListener(MainActivity act, int action) { actionId=action; activity=act; }
    @Override public final void onClick(View view)
    {
        switch(actionId)
        {
            // Random pick among the templates that pass the current filter. Matching preset
            // indexes are collected first, so the choice is uniform over visible templates only.
            // An empty list stops with a toast and changes nothing.
            case 0:
            {
                ArrayList<Integer> available=new ArrayList<Integer>();
                for(int i=0;i<activity.presets.length;i++) if(activity.matchesFilter(activity.presets[i])) available.add(i);
                if(available.isEmpty()) { Toast.makeText(activity,"Нет шаблонов для случайного выбора",Toast.LENGTH_SHORT).show(); break; }
                // If presets 2, 5 and 9 match, nextInt(3) returns 0 to 2, and id is one of those
                // preset indexes rather than a position in the list.
                int id=available.get(activity.random.nextInt(available.size()));
                // position of the chosen template among the filtered ones, to open its page (4 per page)
                int idx=0; for(int i=0;i<activity.presets.length;i++) if(activity.matchesFilter(activity.presets[i])) { if(i==id) break; idx++; }
                // Integer division gives the page: with presets 2, 5 and 9 matching and id 9, idx
                // is 2 and the page is 0. A filtered position of 5 would give page 1. The page is
                // set before selectTemplate runs.
                activity.currentPage=idx/4; activity.selectTemplate(id);
                activity.statusText.setText("Сюрприз выбран · "+activity.presets[id].title);
                break;
            }
            // Steps back or forward by one page. No bounds check happens here; the step is passed
            // to movePage as is.
            case 1: activity.movePage(-1); break;
            case 2: activity.movePage(1); break;
            case 3:
            {
                // A result file takes priority over the bitmap, so when both exist the MP4 is
                // exported and not the PNG. ACTION_CREATE_DOCUMENT lets the user choose where to
                // save. The request code comes back with that choice: 46 for video, 42 for image.
                if(activity.hasResultFile())
                {
                    Intent i=new Intent(Intent.ACTION_CREATE_DOCUMENT); i.addCategory(Intent.CATEGORY_OPENABLE);
                    i.setType("video/mp4"); i.putExtra(Intent.EXTRA_TITLE,MainActivity.wrapWithTimestamp("DorsaZa_", ".mp4"));
                    activity.startActivityForResult(i,46);
                }
                else if(activity.resultBitmap==null) Toast.makeText(activity,"Сначала создайте результат",Toast.LENGTH_SHORT).show();
                else { Intent i=new Intent(Intent.ACTION_CREATE_DOCUMENT); i.addCategory(Intent.CATEGORY_OPENABLE); i.setType("image/png"); i.putExtra(Intent.EXTRA_TITLE,MainActivity.wrapWithTimestamp("DorsaZa_", ".png")); activity.startActivityForResult(i,42); }
                break;
            }
            case 4: activity.shareResult(); break;
            case 5:
            {
                // Comparison works only for still images. A result file stops the branch with a
                // hint to use the play button, and a missing source or result bitmap stops it with
                // a toast.
                if(activity.hasResultFile()) { Toast.makeText(activity,"Для видео доступен просмотр по кнопке ▶",Toast.LENGTH_SHORT).show(); break; }
                final Bitmap current=activity.sourceBitmap; final Bitmap newResult=activity.resultBitmap;
                if(current==null||newResult==null) { Toast.makeText(activity,"Создайте результат для сравнения",Toast.LENGTH_SHORT).show(); break; }
                // Each side is fitted to a 640 by 820 cell, so the two cells fill the 1280 by 820
                // poster exactly: the source sits at x 0 and the result at x 640.
                final Bitmap left=PosterRenderer.fitToCanvas(current,640,820); final Bitmap right=PosterRenderer.fitToCanvas(newResult,640,820);
                final Bitmap poster=Bitmap.createBitmap(1280,820, Bitmap.Config.ARGB_8888); final Canvas canvas=new Canvas(poster); Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setColor(-15788246);
                canvas.drawRect(0,0,poster.getWidth(),poster.getHeight(),paint);
                canvas.drawBitmap(left,0,0,null);
                canvas.drawBitmap(right,640,0,null);
                // A band 70 pixels tall is painted over the top of each half. The labels are drawn
                // afterwards at baseline y 46, so they sit on the band and are not covered by it.
                paint.setColor(-1441720281);
                canvas.drawRect(0,0,640,70,paint);
                canvas.drawRect(640,0,1280,70,paint);
                paint.setTextSize(32);
                paint.setTypeface(Typeface.DEFAULT_BOLD); paint.setColor(Color.WHITE);
                canvas.drawText("До",34,46,paint);
                canvas.drawText("После",674,46,paint);
                paint.setColor(-1906448);
                // This 4 pixel strip runs from x 638 to 642, straddling the seam at 640.
                canvas.drawRect(638,0,642,820,paint);
                // Only the ImageView changes. The sourceBitmap and resultBitmap fields are left as
                // they were, so the posted task can go back to them.
                activity.resultImage.setImageBitmap(poster);
                // the side-by-side preview is shown only for a short while
                activity.mainHandler.postDelayed(new MainUiTask(activity,9),2200L);
                break;
            }
            // Deleting requires the shown item to still be in the history list. A null or stale
            // shownItem only gets a toast.
            case 6: { MediaResult item=activity.shownItem; if(item!=null&&activity.historyItems.contains(item)) activity.confirmDelete(item); else Toast.makeText(activity,"Выберите результат в истории",Toast.LENGTH_SHORT).show(); break; }
            case 7:
            {
                // A tap during a running generation is ignored without a message. A source photo
                // is required unless the mode is "text".
                if(activity.busy) break;
                if(activity.sourceBitmap==null&&!"text".equals(activity.currentMode)) { Toast.makeText(activity,"Сначала выберите фото",Toast.LENGTH_SHORT).show(); break; }
                String current=activity.promptInput.getText().toString().trim();
                String suffix="сделай альтернативный вариант, сохрани лицо и позу, измени свет, фон и композицию"; String normalized=current.toLowerCase(Locale.ROOT);
                // The suffix is matched case-insensitively and appended on its own line only when
                // missing, so repeated taps add it once. An empty prompt becomes just the suffix.
                // The cursor is then moved to the end.
                if(!normalized.contains(suffix.toLowerCase(Locale.ROOT))) { activity.promptInput.setText(current.isEmpty()?suffix:current+"\n"+suffix); activity.promptInput.setSelection(activity.promptInput.getText().length()); }
                // editBitmap and lastPrompt are cleared before startGeneration, the same reset
                // that case 21 performs.
                activity.editBitmap=null; activity.lastPrompt=""; activity.startGeneration();
                break;
            }
            case 8:
            {
                // busy is checked before resultBitmap, so during a generation the wait message is
                // shown even when no result exists.
                if(activity.busy) Toast.makeText(activity,"Дождитесь окончания текущей генерации",Toast.LENGTH_SHORT).show();
                else if(activity.resultBitmap==null) Toast.makeText(activity,"Сначала создайте или выберите фото из истории",Toast.LENGTH_SHORT).show();
                else
                {
                    EditText input=new EditText(activity);
                    input.setTextColor(-15656921); input.setHintTextColor(-10193781); input.setTextSize(16);
                    input.setGravity(Gravity.TOP|Gravity.START); input.setMinLines(3); input.setMaxLines(6);
                    input.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_SENTENCES|InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                    input.setHint("Например: сделай пиджак тёмно-зелёным, а лицо, позу и фон не меняй");
                    input.setPadding(activity.dp(14),activity.dp(12),activity.dp(14),activity.dp(12));
                    input.setBackground(activity.roundedBackground(-460036,10,-7035976));
                    LinearLayout layout=new LinearLayout(activity); layout.setOrientation(LinearLayout.VERTICAL);
                    layout.setPadding(activity.dp(20),activity.dp(4),activity.dp(20),0);
                    TextView label=activity.createLabel("Опишите только нужное изменение. Художник возьмёт за основу готовый результат.",13,-12102295,false);
                    LinearLayout.LayoutParams params=MainActivity.matchWidthParams(); params.bottomMargin=activity.dp(10);
                    layout.addView(label,params); layout.addView(input,MainActivity.matchWidthParams());
                    // The input field is handed to DialogClickListener with mode 1. Cancel has no
                    // listener and only dismisses.
                    new AlertDialog.Builder(activity).setTitle("Подправить готовое фото").setView(layout).setPositiveButton("Применить",new DialogClickListener(activity,input,1)).setNegativeButton("Отмена",null).show();
                }
                break;
            }
            // Opens the same picker intent as the default branch, but with request code 43 instead
            // of 41, so the result can be told apart.
            case 9: activity.startActivityForResult(activity.createPickIntent(), 43); break;
            case 10: activity.openAccount(); break;
            // The legal screen is started for a result with request code 44.
            case 11: activity.startActivityForResult(new Intent(activity, LegalCenterActivity.class), 44); break;
            case 12: activity.showTariffs(); break;
            // The duration is stored before the status line is built from the selected preset and
            // its credit cost.
            case 13: { activity.videoDuration=5; ShareRequest preset=activity.presets[activity.selectedTemplate]; activity.statusText.setText(("animation".equals(preset.format)?"Анимация":"Ролик")+" 5 секунд · "+activity.getCreditCost(preset)+" кредитов"); break; }
            // Same as case 13, but with a 10 second duration.
            case 14: { activity.videoDuration=10; ShareRequest preset=activity.presets[activity.selectedTemplate]; activity.statusText.setText(("animation".equals(preset.format)?"Анимация":"Ролик")+" 10 секунд · "+activity.getCreditCost(preset)+" кредитов"); break; }
            case 15: activity.setEffect("gentle"); break;
            case 16: activity.setEffect("balanced"); break;
            case 17: activity.setEffect("wow"); break;
            // Ids 18 and 19 do the same thing.
            case 18: activity.openRuStore(); break;
            case 19: activity.openRuStore(); break;
            // Clears hasResult, hides the result section and shows the category row again. The
            // scroll task is posted, so it runs on the scroll view's queue after this click
            // handler returns.
            case 20: activity.hasResult=false; activity.resultSection.setVisibility(View.GONE); activity.categoryRow.setVisibility(View.VISIBLE); activity.scrollView.post(new MainUiTask(activity,14)); break;
            case 21: activity.editBitmap=null; activity.lastPrompt=""; activity.startGeneration(); break;
            // Any id without a case, including negative ids and ids above 21, opens the picker
            // with request code 41.
            default: activity.startActivityForResult(activity.createPickIntent(), 41); break;
        }
    }
}
