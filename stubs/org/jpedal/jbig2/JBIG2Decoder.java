// Stand-in for the JPedal PDF decoder API (its modified build is not available from a registry): no JBIG2 decoder is available, so decoding fails with a clear message.
package org.jpedal.jbig2;

import org.jpedal.jbig2.image.JBIG2Bitmap;

import java.util.ArrayList;
import java.util.List;

public class JBIG2Decoder {

    private byte[] globals;
    private final List<JBIG2Bitmap> pages = new ArrayList<JBIG2Bitmap>();

    /** The shared (JBIG2Globals) segments the page data refers to. */
    public void setGlobalData(byte[] globals) {
        this.globals = globals;
    }

    public void decodeJBIG2(JBIG2Data data) throws JBIG2Exception {
        throw new JBIG2Exception("JBIG2 not supported: no JBIG2 decoder is available to decode "
                + data.getData().length + " bytes" + (globals != null ? " with " + globals.length + " bytes of global segments" : ""));
    }

    /** A page decoded by decodeJBIG2. */
    public JBIG2Bitmap getPageAsJBIG2Bitmap(int page) throws JBIG2Exception {
        if (page < 0 || page >= pages.size()) {
            throw new JBIG2Exception("JBIG2 page " + page + " has not been decoded");
        }
        return pages.get(page);
    }
}
