// Stand-in for the PDF toolkit API (not available from a registry): a pluggable decoder for a stream filter name.
package com.adobe.internal.pdftoolkit.core.filter.spi;

import com.adobe.internal.pdftoolkit.core.filter.FilterParams;
import com.adobe.internal.pdftoolkit.core.types.ASName;

import java.io.InputStream;

public interface CustomDecodeFilter {

    ASName getName();

    InputStream decode(InputStream in, FilterParams params) throws CustomFilterException;
}
