package coldfusion.tagext.lang;

import coldfusion.cfc.DummyHttpServletRequest;
import coldfusion.document.AuthenticationFailedException;
import coldfusion.document.BreezeSlideExporter;
import coldfusion.document.DocumentMargin;
import coldfusion.document.DocumentPageLayout;
import coldfusion.document.DocumentProcessor;
import coldfusion.document.FlashDocumentProperties;
import coldfusion.document.FlashWriter;
import coldfusion.document.SlideData;
import coldfusion.document.spi.URLConnectionSettings;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.RuntimeServiceImpl;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.ChildTag;
import coldfusion.tagext.net.ResolvePage;
import coldfusion.util.IOUtils;
import coldfusion.util.MP3File;
import coldfusion.util.Utils;

import com.lowagie.text.DocumentException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedExceptionAction;

import javax.servlet.http.HttpUtils;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.Tag;

import org.apache.commons.httpclient.HttpURL;

/**
 * Class to process the Present.SlideTag tag
 * 
 */
public class PresentationSlideTag extends ChildTag implements BodyTag {
	private static final String AUTO = "auto";
	private static final String NEVER = "never";
	private static final String CLICK = "click";
	private PresentationTag presentationTag;
	private String src;
	private String title;
	private String audio;
	private int duration;
	private String presenter;
	private String notes;
	private String video;
	private String advance;
	private double scale;
	private int marginTop = -1;
	private int marginBottom = -1;
	private int marginLeft = -1;
	private int marginRight = -1;
	private String authUser;
	private String authPassword;
	private String userAgent;
	private boolean showTitle;
	private URL baseurl;
	private String name;
	private FlashDocumentProperties docProps;

	static Class presentationTagClass;

	/**
	 * Default CF tag used to start the custom TagHandler Class
	 * 
	 */
	public PresentationSlideTag() {
		// The PresentationTag class is looked up once and cached in a static field. ChildTag is
		// given it as the ancestor type this tag must be nested in.
		super((presentationTagClass == null) ? presentationTagClass = classForName("coldfusion.tagext.lang.PresentationTag")
				: presentationTagClass);

	}

	/**
	 * RTE set PresentationTag which is the handler of this TagHandler Class
	 * 
	 * @param ancestor
	 */
	protected void setAncestor(Tag ancestor) {
		// The ancestor is always a PresentationTag, so the cast holds. Most steps below read the
		// data directory, overwrite flag, margins and slide count from it.
		presentationTag = (PresentationTag) ancestor;
	}

	/**
	 * src of the page to add as a slide
	 * 
	 * @return src
	 */
	public String getSrc() {
		return src;
	}

	/**
	 * src of the page to add as a slide
	 * 
	 * @param src
	 */
	public void setSrc(String src) {
		// The value is trimmed before it is stored. A blank or all-whitespace src is rejected here
		// rather than when the slide is rendered.
		src = src.trim();
		if (src.length() == 0) {
			throw new InvalidSrcException(src);
		}
		this.src = src;
	}

	/**
	 * title of the slide
	 * 
	 * @return title
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * title of the slide
	 * 
	 * @param title
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * relative path of mp3 audio file
	 * 
	 * @return audio
	 */
	public String getAudio() {
		return audio;
	}

	/**
	 * relative path of mp3 audio file
	 * 
	 * @param audio
	 */
	public void setAudio(String audio) {
		// The trimmed value is stored first and then checked. It must be non-blank and end in
		// ".mp3", compared case-insensitively. The exception carries the value as passed in.
		this.audio = audio.trim();
		if (this.audio.length() == 0) {
			throw new InvalidAudioFileException(audio);
		}
		if (!this.audio.toLowerCase().endsWith(".mp3")) {
			throw new InvalidAudioFileException(audio);
		}
	}

	/**
	 * duration of the slide in seconds.If audio file is provided then the
	 * duration will calculated from the mp3 file
	 * 
	 * @return duration
	 */
	public int getDuration() {
		return duration;
	}

	/**
	 * duration of the slide in seconds.If audio file is provided then the
	 * duration will calculated from the mp3 file
	 * 
	 * @param duration
	 */
	public void setDuration(int duration) {
		this.duration = duration;
	}

	/**
	 * presenter of the slide
	 * 
	 * @return presenter
	 */
	public String getPresenter() {
		return presenter;
	}

