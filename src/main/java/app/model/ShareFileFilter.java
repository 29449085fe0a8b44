/*
 * Filters directory listings by file name, with the rule chosen by action. Actions 0 and 1 defer
 * to MainActivity.isResultFile, and 2 keeps dorsaza_share_ files ending in .jpg or .mp4. Any other
 * value keeps only share videos.
 */
package app.model;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Locale;

import ru.dorsaza.app.MainActivity;

public final class ShareFileFilter implements FilenameFilter{
    public ShareFileFilter(int action){
        this.action=action;
    }

    public ShareFileFilter(MainActivity mainActivity,
                    int action){
        this.action=action;
    }

    @Override public final boolean accept(File file,String name){
        switch(action){
            case 0:
                return MainActivity.isResultFile(name);
            case 1:
                return MainActivity.isResultFile(name);
            case 2:
                // Exact case is required here, so dorsaza_share_1.JPG is rejected.
                return (name.startsWith("dorsaza_share_"))&&(name.endsWith(".jpg")||name.endsWith(".mp4"));
            default:
                // Case-insensitive and .mp4 only. DORSAZA_SHARE_1.MP4 passes here but not with
                // action 2.
                return (((name==null)?"":name.toLowerCase(Locale.ROOT)).startsWith("dorsaza_share_"))&&(name.toLowerCase(Locale.ROOT).endsWith(".mp4"));
        }
    }

    public final int action;
}
