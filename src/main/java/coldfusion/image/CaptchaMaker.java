package coldfusion.image;

import coldfusion.util.RB;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.QuadCurve2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.PrintWriter;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * CaptchaMaker This class is used to create captchas
 * 
 */
public class CaptchaMaker {

	// Base for the maximum number of lines drawn
	static final int MAX_LINES = 51;

	// Max limit for number of shapes to be drawn
	static final int MAX_SHAPES = 16;

	// Max limit for number of edges of a polygon
	static final int MAX_POLYGON_SIDE = 7;

	// Maximum stroke size
	static final int MAX_STROKE_SIZE = 4;

	// Max limit to distinguish text from background color gradients
	static final int MAX_TEXT_COLOR_RANGE = 50;

	// Min limit to distinguish text color from background color
	static final int MIN_COLOR_RANGE = 80;

	// Set certain alpha value to distinguish text for background
	static final int MIN_TEXT_ALPHA_RANGE = 180;

	// Min proportion of the image height for a polygon side
	static final float MIN_SIDE_PROPORTION = 0.10f;

	// Max prorportion for a regular Polygon
	static final float MAX_SIDE_PROPORTION = 0.75f;

	String text;

	int width, height, fontSize;

	BufferedImage bImg;

	long seed = new GregorianCalendar().getTimeInMillis();

	Random randomizer = new Random(seed);

	// User fonts are either AvailableFonts or defined byt fontList
	private Font[] userFonts = null;

	// List of system-available Fonts
	private static Font[] availableSystemFonts = null;

	/* Maps base and full font names */
	private static Map systemFontMap = null;

	float top;

	int left;

	PrintWriter prn;

	/**
	 * Create a blank canvas of given height and width
	 * 
	 * @param width
	 *            Width of Image Captcha
	 * @param height
	 *            Height of Image Captcha
	 * @param captchaText
	 *            Caption text to generate captcha
	 * @param fontSize
	 *            Size of text font
	 * @param fontList
	 *            List of fonts on system
	 */
	public CaptchaMaker(int width, int height, String captchaText, int fontSize, String fontList) {
		this.width = width;
		this.height = height;
		this.text = captchaText;
		this.fontSize = fontSize;

		if (text == null || text.trim().length() == 0) {
			throw new InvalidCaptchaArgumentException(this, RB.getString(this, "EmptyCaptchaTextException"));
		}
		if (width <= 0 || height <= 0 || fontSize <= 0) {
			throw new InvalidCaptchaArgumentException(this, RB.getString(this, "InvalidCaptchaDimension"));
		}
		// Throw Exception if width/height is too small for the text at this
		// font size.
		if (width < (1.5 * text.length() * fontSize * 0.72)) {
			throw new InvalidCaptchaArgumentException(this, RB.getString(this, "CaptchaWidthException")
					+ Math.round(1.5 * text.length() * fontSize * 0.72));
		}
		if (height < (2 * fontSize * 0.72)) {
			throw new InvalidCaptchaArgumentException(this, RB.getString(this, "CaptchaHeightException")
					+ Math.round(2 * fontSize * 0.72));
		}

		bImg = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB); // Add
																				// transparency
																				// channel

		synchronized (CaptchaMaker.class) {

			if (availableSystemFonts == null) {

				GraphicsEnvironment graphicsEvn = GraphicsEnvironment.getLocalGraphicsEnvironment();

				availableSystemFonts = graphicsEvn.getAllFonts();

				// mapping basic font names
				systemFontMap = getMap();
			}
		}

		userFonts = getUserFonts(fontList); // if fontlist is provided, get the
											// fonts otherwise assign available fonts

