// Stand-in for the PDF toolkit API (not available from a registry): a pluggable encoder for a stream filter name.
package com.adobe.internal.pdftoolkit.core.filter.spi;

import com.adobe.internal.pdftoolkit.core.filter.FilterParams;
import com.adobe.internal.pdftoolkit.core.types.ASName;

import java.io.OutputStream;

public interface CustomEncodeFilter {

    ASName getName();

    OutputStream encode(OutputStream out, FilterParams params) throws CustomFilterException;

    FilterParams updateFilterParams(FilterParams params);
}
