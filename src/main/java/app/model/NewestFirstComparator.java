/*
 * Sorts files newest first by comparing lastModified with the arguments swapped, so later times
 * come earlier.
 */
package app.model;

import java.io.File;
import java.util.Comparator;

public final class NewestFirstComparator implements Comparator<File>{
    @Override public final int compare(File file,File file2){
        return Long.compare(file2.lastModified(),file.lastModified());
    }
}
