/*
 * Collects slides and presenters while the body runs, then writes a player presentation to disk
 * when the tag ends. doStartTag resets the lists and the counter. It picks the output folder: the
 * DIRECTORY path, or a new uniquely named folder under the temp cache. It then creates the data
 * subfolder and builds connection settings from the proxy, auth and agent attributes. Between
 * doStartTag and doEndTag, the public adders and getters hold the state shared with the body.
 * doEndTag requires at least one slide and runs writePresentation, privileged under a security
 * manager. For a temporary presentation it also schedules cleanup and writes the player markup
 * into the page.
 */
package coldfusion.tagext.lang;

import coldfusion.document.BreezeConfigXmlBuilder;
import coldfusion.document.BreezeSearchXmlBuilder;
import coldfusion.document.BreezeXmlBuilder;
import coldfusion.document.SlideData;
import coldfusion.document.spi.URLConnectionSettings;
import coldfusion.runtime.ApplicationException;
import coldfusion.server.DocumentService;
import coldfusion.server.RuntimeService;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.GenericTag;
import coldfusion.tagext.GenericTagPermission;
import coldfusion.tagext.OutputException;
import coldfusion.util.CFFileServlet;
import coldfusion.util.IOUtils;
import coldfusion.util.UUIDUtils;
import coldfusion.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.security.AccessController;
import java.security.Permission;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTag;

/**
 * cfpresentation: a slide presentation built from the cfpresenter and cfpresentationslide tags
 * in its body.
 * <p>
 * The slides, the media they use and the presenters' pictures go into a data directory. When the
 * tag ends, the player's description of the presentation (viewer.xml), its search index
 * (search.xml) and its settings (vconfig.xml) are written there, and the player files found in
 * the server's presentation folder (lib/presentation) are copied next to it. With a DIRECTORY the
 * presentation is written there, with an index.htm that shows it; without one it is written to
 * the temporary files the server serves (CFFileServlet/_cf_presentation) and shown in the page.
 */
public class PresentationTag extends GenericTag implements BodyTag {

    /**
     * The only permission this tag reports through getPermission.
     */
    private static final GenericTagPermission tp = new GenericTagPermission("cfpresentation");

    /**
     * Written into viewer.xml as the presentation size, and used as the width and height of the
     * embedded object.
     */
    public static final int WIDTH = 720;
    public static final int HEIGHT = 540;
    /**
     * Subfolder that holds the slides and the XML files; embedMarkup also passes it to the player
     * as the dataDir query parameter.
     */
    private static final String DATA_DIR = "data";
    private static final String VIEWER = "viewer.swf";
    /**
     * Resolved against the runtime's temp cache directory. doEndTag builds the served URL from the
     * same path with forward slashes, so the two must change together.
     */
    private static final String CACHE_DIR = "CFFileServlet" + File.separator + "_cf_presentation";

    private String title;
    private String directory;
    private boolean overwrite;
    private boolean autoPlay = true;
    private boolean loop;
    private boolean showNotes;
    private boolean showOutline = true;
    private boolean showSearch = true;
    private String control = "normal";
    private String controlLocation = "right";
    private String initialTab = "outline";
    private String primaryColor;
    private String backgroundColor;
    private String textColor;
    private String lightColor;
    private String shadowColor;
    private String glowColor;
    /**
     * Each margin starts at -1 and release sets it back to -1, so a getter that returns -1 means
     * the attribute was not given on this use.
     */
    private int marginTop = -1;
    private int marginBottom = -1;
    private int marginLeft = -1;
    private int marginRight = -1;
    private String proxyHost;
    /**
     * Copied into the connection settings even when no proxy host is set.
     */
    private int proxyPort = 80;
    private String proxyUser;
    private String proxyPassword;
    private String authUser;
    private String authPassword;
    private String userAgent;

