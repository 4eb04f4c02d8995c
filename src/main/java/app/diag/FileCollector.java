/*
 * Walks a directory tree depth-first by recursion and appends each non-directory's absolute path
 * to paths; repeated collect calls keep appending, duplicates included.
 */
package app.diag;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Gathers the absolute paths of all files below a directory.
 */
public class FileCollector {
    public final List<String> paths = new ArrayList<>();

    /**
     * Adds every file below dir, in sub-directories too.
     */
    public void collect(File dir) {
        File[] children = dir.listFiles();
        // listFiles gives null when dir is not a directory or cannot be listed; such a dir adds
        // nothing.
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                collect(child);
            } else {
                paths.add(child.getAbsolutePath());
            }
        }
    }
}
