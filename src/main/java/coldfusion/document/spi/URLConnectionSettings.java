package coldfusion.document.spi;

/**
 * The connection settings of one cfdocument, cfdocumentsection or cfpresentation. Sections and
 * slides clone the settings of their parent before changing them.
 */
public class URLConnectionSettings extends coldfusion.document.spi.core.URLConnectionSettings
{
    /** True when the proxy host is set. */
    public boolean hasProxy()
    {
        return getProxyHost() != null && getProxyHost().length() > 0;
    }
}