	/**
	 * presenter of the slide
	 * 
	 * @param presenter
	 */
	public void setPresenter(String presenter) {
		this.presenter = presenter;
	}

	/**
	 * flag specifying if the player will show the title of the slide
	 * 
	 * @return
	 */
	public boolean isShowTitle() {
		return showTitle;
	}

	/**
	 * notes associated with the slide
	 * 
	 * @return notes
	 */
	public String getNotes() {
		return notes;
	}

	/**
	 * notes associated with the slide
	 * 
	 * @param notes
	 */
	public void setNotes(String notes) {
		this.notes = notes;
	}

	/**
	 * path of the flv or swf video to play during the slide
	 * 
	 * @return video
	 */
	public String getVideo() {
		return video;
	}

	/**
	 * path of the flv or swf video to play during the slide
	 * 
	 * @param video
	 */
	public void setVideo(String video) {
		// The extension check is case-insensitive, so "clip.FLV" passes. Only .flv and .swf are
		// accepted.
		this.video = video.trim();
		if (this.video.length() == 0) {
			throw new InvalidVideoFileException(video);
		}
		String lvideo = this.video.toLowerCase();
		if (!lvideo.endsWith(".flv") && !lvideo.endsWith(".swf")) {
			throw new InvalidVideoFileException(video);
		}
	}

	/**
	 * @return scale
	 */
	public double getScale() {
		return scale;
	}

	/**
	 * @param scale
	 */
	public void setScale(double scale) {
		this.scale = scale;
	}

	/**
	 * set whether the slide title is to be visible in the header or not
	 * 
	 * @param boolean
	 *            showTitle
	 */
	public void setShowTitle(boolean showTitle) {
		this.showTitle = showTitle;
	}

	/**
	 * Name of the slide to refer programmatically
	 * 
	 * @return String name
	 */
	public String getName() {
		return name;
	}

	/**
	 * marginTop
	 * 
	 * @return int
	 */
	public int getMarginTop() {
		return marginTop;
	}

	/**
	 * marginTop
	 * 
	 * @param marginTop
	 */
	public void setMarginTop(int marginTop) {
		this.marginTop = marginTop;
	}

	/**
	 * marginBottom
	 * 
	 * @return
	 */
	public int getMarginBottom() {
		return marginBottom;
	}

	/**
	 * marginBottom
	 * 
	 * @param marginBottom
	 */
	public void setMarginBottom(int marginBottom) {
		this.marginBottom = marginBottom;
	}

	/**
	 * marginLeft
	 * 
	 * @return int
	 */
	public int getMarginLeft() {
		return marginLeft;
	}

	/**
	 * marginLeft
	 * 
	 * @param marginLeft
	 */
	public void setMarginLeft(int marginLeft) {
		this.marginLeft = marginLeft;
	}

	/**
	 * marginRight
	 * 
	 * @return int
	 */
	public int getMarginRight() {
		return marginRight;
	}

	/**
	 * marginRight
	 * 
	 * @param marginRight
	 */
	public void setMarginRight(int marginRight) {
		this.marginRight = marginRight;
	}

	/**
	 * username required to authenticate possibly for an HTTP or HTTPS URL
	 * specified in the src.
	 * 
	 * @return String authUser
	 */
	public String getAuthUser() {
		return authUser;
	}

	/**
	 * set username required to authenticate possibly for an HTTP or HTTPS URL
	 * specified in the src.
	 * 
	 * @param String
	 *            authUser
	 */
	public void setAuthUser(String authUser) {
		this.authUser = authUser;
	}

	/**
	 * password required to authenticate possibly for an HTTP or HTTPS URL
	 * specified in the src.
	 * 
	 * @return String authPassword
	 */
	public String getAuthPassword() {
		return authPassword;
	}

	/**
	 * set password required to authenticate possibly for an HTTP or HTTPS URL
	 * specified in the src.
	 * 
	 * @param String
	 *            authPassword
	 */
	public void setAuthPassword(String authPassword) {
		this.authPassword = authPassword;
	}

	/**
	 * @return User Agent
	 */
	public String getUserAgent() {
		return userAgent;
	}

	/**
	 * @param userAgent
	 *            the user-agent header to be sent along with the HTTP request
	 */
	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	public String getAdvance() {
		return advance;
	}

	public void setAdvance(String advance) {
		// The value is normalised to lower case, so "Auto" is stored as "auto". Anything other
		// than auto, never or click is rejected.
		advance = advance.trim().toLowerCase();
		if (!(advance.equals(AUTO) || advance.equals(NEVER) || advance.equals(CLICK)))
			throw new InvalidAdvanceTypeException(advance);
		this.advance = advance;
	}

