/*
 * Registers one presenter with the enclosing presentation tag. When the tag starts, it checks that
 * the image and logo paths, expanded against the page, exist and copies those files into the
 * presentation's data directory. It then validates the email and hands every attribute to the
 * parent as a Presenter value. doStartTag relies on presentationTag having been stored through
 * setAncestor, and the attribute fields keep their values until release clears them.
 */
package coldfusion.tagext.lang;

import coldfusion.runtime.ApplicationException;
import coldfusion.tagext.ChildTag;
import coldfusion.tagext.validation.CFTypeValidationException;
import coldfusion.tagext.validation.CFTypeValidatorFactory;
import coldfusion.util.IOUtils;
import coldfusion.util.Utils;

import java.io.File;
import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;

public class PresenterTag extends ChildTag {

	private String name;
	private String title;
	private String image;
	private String email;
	private String biography;
	private String logo;
	private PresentationTag presentationTag;
	/**
	 * Parent tag class, loaded on first construction and then reused by every later instance
	 * through this static field.
	 */
	static Class presentationTagClass;

	public PresenterTag() {
		// Gives ChildTag the required parent tag class; the conditional performs the lookup only
		// while the cached field is still null.
		super((presentationTagClass == null) ? presentationTagClass = classForName("coldfusion.tagext.lang.PresentationTag")
				: presentationTagClass);
	}

	/**
	 * Stores the enclosing presentation tag, which doStartTag uses for the data directory and to
	 * add the finished presenter.
	 */
	protected void setAncestor(Tag ancestor) {
		presentationTag = (PresentationTag) ancestor;
	}

	/**
	 * Name of the Presenter
	 * 
	 * @return name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Name of the Presenter
	 * 
	 * @param name
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * title of the presenter
	 * 
	 * @return title
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * title of the presenter
	 * 
	 * @param title
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * relative path of the image file
	 * 
	 * @return image
	 */
	public String getImage() {
		return image;
	}

	/**
	 * relative path of the image file
	 * 
	 * @param image
	 */
	public void setImage(String image) {
		// The value is trimmed before the blank check, so "  " is rejected, while the exception
		// reports the untrimmed argument; a null argument fails at trim.
		this.image = image.trim();
		if (this.image.length() == 0) {
			throw new InvalidImageException(image);
		}
	}

	/**
	 * Email of the Presenter
	 * 
	 * @return email
	 */
	public String getEmail() {
		return email;
	}

	/**
	 * Biography of the Presenter
	 * 
	 * @return biography
	 */
	public String getBiography() {
		return biography;
	}

	/**
	 * Biography of the Presenter
	 * 
	 * @param biography
	 */
	public void setBiography(String biography) {
		this.biography = biography;
	}

	public String getLogo() {
		return logo;
	}

	public void setLogo(String logo) {
		this.logo = logo.trim();
		if (this.logo.length() == 0) {
			throw new InvalidLogoException(logo);
		}
	}

	/**
	 * Email of the Presenter
	 * 
	 * @param email
	 */
	public void setEmail(String email) {
        // Only trims here; the address format is checked later in doStartTag against the email
        // validator.
        this.email = email.trim();
	}

	public int doStartTag() throws JspException {
		if (image != null) {
			// The path is resolved relative to the requesting page; a missing file and a failed
			// copy both surface as InvalidImageException, so the IOException is not propagated.
			File imageFile = new File(Utils.expandPath(image, pageContext));
			if (!imageFile.exists()) {
				throw new InvalidImageException(image);
			}
			try {
				IOUtils.copyFile(imageFile, presentationTag.getDataDirectory());
			} catch (IOException e) {
				throw new InvalidImageException(image);
			}
		}
		if (logo != null) {
			File logoFile = new File(Utils.expandPath(logo, pageContext));
			if (!logoFile.exists()) {
				throw new InvalidLogoException(logo);
			}
			try {
				IOUtils.copyFile(logoFile, presentationTag.getDataDirectory());
			} catch (IOException e) {
				throw new InvalidLogoException(logo);
			}
		}
		if (email != null) {
			try {
				// Any validation failure is reported as InvalidEmailException carrying the trimmed
				// address.
				CFTypeValidatorFactory.getExtendedValidator("email").validate(email);
			}catch(CFTypeValidationException e) {
				throw new InvalidEmailException(email);
			}
		}
		// Presenter receives the attribute strings as given, such as the page-relative image path,
		// not the location of the copied file.
		presentationTag.addPresenter(new Presenter(name, title, image, email, biography, logo));
		return Tag.SKIP_BODY;
	}

	/**
	 * Turns ClassNotFoundException into NoClassDefFoundError, so a missing parent class fails
	 * construction instead of returning null.
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	/**
	 * Plain value holder for one presenter's attributes, with getters only, passed to the
	 * presentation tag.
	 */
	public static class Presenter {
		private String name;
		private String title;
		private String image;
		private String email;
		private String biography;
		private String logo;

		public Presenter(String name, String title, String image, String email, String biography, String logo) {
			this.name = name;
			this.title = title;
			this.image = image;
			this.email = email;
			this.biography = biography;
			this.logo = logo;
		}

		public String getName() {
			return name;
		}

		public String getTitle() {
			return title;
		}

		public String getImage() {
			return image;
		}

		public String getEmail() {
			return email;
		}

		public String getBiography() {
			return biography;
		}

		public String getLogo() {
			return logo;
		}
	}

	public static class InvalidImageException extends ApplicationException {

		String image;

		public InvalidImageException(String image) {
			this.image = image;
		}
		
		public String getImage() {
			return image;
		}
		
	}

	public static class InvalidLogoException extends ApplicationException {

		private String logo;

		public InvalidLogoException(String logo) {
			this.logo = logo;
		}
		
		public String getLogo() {
			return logo;
		}
		
	}

	public static class InvalidEmailException extends ApplicationException {
		public String email;
		public InvalidEmailException(String email) {
			this.email = email;
		}
	}

	/**
	 * Resets each attribute field to null before delegating to ChildTag.release, so a reused
	 * handler starts without earlier values.
	 */
	public void release() {
		name = null;
		title = null;
		image = null;
		email = null;
		biography = null;
		logo = null;
		super.release();
	}
}
