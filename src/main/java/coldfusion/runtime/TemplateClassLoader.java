/*
 * Loads compiled template classes by file path and caches them in two levels: a soft cache backed
 * by an LRU cache. The static findClass(ServletContext, String) sets up the shared translator,
 * runtime service, class directory and cache size on first use, then looks the path up in the soft
 * cache. On a miss, the LRU fetch translates the template or reads a saved .class file, builds a
 * per-template loader and loads its main class. Unless the trusted cache is on, each lookup asks
 * the translator whether the template changed and evicts it from both levels before reloading.
 * findApplicationFile and findApplicationEnd read runtimeService, so findClass must have run
 * first.
 */
package coldfusion.runtime;

import coldfusion.compiler.ClassReader;
import coldfusion.compiler.NeoTranslator;
import coldfusion.monitor.active.TemplateCacheMonitor;
import coldfusion.monitor.event.RequestMonitorEventProcessor;
import coldfusion.security.BasicPolicy;
import coldfusion.server.RuntimeService;
import coldfusion.server.SecurityService;
import coldfusion.server.ServiceFactory;
import coldfusion.util.LruCache;
import coldfusion.util.RuntimeWrapper;
import coldfusion.util.SoftCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.security.SecureClassLoader;
import java.security.cert.Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;

/**
 * Class loader for compiled CF templates.
 *
 */

public class TemplateClassLoader extends SecureClassLoader {

    /**
     * Code source passed to every defineClass call; fetch builds it from the template file's URL,
     * and getPermissions receives it.
     */
    private CodeSource cs;

    /**
     * Class name to bytes, as produced by the translator, possibly with a "MainClassName" entry;
     * when null or missing the requested name, findClass reads the class file from classDir.
     */
    private Map classBytes;
    private String pagePath;

    // Cached result of the application file search; reused only
    // while the trusted cache is on.
    private boolean pathsValid;
    /**
     * Path returned by findApplicationFile; null is cached too when no application file exists up
     * to the root.
     */
    private String applicationPath;

    // Used to find the OnRequestEnd file.
    private String applicationRootPath;

    /**
     * Cached OnRequestEnd.cfm path, or null; applicationEndSearched marks that the lookup has run.
     */
    private String applicationEndPath;
    private boolean applicationEndSearched;

    /**
     * Volatile so the double-checked initialisation in findClass publishes runtimeService and
     * classDir, which are written before translator.
     */
    private static volatile NeoTranslator translator;

    private static RuntimeService runtimeService;

    /**
     * Translator output directory; getClassBytes reads saved class files from here.
     */
    private static File classDir;

    /**
     * Shared by every loader; the security policy also receives it in fetch.
     */
    private static final TemplateCache classCache = new TemplateCache();

    static BasicPolicy policy;
    
    /**
     * Guarded by the class lock in its setter and getter, and copied into the translator when it
     * is created.
     */
    private static boolean saveClassFiles = true;

    /**
     * The context class loader is the parent, so template classes resolve runtime classes through
     * it before findClass is tried.
     */
    public TemplateClassLoader(Map classBytes, CodeSource cs, String pagePath) {
        super(Thread.currentThread().getContextClassLoader());
        this.classBytes = classBytes;
        this.cs = cs;
        this.pagePath = pagePath;
    }

    String getPagePath() {
        return pagePath;
    }

    /**
     * Walks from the page's directory up to the filesystem root; at each level Application.cfc
     * wins over Application.cfm. Example: page /a/b/x.cfm, no file in /a/b, /a/Application.cfm
     * present gives /a/Application.cfm and root /a. Only the .cfm branch records
     * applicationRootPath.
     */
    public static String findApplicationFile(TemplateClassLoader loader) {
        // The cached answer is reused only while pathsValid is set and the trusted cache is on;
        // otherwise every call searches again.
        if (!loader.pathsValid ||
            !runtimeService.isTrustedCache()) {

            for (File appRootDir = new File(loader.getPagePath()).getParentFile(); appRootDir != null; appRootDir = appRootDir.getParentFile()) {
                // First check for Application.cfc

                File applicationCfcFile = new File(appRootDir, "Application.cfc");
                if (applicationCfcFile.isFile()) {
                    loader.applicationPath = applicationCfcFile.getPath();
                    loader.pathsValid = true;
                    return loader.applicationPath;
                }

                // then Application.cfm.

                File applicationFile = new File(appRootDir, "Application.cfm");
                if (applicationFile.isFile()) {
                    loader.applicationPath = applicationFile.getPath();
                    loader.pathsValid = true;
                    loader.applicationRootPath = applicationFile.getParent();
                    return loader.applicationPath;
                }

            }
            loader.applicationRootPath = null;
            loader.pathsValid = true;
            return null;
        }

        return loader.applicationPath;
    }

