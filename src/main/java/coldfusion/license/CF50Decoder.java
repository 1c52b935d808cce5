package coldfusion.license;

/**
 * Decoder for serial numbers of the 5.0 generation. No key scheme is part of this build, so every
 * key is refused.
 */
public class CF50Decoder extends Decoder {

    public static boolean parse(String key) {
        return decodeKey(key).isValid();
    }

    public ProductInfo decode(String key) {
        return decodeKey(key);
    }

    private static ProductInfo decodeKey(String key) {
        return refused();
    }
}