	/**
	 * Method to process the child tag Present.slide
	 * 
	 * @return int
	 * @exception JspException
	 * 
	 */
	public int doStartTag() throws JspException {
		// The count is incremented before the body runs. doAfterBody names the output after it, so
		// the first slide becomes slide1.swf. Buffering the body lets doAfterBody read it as slide
		// content.
		onTagStart();
		presentationTag.incrementSlideCount();
		return BodyTag.EVAL_BODY_BUFFERED;
	}

	/**
	 * Audio and video file validation
	 * 
	 * @throws ApplicationException
	 */
	private void validateAttributes() {
		// Validation reads media files and may copy them into the data directory. Under a security
		// manager that runs inside doPrivileged.
		if (System.getSecurityManager() == null) {
			_validateAttributes();
		} else {
			AccessController.doPrivileged(new PrivilegedAction() {
				public Object run() {
					_validateAttributes();
					return null;
				}
			});
		}
	}

	private void _validateAttributes() {
		validateAudioFile();
		validateVideoFile();
	}

	/**
	 * audio file validation
	 * 
	 * @throws ApplicationException
	 */
	private void validateAudioFile() {
		// if no duration set the duration to 10
		if (duration == 0 && audio == null) {
			duration = 10;
		}

		if (audio != null) {
			// Audio is resolved against the page first. The raw path is only tried to report a
			// better error.
			File audioFile = new File(Utils.expandPath(audio, pageContext));
			if (!audioFile.exists()) {
				// an existing absolute path outside the web root is not accessible
				audioFile = new File(audio);
				if (audioFile.isAbsolute() && audioFile.exists()) {
					throw new PathNotAccessibleException();
				}
				throw new AudioFileNotFoundException(audio);
			}

			// Media is copied only when the presentation writes to a directory. An existing target
			// file is an error unless overwrite is set.
			if (presentationTag.getDirectory() != null) {
				File destAudioFile = new File(presentationTag.getDataDirectory(),
						audioFile.getName());
				if (destAudioFile.exists() && !presentationTag.isOverWrite()) {
					throw new PresentationTag.FileAlreadyExistsException(
							destAudioFile.getAbsolutePath());
				}
				try {
					IOUtils.copyFile(audioFile, presentationTag.getDataDirectory());
				} catch (IOException e) {
					throw new InvalidAudioFileException(audio);
				}
			}
			// The duration is read from the MP3 only when none was given. The cast drops
			// fractions, so 12.9 seconds becomes 12.
			if (duration == 0) {
				try {
					MP3File mp3file = new MP3File(audioFile.getAbsolutePath());
					duration = (int) mp3file.getDuration();
				} catch (MP3File.InvalidMP3FormatException e) {
					throw new InvalidAudioFileException(audio, e);
				} catch (IOException e) {
					throw new InvalidAudioFileException(audio, e);
				}
			}
		}
	}

	/**
	 * video file validation
	 * 
	 * @throws ApplicationException
	 */
	private void validateVideoFile() {
		if (video != null) {
			// video is a path relative to the page, so expand it
			File videoFile = new File(Utils.expandPath(video, pageContext));
			if (!videoFile.exists()) {
				// an existing absolute path outside the web root is not accessible
				videoFile = new File(video);
				if (videoFile.isAbsolute() && videoFile.exists()) {
					throw new PathNotAccessibleException();
				}
				throw new VideoFileNotFoundException(video);
			}

			if (presentationTag.getDirectory() != null) {
				File destVideoFile = new File(presentationTag.getDataDirectory(),
						videoFile.getName());
				if (destVideoFile.exists() && !presentationTag.isOverWrite()) {
					throw new PresentationTag.FileAlreadyExistsException(
							destVideoFile.getAbsolutePath());
				}
				try {
					IOUtils.copyFile(videoFile, presentationTag.getDataDirectory());
				} catch (IOException e) {
					throw new InvalidVideoFileException(video);
				}
			}
		}
	}

