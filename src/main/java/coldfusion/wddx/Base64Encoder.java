package coldfusion.wddx;

import java.util.Base64;

/**
 * Base64 as used by WDDX binary values, ToBase64/ToBinary and HTTP basic authentication: encoded
 * text is one line without breaks; decoding skips whitespace and line breaks and rejects any
 * other character outside the alphabet with an IllegalArgumentException.
 */
public final class Base64Encoder {

    private Base64Encoder() {
    }

    public static String encode(byte[] data) {
        if (data == null) {
            return "";
        }
        return Base64.getEncoder().encodeToString(data);
    }

    public static byte[] decode(String text) {
        if (text == null) {
            throw new IllegalArgumentException("No Base64 data.");
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (!Character.isWhitespace(c)) {
                sb.append(c);
            }
        }
        // padding may be left out; the decoder accepts a short final group
        return Base64.getDecoder().decode(sb.toString());
    }
}
