/*
 * Declares image operations on images passed as plain Object, so callers need no compile-time link
 * to the image class. getImageClass, isImageAssignable, isImage and castImage let them check or
 * convert the type at run time. The operations cover reading, creating, writing and base64
 * encoding; drawing shapes, text and curves; transforms such as rotate, shear, flip, resize and
 * crop; and EXIF and IPTC metadata lookups. Several of them take a NeoPageContext.
 */
package coldfusion.osgi.services;

import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.Struct;

import java.awt.image.BufferedImage;

import javax.servlet.jsp.PageContext;

public interface ImageService {
	
	Struct ImageGetExifMetadata(Object image, NeoPageContext pageContext);
	
	String getReadableFormats();

	String getWriteableFormats();

	boolean isImage(Object object);
	
	boolean isImageFile(String filename, NeoPageContext pageContext);
	
	Struct info(Object image);
	
	BufferedImage getBufferedImage(Object image);
	
	byte [] getImageBytes(Object image);
	
	Object newImage();
	
	/**
	 * Overload of the no-argument newImage that builds the image from the given content within a
	 * page context.
	 */
	Object newImage(Object content, NeoPageContext pageContext);
		
	void write(Object image, String outFile, float quality, boolean progressive, NeoPageContext pageContext);

	Object readBase64(String data);

	void writeBase64(Object image, String format, String outputFile, boolean embed, boolean forceUpdate);
	
	Object imageNew(String text, int width, int height, String imageType);
	
	/**
	 * Same as the four-argument imageNew, with a fontType as well.
	 */
	Object imageNew(String text, int width, int height, String imageType, String fontType);

	void clearRect(Object image, int x, int y, int width, int height);
	
	void setDrawingTranparency(Object image, double opacity);
	
	int getWidth(Object image);

	int getHeight(Object image);
	
	void setColor(Object image, String color);
	
	void setXorMode(Object image, String color);
	
	void setAntiAliasing(Object image, String on);
	
	void shearAxis(Object image, double shx, double shy);
	
	/**
	 * This overload takes an x and y point. The one below takes only the angle.
	 */
	void rotateAxis(Object image, int x, int y, double theta);
	
	void rotateAxis(Object image, double theta);
	
	void translateAxis(Object image, int x, int y);
	
	void shear(Object image, float shearPercentage, String direction, String wrap);
	
	Object copyArea(Object image, int x, int y, int w, int h);
	
	/**
	 * This form adds target coordinates tx and ty to the plain copyArea above.
	 */
	Object copyArea(Object image, int x, int y, int w, int h, int tx, int ty);
	
	Object imageRead(String source, NeoPageContext pageContext);
	
	void overlay(Object image, Object overlay, String position, String opacity);
	
	Object makeColorTransparent(Object image, Object color);
	
	void setBackground(Object image, String color);
	
	void crop(Object image, float x, float y, float width, float height);
	
	Struct getExifMetadata(Object image, NeoPageContext pageContext);
	
	Struct drawString(Object image, String text, int x, int y, Struct textAttributes);

	void paste(Object image, Object imageToPaste, int x, int y);

	void invert(Object image);
	
	Object makeTranslucent(Object image, double alpha);
	
	Struct getImageMetadata(Object image, NeoPageContext pageContext);
	
	Struct getIptcMetadata(Object image, NeoPageContext pageContext);
	
	String getExifTag(Object image, String tagName, NeoPageContext pageContext);
	
	String getIptcTag(Object image, String tagName, NeoPageContext pageContext);
	
	void drawRect(Object image, int x, int y, int width, int height, boolean fill);
	
	void drawRoundRect(Object image, int x, int y, int width, int height, int arcWidth, int arcHeight, boolean fill);
	
	/**
	 * Point coordinates come as two int arrays, with flags for filling and for closing the path.
	 */
	void drawLines(Object image, int[] absX, int[] absY, boolean fill, boolean closePath);
	
	void addBorder(Object image, int thickness, String color, String style);
	
	void draw3DRect(Object image, int x, int y, int width, int height, boolean raised, boolean fill);
	
	void grayscale(Object image);
	
	void drawCubicCurve(Object image, double x1, double y1, double ctrlx1, double ctrly1, double ctrlx2, double ctrly2, double x2, double y2);
	
	void drawQuadraticCurve(Object image, double x1, double y1, double ctrlx, double ctrly, double x2, double y2);
	
	void setDrawingStroke(Object image, Struct strokeAttributes);
	
	void drawLine(Object image, int x1, int y1, int x2, int y2);
	
	void drawPoint(Object image, int x, int y);
	
	void drawArc(Object image, int x, int y, int width, int height, int startAngle, int arcAngle, boolean fill);
	
	void drawOval(Object image, int x, int y, int width, int height, boolean fill);
	
	void rotate(Object image, float angle, Object background);
	
	void blur(Object image, int blurStrength);
	
	void flip(Object image, String direction);
		
	/**
	 * The overloads of resize and scaleToFit differ only in the trailing scaleFactor.
	 */
	void resize(Object image, String dimension, String preserveAspectRatio, String allowUpscaling, double scaleFactor);
	
	void resize(Object image, String dimension, String preserveAspectRatio, String allowUpscaling);
	
	void scaleToFit(Object image, String dimension, String preserveAspectRatio, String allowUpscaling, double scaleFactor);
	
	void scaleToFit(Object image, String dimension, String preserveAspectRatio, String allowUpscaling);
	
	void translate(Object image, int tx, int ty, String wrapImage);
	
	void sharpen(Object image, float sharpenStrength);
	
	Object createCaptcha(int width, int height, String fontFactor, String difficulty, String addedNoise, int textLength);
	
	void rotate(Object image, float angle, float x, float y, String interpolation);

	Object castImage(Object image);
	
	String getSrcFormat(Object image);
	
	boolean isImageAssignable(Class clazz);
	
	/**
	 * Declares a checked Exception. The boolean selects whether the image is converted to a
	 * BufferedImage.
	 */
	Object convertImage(Object image, boolean convertToBufferedImage, PageContext pageContext) throws Exception;
	
	Class<?> getImageClass();
		
}
