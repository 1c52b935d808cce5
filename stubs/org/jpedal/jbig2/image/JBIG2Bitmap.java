// Stand-in for the JPedal PDF decoder API (its modified build is not available from a registry): a decoded 1-bit page.
package org.jpedal.jbig2.image;

import java.io.IOException;
import java.io.OutputStream;

public class JBIG2Bitmap {

    private final byte[] data;

    /** Rows of 1-bit pixels, each padded to whole bytes; a set bit is black. */
    public JBIG2Bitmap(byte[] data) {
        this.data = data;
    }

    /** Writes the rows; inverted, a set bit is white, as a PDF image with no Decode array wants. */
    public void putWriteSafeDataIntoStream(boolean inverted, OutputStream out) throws IOException {
        for (byte b : data) {
            out.write(inverted ? ~b : b);
        }
    }
}
