package coldfusion.tagext.lang;

import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.ApplicationScope;
import coldfusion.runtime.Cast;
import coldfusion.runtime.PageScope;
import coldfusion.runtime.Struct;
import coldfusion.runtime.VariableScope;
import coldfusion.server.DebuggingService;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.GenericTagPermission;
import coldfusion.tagext.OutputException;

import java.io.File;
import java.io.IOException;
import java.security.AccessController;
import java.security.Permission;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyTag;

/**
 * cfmodule, and the base of CF_ custom tags and imported tags.
 * <p>
 * The module's template runs in a variables scope of its own, where ATTRIBUTES holds the
 * attributes passed, CALLER the calling page and THISTAG the execution state (EXECUTIONMODE,
 * HASENDTAG, GENERATEDCONTENT). With an end tag the template runs twice: in "start" mode from
 * doStartTag and in "end" mode after the body, whose output it finds in THISTAG.GENERATEDCONTENT
 * and which is written out after that run, followed by the output of the end mode. cfexit inside the template ends the current run:
 * ExitTag (the default) skips the rest of the tag, ExitTemplate only the rest of this run, and
 * Loop (end mode only) runs the body and the end mode again.
 */
public class ModuleTag extends IncludeTag implements BodyTag {

    private static final GenericTagPermission tp = new GenericTagPermission("cfmodule");

    public static final String EXIT_TAG = "ExitTag";
    public static final String EXIT_TEMPLATE = "ExitTemplate";
    public static final String LOOP = "Loop";

    private Map attributes;
    private Struct thisTag;
    private VariableScope moduleScope;
    private boolean hasEndTag;
    private String exitMethod;
    private boolean endMode;
    private boolean tagExited;

    /**
     * Only cfmodule itself is a sandboxed tag; custom and imported tags are allowed where their
     * template may be run.
     */
    protected Permission getPermission() {
        return getClass() == ModuleTag.class ? tp : null;
    }

    /**
     * The template, as cfinclude finds it: relative to the current page or through a mapping.
     */
    public void setTemplate(String template) {
        String fsTemplate = fileSystemPath(template);
        File file;
        if (System.getSecurityManager() == null) {
            file = runtime.resolveTemplatePath(fsTemplate);
        } else {
            file = (File) AccessController.doPrivileged(new ResolveTemplatePathPrivilege(runtime, fsTemplate));
        }
        if (file == null) {
            throw new NoSuchIncludeTemplateException(template, "CFMODULE");
        }
        setTemplatePath(file.getPath());
    }

    /**
     * A module named as in name="a.b.c", looked up as a/b/c.cfm in the application's and then
     * the server's custom tag paths.
     */
    public void setName(String name) {
        check(new ModulePermission(name));
        File file = resolveModuleName(name, ".cfm");
        if (file == null) {
            throw new CustomTagNotFoundException(name);
        }
        setTemplatePath(file.getPath());
    }

    private File resolveModuleName(String name, String ext) {
        File file = null;
        Object app = fContext == null ? null : fContext.hiddenScope.get("Application");
        if (app instanceof ApplicationScope) {
            file = ((ApplicationScope) app).resolveTemplateName(name, ext);
        }
        if (file == null) {
            if (System.getSecurityManager() == null) {
                file = runtime.resolveTemplateName(name, ext);
            } else {
                file = (File) AccessController.doPrivileged(
                        new ResolveTemplateNamePrivilege(runtime, pageContext, name, ext));
            }
        }
        return file;
    }

    /**
     * Loads the template at canonicalPath over a new variables scope. The module does not see
     * the function local scope of its caller.
     */
    public void setTemplatePath(String canonicalPath) {
        moduleScope = new VariableScope();
        setTemplate(canonicalPath, moduleScope);
        tagPageContext.resetLocalScopes();
    }

    /**
     * The attributes passed to the module. A nested ATTRIBUTECOLLECTION map adds its entries
     * where no attribute of the same name was given.
     */
    public void setAttributecollection(Map attrs) {
        Struct s = new Struct();
        Object nested = null;
        if (attrs != null) {
            for (Iterator i = attrs.entrySet().iterator(); i.hasNext();) {
                Map.Entry e = (Map.Entry) i.next();
                String key = String.valueOf(e.getKey());
                if (key.equalsIgnoreCase("attributecollection")) {
                    nested = e.getValue();
                } else {
                    s.put(key.toUpperCase(), e.getValue());
                }
            }
        }
        if (nested instanceof Map) {
            for (Iterator i = ((Map) nested).entrySet().iterator(); i.hasNext();) {
                Map.Entry e = (Map.Entry) i.next();
                String key = String.valueOf(e.getKey()).toUpperCase();
                if (!s.containsKey(key)) {
                    s.put(key, e.getValue());
                }
            }
        }
        attributes = s;
    }

    public Map getAttributecollection() {
        return attributes;
    }

    public void hasEndTag(boolean hasEndTag) {
        this.hasEndTag = hasEndTag;
    }

    public boolean getHasEndTag() {
        return hasEndTag;
    }