    /**
     * Looks only in applicationRootPath, without walking upward. With a null root, File(String,
     * String) uses the child name alone, so the check is against a relative OnRequestEnd.cfm.
     */
    public static String findApplicationEnd(TemplateClassLoader loader) {
        if (!loader.applicationEndSearched ||
            !runtimeService.isTrustedCache()) {
            File onRequestEndFile = new File(loader.applicationRootPath, "OnRequestEnd.cfm");
            if (onRequestEndFile.isFile()) {
                loader.applicationEndPath = onRequestEndFile.getPath();
            } else {
                loader.applicationEndPath = null;
            }
            loader.applicationEndSearched = true;
        }
        return loader.applicationEndPath;
    }

    /**
     * Bytes come from the translator's map first, then from the saved class file. The name
     * actually defined is read from the bytes by ClassReader, not the requested name. Read
     * failures become ClassNotFoundException, which fetch answers by retranslating.
     */
    protected Class findClass(String className) throws ClassNotFoundException {
        byte[] b = null;
        if (classBytes != null) {
            b = (byte[]) classBytes.get(className);
        }

        if (b != null) {
            try {
                ClassReader cr = new ClassReader(b);
                className = cr.getClassName();
            } catch (IOException ex) {
                throw new ClassNotFoundException(className);
            }
            return defineClass(className, b, 0, b.length, cs);
        }

        try {
            b = getClassBytes(className);
            ClassReader cr = new ClassReader(b);
            className = cr.getClassName();
            return defineClass(className, b,0, b.length, cs);
        } catch (IOException ex) {
            throw new ClassNotFoundException(className);
        }
    }

    /**
     * Reads classDir/<className>.class whole; a missing file raises FileNotFoundException. The
     * length is cast to int.
     */
    private static byte[] getClassBytes(String className) throws IOException {
        File classFile = new File(classDir, className+".class");

        FileInputStream fin = null;
        byte[] b = null;
        try {
                fin = new FileInputStream(classFile);
            int len = (int)classFile.length();
            b = new byte[len];

            // a single read may return fewer bytes than requested
            int off = 0;
            int n;
            while (len > 0) {
                n = fin.read(b, off, len);
                // A return of -1 at end of file, or 0, before len bytes arrive means the file is
                // shorter than its reported length.
                if (n < 1) {
                    System.out.println("early eof " + n + " " + classFile);
                    throw new IOException("Error reading class file");
                }
                off += n;
                len -= n;
            }
            } finally {
                if (fin != null) {
                    fin.close();
                }
        }
        return b;
    }

    /**
     * Returns 0 until findClass has created the translator.
     */
    public static long getLastModifiedTime(String canonicalPath) {
        if (translator == null) {
            return 0;
        }
        return translator.getLastModiofiedTime(canonicalPath);
    }

    static void clearClassCache() {
        classCache.clear();
    }

    public static void removeClassCache(Object path) {
        classCache.remove(path);
    }

    public static double getClassCacheHitRatio() {
        return classCache.getHitRatio();
    }

    public static CfJspPage newInstance(
        ServletContext application,
        String realPath,
        VariableScope vs)
        throws Exception {

        return newInstance(application, realPath, vs, null);
    }