    /**
     * Root of the written presentation: the resolved DIRECTORY, or the temp folder named by
     * cacheId. Set in doStartTag.
     */
    private File outputDirectory;
    private File dataDirectory;
    /**
     * Set only when no DIRECTORY is given; doEndTag uses it to build the viewer URL.
     */
    private String cacheId;
    /**
     * Counted apart from slides.size() through incrementSlideCount, and reset to zero in
     * doStartTag.
     */
    private int slideCount;
    /**
     * Replaced with new lists in doStartTag and release, so a reused handler never keeps slides or
     * presenters from an earlier use.
     */
    private List slides = new ArrayList();
    private List presenters = new ArrayList();
    private URLConnectionSettings urlConnectionSettings;

    protected Permission getPermission() {
        return tp;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setDirectory(String directory) {
        // Null or all-blank values are rejected, so a stored directory is trimmed and non-empty.
        // Its being non-null is what switches the tag to writing into that folder.
        if (directory == null || directory.trim().length() == 0) {
            throw new InvalidDirectoryException(directory);
        }
        this.directory = directory.trim();
    }

    /** The directory given, or null when the presentation goes to the temporary files. */
    public String getDirectory() {
        return directory;
    }

    public void setOverwrite(boolean overwrite) {
        this.overwrite = overwrite;
    }

    public boolean isOverWrite() {
        return overwrite;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public boolean isAutoPlay() {
        return autoPlay;
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    public void setShowNotes(boolean showNotes) {
        this.showNotes = showNotes;
    }

    public void setShowOutline(boolean showOutline) {
        this.showOutline = showOutline;
    }

    public void setShowSearch(boolean showSearch) {
        this.showSearch = showSearch;
    }

    public boolean isShowSearch() {
        return showSearch;
    }

    /** normal or brief. */
    public void setControl(String control) {
        // Trimmed and lowercased before the check, so " Brief " is stored as "brief".
        String c = control.trim().toLowerCase();
        if (!c.equals("normal") && !c.equals("brief")) {
            throw new InvalidAttributeValueException("control", control);
        }
        this.control = c;
    }

    /** right or left. */
    public void setControlLocation(String controlLocation) {
        String c = controlLocation.trim().toLowerCase();
        if (!c.equals("right") && !c.equals("left")) {
            throw new InvalidAttributeValueException("controlLocation", controlLocation);
        }
        this.controlLocation = c;
    }

    /** outline, search or notes. */
    public void setInitialTab(String initialTab) {
        String c = initialTab.trim().toLowerCase();
        if (!c.equals("outline") && !c.equals("search") && !c.equals("notes")) {
            throw new InvalidAttributeValueException("initialTab", initialTab);
        }
        this.initialTab = c;
    }

    public void setPrimaryColor(String color) {
        primaryColor = toHexColor("primaryColor", color);
    }

    public void setBackgroundColor(String color) {
        backgroundColor = toHexColor("backgroundColor", color);
    }

    public void setTextColor(String color) {
        textColor = toHexColor("textColor", color);
    }

    public void setLightColor(String color) {
        lightColor = toHexColor("lightColor", color);
    }

    public void setShadowColor(String color) {
        shadowColor = toHexColor("shadowColor", color);
    }

    public void setGlowColor(String color) {
        glowColor = toHexColor("glowColor", color);
    }

    /** "#RRGGBB" or "RRGGBB" becomes "0xRRGGBB". */
    private static String toHexColor(String attribute, String color) {
        // For example "#a1b2c3" loses the #, has six hex digits and returns "0xA1B2C3". "0x123" is
        // left with three characters and is rejected.
        String c = color.trim();
        if (c.startsWith("#")) {
            c = c.substring(1);
        } else if (c.toLowerCase().startsWith("0x")) {
            c = c.substring(2);
        }
        if (c.length() != 6) {
            throw new InvalidAttributeValueException(attribute, color);
        }
        for (int i = 0; i < c.length(); i++) {
            // Character.digit returns -1 for any character that is not a base-16 digit, such as
            // 'g'.
            if (Character.digit(c.charAt(i), 16) < 0) {
                throw new InvalidAttributeValueException(attribute, color);
            }
        }
        return "0x" + c.toUpperCase();
    }

    public void setMarginTop(int marginTop) {
        this.marginTop = marginTop;
    }

    public int getMarginTop() {
        return marginTop;
    }

    public void setMarginBottom(int marginBottom) {
        this.marginBottom = marginBottom;
    }

    public int getMarginBottom() {
        return marginBottom;
    }

    public void setMarginLeft(int marginLeft) {
        this.marginLeft = marginLeft;
    }

    public int getMarginLeft() {
        return marginLeft;
    }

    public void setMarginRight(int marginRight) {
        this.marginRight = marginRight;
    }

    public int getMarginRight() {
        return marginRight;
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
    }

    public void setProxyUser(String proxyUser) {
        this.proxyUser = proxyUser;
    }

    public void setProxyPassword(String proxyPassword) {
        this.proxyPassword = proxyPassword;
    }

    public void setAuthUser(String authUser) {
        this.authUser = authUser;
    }

    public void setAuthPassword(String authPassword) {
        this.authPassword = authPassword;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    /** The settings the slides load their pages with; a slide clones them to change them. */
    public URLConnectionSettings getURLConnectionSettings() {
        // Null until doStartTag builds it, and null again after release.
        return urlConnectionSettings;
    }

    public File getDataDirectory() {
        return dataDirectory;
    }

    public void incrementSlideCount() {
        slideCount++;
    }

    public int getSlideCount() {
        return slideCount;
    }

    public void addSlides(SlideData slide) {
        slides.add(slide);
    }

    public void addPresenter(PresenterTag.Presenter presenter) {
        presenters.add(presenter);
    }

    /** The position of the presenter of that name (ignoring case), or -1. */
    public int getIndexOfPresenter(String name) {
        // Linear scan in the order presenters were added, so with duplicate names the first wins.
        // A null name never matches, because equalsIgnoreCase(null) is false.
        for (int i = 0; i < presenters.size(); i++) {
            String n = ((PresenterTag.Presenter) presenters.get(i)).getName();
            if (n != null && n.equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    public int doStartTag() throws JspException {
        onTagStart();
        // An empty string rather than null lets escape and the XML builders work on the title.
        if (title == null) {
            title = "";
        }
        // Reset here as well as in release, so each run of the tag starts with no slides or
        // presenters.
        slideCount = 0;
        slides = new ArrayList();
        presenters = new ArrayList();

        if (directory != null) {
            // Resolved against the page by Utils.getFileFullPath. The folder itself is created
            // below, through mkdirs on its data subfolder.
            outputDirectory = new File(Utils.getFileFullPath(directory, pageContext, true));
        } else {
            RuntimeService rs = ServiceFactory.getRuntimeService();
            File cache = new File(rs.getTempCacheDirectory(), CACHE_DIR);
            // Draws new UUID-based names until one is not yet taken on disk, so each run gets its
            // own temp folder.
            do {
                cacheId = "_presentation" + UUIDUtils.createUUID(false);
                outputDirectory = new File(cache, cacheId);
            } while (outputDirectory.exists());
        }
        // mkdirs on the data folder also creates outputDirectory and any missing parents.
        dataDirectory = new File(outputDirectory, DATA_DIR);
        makeDirectory(dataDirectory);

        // Built once per run. The JSP container calls the attribute setters before doStartTag, so
        // every proxy, auth and agent value is already in place.
        urlConnectionSettings = new URLConnectionSettings();
        urlConnectionSettings.setProxyHost(proxyHost);
        urlConnectionSettings.setProxyPort(proxyPort);
        urlConnectionSettings.setProxyUser(proxyUser);
        urlConnectionSettings.setProxyPassword(proxyPassword);
        urlConnectionSettings.setAuthUserName(authUser);
        urlConnectionSettings.setAuthPassword(authPassword);
        urlConnectionSettings.setUserAgent(userAgent);

        // Text between the child tags is dropped.
        return EVAL_BODY_BUFFERED;
    }

    private void makeDirectory(final File dir) {
        Boolean ok;
        if (System.getSecurityManager() == null) {
            // Succeeds when the folder already exists or mkdirs creates it. Under a security
            // manager the same test runs inside doPrivileged with this code's own permissions.
            ok = Boolean.valueOf(dir.isDirectory() || dir.mkdirs());
        } else {
            ok = (Boolean) AccessController.doPrivileged(new java.security.PrivilegedAction() {
                public Object run() {
                    return Boolean.valueOf(dir.isDirectory() || dir.mkdirs());
                }
            });
        }
        if (!ok.booleanValue()) {
            throw new InvalidDirectoryException(dir.getPath());
        }
    }

    public int doAfterBody() throws JspException {
        // Discards any text the body wrote; returning SKIP_BODY means the body runs only once.
        if (bodyContent != null) {
            bodyContent.clearBody();
        }
        return SKIP_BODY;
    }

    public int doEndTag() throws JspException {
        // Checked before anything is written, so a presentation with no slides leaves only the
        // folders made in doStartTag.
        if (slides.isEmpty()) {
            throw new NoSlidesException();
        }
        try {
            if (System.getSecurityManager() == null) {
                writePresentation();
            } else {
                try {
                    AccessController.doPrivileged(new PrivilegedExceptionAction() {
                        public Object run() throws Exception {
                            writePresentation();
                            return null;
                        }
                    });
                } catch (PrivilegedActionException e) {
                    // Unwraps the checked exception so the catches below see it as if
                    // writePresentation had thrown it directly.
                    throw e.getException();
                }
            }
        } catch (ApplicationException e) {
            // Application errors such as FileAlreadyExistsException pass through unchanged; any
            // other exception is wrapped in a PresentationException.
            throw e;
        } catch (Exception e) {
            throw new PresentationException(e);
        }

        if (directory == null) {
            DocumentService ds = ServiceFactory.getDocumentService();
            // With no document service, or an expiry of zero or less, the temp folder is not
            // scheduled for cleanup.
            int expiry = ds == null ? 0 : ds.getPresentationExpiryTime();
            if (expiry > 0) {
                CFFileServlet.submitTaskForCleanup(outputDirectory, expiry);
            }
            // For context path /app and cacheId _presentationX this gives
            // /app/CFFileServlet/_cf_presentation/_presentationX/.
            String url = Utils.getContextPath(request) + "/CFFileServlet/_cf_presentation/" + cacheId + "/";
            try {
                out.write(embedMarkup(url + VIEWER));
            } catch (IOException e) {
                throw new OutputException(e);
            }
        }
        onTagEnd();
        return EVAL_PAGE;
    }

    private void writePresentation() throws Exception {
        // All three targets are checked before copyPlayerFiles, so an existing presentation
        // without OVERWRITE fails before any player file is copied. With no DIRECTORY, checkTarget
        // lets every target through.
        File viewerXml = checkTarget(new File(dataDirectory, "viewer.xml"));
        File searchXml = checkTarget(new File(dataDirectory, "search.xml"));
        File index = checkTarget(new File(outputDirectory, "index.htm"));
        copyPlayerFiles();

        // The copy from the player folder, data/ included, may already have supplied vconfig.xml.
        // The default is written only when none exists, and the builder then edits that file in
        // place.
        File config = new File(dataDirectory, "vconfig.xml");
        if (!config.exists()) {
            writeDefaultConfig(config);
        }
        BreezeConfigXmlBuilder cb = new BreezeConfigXmlBuilder(config);
        cb.setOutlineVisible(showOutline);
        cb.setSearchVisible(showSearch);
        cb.setNotesVisible(showNotes);
        cb.setControl(control);
        cb.setControlLocation(controlLocation);
        cb.setInitialTab(initialTab);
        // A color that was not given keeps the value already in vconfig.xml.
        if (primaryColor != null) cb.setPrimaryColor(primaryColor);
        if (backgroundColor != null) cb.setBackgroundColor(backgroundColor);
        if (textColor != null) cb.setTextColor(textColor);
        if (lightColor != null) cb.setLightColor(lightColor);
        if (shadowColor != null) cb.setShadowColor(shadowColor);
        if (glowColor != null) cb.setGlowColor(glowColor);
        cb.save();

        BreezeXmlBuilder xb = new BreezeXmlBuilder(viewerXml);
        xb.setWidth(WIDTH);
        xb.setHeight(HEIGHT);
        // autoPlay true starts the player in play mode; false starts it paused.
        xb.setStartMode(autoPlay ? "play" : "pause");
        xb.setLoop(loop);
        xb.setPresentationTitle(title);
        for (int i = 0; i < presenters.size(); i++) {
            PresenterTag.Presenter p = (PresenterTag.Presenter) presenters.get(i);
            // Only the last name part of the image and logo paths goes into viewer.xml; for
            // example /x/data/pic.jpg becomes pic.jpg, and a null path stays null.
            xb.addSpeaker(p.getName(), p.getTitle(), p.getEmail(), fileName(p.getImage()),
                    p.getBiography(), fileName(p.getLogo()));
        }
        // Referenced only when a background.swf is present in the data folder, for example one
        // copied from the player folder.
        File background = new File(dataDirectory, "background.swf");
        if (background.exists()) {
            xb.addBackGround(background.getName());
        }
        xb.setSearchXml("search.xml");

        BreezeSearchXmlBuilder sb = new BreezeSearchXmlBuilder(searchXml);
        sb.setDocumentInfo(title, null, null);
        // Each slide goes into both documents in the order addSlides received it.
        for (int i = 0; i < slides.size(); i++) {
            SlideData slide = (SlideData) slides.get(i);
            xb.addSlide(slide);
            sb.addSlide(slide);
        }
        xb.save();
        sb.save();

        // index.htm is written only for a DIRECTORY; a temp presentation is embedded in the page
        // by doEndTag instead.
        if (directory != null) {
            // The UTF-8 stream matches the charset declared in the meta tag written below.
            Writer w = new OutputStreamWriter(new FileOutputStream(index), "UTF-8");
            try {
                w.write("<html>\n<head>\n<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">\n<title>");
                // The title is escaped here; the viewer path is escaped inside embedMarkup.
                w.write(escape(title));
                w.write("</title>\n</head>\n<body style=\"margin:0\">\n");
                w.write(embedMarkup(VIEWER));
                w.write("</body>\n</html>\n");
            } finally {
                w.close();
            }
        }
    }

    /** An existing file in a given directory is replaced only with overwrite. */
    private File checkTarget(File f) {
        // Temp output always goes to a new folder, so only a given DIRECTORY needs the OVERWRITE
        // check.
        if (directory != null && f.exists() && !overwrite) {
            throw new FileAlreadyExistsException(f.getAbsolutePath());
        }
        return f;
    }

    /** The player's files: every file of the server's presentation folder, data/ included. */
    private void copyPlayerFiles() throws IOException {
        // The player files are read from the presentation folder of the server's lib directory on
        // every run.
        File player = new File(ServiceFactory.getRuntimeService().getLibDir(), "presentation");
        copyTree(player, outputDirectory);
    }

    private void copyTree(File from, File to) throws IOException {
        // listFiles returns null when the folder is missing or cannot be read, and then nothing is
        // copied.
        File[] files = from.listFiles();
        if (files == null) {
            return;
        }
        for (int i = 0; i < files.length; i++) {
            File target = new File(to, files[i].getName());
            if (files[i].isDirectory()) {
                if (!target.isDirectory() && !target.mkdirs()) {
                    throw new IOException("Unable to create directory " + target);
                }
                copyTree(files[i], target);
            } else if (!target.exists() || overwrite || directory == null) {
                IOUtils.copyFile(files[i], target);
            }
        }
    }

    /** The settings document the player reads, with every element the builder sets. */
    private void writeDefaultConfig(File config) throws IOException {
        // Every uishow entry is set to true, followed by the initial tab and six default colors,
        // in the layout the config builder then edits.
        StringBuffer sb = new StringBuffer();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<config>\n<layout>\n");
        String[] shows = {"outline", "search", "notes", "initialdisplaymodeisnormal", "sidebaronright"};
        for (int i = 0; i < shows.length; i++) {
            sb.append("<uishow name=\"").append(shows[i]).append("\" value=\"true\"/>\n");
        }
        sb.append("<uireplace name=\"initialtab\" value=\"outline\"/>\n</layout>\n<colors>\n");
        String[][] colors = {{"primary", "0x2B3A50"}, {"background", "0xFFFFFF"}, {"text", "0x000000"},
                {"light", "0xE0E6F0"}, {"shadow", "0x6F7F96"}, {"glow", "0xFFD65C"}};
        for (int i = 0; i < colors.length; i++) {
            sb.append("<uicolor name=\"").append(colors[i][0]).append("\" value=\"").append(colors[i][1]).append("\"/>\n");
        }
        sb.append("</colors>\n</config>\n");
        Writer w = new OutputStreamWriter(new FileOutputStream(config), "UTF-8");
        try {
            w.write(sb.toString());
        } finally {
            w.close();
        }
    }

    private String embedMarkup(String viewerUrl) {
        // Escaping comes before the query is added, so viewer.swf becomes viewer.swf?dataDir=data.
        // The same src goes into both the object data and the movie param.
        String src = escape(viewerUrl) + "?dataDir=" + DATA_DIR;
        StringBuffer sb = new StringBuffer();
        sb.append("<object type=\"application/x-shockwave-flash\" data=\"").append(src)
          .append("\" width=\"").append(WIDTH).append("\" height=\"").append(HEIGHT).append("\">\n");
        sb.append("<param name=\"movie\" value=\"").append(src).append("\"/>\n");
        sb.append("<param name=\"allowFullScreen\" value=\"true\"/>\n");
        sb.append("</object>\n");
        return sb.toString();
    }

    private static String fileName(String path) {
        return path == null ? null : new File(path).getName();
    }

    private static String escape(String s) {
        StringBuffer sb = new StringBuffer();
        // Replaces only the four characters that matter in element text and double-quoted
        // attributes; a single quote passes through as it is.
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '&': sb.append("&amp;"); break;
            case '"': sb.append("&quot;"); break;
            default: sb.append(c);
            }
        }
        return sb.toString();
    }

    public void release() {
        // Sets each field back to its declared starting value, so a reused handler starts like a
        // new one.
        title = null;
        directory = null;
        overwrite = false;
        autoPlay = true;
        loop = false;
        showNotes = false;
        showOutline = true;
        showSearch = true;
        control = "normal";
        controlLocation = "right";
        initialTab = "outline";
        primaryColor = null;
        backgroundColor = null;
        textColor = null;
        lightColor = null;
        shadowColor = null;
        glowColor = null;
        marginTop = -1;
        marginBottom = -1;
        marginLeft = -1;
        marginRight = -1;
        proxyHost = null;
        proxyPort = 80;
        proxyUser = null;
        proxyPassword = null;
        authUser = null;
        authPassword = null;
        userAgent = null;
        outputDirectory = null;
        dataDirectory = null;
        cacheId = null;
        slideCount = 0;
        slides = new ArrayList();
        presenters = new ArrayList();
        urlConnectionSettings = null;
        super.release();
    }

    /**
     * Thrown by checkTarget with the absolute path of the file that would be replaced.
     */
    public static class FileAlreadyExistsException extends ApplicationException {
        public String file;

        public FileAlreadyExistsException(String file) {
            this.file = file;
        }

        public String getMessage() {
            return "The file " + file + " already exists. Set OVERWRITE to replace it.";
        }
    }

    /**
     * Wraps any failure while writing that is not already an ApplicationException, I/O errors
     * included.
     */
    public static class PresentationException extends ApplicationException {
        public PresentationException(Throwable cause) {
            super(cause);
        }
    }

    /**
     * Holds the DIRECTORY value as given (possibly null or blank) from setDirectory, or the path
     * of a folder makeDirectory could not create.
     */
    public static class InvalidDirectoryException extends ApplicationException {
        public String directory;

        public InvalidDirectoryException(String directory) {
            this.directory = directory;
        }
    }

    public static class NoSlidesException extends ApplicationException {
        public String getMessage() {
            return "CFPRESENTATION needs at least one CFPRESENTATIONSLIDE.";
        }
    }

    /**
     * Holds the attribute name and the raw value as given, before trimming.
     */
    public static class InvalidAttributeValueException extends ApplicationException {
        public String attribute;
        public String value;

        public InvalidAttributeValueException(String attribute, String value) {
            this.attribute = attribute;
            this.value = value;
        }
    }
}
