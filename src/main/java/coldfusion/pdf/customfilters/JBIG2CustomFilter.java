/*
 * Decodes JBIG2-compressed PDF stream data into raw bitmap bytes for the PDF toolkit's custom
 * filter mechanism, while encoding is refused. decode reads the whole input into memory, applies
 * optional shared global data from the filter parameters, decodes, and returns the first page's
 * bitmap as a new in-memory stream.
 */
package coldfusion.pdf.customfilters;

import coldfusion.util.IOUtils;

import com.adobe.internal.pdftoolkit.core.filter.FilterParams;
import com.adobe.internal.pdftoolkit.core.filter.spi.CustomDecodeFilter;
import com.adobe.internal.pdftoolkit.core.filter.spi.CustomEncodeFilter;
import com.adobe.internal.pdftoolkit.core.filter.spi.CustomFilterException;
import com.adobe.internal.pdftoolkit.core.types.ASName;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.jpedal.jbig2.JBIG2Data;
import org.jpedal.jbig2.JBIG2Decoder;
import org.jpedal.jbig2.JBIG2Exception;

public class JBIG2CustomFilter implements CustomDecodeFilter, CustomEncodeFilter {

    public ASName getName() {
        return ASName.create("JBIG2Decode");
    }

    public OutputStream encode(OutputStream dstStm, FilterParams filterParams, Object obj) 
    throws CustomFilterException {
        throw new CustomFilterException("Encoding using JBIG2 unsupported");
    }

    public FilterParams updateFilterParams(FilterParams params) {
        // Parameters pass through unchanged.
        return params;
    }

    public InputStream decode(InputStream in, FilterParams filterParams)
    throws CustomFilterException {
        JBIG2Decoder decoder = new JBIG2Decoder();  
        ByteArrayOutputStream byteOutStream = new ByteArrayOutputStream();
        try
        {
            byte[] pageData = IOUtils.toByteArray(in);
            // Global data is optional: with null parameters, no JBIG2Globals key, or a null value,
            // the page data is decoded alone.
            if(filterParams != null && filterParams.containsKey("JBIG2Globals"))
            {
                byte[] globals = (byte[])filterParams.get("JBIG2Globals");
                if(globals != null) 
                {
                    // Set before decodeJBIG2 so that segments shared across pages are available
                    // when the page data is decoded.
                    decoder.setGlobalData(globals);
                }
            }
            JBIG2Data jBIG2Data =new JBIG2Data(pageData);     
            decoder.decodeJBIG2(jBIG2Data); 
            // Only page index 0 is written, so any further pages in the data are dropped.
            decoder.getPageAsJBIG2Bitmap(0).putWriteSafeDataIntoStream (true, byteOutStream);
        }
        catch (IOException e) 
        {
            // Both I/O and JBIG2 failures are wrapped in the same toolkit exception, which keeps
            // the cause.
            throw new CustomFilterException("Could not decode using custom filter", e);
        } catch (JBIG2Exception e) {
            throw new CustomFilterException("Could not decode using custom filter", e);
        } 
        return new ByteArrayInputStream(byteOutStream.toByteArray());
    }

    public OutputStream encode(OutputStream dstStm, FilterParams filterParams)
            throws CustomFilterException {
        return null;
    }
}
