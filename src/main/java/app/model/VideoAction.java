/*
 * Runnable with several modes for the result video, each run as a separate step. Mode 0 replays
 * the file and mode 2 loads it into resultVideo, both only while it still equals outputFile. Mode
 * 1 copies the file into a "shared" cache folder and posts mode 3 to mainHandler. Mode 3 builds a
 * send intent for a content URI under the package's share authority and opens a chooser.
 */
package app.model;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import ru.dorsaza.app.MainActivity;

public final class VideoAction implements Runnable {
    public final int mode;
    public final MainActivity activity;

    public final File file;

    public VideoAction(MainActivity activity, File file, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.file = file;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                // Drops stale callbacks once outputFile points to a different result.
                if (file.equals(activity.outputFile)) {
                    activity.playVideo(file, false);
                }
                return;
            case 1: {
                // copy the video into the share cache, then post the share step
                Handler handler = activity.mainHandler;
                File shareFile = null;
                try {
                    File shareDir = new File(activity.getCacheDir(), "shared");
                    // Checking exists first matters because mkdirs returns false for a folder that
                    // is already there, which would otherwise throw here.
                    if (!shareDir.exists() && !shareDir.mkdirs()) {
                        throw new IOException("Cannot create share cache");
                    }

                    // Old share copies are pruned before a new one is added.
                    MainActivity.deleteOldCacheFiles(shareDir);
                    shareFile = new File(shareDir, MainActivity.wrapWithTimestamp("dorsaza_share_", ".mp4"));
                    // The cap is 150 MiB, which is 157,286,400 bytes. It is checked up front and
                    // also passed to writeLimitedStream, which enforces it during the copy.
                    if (file.length() > 150L * 1024L * 1024L) {
                        throw new IOException("Video is too large");
                    }

                    MainActivity.writeLimitedStream(new FileInputStream(file), shareFile, 150L * 1024L * 1024L);
                    handler.post(new VideoAction(activity, shareFile, 3));
                } catch (Exception error) {
                    // shareFile is still null only if the failure came before its name was built.
                    // Otherwise the partial copy is deleted before MainUiTask mode 18 is posted.
                    if (shareFile != null) {
                        shareFile.delete();
                    }

                    handler.post(new MainUiTask(activity, 18));
                }
                return;
            }
            case 2:
                if (file.equals(activity.outputFile)) {
                    activity.resultVideo.setVideoPath(file.getAbsolutePath());
                    activity.resultVideo.requestFocus();
                }
                return;
            // Any mode other than 0 to 2 lands here, and this class only ever posts mode 3. The
            // URI's single path segment is the bare file name, with no folder.
            default: {
                String fileName = file.getName();
                Uri uri = new Uri.Builder().scheme("content").authority(activity.getPackageName() + ".share")
                        .appendPath(fileName).build();
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("video/mp4");
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.putExtra(Intent.EXTRA_SUBJECT, "Создано в НейроФото");
                intent.putExtra(Intent.EXTRA_TEXT,
                        "Создано в НейроФото.\n\nПопробовать онлайн: https://imagestudio.example/\nУстановить приложение из RuStore: https://www.rustore.ru/catalog/app/ru.dorsaza.app");
                // Clip data plus the read URI permission lets the chosen app read the content URI.
                intent.setClipData(ClipData.newRawUri("НейроФото", uri));
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                activity.statusText.setText("Ролик готов к отправке");
                activity.startActivity(Intent.createChooser(intent, "Поделиться роликом"));
                return;
            }
        }
    }
}