    /**
     * A null class means the template could not be found; a path ending in .cfc in any case, such
     * as "Foo.CFC", gives NoSuchTemplateException, any other gives TemplateNotFoundException. Page
     * variables are bound only when a variable scope is given.
     */
    public static CfJspPage newInstance(
        ServletContext application,
        String realPath,
        VariableScope vs,
        LocalScope ls)
        throws Exception {

        Class c = findClass(application, realPath);
        
        if (c == null) {
            String upperFilePath = realPath.toUpperCase();
            if (upperFilePath.endsWith(".CFC")) {
                throw new CfJspPage.NoSuchTemplateException(realPath);
            }
            throw new TemplateNotFoundException(realPath);
        }

        CfJspPage page = (CfJspPage) c.newInstance();

        if (vs != null) {
            page.bindPageVariables(vs, ls);
        }

        return page;
    }

    public static Class findClass(ServletContext application, String realPath) throws IOException {

        if (translator == null) {
            // The same lock as setSaveClasses, so the save flag cannot change between reading it
            // and assigning the translator.
            synchronized (TemplateClassLoader.class) {
                if (translator == null) {
                    NeoTranslator t = new NeoTranslator(application);
                    t.setSaveClasses(saveClassFiles);
                    runtimeService = ServiceFactory.getRuntimeService();
                    classCache.setSize(runtimeService.getTemplateCacheSize());
                    classDir = new File(t.outputDir);
                    translator = t;
                }
            }
        }

        Class c = (Class) classCache.get(realPath);

        if (!runtimeService.isTrustedCache()) {
            if (c == null) {
                classCache.remove(realPath);
                c = (Class) classCache.get(realPath);
                // The remove explicitly removes it from the secondary cache
                // to force the retrieve/add.
            } else if (translator.needsTranslating(realPath)) {
                classCache.remove(realPath);
                
                // Notify the monitor so metadata for the changed template is not kept
                RequestMonitorEventProcessor.onTemplateChanged(realPath);
                
                c = (Class) classCache.get(realPath);
            }
        }

        return c;
    }

    public static void setCacheSize(int size) {
        classCache.setSize(size);
    }

    /**
     * Also pushes the flag into an existing translator; a translator created later reads it in
     * findClass.
     */
    public static synchronized void setSaveClasses(
        boolean saveClasses) {
        saveClassFiles = saveClasses;
        if (translator != null) {
            translator.setSaveClasses(saveClassFiles);
        }
    }

    public static synchronized boolean getSaveClasses() {
        return saveClassFiles;
    }

    // Uses the sandbox policy's permissions when sandbox security is enabled
    protected PermissionCollection getPermissions(CodeSource codesource) {

        SecurityService sec = null; 
        try {
            sec = ServiceFactory.getSecurityService();
        } catch (ServiceFactory.ServiceNotAvailableException ex) {}
        // A failed service lookup is treated as sandboxing off; without a sandbox policy the
        // SecureClassLoader default applies.
        if (sec != null && sec.isSandboxSecurityEnabled()) {
            BasicPolicy bp = ServiceFactory.getSecurityService().getBasicPolicy();
            if (bp != null) {
                return bp.getPermissions(codesource);
            }
        } 
        return super.getPermissions(codesource);
    }

    /**
     * Soft cache keyed by path string, falling through to an LRU cache keyed by File that does the
     * loading.
     */
    private static class TemplateCache extends SoftCache {

    	private static TemplateChecker tc = null;
    	
    	static {
    		// The checker is optional: if the class is absent or cannot be instantiated, tc stays
    		// null and every template passes.
    		try {
    			Class clz = Class.forName("coldfusion.runtime.OEMUtils");
    			tc = (TemplateChecker)clz.newInstance();
    		} catch(Exception ex) {
    			tc = null;
    		}
    	}
    	
        /**
         * Both levels are cleared so a stale class cannot come back from the LRU level.
         */
        public synchronized void clear() {
            super.clear();
            secondary.clear();
        }

        // The cache is keyed by the path string, but the
        // secondary cache's key is a File object.
        protected Object fetchSerial(Object path) {
            File canonicalFile = new File((String) path);
            return secondary.get(canonicalFile);
        }

