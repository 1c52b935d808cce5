// Stand-in for the PDF toolkit API (not available from a registry): the decode parameters handed to a stream filter, by name.
package com.adobe.internal.pdftoolkit.core.filter;

import java.util.HashMap;

public class FilterParams extends HashMap<String, Object> {
}
