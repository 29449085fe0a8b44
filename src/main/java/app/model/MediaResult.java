package app.model;

import android.graphics.Bitmap;

import java.io.File;

public final class MediaResult{
    /**
     * videoUrl is kept as label, videoPath as file and alphaSaved as cached.
     */
    public MediaResult(Bitmap bitmap,String videoUrl,File videoPath,boolean alphaSaved){
        this.bitmap=bitmap;
        this.label=videoUrl;
        this.file=videoPath;
        this.cached=alphaSaved;}

    public final Bitmap bitmap;
    public final String label;
    public final File file;
    public final boolean cached;
}
