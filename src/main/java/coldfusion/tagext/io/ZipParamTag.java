package coldfusion.tagext.io;

import coldfusion.runtime.ApplicationException;
import coldfusion.tagext.ChildTag;

import java.io.File;
import java.nio.charset.Charset;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;

/**
 * A cf_zipparam tag is used to specify files or content that need to be zipped.
 */

public class ZipParamTag extends ChildTag {
    // Actual tag attributes ------------------------------------------------

    private String source;
    private String entrypath;
    private String filter;
    private String prefix;
    /**
     * recurseSet tells an explicit recurse="true" apart from the default, so the parent's value is
     * inherited only when the attribute was never set.
     */
    private boolean recurse = true;
    private boolean recurseSet = false;
    private ZipTag parent;
    private ZipFilter zipFilter;
    private Object content;
    private String charset = null;

    // Constructor ----------------------------------------------------------
    static Class zipTagClass;
    /**
     * The cf_zip class is loaded on first construction and kept in the static field for later
     * instances.
     */
    public ZipParamTag() {
            super(zipTagClass==null?
                      (zipTagClass = loadClass("coldfusion.tagext.io.ZipTag")):
                      zipTagClass);
    }

    protected void setAncestor(Tag ancestor) {
        parent = (ZipTag)ancestor;
    }


    // Attribute accessors --------------------------------------------------

    /**
    * Specifies the path for files.
    */
    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source.trim();
    }

    /**
    * Constrains the file path used to match files.
    */
    public String getEntrypath() {
        return entrypath;
    }

    public void setEntrypath(String entrypath) {
        this.entrypath = entrypath.trim();
    }

    /**
    * Specifies filter criteria for matching files.
    */
    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter.trim();
    }

    /**
    * Specifies the directory prefix for the zip entries.
    */
    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix.trim();
    }

    /**
    * Traverses directories recursively when set to True (default).
    */
    public boolean isRecurse() {
        return recurse;
    }

    public void setRecurse(boolean recurse) {
        this.recurse = recurse;
        this.recurseSet = true;
    }

    /**
    * The content of the zip entry.
    */
    public Object getContent() {
        return content;
    }
    
    public void setContent(Object content) {
        this.content = content;
    }

    public String getCharset() {
        return charset;
    }

    public void setCharset(String charset) {
        // A blank charset is ignored and leaves the field null, so doStartTag inherits the
        // parent's. An unknown name fails here with InvalidCharsetException.
        charset = charset.trim();
        if (charset.length() > 0) {
            try {
                Charset.forName(charset);
            } catch (Exception e) {
                throw new InvalidCharsetException(charset);
            }
            this.charset = charset;
        }
    }
    
    // Context-dependent processing -----------------------------------------

    public int doStartTag() throws JspException {
        // filter and entrypath may be given on this tag or on cf_zip, not on both. The one that is
        // present is used.
        if(filter!=null && parent.getFilter()!=null)
            throw new IllegalFilterException();
        if(filter==null)
            filter = parent.getFilter();

        if(entrypath!=null && parent.getEntrypath()!=null)
            throw new IllegalPathException();
        if(entrypath==null)
            entrypath = parent.getEntrypath();

        // This must run after entrypath is inherited, since it may overwrite a non-null entrypath.
        // It must also run before prefix defaulting, because a directory source set as prefix
        // stops the parent's prefix from applying.
        validateSource();
        if (prefix==null || prefix.length()==0) prefix = parent.getPrefix();
        // The prefix is normalized into a directory form, so "docs\sub" becomes "docs/sub/".
        if (prefix!=null&&prefix.length()>0) {
            //make sure prefix ends with '/' so that it is a directory
            prefix = prefix.replace('\\', '/');
            if (prefix.charAt(prefix.length()-1)!='/') {
                prefix =  prefix +"/";
            }
        }

        if (recurseSet == false)
            recurse = parent.isRecurse();

        if(charset==null)
            charset=parent.getCharset();

        // Built only after every inherited value is resolved, so the filter sees the final filter,
        // entrypath and recurse.
        zipFilter = new ZipFilter(filter, entrypath, recurse);

        parent.addZipParams(new ZipParam(source, entrypath, prefix, 
                                         zipFilter, content, charset));
        return SKIP_BODY;
    }

    /**
     * Source checks apply only to action "zip". For other actions the source is left as given.
     */
    private void validateSource() {
        if(!parent.getAction().equalsIgnoreCase("zip"))
            return;
        
        // source and content are mutually exclusive.
        if (source != null && source.length()!=0) {
            if (content!=null) {
				//Source and content specified
                throw new IllegalStateException();
            }
            // use source specified
            if (parent.getSource()!=null) {
                // When cf_zip has a source, this source must be relative and is resolved against
                // it.
                if (new File(source).isAbsolute()) {
					//Can't specify absolute path in cf_zipparam source when cf_zip has source attribute.
                    throw new IllegalSourceException();
                } else {
					// The source specified is relative with respect to cf_zip's source
                    File srcFile = new File(parent.getSource(), source);

					//if source is a directory move the appended path to the prefix
                    if (srcFile.isDirectory()) {
                        // The relative directory is appended to the prefix. Source "img" gives
                        // prefix "img", or "a/img" when the prefix is "a", and doStartTag then
                        // adds the trailing "/".
                        prefix = (null==prefix)? source: (prefix + "/" + source);
					} else {
                        // For a file, a set entrypath is replaced by the relative source path.
                        if (entrypath!=null) entrypath = source;
                    }

                    // In all the cases make the source absolute
                    source = srcFile.getAbsolutePath();
				}

			}
			
            // Existence is checked on the final, possibly resolved, path.
            if (!new File(source).exists()) {
                //The source is invalid
                throw new ZipTag.InvalidSourceException(source);
            }

        } else if(content==null) {
            // source and content was not specified
            if (parent.getSource()==null || 
                parent.getSource().length()==0) {
				//Source was not specified.
                throw new NoSourceSpecifiedException();
            } else {
				//Use source from cf_zip
                source = parent.getSource();
            }
        }
    }

    public ZipFilter getZipFilter() {
        return zipFilter;
    }
    /**
     * Every field returns to its default, including recurse=true and recurseSet=false, so a reused
     * tag instance carries nothing over from its last use.
     */
    public void release() {
        source = null;
        entrypath = null;
        filter = null;
        prefix = null;
        recurse = true;
        recurseSet = false;
        parent = null;
        zipFilter = null;
        content = null;
        charset = null;
        super.release();
    }
    /**
     * ClassNotFoundException is rethrown as NoClassDefFoundError, an unchecked Error, so the
     * constructor needs no throws clause.
     */
    static Class loadClass(String className)  {
    
        try {
                return Class.forName(className);
        } catch(ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
        }
    }

    public static class NoSourceSpecifiedException extends ApplicationException {
        // NoSourceSpecifiedException is thrown when neither source nor content is
        // specified in the cf_zipparam tag and the cf_zip tag has no source.
    }

    public static class IllegalSourceException extends ApplicationException {
        // IllegalSourceException is thrown when source specified in the cf_zipparam tag
        // is absolute and the cf_zip tag has a source.
    }

    public static class IllegalPathException extends ApplicationException {
        // IllegalPathException is thrown when entrypath attribute is specified for
        // both the cf_zipparam tag and the cf_zip tag.
    }

    public static class IllegalFilterException extends ApplicationException {
        // IllegalFilterException is thrown when filter attribute is specified for
        // both the cf_zipparam tag and the cf_zip tag.
    }
}
