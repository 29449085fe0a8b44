package app.model;

import java.io.File;
import java.util.Comparator;

public final class NewestFirstComparator implements Comparator{
    @Override public final int compare(Object file,Object file2){
        // The arguments are swapped so the newest file comes first. A missing file reports 0 and
        // sorts last.
        return Long.compare(((File)file2).lastModified(),((File)file).lastModified());
    }
}
