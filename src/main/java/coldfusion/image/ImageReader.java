package coldfusion.image;

import coldfusion.tagext.io.FileUtils;
import coldfusion.util.Utils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Iterator;

import javax.imageio.IIOException;
import javax.imageio.ImageIO;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;
import javax.servlet.jsp.PageContext;

public class ImageReader {

	/**
	 * Read image according to the source path and form file name
	 * 
	 * @param source
	 *            : original file name or URL
	 * @param pageContext
	 *            : page context
	 * @return image object
	 */
	public static BufferedImage readImage(String source, PageContext pageContext) throws ImageReadingException {
		String format = source.substring(source.lastIndexOf('.') + 1);
		URL sourceUrl = null;
		if (source.toLowerCase().startsWith("http://") || source.toLowerCase().startsWith("https://")) {
			try {
				sourceUrl = new URL(source);
				String path = sourceUrl.getPath();
				format = path.substring(path.lastIndexOf('.') + 1);
			} catch (MalformedURLException e) {
				throw new ImageReadingException(e.toString());
			}
		}
		// check if format supported only when it is not url
		if ((sourceUrl == null) && !ImageIO.getImageReadersByFormatName(format).hasNext()) {
			throw new UnsupportedImageFormatException(format);
		}

		BufferedImage image;
		format = format.toLowerCase();

		if (sourceUrl != null) {// url
			try {
				if (format.equals("jpg") || format.equals("jpeg")) {
					image = readJPEGImage(sourceUrl);
				} else {
					image = ImageIO.read(sourceUrl);
				}
			} catch (Exception e) {
				throw new ImageReadingException(e.toString());
			}

		} else {// from file system
			try {
				File file = new File(Utils.getFileFullPath(source, pageContext, true));
				if (!file.isFile()) {
					throw new ImageReadingException(new FileUtils.FileNotFoundException(file.getPath()).getMessage());
				}

				if (format.equals("jpg") || format.equals("jpeg")) {
					image = readJPEGImage(file);
				} else {
					image = ImageIO.read(file);
				}
			} catch (IOException e) {
				throw new ImageReadingException(e.getMessage());
			}
		}
		if (image == null)
			throw new UnableToCreateImageException();
		return image;
	}

	/**
	 * Read image from the bytes
	 * 
	 * @param imageAsBytes
	 * @return image object
	 */
	public static BufferedImage readImage(byte[] imageAsBytes) throws ImageReadingException {
		try {
			BufferedImage image;
			ImageInputStream iis = new MemoryCacheImageInputStream(new ByteArrayInputStream(imageAsBytes));
			image = ImageIO.read(iis);
			if (image == null)
				throw new UnableToCreateImageException();
			return image;
		} catch (IOException e) {
			throw new ImageReadingException(e.getMessage());
		}
	}

	/**
	 * Read JPEG image from a url
	 * 
	 * @param url
	 * @return image object
	 * @throws IOException
	 */
	public static BufferedImage readJPEGImage(URL url) throws IOException {
		InputStream istream = null;
		try {
			istream = url.openStream();
			ImageInputStream stream = ImageIO.createImageInputStream(istream);
			return readJPEGImage(stream);
		} finally {
			try {
				if (istream != null)
					istream.close();
			} catch (IOException e) {}
		}
	}

	/**
	 * Read JPEG image from a file
	 * 
	 * @param file
	 * @return image object
	 * @throws IOException
	 */
	public static BufferedImage readJPEGImage(File file) throws IOException {
		try {
			ImageInputStream stream = ImageIO.createImageInputStream(file);
			return readJPEGImage(stream);
		} catch (IIOException e) {// fall back to ImageIO for types the JPEG reader rejects
			if (e.getMessage().equals("Unsupported Image Type")) {
				try {
					return ImageIO.read(file);
				} catch (IOException x) {
					throw new ImageReadingException(x.getMessage());
				}
			}
			throw new ImageReadingException(e.getMessage());
		} catch (IOException x) {
			throw new ImageReadingException(x.getMessage());
		}
	}

	/**
	 * Read JPEG image from stream
	 * 
	 * @param input
	 * @return image object
	 * @throws IOException
	 */
	public static BufferedImage readJPEGImage(ImageInputStream input) throws IOException {
		javax.imageio.ImageReader reader = getJpegImageReader();
		try {
			reader.setInput(input, true, true);
			return reader.read(0);
		} finally {
			input.close();
			reader.dispose();
		}
	}

	/* get a jpeg reader, preferring one other than the CLib reader */
	private static javax.imageio.ImageReader getJpegImageReader() {
		Iterator iter = ImageIO.getImageReadersByFormatName("jpeg");
		javax.imageio.ImageReader reader = null;
		while (iter.hasNext()) {
			reader = (javax.imageio.ImageReader) iter.next();
			if (!reader.getClass().getName().equals("com.sun.media.imageioimpl.plugins.jpeg.CLibJPEGImageReader")) {
				break;
			}
		}
		return reader;
	}

	/**
	 * Gets the formats the image can be loaded as.
	 * 
	 * @return the list of readable formats
	 */
	public static String getReadableFormats() {
		String[] readFormats = ImageIO.getReaderFormatNames();
		Arrays.sort(readFormats);
		String formatList = "";
		for (int i = 0; i < readFormats.length; i++)
			if (formatList.indexOf(readFormats[i].toUpperCase()) == -1)
				formatList = formatList + readFormats[i].toUpperCase() + ",";

		return formatList.substring(0, formatList.length() - 1);
	}

	public static String getReadableFormatsForOSX() {
		return "BMP,FPX,GIF,JPEG,PNG,PNM,TIFF";
	}

	public static final class ImageReadingException extends ImageException {
		public String msg;

		public ImageReadingException(String msg) {
			this.msg = msg;
		}
	}

	public static final class UnableToCreateImageException extends ImageException {
	}

	public static final class UnsupportedImageFormatException extends ImageException {
		public String format;

		public UnsupportedImageFormatException(String format) {
			this.format = format;
		}
	}

}
