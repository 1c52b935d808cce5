// Stand-in for the Java-COM bridge (not available from a registry): the error a COM call
// reports, with the COM error code, description and source.
package com.linar.jintegra;

import java.io.IOException;

public class AutomationException extends IOException
{
    private static final long serialVersionUID = 1L;

    private final int code;
    private final String description;
    private final String source;

    public AutomationException(int code, String description, String source)
    {
        super(description);
        this.code = code;
        this.description = description;
        this.source = source;
    }

    public int getCode()
    {
        return code;
    }

    public String getDescription()
    {
        return description;
    }

    public String getSource()
    {
        return source;
    }
}
