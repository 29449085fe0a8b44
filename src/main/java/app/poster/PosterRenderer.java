/*
 * Static Android drawing helpers that paint share-poster artwork into bitmaps and canvases.
 * drawCover builds a 560x712 card in three layers: a vertical gradient chosen by the request's
 * taskId, a task-specific illustration, and a dark caption band with the title and description.
 * For toy_box it calls drawTag for its small side labels. applyStyleFilter, fitToCanvas and
 * drawCenterCrop recolour or place an existing bitmap. drawGrid and drawLabelBadge use fixed
 * coordinates between x 720 and 1130, beyond the cover's width, so they target a larger canvas.
 * toLongArray, startsWith and truncate are data helpers that do no drawing.
 */
package app.poster;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;

import app.model.ApiResult;
import app.model.ShareRequest;

import java.io.Serializable;

public abstract class PosterRenderer {
    /**
     * The taskId picks both the gradient pair and the illustration. comicWatermark only changes
     * the default top colour, and any recognised taskId overrides it. The literal-first equals
     * calls make a null taskId behave like an unknown one. Title and description are each drawn on
     * one line, with no wrapping or clipping to the caption band.
     */
    public static Bitmap drawCover(ShareRequest request, boolean comicWatermark) {
        Bitmap bitmap = Bitmap.createBitmap(560, 712, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Example: comicWatermark true with taskId "foo" keeps 0xff2dd4bf over 0xff0f172a, while
        // "memory" replaces both colours whatever the flag is.
        int top = comicWatermark ? 0xff2dd4bf : 0xff1e293b;
        int bottom = 0xff0f172a;
        if ("cozy_anime".equals(request.taskId)) {
            top = 0xfffbbf24;
            bottom = 0xff0f766e;
        } else if ("pro_headshot".equals(request.taskId)) {
            top = 0xff38bdf8;
            bottom = 0xff1e3a8a;
        } else if ("old_money".equals(request.taskId)) {
            top = 0xfff59e0b;
            bottom = 0xff14532d;
        } else if ("toy_box".equals(request.taskId)) {
            top = 0xffe879f9;
            bottom = 0xff7c2d12;
        } else if ("marketplace".equals(request.taskId)) {
            top = 0xffe2e8f0;
            bottom = 0xff0ea5e9;
        } else if ("memory".equals(request.taskId)) {
            top = 0xfffde68a;
            bottom = 0xff78350f;
        } else if ("movie_poster".equals(request.taskId)) {
            top = 0xffef4444;
            bottom = 0xff111827;
        } else if ("video_hook".equals(request.taskId)) {
            top = 0xff8b5cf6;
            bottom = 0xff020617;
        }
        // The gradient runs from the top colour at y 0 to the bottom colour at the bitmap height,
        // and CLAMP holds the end colours. A new ARGB_8888 bitmap starts transparent, so the
        // 34-pixel rounded corners stay see-through.
        paint.setShader(new LinearGradient(0, 0, 0, bitmap.getHeight(), top, bottom, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), 34, 34, paint);
        // A shader overrides the paint colour, so it must be cleared here. Otherwise every later
        // setColor fill would still paint the gradient.
        paint.setShader(null);
        // toy_box, marketplace, memory and video_hook get their own scenes. Every other taskId,
        // including cozy_anime, pro_headshot, old_money, movie_poster and unknown ones, falls to
        // the generic figure in the last branch.
        if ("toy_box".equals(request.taskId)) {
            paint.setColor(0xfff8fafc);
            canvas.drawRoundRect(new RectF(62, 58, 498, 570), 28, 28, paint);
            paint.setColor(0xffe879f9);
            canvas.drawRoundRect(new RectF(84, 82, 476, 160), 18, 18, paint);
            paint.setColor(0xff111827);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setTextSize(34);
            canvas.drawText("ACTION", 205, 132, paint);
            paint.setColor(0x88d8b4fe);
            canvas.drawRoundRect(new RectF(110, 190, 330, 520), 42, 42, paint);
            paint.setColor(0xffe2e8f0);
            canvas.drawOval(new RectF(170, 235, 270, 345), paint);
            paint.setColor(0xff8b5cf6);
            canvas.drawRoundRect(new RectF(150, 340, 290, 505), 55, 55, paint);
            // drawTag uses a fixed x of 365 to 451, so these two tags stack at y 220–292 and
            // 350–422 to the right of the figure. They reuse this paint and leave it bold at size
            // 22.
            drawTag(canvas, paint, 220, "AI");
            drawTag(canvas, paint, 350, "HD");
        } else if ("marketplace".equals(request.taskId)) {
            paint.setColor(0xfff8fafc);
            canvas.drawRoundRect(new RectF(70, 80, 490, 552), 28, 28, paint);
            paint.setColor(0xffe0f2fe);
            canvas.drawCircle(430, 130, 76, paint);
            paint.setColor(0xff0ea5e9);
            canvas.drawRoundRect(new RectF(150, 230, 410, 430), 34, 34, paint);
            paint.setColor(0x22000000);
            canvas.drawOval(new RectF(138, 430, 422, 484), paint);
        } else if ("memory".equals(request.taskId)) {
            paint.setColor(0xfffffbeb);
            canvas.drawRoundRect(new RectF(78, 92, 482, 548), 18, 18, paint);
            paint.setColor(0xffd6c6a7);
            canvas.drawRect(112, 132, 448, 420, paint);
            paint.setColor(0xff8b5e34);
            canvas.drawOval(new RectF(210, 180, 350, 320), paint);
            paint.setColor(0xff593e25);
            canvas.drawRoundRect(new RectF(178, 310, 382, 410), 45, 45, paint);
            paint.setColor(0x55ffffff);
            // Horizontal scan lines over the photo area
            for (int y = 145; y < 410; y += 24) {
                canvas.drawRect(112, y, 448, y + 2, paint);
            }
        } else if ("video_hook".equals(request.taskId)) {
            paint.setColor(0xff020617);
            canvas.drawRoundRect(new RectF(55, 92, 505, 548), 26, 26, paint);
            paint.setColor(0xff312e81);
            canvas.drawRoundRect(new RectF(95, 132, 465, 508), 24, 24, paint);
            paint.setColor(0xffe0e7ff);
            canvas.drawOval(new RectF(210, 190, 350, 335), paint);
            paint.setColor(0xff8b5cf6);
            canvas.drawRoundRect(new RectF(170, 328, 390, 490), 70, 70, paint);
            paint.setColor(0xaa2dd4bf);
            // The stroke width matters only for the two drawLine calls. The shapes are still
            // filled because the paint style stays FILL.
            paint.setStrokeWidth(4);
            canvas.drawLine(342, 150, 490, 205, paint);
            canvas.drawLine(360, 500, 505, 455, paint);
        } else {
            boolean movie = "movie_poster".equals(request.taskId);
            boolean money = "old_money".equals(request.taskId);
            paint.setColor(0xddffffff);
            canvas.drawOval(new RectF(178, 118, 382, 330), paint);
            // money is tested before movie, so each of the three task groups gets exactly one body
            // colour.
            paint.setColor(money ? 0xff064e3b : movie ? 0xff7f1d1d : 0xff0f766e);
            canvas.drawRoundRect(new RectF(126, 300, 434, 555), 110, 110, paint);
            paint.setColor(0x44ffffff);
            canvas.drawCircle(92, 100, 58, paint);
            canvas.drawCircle(470, 172, 82, paint);
        }
        // The caption band is drawn after every branch, so it covers the bottom of whichever scene
        // was painted. Title and description baselines sit at 632 and 668, inside its 584–688
        // span.
        paint.setColor(0xcc020617);
        canvas.drawRoundRect(new RectF(24, 584, 536, 688), 24, 24, paint);
        paint.setColor(0xfff8fafc);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextSize(38);
        canvas.drawText(request.title, 44, 632, paint);
        // The bold typeface set for the title, or earlier by drawTag, would otherwise carry into
        // the description.
        paint.setTypeface(Typeface.DEFAULT);
        paint.setTextSize(25);
        paint.setColor(0xffcbd5e1);
        canvas.drawText(request.description, 44, 668, paint);
        return bitmap;
    }
    /**
     * Draws the source through a colour matrix into a new bitmap of the same size and leaves the
     * source untouched. Unknown or null keys get the mild uniform boost. postConcat applies the
     * saturation first and then the per-channel scale and offset. Offsets are in 0–255 units and
     * results clamp to that range. Example: under cinema, a grey pixel of 100 stays grey after
     * saturation, and its blue channel then becomes 1.18*100+8 = 126.
     */
    public static Bitmap applyStyleFilter(Bitmap source, ApiResult style) {
        Bitmap bitmap = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        ColorMatrix matrix = new ColorMatrix();
        if ("cinema".equals(style.key)) {
            matrix.setSaturation(0.82f);
            matrix.postConcat(new ColorMatrix(new float[]{
                    1.08f, 0f, 0f, 0f, -8f,
                    0f, 1.02f, 0f, 0f, -4f,
                    0f, 0f, 1.18f, 0f, 8f,
                    0f, 0f, 0f, 1f, 0f
            }));
        } else if ("luxury".equals(style.key)) {
            matrix.setSaturation(1.18f);
            matrix.postConcat(new ColorMatrix(new float[]{
                    1.15f, 0f, 0f, 0f, 8f,
                    0f, 1.05f, 0f, 0f, 2f,
                    0f, 0f, 0.95f, 0f, -2f,
                    0f, 0f, 0f, 1f, 0f
            }));
        } else if ("travel".equals(style.key)) {
            matrix.setSaturation(1.26f);
            matrix.postConcat(new ColorMatrix(new float[]{
                    1.12f, 0f, 0f, 0f, 10f,
                    0f, 1.08f, 0f, 0f, 8f,
                    0f, 0f, 0.98f, 0f, 0f,
                    0f, 0f, 0f, 1f, 0f
            }));
        } else {
            matrix.setSaturation(1.08f);
            matrix.postConcat(new ColorMatrix(new float[]{
                    1.06f, 0f, 0f, 0f, 4f,
                    0f, 1.06f, 0f, 0f, 4f,
                    0f, 0f, 1.06f, 0f, 4f,
                    0f, 0f, 0f, 1f, 0f
            }));
        }
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        canvas.drawBitmap(source, 0, 0, paint);
        paint.setColorFilter(null);
        return bitmap;
    }

    /**
     * The first loop draws six lines whose start moves 18 right and 38 down each step, all ending
     * at x 1130 and 36 pixels lower. The last one runs from (880,320) to (1130,356). The second
     * loop starts four lines at x 720 and pulls each end 24 further left, down to (1048,1442).
     */
    public static void drawGrid(Canvas canvas) {
        Paint glass = new Paint(Paint.ANTI_ALIAS_FLAG);
        glass.setStrokeWidth(5);
        glass.setColor(0xaa2dd4bf);
        for (int i = 0; i < 6; i++) {
            float x = 790 + i * 18;
            float y = 130 + i * 38;
            canvas.drawLine(x, y, 1130, y + 36, glass);
        }
        glass.setColor(0xaaf59e0b);
        for (int i = 0; i < 4; i++) {
            float y = 1320 + i * 34;
            canvas.drawLine(720, y, 1120 - i * 24, y + 20, glass);
        }
    }

    // Accepts an int[] or long[] and returns it as long[]; anything else yields null
    public static long[] toLongArray(Serializable serializable) {
        // Each int widens to long without loss. A null argument fails both instanceof checks and
        // returns null.
        if (serializable instanceof int[]) {
            int[] values = (int[]) serializable;
            long[] converted = new long[values.length];
            for (int i = 0; i < values.length; i++) {
                converted[i] = values[i];
            }
            return converted;
        }
        if (serializable instanceof long[]) {
            // The same array is returned, not a copy, so changes through the result reach the
            // caller's array.
            return (long[]) serializable;
        }
        return null;
    }

    /**
     * The badge is a 210x145 pill at x 825–1035, filled first and then outlined with the same
     * rectangle. The label is centred on the pill's midpoint x 930 with its baseline 88 below y.
     */
    public static void drawLabelBadge(Canvas canvas, int y, String label) {
        Paint pill = new Paint(Paint.ANTI_ALIAS_FLAG);
        RectF background = new RectF(825, y, 1035, y + 145);
        pill.setColor(0xffe2e8f0);
        canvas.drawRoundRect(background, 30, 30, pill);
        pill.setStyle(Paint.Style.STROKE);
        pill.setStrokeWidth(3);
        pill.setColor(0xff94a3b8);
        canvas.drawRoundRect(background, 30, 30, pill);
        pill.setStyle(Paint.Style.FILL);
        pill.setColor(0xff111827);
        pill.setTypeface(Typeface.DEFAULT_BOLD);
        pill.setTextSize(38);
        pill.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(label, 930, y + 88, pill);
        pill.setTextAlign(Paint.Align.LEFT);
    }

    public static void drawCenterCrop(Canvas canvas, Bitmap source, RectF target) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        // Taking the larger ratio makes the image cover the whole target, and the overflow is
        // split evenly on both sides. It is not clipped unless the canvas already is. Example: a
        // 1000x500 source into a 300x300 target gives scale 0.6, so the image is 600x300 and
        // starts 150 left of target.left.
        float scale = Math.max(target.width() / source.getWidth(), target.height() / source.getHeight());
        float scaledWidth = source.getWidth() * scale;
        float scaledHeight = source.getHeight() * scale;
        float left = target.left + (target.width() - scaledWidth) / 2f;
        float top = target.top + (target.height() - scaledHeight) / 2f;
        Matrix matrix = new Matrix();
        // Scaling before translating keeps the offset in target pixels; the reverse order would
        // scale the offset too.
        matrix.postScale(scale, scale);
        matrix.postTranslate(left, top);
        canvas.drawBitmap(source, matrix, paint);
    }