	/**
	 * Method used to return the base URL of the slide for the resolution of the
	 * relative URLS
	 * 
	 * @return URL
	 * @throws MalformedURLException
	 */
	public URL getBaseURL() throws MalformedURLException {
		// The base URL is computed once and cached until release. A DummyHttpServletRequest has no
		// real URL, so the translated file path is used as a file: URL instead.
		if (baseurl == null) {
			if (request instanceof DummyHttpServletRequest) {
				String url = request.getPathTranslated();
				baseurl = new File(url).toURL();
			} else {
				String url = HttpUtils.getRequestURL(request).toString();
				baseurl = new URL(url);
			}
		}
		return baseurl;
	}

	/**
	 * Method used to return corresponding URL connection settings object with authUser,authPassword and userAgent
	 * 
	 * @return URLConnectionSettings object
	 */
	private URLConnectionSettings getURLConnectionSettings() {
		// The presentation's settings object is shared. It is cloned before any per-slide change
		// so other slides keep the parent values. authPassword is applied only when authUser is
		// set.
		URLConnectionSettings urlConnectionSettings = presentationTag.getURLConnectionSettings();
		if ((authUser != null) || (userAgent != null)) {
			urlConnectionSettings = (URLConnectionSettings) urlConnectionSettings.clone();
			if (authUser != null) {
				urlConnectionSettings.setAuthUserName(authUser);
				urlConnectionSettings.setAuthPassword(authPassword);
			}
			if (userAgent != null) {
				urlConnectionSettings.setUserAgent(userAgent);
			}
		}
		return urlConnectionSettings;
	}

	public int doAfterBody() throws JspException {
		// Validation runs first, so a missing or invalid media file fails before any slide file is
		// written.
		validateAttributes();
		// The body is cleared so the slide markup is not written to the page output.
		String content = bodyContent.getString().trim();
		bodyContent.clearBody();
		boolean hasContent = ((content != null) && (content.length() > 0));
		if (!hasContent && src == null) {
			throw new EmptySlideException();
		}
		// The name comes from the count incremented in doStartTag, so slide 3 is written to
		// slide3.swf in the data directory.
		name = "slide" + presentationTag.getSlideCount() + ".swf";
		File slideFile = new File(presentationTag.getDataDirectory(), name);
		checkSlideFile(slideFile);
		// When there is no body and src ends in .swf, that file is copied as the slide. Body
		// content always takes precedence over src.
		if (!hasContent && src.toLowerCase().endsWith(".swf")) {
			copySourceSwfFile(slideFile);
		} else {
			FileOutputStream slideOut = null;
			boolean slideDone = false;
			try {
				DocumentPageLayout pageLayout = new DocumentPageLayout();
				// The page is fixed at 720 x 540, a 4:3 slide.
				pageLayout.setPageheight(540.0);
				pageLayout.setPagewidth(720.0);

				// -1 means the margin was not set on this tag, so the presentation's margin is
				// used instead. The field itself is overwritten.
				marginTop = (marginTop == -1) ? presentationTag.getMarginTop() : marginTop;
				marginBottom = (marginBottom == -1)
						? presentationTag.getMarginBottom()
						: marginBottom;
				marginLeft = (marginLeft == -1) ? presentationTag.getMarginLeft() : marginLeft;
				marginRight = (marginRight == -1)
						? presentationTag.getMarginRight()
						: marginRight;
				DocumentMargin margin = new DocumentMargin();
				margin.setTop(marginTop);
				margin.setBottom(marginBottom);
				margin.setLeft(marginLeft);
				margin.setRight(marginRight);
				pageLayout.setMargin(margin);

				// The output stream is handed to the document properties and is closed here only
				// if the slide fails.
				slideOut = getOutputStream(slideFile);
				docProps = new FlashDocumentProperties(pageLayout, slideOut,
						presentationTag.isShowSearch());
				docProps.setScale(scale);

				DocumentProcessor processor = new DocumentProcessor(
						getURLConnectionSettings());
				processor.setDocumentProperties(docProps);
				processor.setExporter(new BreezeSlideExporter());

				// The runtime limit is in seconds and the processor expects milliseconds, so 60
				// becomes 60000.
				if (ServiceFactory.getRuntimeService().timeoutRequests()) {
					long requestTimeOut = ServiceFactory.getRuntimeService()
							.getRequestTimeoutLimit()
							* 1000L;
					processor.setRequestTimeOut(requestTimeOut);
				}

				String charset = request.getCharacterEncoding();
				if (charset == null) {
					charset = RuntimeServiceImpl.getDefaultCharset();
				}

				if (hasContent) {
					processor.processContent(content, getBaseURL(), charset, null);
				} else {
					File file = new File(src);
					// An absolute src must be an existing file. A relative src is resolved as a
					// URL against the current page.
					if (file.isAbsolute()) {
						if (!file.isFile()) {
							throw new InvalidSrcException(src);
						}
						processor.processContent(file, charset, "text/html", null, null);
					} else {
						try {
							URL srcUrl = new URL(resolveURL(src));
							processor.processContent(srcUrl, charset, "text/html", null,
									null);
						} catch (MalformedURLException e) {
							throw new InvalidSrcException(src);
						}
					}
				}
				slideDone = true;
			} catch (DocumentProcessor.AuthenticationFailedException ae) {
				throw new coldfusion.document.AuthenticationFailedException(ae.getURL());
			} catch (Exception e) {
				if (e instanceof ApplicationException) {
					throw (ApplicationException) e;
				}
				throw new PresentationTag.PresentationException(e);
			} finally {
				if (!slideDone && slideOut != null) {
					discardSlideFile(slideOut, slideFile);
				}
			}
		}
		presentationTag.addSlides(buildSlideData());
		return Tag.SKIP_BODY;
	}