    /**
     * Called by cfexit inside the module's template; the rest of the template is skipped by the
     * page itself.
     */
    public void exit(String method) {
        if (method == null || method.length() == 0) {
            method = EXIT_TAG;
        }
        if (LOOP.equalsIgnoreCase(method) && !endMode) {
            throw new ExitTag.InvalidExitLoopMethodException();
        }
        if (!LOOP.equalsIgnoreCase(method) && !EXIT_TAG.equalsIgnoreCase(method)
                && !EXIT_TEMPLATE.equalsIgnoreCase(method)) {
            throw new InvalidExitMethodException(method);
        }
        exitMethod = method;
    }

    public String getExecutionMode() {
        return thisTag == null ? "inactive" : Cast._String(thisTag.get("EXECUTIONMODE"));
    }

    public int doStartTag() throws JspException {
        if (targetPage == null) {
            throw new MissingModuleTemplateException(getTagPublicName().toUpperCase());
        }
        onTagStart();
        try {
            if (attributes == null) {
                attributes = new Struct();
            }
            thisTag = new Struct();
            thisTag.put("EXECUTIONMODE", "start");
            thisTag.put("HASENDTAG", hasEndTag ? Boolean.TRUE : Boolean.FALSE);
            thisTag.put("GENERATEDCONTENT", "");
            moduleScope.bindInternal("ATTRIBUTES", attributes);
            moduleScope.bindInternal("CALLER", new PageScope(pageContext));
            moduleScope.bindInternal("THISTAG", thisTag);

            endMode = false;
            tagExited = false;
            bodyContent = null;
            runTemplate("start");
            if (EXIT_TAG.equalsIgnoreCase(exitMethod)) {
                tagExited = true;
                return SKIP_BODY;
            }
            return hasEndTag ? EVAL_BODY_BUFFERED : SKIP_BODY;
        } finally {
            onTagEnd();
        }
    }

    /**
     * Runs the end mode over the body's output, then writes the (possibly changed) generated
     * content. Loop runs the body again.
     */
    public int doAfterBody() throws JspException {
        String content = "";
        if (bodyContent != null) {
            content = bodyContent.getString();
            bodyContent.clearBody();
        }
        thisTag.put("GENERATEDCONTENT", content);
        endMode = true;
        runTemplate("end");

        Object generated = thisTag.get("GENERATEDCONTENT");
        String text = generated == null ? "" : Cast._String(generated);
        if (bodyContent != null) {
            // what the end mode wrote follows the generated content
            text += bodyContent.getString();
            bodyContent.clearBody();
        }
        JspWriter w = bodyContent != null ? bodyContent.getEnclosingWriter() : pageContext.getOut();
        try {
            if (text.length() > 0) {
                w.write(text);
            }
        } catch (IOException e) {
            throw new OutputException(e);
        }
        tagExited = true;
        if (LOOP.equalsIgnoreCase(exitMethod)) {
            tagExited = false;
            thisTag.put("GENERATEDCONTENT", "");
            return EVAL_BODY_AGAIN;
        }
        return SKIP_BODY;
    }

    /**
     * When the page did not run the body of a tag that has an end tag, the end mode runs here.
     */
    public int doEndTag() throws JspException {
        if (hasEndTag && !tagExited && thisTag != null) {
            doAfterBody();
        }
        if (thisTag != null) {
            thisTag.put("EXECUTIONMODE", "inactive");
        }
        return EVAL_PAGE;
    }

    private void runTemplate(String mode) throws JspException {
        thisTag.put("EXECUTIONMODE", mode);
        exitMethod = null;
        long startTime = 0;
        DebuggingService debuggingService = ServiceFactory.getDebuggingService();
        boolean timed = debuggingService != null && debuggingService.getDebugger() != null
                && debuggingService.check(1);
        if (timed) {
            startTime = System.currentTimeMillis();
        }
        fContext.moduleTagStarted();
        try {
            intializeWhitespaceManagementSettings();
            targetPage.registerUDFs();
            targetPage.invoke(fContext);
        } catch (RuntimeException ex) {
            throw ex;
        } catch (Error ex) {
            throw ex;
        } catch (JspException ex) {
            throw ex;
        } catch (Throwable ex) {
            throw new coldfusion.util.RuntimeWrapper(ex);
        } finally {
            fContext.moduleTagEnded();
            cleanupWhitespaceManagementSettings();
            if (timed) {
                debuggingService.getDebugger().template(canonicalLocation, startTime, System.currentTimeMillis());
            }
        }
    }

    public void release() {
        attributes = null;
        thisTag = null;
        hasEndTag = false;
        exitMethod = null;
        endMode = false;
        tagExited = false;
        super.release();
    }

    public static class CustomTagNotFoundException extends ApplicationException {
        public String name;

        public CustomTagNotFoundException(String name) {
            this.name = name;
        }

        public String getMessage() {
            return "Cannot find the CFML template for the custom tag " + name + ".";
        }
    }

    public static class MissingModuleTemplateException extends ApplicationException {
        public String tagName;

        public MissingModuleTemplateException(String tagName) {
            this.tagName = tagName;
        }

        public String getMessage() {
            return tagName + " needs a TEMPLATE or a NAME attribute naming the template to run.";
        }
    }

    public static class InvalidExitMethodException extends ApplicationException {
        public String method;

        public InvalidExitMethodException(String method) {
            this.method = method;
        }

        public String getMessage() {
            return "The METHOD attribute of CFEXIT, " + method
                    + ", must be ExitTag, ExitTemplate or Loop.";
        }
    }
}
