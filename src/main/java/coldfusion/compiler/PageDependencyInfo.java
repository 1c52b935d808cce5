package coldfusion.compiler;

import java.io.File;

/**
 * What a translated page depends on: the source file and its modification time when it was
 * translated. A null dependency means the page is never translated again.
 */
final class PageDependencyInfo {
    final File dependency;
    final long lastModified;

    PageDependencyInfo(File dependency, long lastModified) {
        this.dependency = dependency;
        this.lastModified = lastModified;
    }

    /**
     * True when the dependency's modification time differs from the recorded one.
     */
    boolean isStale() {
        return dependency != null && dependency.lastModified() != lastModified;
    }

    public String toString() {
        return "PageDependencyInfo[" + dependency + " @" + lastModified + "]";
    }
}
