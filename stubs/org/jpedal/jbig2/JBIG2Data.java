// Stand-in for the JPedal PDF decoder API (its modified build is not available from a registry): the encoded JBIG2 segments of a page.
package org.jpedal.jbig2;

public class JBIG2Data {

    private final byte[] data;

    public JBIG2Data(byte[] data) {
        this.data = data;
    }

    byte[] getData() {
        return data;
    }
}
