/*
 * Builds a generation prompt from the activity's state, then either starts a remote producer on a
 * new thread or draws a poster-style bitmap locally and saves it. run first assembles the prompt
 * from the edit flag and currentMode. It then routes by checking serverUrl, then the referenceMode
 * and textMode flags, then aiKey, in that order. For a local result it picks a layout by
 * request.taskId first and pack.key second, draws onto a fresh Canvas and hands the bitmap to
 * activity.saveResult.
 */
package app.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;

import app.poster.PosterRenderer;
import ru.dorsaza.app.MainActivity;

/**
 * Builds the final prompt from the activity's current mode and fields, then picks the producer. A
 * non-blank serverUrl goes to GenerateTask. With referenceMode or textMode set, a key is required
 * and GenerationTask is used. A blank aiKey draws a local preview, and any other case goes to
 * GenerationTask.
 */
public final class ImageTask implements Runnable {
    /**
     * Shared state for the whole run: the prompt inputs, serverUrl, aiKey, source and edit bitmaps
     * and statusText are read here, and showError and saveResult report results back to it.
     */
    public final MainActivity activity;
    /**
     * When true, the prompt comes from lastPrompt wrapped in an edit instruction, and the
     * mode-specific suffixes are skipped.
     */
    public final boolean editMode;
    public final ShareRequest request;
    /**
     * pack.key chooses the local layout only when request.taskId matches none of the named
     * layouts.
     */
    public final ApiResult pack;
    /**
     * options is passed to applyStyleFilter; options.key tints several layouts, and options.value
     * becomes the label text in the default layout.
     */
    public final ApiResult options;
    /**
     * fileName and folder pass unchanged to whichever producer or saveResult ends the run.
     */
    public final String fileName;
    public final String folder;
    /**
     * These flags only affect routing; the prompt suffix follows activity.currentMode, which is
     * checked separately and may disagree with them.
     */
    public final boolean referenceMode;
    public final boolean textMode;

    /**
     * The constructor only stores its arguments and checks none of them, so a null surfaces later
     * inside run.
     */
    public ImageTask(MainActivity activity, boolean editMode, ShareRequest request, ApiResult pack, ApiResult options, String fileName, String folder, boolean referenceMode, boolean textMode) {
        this.activity = activity;
        this.editMode = editMode;
        this.request = request;
        this.pack = pack;
        this.options = options;
        this.fileName = fileName;
        this.folder = folder;
        this.referenceMode = referenceMode;
        this.textMode = textMode;
    }