	private void checkSlideFile(final File slideFile) {
		if (System.getSecurityManager() == null) {
			_checkSlideFile(slideFile);
		} else {
			AccessController.doPrivileged(new PrivilegedAction() {
				public Object run() {
					_checkSlideFile(slideFile);
					return null;
				}
			});
		}
	}

	private void discardSlideFile(FileOutputStream out, final File slideFile) {
		try {
			out.close();
		} catch (IOException e) {
		}
		if (System.getSecurityManager() == null) {
			slideFile.delete();
		} else {
			AccessController.doPrivileged(new PrivilegedAction() {
				public Object run() {
					slideFile.delete();
					return null;
				}
			});
		}
	}

	private void _checkSlideFile(final File slideFile) {
		if (presentationTag.getDirectory() != null) {
			// The overwrite check applies only when output goes to a directory.
			if (!presentationTag.isOverWrite() && slideFile.exists()) {
				throw new PresentationTag.FileAlreadyExistsException(
						slideFile.getAbsolutePath());
			}
		}
	}

	private void copySourceSwfFile(final File slideFile) {
		// An absolute .swf path is used as given. A relative one is expanded against the page.
		File swfFile = new File(src);
		if (!swfFile.isAbsolute()) {
			swfFile = new File(Utils.expandPath(src, pageContext));
		}
		if (!swfFile.exists()) {
			throw new InvalidSrcException(src);
		}
		try {
			IOUtils.copyFile(swfFile, slideFile);
		} catch (IOException e) {
			throw new PresentationTag.PresentationException(e);
		}
	}

	private String resolveURL(String src) {
		ResolvePage rp = new ResolvePage();
		String baseUrlStr = null;
		// A malformed base URL leaves baseUrlStr null. If resolution yields null, src is returned
		// unchanged.
		try {
			baseUrlStr = getBaseURL().toString();
		} catch (MalformedURLException e) {
		}
		String parentUrl = rp.prepareUrl(baseUrlStr);
		String actualBaseUrl = rp.baseUrl(baseUrlStr);
		String contextUrl = actualBaseUrl + request.getContextPath();
		String resolvedUrl = rp.resolveUrl(src, parentUrl, contextUrl);
		return (resolvedUrl == null ? src : resolvedUrl);
	}

	private FileOutputStream getOutputStream(final File slideFile) throws Exception {
		if (System.getSecurityManager() == null) {
			return new FileOutputStream(slideFile);
		} else {
			return (FileOutputStream) AccessController
					.doPrivileged(new PrivilegedExceptionAction() {
						public Object run() throws Exception {
							return new FileOutputStream(slideFile);
						}
					});
		}
	}

	/**
	 * Method to process the end tag CF.SlideTag
	 * 
	 * @return int
	 */
	public int doEndTag() throws JspException {
		onTagEnd();
		return Tag.EVAL_PAGE;
	}

