package coldfusion.xml;

import coldfusion.runtime.ApplicationException;

/**
 * An XML parser, transformer or builder could not be set up; component names which one.
 */
public class XmlConfigurationException extends ApplicationException {
    public String component;
    public String reason;

    public XmlConfigurationException(String component, String reason) {
        super();
        this.component = component;
        this.reason = reason;
    }

    public XmlConfigurationException(String component, Throwable cause) {
        super(cause);
        this.component = component;
        this.reason = cause == null ? "" : String.valueOf(cause.getMessage());
    }
}
