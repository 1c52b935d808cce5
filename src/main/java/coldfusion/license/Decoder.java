package coldfusion.license;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base of the serial number decoders. No serial number scheme is part of this build, so the
 * decoders accept no key: every key decodes to an invalid ProductInfo.
 *
 * encrypt and decrypt keep short values of the license file (vendor, app server) in a form that
 * is not plain text. It is an encoding with a check byte, not a protection: decrypt throws
 * IllegalArgumentException for text that encrypt did not produce.
 */
public class Decoder {

    private static final int MASK = 0x5A;

    /**
     * The answer for a key that is refused. Its required-key info is refused too, so callers that
     * read it find edition and version 0.
     */
    protected static ProductInfo refused() {
        ProductInfo info = new ProductInfo(false);
        info.setRequired(new ProductInfo(false));
        return info;
    }

    public static String encrypt(String text) {
        byte[] plain = text.getBytes(StandardCharsets.UTF_8);
        byte[] out = new byte[plain.length + 1];
        int sum = 0;
        for (int i = 0; i < plain.length; i++) {
            sum += plain[i] & 0xff;
            out[i + 1] = (byte)(plain[i] ^ MASK ^ i);
        }
        out[0] = (byte)sum;
        return Base64.getUrlEncoder().withoutPadding().encodeToString(out);
    }

    public static String decrypt(String text) {
        if (text == null) {
            throw new IllegalArgumentException("Nothing to decrypt");
        }
        byte[] in = Base64.getUrlDecoder().decode(text.trim());
        if (in.length == 0) {
            throw new IllegalArgumentException("Nothing to decrypt");
        }
        byte[] plain = new byte[in.length - 1];
        int sum = 0;
        for (int i = 0; i < plain.length; i++) {
            plain[i] = (byte)(in[i + 1] ^ MASK ^ i);
            sum += plain[i] & 0xff;
        }
        if ((byte)sum != in[0]) {
            throw new IllegalArgumentException("Not an encrypted value: " + text);
        }
        return new String(plain, StandardCharsets.UTF_8);
    }
}