	/**
	 * @param path
	 * @return
	 */
	private String getURI(String path) {
		// Backslashes become slashes. The context path is stripped from the request URI, and the
		// path is resolved against the page. For example, with context "/app", request
		// "/app/pres/index.cfm" and audio "a.mp3", the result is "../../../../pres/a.mp3". Any
		// failure falls back to the bare file name.
		String url;
		path = path.replace('\\', '/');
		try {
			String requestURI = request.getRequestURI();
			String contextPath = request.getContextPath();
			if (contextPath.length() > 0) {
				requestURI = requestURI.substring(contextPath.length());
			}
			URI pageUri = new URI(requestURI);
			path = new HttpURL(path).getEscapedURI();
			String relPath = pageUri.resolve(path).toString();
			url = "../../../.." + relPath;
		} catch (Exception e) {
			File file = new File(path);
			url = file.getName();
		}
		return url;
	}

	/**
	 * Method to set the Slide Data
	 * 
	 * @return SlideData
	 */
	private SlideData buildSlideData() {
		SlideData slideData = new SlideData();
		slideData.setTitle(title);

		slideData.setUrl(name);
		slideData.setDuration(duration);
		// When media was copied into the data directory, the bare file name is used. Otherwise the
		// URL is relative to the page.
		if (audio != null) {
			if (presentationTag.getDirectory() != null) {
				slideData.setAudioUrl(new File(audio).getName());
			} else {
				slideData.setAudioUrl(getURI(audio));
			}
		}
		if (video != null) {
			if (presentationTag.getDirectory() != null) {
				slideData.setVideoUrl(new File(video).getName());
			} else {
				slideData.setVideoUrl(getURI(video));
			}
		}
		if (presenter != null) {
			// The presenter must match one already registered with the presentation, or the slide
			// fails.
			int indexOfPresenter = presentationTag.getIndexOfPresenter(presenter);
			if (indexOfPresenter == -1) {
				throw new PresenterNotFoundException(presenter);
			}
			slideData.setSpeakerIndex(indexOfPresenter);
		}
		slideData.setBackgroundIndex(0);
		slideData.setNotes(notes);
		// With no advance attribute, the presentation's autoplay flag picks auto or never.
		if (advance == null) {
			advance = presentationTag.isAutoPlay() ? AUTO : NEVER;
		}
		slideData.setAdvance(advance);

		// docProps is null when a .swf source was copied. If extracting text fails, the slide is
		// simply left without text content.
		if (docProps != null) {
			try {
				String textContent = ((FlashWriter) docProps.getWriter()).getTextContent();
				slideData.setTextContent(textContent);
			} catch (DocumentException de) {

			}
		}
		return slideData;
	}

	/**
	 * called at the end of slide tag for release variables of class
	 * 
	 */
	public void release() {
		// The fields are reset to their initial values, with margins back to -1 meaning unset, so
		// a pooled instance starts clean.
		presentationTag = null;
		src = null;
		title = null;
		audio = null;
		duration = 0;
		presenter = null;
		notes = null;
		video = null;
		advance = null;
		scale = 0;
		marginTop = -1;
		marginBottom = -1;
		marginLeft = -1;
		marginRight = -1;
		authUser = null;
		authPassword = null;
		userAgent = null;
		showTitle = false;
		baseurl = null;
		name = null;
		docProps = null;
		super.release();
	}

	/**
	 * A missing class is turned into an error, since the constructor cannot handle a checked
	 * exception.
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	public static class PathNotAccessibleException extends ApplicationException {
	}

	public static class EmptySlideException extends ApplicationException {

	}

	public static class InvalidSrcException extends ApplicationException {
		public String src;

		public InvalidSrcException(String src) {
			this.src = src;
		}
	}

	public static class PresenterNotFoundException extends ApplicationException {
		public String presenter;

		public PresenterNotFoundException(String presenter) {
			this.presenter = presenter;
		}
	}

	public static class VideoFileNotFoundException extends ApplicationException {
		public String video;

		public VideoFileNotFoundException(String video) {
			this.video = video;
		}
	}

	public static class InvalidVideoFileException extends ApplicationException {
		public String video;

		public InvalidVideoFileException(String video) {
			this.video = video;
		}
	}

	public static class AudioFileNotFoundException extends ApplicationException {
		public String audio;

		public AudioFileNotFoundException(String audio) {
			this.audio = audio;
		}
	}

	public static class InvalidAudioFileException extends ApplicationException {
		public String audio;

		public InvalidAudioFileException(String audio) {
			this.audio = audio;
		}

		public InvalidAudioFileException(String audio, Throwable e) {
			super(e);
			this.audio = audio;
		}
	}

	public static class InvalidAdvanceTypeException extends ApplicationException {
		public String advance;

		public InvalidAdvanceTypeException(String advance) {
			this.advance = advance;
		}
	}
}
