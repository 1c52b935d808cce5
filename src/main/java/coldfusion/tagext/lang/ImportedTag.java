package coldfusion.tagext.lang;

import java.io.File;
import java.security.AccessController;

/**
 * A tag of a directory of CFML templates imported with cfimport (taglib="dir" prefix="p"): the
 * tag p:name runs dir/name.cfm as a module.
 */
public class ImportedTag extends ModuleTag {

    private String name;
    private String prefix;
    private boolean cfTag;

    /**
     * @param name the tag's name within the library
     * @param uri the library: the directory given to cfimport
     * @param prefix the prefix the page uses for the library
     * @param isCFTag whether the tag, prefix included, reads as a CF tag name
     */
    public void setName(String name, String uri, String prefix, boolean isCFTag) {
        this.name = name;
        this.prefix = prefix;
        this.cfTag = isCFTag;
        String dir = uri == null ? "" : fileSystemPath(uri);
        if (dir.length() > 0 && dir.charAt(dir.length() - 1) != File.separatorChar) {
            dir = dir + File.separatorChar;
        }
        String template = dir + name + ".cfm";
        File path;
        if (System.getSecurityManager() == null) {
            path = runtime.resolveTemplatePath(template);
        } else {
            path = (File) AccessController.doPrivileged(new ResolveTemplatePathPrivilege(runtime, template));
        }
        if (path == null) {
            throw new NoSuchIncludeTemplateException(template, getTagPublicName());
        }
        setTemplatePath(path.getPath());
    }

    public String getName() {
        return name;
    }

    public String getPrefix() {
        return prefix;
    }

    /**
     * "prefix:name" as the page wrote it; a tag that reads as a CF tag keeps its name alone.
     */
    public String getTagPublicName() {
        if (cfTag || prefix == null || prefix.length() == 0) {
            return name;
        }
        return prefix + ":" + name;
    }

    public void release() {
        name = null;
        prefix = null;
        cfTag = false;
        super.release();
    }
}
