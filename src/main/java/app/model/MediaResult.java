/*
 * Immutable record of one media item: its preview bitmap, a label, the file on disk and whether
 * that file is a video.
 */
package app.model;

import android.graphics.Bitmap;

import java.io.File;

public final class MediaResult{
    public MediaResult(Bitmap bitmap,String label,File file,boolean isVideo){
        this.bitmap=bitmap;
        this.label=label;
        this.file=file;
        this.isVideo=isVideo;}

    public final Bitmap bitmap;
    public final String label;
    public final File file;
    public final boolean isVideo;
}
