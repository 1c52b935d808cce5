// Stand-in for the JPedal PDF decoder API (its modified build is not available from a registry): JBIG2 data could not be decoded.
package org.jpedal.jbig2;

public class JBIG2Exception extends Exception {

    public JBIG2Exception(String message) {
        super(message);
    }
}