		left = (int) (0.01f * width) + (int) (randomizer.nextFloat() * width / (2f * text.length()));

	}

	/**
	 * Create Image based on difficulty level:
	 * Level 0: Draws background with text.
	 * Level 1: Draws background with text and lines
	 * Level 2 and above: Draws background with text, lines and shapes
	 * 
	 * @param difficultyLevel
	 *            Level of difficulty defined with image cover
	 * 
	 */
	public BufferedImage createCaptcha(int difficultyLevel) {
		Graphics2D g = bImg.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		drawBackground(g);

		// Set the number of lines to be drawn (from difficulty Level 1)
		if (difficultyLevel > 0) {
			int numLines = randomizer.nextInt(MAX_LINES * difficultyLevel / 2);
			for (int i = 0; i < numLines; i++)
				drawQCurve(g);
		}

		// Set number of shapes to be drawn for each image
		if (difficultyLevel > 1) {
			int numShapes = randomizer.nextInt(MAX_SHAPES);
			for (int i = 0; i < numShapes; i++)
				drawShape(g);
		}
		drawText(g);
		g.dispose();
		return bImg;
	}

	/**
	 * Calculate a random point on one of the four borders of the image
	 * 
	 * @return returns a Point on the border of the image
	 */
	public Point getRandomPoint() {

		Point borderPt = null;
		switch (randomizer.nextInt(4)) {
		case 0:
			borderPt = new Point(0, randomizer.nextInt(height));
			break;
		case 1:
			borderPt = new Point(randomizer.nextInt(width), 0);
			break;
		case 2:
			borderPt = new Point(width, randomizer.nextInt(height));
			break;
		case 3:
			borderPt = new Point(randomizer.nextInt(width), height);
			break;
		}
		return borderPt;
	}

	/**
	 * Draw background for captcha text.
	 * 
	 * 
	 * @param g
	 *            Graphics Context in which background is to be drawn
	 */
	public void drawBackground(Graphics2D g) {

		Color startColor = getRandomColor();
		Color endColor = getRandomColor();
		Paint gradientPaint = null;

		if (randomizer.nextBoolean()) {
			gradientPaint = new GradientPaint(getRandomPoint(), startColor, getRandomPoint(), endColor.brighter(), true);
			g.setPaint(gradientPaint);
		} else {
			g.setColor(startColor);
		}

		Rectangle background = new Rectangle(width, height);
		g.fill(background);
	}

	/**
	 * Draw a random polygon within the buffered image
	 * Shapes have number of edges between 3 and 9
	 * Shape vertices lie within the image
	 * 
	 */
	public void drawShape(Graphics2D g) {

		int numEdges = 3 + randomizer.nextInt(MAX_POLYGON_SIDE);// at least 3
																// edges
		int minSide = Math.round(height * MIN_SIDE_PROPORTION);
		int maxSide = Math.round(height * MAX_SIDE_PROPORTION);
		g.setColor(getRandomColor());
		g.setStroke(getRandomStroke());
		Polygon p = new Polygon();
		for (int i = 0; i < numEdges; i++) {
			p.addPoint(randomizer.nextInt(width + 1), randomizer.nextInt(height + 1)); // Adding
																						// is
																						// inclusive
																						// of
																						// edges
		}

		if (randomizer.nextBoolean()) {
			g.drawPolygon(p);
		} else {
			g.fillPolygon(p);
		}
	}

	/**
	 * Draw curve randomly height and width of image
	 * 
	 * The curve is a single quadratic curve through random points
	 */
	public void drawQCurve(Graphics2D g) {

		Point point1 = new Point(randomizer.nextInt(width + 1), randomizer.nextInt(height + 1));
		Point point2 = new Point(randomizer.nextInt(width + 1), randomizer.nextInt(height + 1));
		Point point3 = new Point(randomizer.nextInt(width + 1), randomizer.nextInt(height + 1));
		g.setStroke(getRandomStroke());// random stroke size to the line
		g.setColor(getRandomColor());
		QuadCurve2D qcurve = new QuadCurve2D.Double(point1.getX(), point1.getY(), point2.getX(), point2.getY(),
				point3.getX(), point3.getY());
		g.draw(qcurve);
	}

	/**
	 * Return a stroke between 1 and 4
	 * 
	 * @return Stroke given Max stroke size
	 */
	public Stroke getRandomStroke() {
		return new BasicStroke((randomizer.nextInt(MAX_STROKE_SIZE) + 1));
	}

	/**
	 * Generates a rotation transform for drawing text at different orientations
	 * 
	 * @return rotation transform, or identity
	 */
	public AffineTransform getRotateTransform() {

		double angle = -1.0 * randomizer.nextDouble() + randomizer.nextDouble();

		AffineTransform transformation = new AffineTransform();
		if (randomizer.nextBoolean()) {
			transformation.rotate(angle, 0.0, 0.0);
		}
		return transformation;
	}

	/**
	 * Get a random color
	 * 
	 * @return random color
	 */
	public Color getRandomColor() {
		// Red is kept at least MIN_COLOR_RANGE
		int r = MIN_COLOR_RANGE + randomizer.nextInt(256 - MIN_COLOR_RANGE);
		int g = randomizer.nextInt(256 - MIN_COLOR_RANGE);
		int b = randomizer.nextInt(256 - MIN_COLOR_RANGE);
		int alpha = randomizer.nextInt(256); // full alpha range

		return new Color(r, g, b, alpha);
	}

	/**
	 * Returns a Random Color that lies within a small range of RGB values
	 * 
	 * @return returns a random color
	 */
	public Color getRandomTextColor() {
		int r = randomizer.nextInt(MAX_TEXT_COLOR_RANGE);
		int g = randomizer.nextInt(MAX_TEXT_COLOR_RANGE);
		int b = randomizer.nextInt(MAX_TEXT_COLOR_RANGE);

		// Set alpha within a range of 0.70 and 1.0
		int alpha = MIN_TEXT_ALPHA_RANGE + randomizer.nextInt(256 - MIN_TEXT_ALPHA_RANGE);

		return new Color(r, g, b, alpha);
	}

	/**
	 * Return a random font type and style to be used for text
	 * 
	 * @return Random Font
	 */
	public Font getTextFont() {
		AffineTransform rotation = getRotateTransform();

		int fontNumber = randomizer.nextInt(userFonts.length);

		Font f = userFonts[fontNumber].deriveFont((float) fontSize);
		f = f.deriveFont(rotation);
		return f;
	}

	/**
	 * Draw the captcha text that needs to be validated.
	 * 
	 * 
	 * @param g
	 *            Graphics Context in which captcha text is to be drawn
	 * 
	 */
	public void drawText(Graphics2D g) {

		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		double prevLetterEnd = 0.0;

		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// Find a suitable font to display the character
			Font font = getTextFont();
			while (!font.canDisplay(c) && canAnyFontDisplay(c)) {
				font = getTextFont();
			}
			g.setFont(font);
			FontRenderContext frc = g.getFontRenderContext();
			GlyphVector gv = font.createGlyphVector(frc, "" + c); // Produce
																	// glyph
																	// for the
																	// current
																	// character
			Rectangle2D rect = gv.getGlyphPixelBounds(0, null, 0f, 0f); // get
																		// glyph
																		// bounding
																		// box
			// The following are present relative to the baseline of the font
			double originX = rect.getMinX();
			double originY = rect.getMaxY();
			double width = rect.getWidth();
			double height = rect.getHeight();

			int remainingWidth = (int) Math.floor((this.width - width - prevLetterEnd) / (text.length() - i));

			int x = 0;
			if (remainingWidth <= 0) {
				x = remainingWidth;
			} else {
				x = randomizer.nextInt(remainingWidth); // Now randomly position
														// the glyph within the
														// remaining width
			}
			double thisX = prevLetterEnd + x - originX;
			// Now randomly place the glyph vertically as well

			int remainingHeight = (int) Math.floor(this.height - height);
			int y = 0;
			if (remainingHeight <= 0) {
				y = remainingHeight;
			} else {
				y = randomizer.nextInt(remainingHeight);
			}
			double thisY = height + y - originY; // Remember, this is relative to
													// the baseline
			g.translate((int) thisX, (int) thisY);
			g.setColor(getRandomTextColor());
			Shape glyph = gv.getGlyphOutline(0);
			g.fill(glyph);
			g.translate(-1 * (int) thisX, -1 * (int) thisY); // Return to the
																// origin
			prevLetterEnd = thisX + width; // This is the end of the current
											// glyph. The next glyph starts here.
		}
	}

	/* Returns true if at least one of the user fonts can display the character */
	private boolean canAnyFontDisplay(char c) {
		for (int i = 0; i < userFonts.length; i++) {
			if (userFonts[i].canDisplay(c))
				return true;
		}
		return false;
	}

	/* If fontList is null, returns the availableFonts; otherwise returns fontList */
	private Font[] getUserFonts(String fontList) {

		if (fontList == null)
			return availableSystemFonts;

		if (fontList.trim().length() == 0) {
			throw new InvalidCaptchaFontException(this, "''");
		}
		fontList = fontList.toUpperCase();
		Set fonts = new HashSet();

		String[] fontNames = fontList.split(",");

		for (int i = 0; i < fontNames.length; i++) {
			Font font = (Font) systemFontMap.get(fontNames[i].trim());
			if (font != null) {
				fonts.add(font);
			}
		}

		if (fonts.size() == 0)
			throw new InvalidCaptchaFontException(this, fontList);

		return (Font[]) fonts.toArray(new Font[0]);
	}

	/* Add family as well as full (base+style) font names to system_available fonts */
	private Map getMap() {

		Map map = new HashMap();

		for (int i = 0; i < availableSystemFonts.length; i++) {

			Font availableFont = availableSystemFonts[i];

			map.put(availableFont.getFamily().toUpperCase(), availableFont);
			map.put(availableFont.getName().toUpperCase(), availableFont);
		}

		return map;
	}

	static public class InvalidCaptchaArgumentException extends ImageException {
		public String mesg;
		private final CaptchaMaker captchaMaker;

		public InvalidCaptchaArgumentException(CaptchaMaker captchaMaker, String message) {
			this.captchaMaker = captchaMaker;
			mesg = message;
		}

	}

	static public class InvalidCaptchaFontException extends ImageException {
		public String fontName;
		private final CaptchaMaker captchaMaker;

		public InvalidCaptchaFontException(CaptchaMaker captchaMaker, String fontName) {
			this.captchaMaker = captchaMaker;
			this.fontName = fontName;
		}

	}

}
