/*
 * Writes images to files through ImageIO. Both writeImage overloads first check that some writer
 * exists for the format name, delete any existing destination file, then either write directly
 * with ImageIO or go through writeJPeg, which sets an explicit compression quality. The Image
 * overload also reads JPEG metadata from the image's source file so it can be written back out.
 * Write failures are wrapped in ImageWritingException, and unknown formats raise
 * UnsupportedImageFormatException.
 */
package coldfusion.image;

import coldfusion.util.RB;
import coldfusion.util.Utils;

import java.awt.image.RenderedImage;
import java.io.File;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import javax.imageio.stream.FileImageInputStream;
import javax.imageio.stream.ImageOutputStream;

public class ImageWriter {
	/**
	 * Write jpeg file
	 * 
	 * @param im
	 *            : image to write
	 * @param destination
	 *            : file name
	 * @param quality
	 *            : quality of jpeg
	 * @param out
	 *            : the file
	 * @param imageMetadata
	 *            : metadata to write, may be null
	 */
	private static void writeJPeg(RenderedImage im, String destination, float quality, File out,
			IIOMetadata imageMetadata) {
		try {
			// Takes the first JPEG writer whose class name starts with com.sun.imageio; if none
			// matches, the last writer the iterator returned is used.
			Iterator writers = ImageIO.getImageWritersByFormatName("jpeg");
			javax.imageio.ImageWriter writer = null;
			while (writers.hasNext()) {
				writer = (javax.imageio.ImageWriter) writers.next();
				if (writer.getClass().getName().startsWith("com.sun.imageio"))
					break;
			}
			ImageOutputStream ios = ImageIO.createImageOutputStream(out);
			try {
				writer.setOutput(ios);
				ImageWriteParam iwparam = new JPEGImageWriteParam(Locale.getDefault());
				// Compression quality is only honoured in MODE_EXPLICIT, and setCompressionQuality
				// throws IllegalStateException in any other mode; ImageIO expects a quality
				// between 0 and 1.
				iwparam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
				iwparam.setCompressionQuality(quality);
				// Stream metadata is passed as null; image metadata may also be null, in which
				// case the writer falls back to its defaults.
				writer.write(null, new IIOImage(im, null, imageMetadata), iwparam);
				ios.flush();
			} finally {
				// The writer is disposed and the stream closed even when the write fails.
				writer.dispose();
				if (ios != null) {
					ios.close();
				}
			}
		} catch (Exception e) {
			// Any failure, including creating the output stream, is rethrown with the resource
			// message keyed by "CheckDestinationFile".
			throw new ImageWritingException(e, RB.getString(new ImageWriter(), "CheckDestinationFile"));
		}
	}

	/**
	 * Write image to specific destination
	 * 
	 * @param img
	 *            : the image
	 * @param formatName
	 *            : the format of the image
	 * @param destination
	 *            file name
	 * @param quality
	 *            : quality for JPEG
	 */
	public static void writeImage(Image img, String formatName, String destination, float quality)
			throws ImageWritingException {
		RenderedImage im = img.getCurrentImage();
		// Irrespective whether image is modified or not, the metadata may be present. It may throw exception.
		
		if (ImageIO.getImageWritersByFormatName(formatName).hasNext()) {
			File out = new File(destination);
			try {
				if (formatName.equalsIgnoreCase("jpeg") || formatName.equalsIgnoreCase("jpg")) {

					// Reader selection follows the same rule as the writer choice in writeJPeg.
					javax.imageio.ImageReader reader = null;
					Iterator readers = ImageIO.getImageReadersByFormatName("jpeg");
					while (readers.hasNext()) {
						reader = (javax.imageio.ImageReader) readers.next();
						if (reader.getClass().getName().startsWith("com.sun.imageio"))
							break;
					}

					// The source path is resolved with a null page context so the original file's
					// metadata can be read.
					FileImageInputStream sourceStream = new FileImageInputStream(
							new File(Utils.getFileFullPath(img.getSource(), null, true)));
					reader.setInput(sourceStream);
					IIOMetadata imageMetadata = null;
					// Failing to read the metadata is ignored, so the JPEG is then written with
					// null metadata.
					try {
						imageMetadata = reader.getImageMetadata(0);
					} catch (Exception e) {
					} finally {
						sourceStream.close();
					}
					if (out.exists()) {
						out.delete();
					}
					writeJPeg(im, destination, quality, out, imageMetadata);
				} else {
					if (out.exists()) {
						out.delete();
					}
					ImageIO.write(im, formatName, out);
				}
			} catch (Exception e) {
				throw new ImageWritingException(e, RB.getString(new ImageWriter(), "CheckDestinationFile"));
			}
		} else {
			// format not supported
			throw new ImageReader.UnsupportedImageFormatException(formatName);
		}
	}

	/**
	 * Used for a bare RenderedImage, which has no source file, so JPEG output carries no copied
	 * metadata.
	 */
	public static void writeImage(RenderedImage im, String formatName, String destination, float quality)
			throws ImageWritingException {
		if (ImageIO.getImageWritersByFormatName(formatName).hasNext()) {
			File out = new File(destination);
			try {
				if (out.exists()) {
					out.delete();
				}
				if (formatName.equalsIgnoreCase("jpeg") || formatName.equalsIgnoreCase("jpg")) {
					writeJPeg(im, destination, quality, out, null);
				} else {
					ImageIO.write(im, formatName, out);
				}
			} catch (Exception e) {
				throw new ImageWritingException(e, RB.getString(new ImageWriter(), "CheckDestinationFile"));
			}

		} else {
			// format not supported
			throw new ImageReader.UnsupportedImageFormatException(formatName);
		}
	}

	/**
	 * The list of formats to which the image can be saved.
	 * 
	 * @return writableFormats
	 */
	public static String getWritableFormats() {
		String[] writeFormats = ImageIO.getWriterFormatNames();
		Arrays.sort(writeFormats);
		String formatList = "";
		// Duplicates are skipped by a substring search on the list built so far. For example,
		// sorted names "JPEG", "jpeg", "jpg" give "JPEG,JPG,".
		for (int i = 0; i < writeFormats.length; i++)
			if (formatList.indexOf(writeFormats[i].toUpperCase()) == -1)
				formatList = formatList + writeFormats[i].toUpperCase() + ",";
		// Drops the trailing comma.
		return formatList.substring(0, formatList.length() - 1);
	}

	/**
	 * Fixed list, not queried from ImageIO.
	 */
	public static String getWritableFormatsForOSX() {
		return "BMP,JPEG,PNG,PNM,TIFF,GIF";
	}

	static public class ImageWritingException extends ImageException {
		public String mesg;

		/**
		 * Keeps the underlying cause together with the message.
		 */
		public ImageWritingException(Throwable e, String message) {
			super(e);
			mesg = message;
		}
	}
}
