package coldfusion.bootstrap;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Class path helpers of the launcher.
 */
public final class ClassloaderHelper {

    private ClassloaderHelper() {
    }

    /**
     * The class path entries of an updates directory: the directory itself when it holds loose
     * classes, then its jar and zip files, the highest-named first so that a later update comes
     * before the ones it replaces. Returns absolute paths; an unreadable directory gives an empty
     * list.
     */
    public static List getFilePathsInUpdates(File updatesDir) {
        List paths = new ArrayList();
        if (updatesDir == null) {
            return paths;
        }
        File[] files = updatesDir.listFiles();
        if (files == null) {
            return paths;
        }
        List archives = new ArrayList();
        boolean looseClasses = false;
        for (int i = 0; i < files.length; i++) {
            File f = files[i];
            String name = f.getName().toLowerCase();
            if (f.isFile() && (name.endsWith(".jar") || name.endsWith(".zip"))) {
                archives.add(f);
            } else if (f.isDirectory() || name.endsWith(".class")) {
                looseClasses = true;
            }
        }
        File[] sorted = (File[]) archives.toArray(new File[archives.size()]);
        Arrays.sort(sorted, new Comparator() {
            public int compare(Object a, Object b) {
                return ((File) b).getName().compareToIgnoreCase(((File) a).getName());
            }
        });
        if (looseClasses) {
            paths.add(updatesDir.getAbsolutePath());
        }
        for (int i = 0; i < sorted.length; i++) {
            paths.add(sorted[i].getAbsolutePath());
        }
        return paths;
    }
}