        final LruCache secondary = new LruCache() {

            // Returns null when the checker rejects the file or the template is missing. When
            // classes are saved and the translator reports a new page, the saved bytes supply the
            // source modification time before translating with false; otherwise it translates with
            // true. Saved bytes stand in when translation returns nothing. A
            // ClassNotFoundException gets one retranslation with true and a second load. Other I/O
            // and class errors are wrapped in RuntimeWrapper.
            protected Object fetch(Object file) {

                try {
                	File canonicalFile = (File) file;
                	
                	if (tc != null && !tc.check(canonicalFile))
                		return null;

                    String className = NeoTranslator.getClassName(canonicalFile);

                    byte[] bytes = null;
                    Map classBytes;
                    // must get newer compiled classes directly to get source modTime
                    if(saveClassFiles && translator.isNewPage(canonicalFile.getPath())){                 	
	                    // -1 means no modification time was read, so the translator is not told
	                    // one.
	                    long sourceModTime = -1;
	                    try {
	                        bytes = getClassBytes( className );
	
	                        // We use the ClassReader object only to get
	                        // the source modification time.
	                        ClassReader cr = new ClassReader( bytes );
	                        sourceModTime = cr.getSourceModTime();
	                    } catch (IOException ex)
	                    {}
	
	                    // Even if we could not load the class bytes from a named source, we
	                    // try to translate the java template because we want to check that
	                    // the template can be translated.
	                    
	                    if( sourceModTime != -1 )
	                    	translator.setSourceLastModified(canonicalFile.getPath(), sourceModTime);
	                    
                        classBytes = translator.translateJava(canonicalFile.getPath(), false);
                    }
                    else {
                        classBytes = translator.translateJava(canonicalFile.getPath(), true);
                    }
                    
                    // The saved class is used alone, keyed by the name derived from the file.
                    if ( classBytes == null && bytes != null )
                    {
                        classBytes = new HashMap();
                        classBytes.put( className, bytes );
                    }
                    
                    // The policy is fetched once and handed this cache.
                    if (policy == null) {
                        policy = ServiceFactory.getSecurityService().getBasicPolicy();
                        if (policy != null) {
                            policy.setClassCache( classCache );
                        }
                    }
                    CodeSource cs = new CodeSource(canonicalFile.toURL(), (Certificate[])null);


                    Class c;
		    // A translator-supplied main class name replaces the name derived from the file path.
		    if(classBytes != null) {
		    		String name = (String) classBytes.get("MainClassName");
                    		if(name != null) {
                        		className = name;
                    		}
                    }

                    try {
                        c = new TemplateClassLoader(
                            classBytes,
                            cs,
                            canonicalFile.getPath()).loadClass(className);
                    }
                    catch (ClassNotFoundException ex)
                    {
                        // Retranslates and retries the load once; a second ClassNotFoundException
                        // reaches the wrapper below.
                        classBytes = translator.translateJava(canonicalFile.getPath(), true);

		    	if(classBytes != null) {
		    		String name = (String) classBytes.get("MainClassName");
                    		if(name != null) {
                        		className = name;
                    		}
                    	}

                        c = new TemplateClassLoader(
                            classBytes,
                            cs,
                            canonicalFile.getPath()).loadClass(className);
                    }

                    if (classBytes != null) {
                        TemplateCacheMonitor.record(c, (byte[]) classBytes.get(className));
                    }
                    return c;
                } catch (FileNotFoundException e) {
                    return null;
                } catch (IOException e) {
                    throw new RuntimeWrapper(e);
                } catch (ClassNotFoundException e) {
                    throw new RuntimeWrapper(e);
                }

            }
            public String toString() {
                return "Template L2 LRU Cache";
            }

        };

        /**
         * Both levels get the same capacity.
         */
        public synchronized void setSize(int capacity) {
            super.setSize(capacity);
            secondary.setSize(capacity);
        }

        /**
         * The LRU level is keyed by File, so the path string is wrapped the same way fetchSerial
         * wraps it, and the keys compare equal.
         */
        public synchronized void remove(Object path) {
            super.remove(path);
            secondary.remove(new File((String) path));
        }

        public String toString() {
            return "Template Soft Cache";
        }
    }
}
