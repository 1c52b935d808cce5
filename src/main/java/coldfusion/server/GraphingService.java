package coldfusion.server;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletContext;

/**
 * Renders charts and serves the cached chart images.
 */
public interface GraphingService extends Service
{
    public byte[] generateBytes(String graphType, String height, String width, String url, String xmlStyle,
            String graphJSON) throws IOException;

    public byte[] generateBytes(String graphType, String height, String width, String url, String xmlStyle,
            String graphJSON, boolean isNewCharting) throws IOException;

    /**
     * Writes the chart image under the cache directory and returns the HTML that shows it.
     */
    public String generateGraph(String graphType, String height, String width, String contextPath, String url,
            String xmlStyle, String graphJSON, boolean newFormat);

    public String generateGraph(String graphType, String height, String width, String contextPath, String url,
            String xmlStyle, String xmlContents);

    /**
     * The bytes of a chart image written earlier, by the id in its URL.
     */
    public byte[] getGraphData(String graphID, ServletContext context, boolean useNewCache) throws IOException;

    public String getImageSrc(String path, String id, String graphType);

    public String getID();

    public String getCachePath();

    public int getCacheSize();

    /** 0 in memory, 1 on disk. */
    public int getCacheType();

    /** Seconds a chart file is kept. */
    public int getTimeToLive();

    public void setTimeToLive(int timeToLive);

    public int getMaxEngines();

    public Map getSettings();

    public void setUpWatermark();
}