    @Override public void run() {
        // In edit mode lastPrompt is trimmed, so it must be non-null; otherwise a missing
        // promptInput yields an empty prompt.
        String prompt = editMode
                ? "Точно отредактируй готовое изображение по пожеланию пользователя: " + activity.lastPrompt.trim() + ". Сохрани лицо, позу, композицию и все остальные детали без изменений, если пользователь явно не попросил обратное."
                : (activity.promptInput == null ? "" : activity.promptInput.getText().toString().trim());
        // An unrecognised currentMode leaves the typed prompt unchanged.
        if (!editMode) {
            if ("reference".equals(activity.currentMode)) {
                prompt = prompt + "\nThe uploaded image is a two-panel reference board. The LEFT panel is the person/product whose identity and recognizable details must be preserved. The RIGHT panel is the style, pose, lighting and composition reference. Create one final image, never a collage or split screen.";
            } else if ("text".equals(activity.currentMode)) {
                prompt = prompt + "\nCreate the requested final image from this description. Ignore the neutral placeholder canvas.";
            } else if ("marketplace".equals(activity.currentMode)) {
                // Missing field text falls back to "product" for the name and to an empty string
                // for benefits and price, and the model is asked to leave the lower third free of
                // any text.
                String typography = "\nProduct name: " + MainActivity.textOrDefault(activity.productNameField, "product")
                        + "\nBenefits: " + MainActivity.textOrDefault(activity.benefitsField, "")
                        + "\nPrice context: " + MainActivity.textOrDefault(activity.priceField, "")
                        + "\nGenerate the commercial product scene only. Do not draw any letters, prices, badges, logos or interface elements. Leave calm negative space in the lower third; the app adds exact typography.";
                prompt = prompt + typography;
            }
        }
        // The server URL is checked before any key or flag, so a configured server takes every
        // request, including referenceMode and textMode ones.
        if (!activity.serverUrl.trim().isEmpty()) {
            // The status message differs for edit and new requests; both are set before the thread
            // starts.
            activity.statusText.setText(editMode
                    ? "Художник вносит точечные правки — старается не задеть лишнее..."
                    : "Художник получил задачу — выбирает самую красивую кисть...");
            // GenerateTask receives only the request, prompt, file name and folder, not pack or
            // options.
            new Thread(new GenerateTask(activity, request, prompt, fileName, folder)).start();
            return;
        }
        // With either flag set, a blank aiKey stops with an error instead of falling through to
        // the local preview below.
        if (referenceMode || textMode) {
            // The key is trimmed, so a key made only of spaces counts as missing.
            if (activity.aiKey.trim().isEmpty()) {
                activity.showError("Для этого режима подключите AI-сервер");
                return;
            }
            activity.statusText.setText("Передаём задачу нашему цифровому художнику — он уже разминает пиксели...");
            new Thread(new GenerationTask(activity, request, pack, options, prompt, fileName, folder)).start();
            return;
        }
        // Without an AI server key the result is rendered locally as a styled preview
        if (activity.aiKey.trim().isEmpty()) {
            // editBitmap takes priority over sourceBitmap; every local layout below draws from
            // this fitted bitmap.
            Bitmap source = PosterRenderer.fitToCanvas(activity.editBitmap == null ? activity.sourceBitmap : activity.editBitmap, 1200, 1200);
            Bitmap result;
            // The request's taskId is tested before pack.key, so a matching taskId decides the
            // layout whatever pack is selected.
            if ("toy_box".equals(request.taskId)) {
                // Toy-box layout on a 1200 by 1500 portrait canvas.
                result = Bitmap.createBitmap(1200, 1500, Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(result); Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                // The gradient runs diagonally from the top-left to the bottom-right corner; CLAMP
                // holds the end colours beyond that line.
                p.setShader(new LinearGradient(0, 0, 1200, 1500, 0xFFFF2D75, 0xFF4C1D95, Shader.TileMode.CLAMP));
                c.drawRect(0, 0, 1200, 1500, p); p.setShader(null);
                RectF box = new RectF(105, 100, 1095, 1395); p.setColor(0xFFF8FAFC); c.drawRoundRect(box, 44, 44, p);
                RectF shelf = new RectF(130, 130, 1070, 300); p.setColor(0xFFE879F9); c.drawRoundRect(shelf, 34, 34, p);
                p.setColor(0xFF111827); p.setTypeface(Typeface.DEFAULT_BOLD); p.setTextSize(74); c.drawText("AI ACTION", 175, 230, p);
                RectF frame = new RectF(165, 350, 760, 1240); p.setShader(new LinearGradient(165,350,760,1240,0x88FFFFFF,0x33D8B4FE,Shader.TileMode.CLAMP)); c.drawRoundRect(frame,72,72,p); p.setShader(null);
                // save, clipPath and restore limit the photo to the rounded rectangle; the clip is
                // removed before the badges so they are not cut off.
                c.save(); Path cut = new Path(); cut.addRoundRect(new RectF(205,390,720,1200),58,58,Path.Direction.CW); c.clipPath(cut);
                PosterRenderer.drawCenterCrop(c, PosterRenderer.applyStyleFilter(source, options), new RectF(205,390,720,1200)); c.restore();
                // The four badges sit 220 px apart vertically, from y 430 to y 1090.
                PosterRenderer.drawLabelBadge(c, 430, "AI"); PosterRenderer.drawLabelBadge(c, 650, "AI"); PosterRenderer.drawLabelBadge(c, 870, "HD"); PosterRenderer.drawLabelBadge(c, 1090, "APP");
                // The outline is stroked, then the style is reset to FILL so that the prompt text
                // below is drawn filled.
                p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(5); p.setColor(0xFF111827); c.drawRoundRect(box,44,44,p); p.setStyle(Paint.Style.FILL);
                // The prompt is shortened with truncate to a limit of 42, with an empty string as
                // fallback.
                p.setTextSize(34); p.setColor(0xFF4C1D95); c.drawText(PosterRenderer.truncate(42, prompt == null ? "" : prompt), 165, 1325, p);
            } else if ("movie_poster".equals(request.taskId)) {
                result = Bitmap.createBitmap(1200, 1600, Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(result); Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                p.setColor(0xFF020617); c.drawRect(0,0,1200,1600,p);
                // The photo fills the top 1320 px of the 1600 px poster.
                RectF actor = new RectF(0,0,1200,1320); PosterRenderer.drawCenterCrop(c, PosterRenderer.applyStyleFilter(source, options), actor);
                // A vertical gradient from transparent at y 760 to opaque at y 1600 fades the
                // photo into the dark base behind the titles.
                p.setShader(new LinearGradient(0,760,0,1600,0x00020617,0xFF020617,Shader.TileMode.CLAMP)); c.drawRect(0,760,1200,1600,p); p.setShader(null);
                p.setColor(0xFFE11D48); c.drawRect(80,1120,1120,1130,p); p.setColor(0xFFF8FAFC); p.setTypeface(Typeface.DEFAULT_BOLD);
                p.setTextSize(82); c.drawText("STARRING YOU", 80, 1245, p); p.setTextSize(42); p.setColor(0xFFCBD5E1); c.drawText("AI CINEMA POSTER", 80, 1310, p);
                p.setTypeface(Typeface.DEFAULT); p.setTextSize(28); c.drawText(PosterRenderer.truncate(54, prompt == null ? "dramatic light, viral poster" : prompt), 80, 1380, p);
                // The grid is drawn last, so it lies over the photo and the text.
                PosterRenderer.drawGrid(c);
            } else if ("old_money".equals(request.taskId)) {
                result = Bitmap.createBitmap(1200, 1600, Bitmap.Config.ARGB_8888); Canvas c = new Canvas(result); Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                // The cream base shows only around the photo, which spans 70 to 1130 across and
                // 210 to 1410 down.
                p.setColor(0xFFFEF3C7); c.drawRect(0,0,1200,1600,p); RectF photo = new RectF(70,210,1130,1410); PosterRenderer.drawCenterCrop(c, PosterRenderer.applyStyleFilter(source, options), photo);
                p.setColor(0xFF111827); p.setTypeface(Typeface.DEFAULT_BOLD); p.setTextSize(128); c.drawText("LUXE", 70, 155, p); p.setTextSize(38); p.setColor(0xFFF59E0B); c.drawText("OLD MONEY ISSUE", 76, 205, p);
                // The caption box starts at y 1280, overlapping the photo's bottom 130 px; its
                // 0xDD alpha lets the photo show through slightly.
                RectF quote = new RectF(70,1280,1130,1515); p.setColor(0xDD111827); c.drawRoundRect(quote,24,24,p); p.setColor(0xFFF8FAFC); p.setTextSize(52); c.drawText("Creative portrait pack", 110, 1370, p);
                p.setTypeface(Typeface.DEFAULT); p.setTextSize(30); p.setColor(0xFFE2E8F0); c.drawText(PosterRenderer.truncate(48, prompt == null ? "editorial light and fashion retouch" : prompt), 110, 1426, p);
            } else if ("product".equals(pack.key)) {
                result = Bitmap.createBitmap(1200, 1200, Bitmap.Config.ARGB_8888); Canvas c = new Canvas(result); Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                p.setShader(new LinearGradient(0,0,0,1200,0xFFF8FAFC,0xFFE2E8F0,Shader.TileMode.CLAMP)); c.drawRect(0,0,1200,1200,p); p.setShader(null);
                p.setColor(0xFFE0F2FE); c.drawCircle(1010, 210, 180, p); p.setColor(0xFFFFF7ED); c.drawCircle(190, 990, 250, p);
                // The shadow is drawn before the frame and extends 35 px below it, so only its
                // lower edge stays visible.
                RectF shadow = new RectF(180, 225, 1020, 1025); p.setColor(0x25000000); c.drawRoundRect(shadow, 52, 52, p);
                RectF frame = new RectF(150, 170, 1050, 990); Path framePath = new Path(); framePath.addRoundRect(frame, 42, 42, Path.Direction.CW); c.save(); c.clipPath(framePath); PosterRenderer.drawCenterCrop(c, PosterRenderer.applyStyleFilter(source, options), frame); c.restore();
                p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(4); p.setColor(0xFFCBD5E1); c.drawRoundRect(frame, 42, 42, p); p.setStyle(Paint.Style.FILL);
                p.setColor(0xFF0F172A); p.setTypeface(Typeface.DEFAULT_BOLD); p.setTextSize(42); c.drawText("Marketplace ready", 150, 1082, p);
                p.setTypeface(Typeface.DEFAULT); p.setTextSize(27); p.setColor(0xFF475569); c.drawText("чистый фон · объем · премиальная карточка", 150, 1124, p);
            } else if ("restore".equals(pack.key)) {
                result = Bitmap.createBitmap(1200, 1200, Bitmap.Config.ARGB_8888); Canvas c = new Canvas(result); Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                p.setColor(0xFF111827); c.drawRect(0,0,1200,1200,p);
                RectF card = new RectF(86, 92, 1114, 1108); p.setColor(0xFFF8F1DF); c.drawRoundRect(card, 20, 20, p);
                // This layout filters its own copy of the source with a ColorMatrix instead of
                // using applyStyleFilter; the copy matches the source size.
                RectF image = new RectF(126, 132, 1074, 1000); Bitmap restored = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
                // The vintage option lowers saturation to 0.72; any other option raises it
                // slightly to 1.05.
                Canvas rc = new Canvas(restored); Paint rp = new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG); ColorMatrix m = new ColorMatrix(); m.setSaturation("vintage".equals(options.key)?0.72f:1.05f);
                // postConcat applies the channel scaling after saturation: red times 1.12 plus 12,
                // green times 1.08 plus 8, blue times 0.98, alpha unchanged. A grey pixel of 100
                // becomes 124, 116, 98, giving a warm tint. The filter is cleared afterwards so
                // the scan lines are drawn untinted.
                m.postConcat(new ColorMatrix(new float[]{1.12f,0,0,0,12,0,1.08f,0,0,8,0,0,0.98f,0,0,0,0,0,1,0})); rp.setColorFilter(new ColorMatrixColorFilter(m)); rc.drawBitmap(source,0,0,rp); rp.setColorFilter(null);
                // faint horizontal scan lines every 8 px
                rp.setColor(0x10FFFFFF); for(int y=0;y<source.getHeight();y+=8) rc.drawRect(0,y,source.getWidth(),y+1,rp); PosterRenderer.drawCenterCrop(c, restored, image);
                // A thin stroked border marks the photo area, and the style returns to FILL for
                // the captions.
                p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(3); p.setColor(0xFFD6C6A7); c.drawRect(image,p); p.setStyle(Paint.Style.FILL);
                p.setColor(0xFF593E25); p.setTypeface(Typeface.DEFAULT_BOLD); p.setTextSize(38); c.drawText("Restored memory", 126, 1060, p);
                p.setTypeface(Typeface.DEFAULT); p.setTextSize(26); p.setColor(0xFF846C4A); c.drawText("резкость · теплый тон · аккуратная реконструкция", 126, 1100, p);
            } else if ("motion".equals(pack.key)) {
                result = Bitmap.createBitmap(1200, 1500, Bitmap.Config.ARGB_8888); Canvas c = new Canvas(result); Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                p.setColor(0xFF020617); c.drawRect(0,0,1200,1500,p); RectF frame = new RectF(60, 210, 1140, 1290); PosterRenderer.drawCenterCrop(c, PosterRenderer.applyStyleFilter(source, options), frame);
                // Two semi-transparent 100 px bars over the top and bottom of the frame give a
                // letterbox look.
                p.setColor(0x99020617); c.drawRect(60, 210, 1140, 310, p); c.drawRect(60, 1190, 1140, 1290, p);
                // The grid is drawn after the frame border, so it overlays the whole canvas.
                p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(4); p.setColor(0xFF8B5CF6); c.drawRoundRect(frame,26,26,p); p.setStyle(Paint.Style.FILL); PosterRenderer.drawGrid(c);
                p.setColor(0xFFF8FAFC); p.setTypeface(Typeface.DEFAULT_BOLD); p.setTextSize(48); c.drawText("AI VIDEO TEASER", 70, 1368, p); p.setTypeface(Typeface.DEFAULT); p.setTextSize(28); p.setColor(0xFFCBD5E1);
                c.drawText("готовый первый кадр для photo-to-video", 70, 1412, p);
            } else {
                result = Bitmap.createBitmap(1200, 1200, Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(result);
                Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
                // The cinema option darkens the gradient start, and the travel option turns its
                // end amber.
                int startColor = "cinema".equals(options.key) ? 0xFF111827 : 0xFF1E293B;
                int endColor = "travel".equals(options.key) ? 0xFFB45309 : 0xFF0F766E;
                bg.setShader(new LinearGradient(0,0,1200,1200,startColor,endColor,Shader.TileMode.CLAMP));
                c.drawRect(0,0,1200,1200,bg); bg.setShader(null);
                Bitmap styled = PosterRenderer.applyStyleFilter(source, options);
                RectF frame = new RectF(110,100,1090,1080);
                Path clip = new Path(); clip.addRoundRect(frame, 42, 42, Path.Direction.CW);
                // The clip keeps the styled photo inside the rounded frame; restore removes it
                // before the border and glows are drawn.
                c.save(); c.clipPath(clip); PosterRenderer.drawCenterCrop(c, styled, frame); c.restore();
                bg.setStyle(Paint.Style.STROKE); bg.setStrokeWidth(5); bg.setColor(0xCCF8FAFC); c.drawRoundRect(frame,42,42,bg); bg.setStyle(Paint.Style.FILL);
                Paint glow = new Paint(Paint.ANTI_ALIAS_FLAG); glow.setColor("luxury".equals(options.key) ? 0x55F59E0B : 0x552DD4BF);
                // The glow centres are derived from size: 0.16 times 1200 is 192 and 0.12 times
                // 1200 is 144 for the first, and 0.88 times 1200 is 1056 on both axes for the
                // second.
                float size = 1200;
                c.drawCircle(0.16f * size, 0.12f * size, 220, glow);
                glow.setColor(0x448B5CF6);
                float corner = size * 0.88f;
                c.drawCircle(corner, corner, 260, glow);
                // options.value must be a String, or the cast throws ClassCastException; a null
                // value fails at concat below.
                String styleName = (String) options.value;
                Paint label = new Paint(Paint.ANTI_ALIAS_FLAG); label.setColor(0xCC0F172A);
                // The label band covers y 955 to 1080 and ends at the frame's bottom edge.
                c.drawRoundRect(new RectF(110,955,1090,1080),30,30,label);
                label.setColor(0xFFF8FAFC); label.setTypeface(Typeface.DEFAULT_BOLD); label.setTextSize(38);
                c.drawText(styleName.concat(" look"), 145, 1016, label);
                label.setTypeface(Typeface.DEFAULT); label.setTextSize(24); label.setColor(0xFFCBD5E1);
                // A blank prompt is replaced by the fixed caption; any other prompt is trimmed and
                // truncated to 42.
                c.drawText(prompt != null && !prompt.trim().isEmpty() ? PosterRenderer.truncate(42, prompt.trim()) : "готовый стиль · HD export", 145, 1052, label);
            }
            // Every branch above assigns result, and saveResult is called directly on the current
            // thread rather than on a new one.
            activity.saveResult(result, fileName, folder, request);
            return;
        }
        // Reached only with no server URL, neither flag set and a non-blank aiKey; it starts the
        // same GenerationTask as the flagged path but shows a different status.
        activity.statusText.setText("Фото у нашего цифрового художника — просим не отвлекать, он колдует над пикселями...");
        new Thread(new GenerationTask(activity, request, pack, options, prompt, fileName, folder)).start();
    }
}