    /**
     * Mutates the caller's paint and leaves its colour, text size 22 and bold typeface set
     * afterwards.
     */
    public static void drawTag(Canvas canvas, Paint paint, int y, String label) {
        paint.setColor(0xffe2e8f0);
        canvas.drawRoundRect(new RectF(365, y, 451, y + 72), 18, 18, paint);
        paint.setColor(0xff111827);
        paint.setTextSize(22);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        canvas.drawText(label, 389, y + 45, paint);
    }

    public static Bitmap fitToCanvas(Bitmap source, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setColor(0xff0f172a);
        canvas.drawRect(0, 0, width, height, paint);
        RectF target = new RectF(0, 0, width, height);
        // Taking the smaller ratio fits the whole source, and the dark fill shows in the bars.
        // Example: 1000x500 into 560x712 gives scale 0.56, so the image is 560x280 with 216-pixel
        // bars above and below.
        float scale = Math.min(target.width() / source.getWidth(), target.height() / source.getHeight());
        float scaledWidth = source.getWidth() * scale;
        float scaledHeight = source.getHeight() * scale;
        float left = target.left + (target.width() - scaledWidth) / 2f;
        float top = target.top + (target.height() - scaledHeight) / 2f;
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        matrix.postTranslate(left, top);
        canvas.drawBitmap(source, matrix, paint);
        return bitmap;
    }

    public static boolean startsWith(byte[] bytes, byte[] prefix) {
        // A null prefix gives false and an empty prefix gives true. bytes itself must not be null.
        if (prefix == null || bytes.length < prefix.length) {
            return false;
        }
        for (int i = 0; i < prefix.length; i++) {
            if (bytes[i] != prefix[i]) {
                return false;
            }
        }
        return true;
    }

    // Cuts the value to at most max characters, ending with an ellipsis when shortened
    public static String truncate(int max, String value) {
        // When value is longer, max must be at least 1, or substring gets a negative end. Example:
        // max 5 and "abcdefg" gives "abcd…", exactly 5 characters.
        return value.length() <= max ? value : value.substring(0, max - 1) + "…";
    }

}
