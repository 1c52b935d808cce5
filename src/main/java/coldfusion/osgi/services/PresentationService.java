/*
 * Declares the slide-show operations: creating and writing PPT files, exporting slides to PPT or
 * to files in a directory, processing a PPT into a target format, and reading PPT or PPTX files
 * into string maps.
 */
package coldfusion.osgi.services;

import coldfusion.document.spi.core.URLConnectionSettings;

import java.io.File;
import java.net.URL;
import java.util.Map;

public interface PresentationService {
	
	Object createSlideShow();
	
	void writePPT(Object slideShow, String file);
	
	void exportToPPT(String file, Object slideShow, String startSlideNumber, String endSlideNumber, double scale, String rotateValue, String imageFormat, URLConnectionSettings settings, URL proxyURL, String proxyPassword);
	
	String[] exportSlides(String file, String directoryPath, File directory);
	
	String[] processPPT(File file, String format, String targetDirectory);
	
	Object[] getPageContents(File file, File outputFile);
	
	String getBaseName(File file);
	
	Map<String, String> readPPTX(File file);

	Map<String, String> readPPT(File file);
}
