package coldfusion.license;

/**
 * Decoder for serial numbers of the current generation, read against the vendor named in the
 * license file. No key scheme is part of this build, so every key (a null one included) is
 * refused: it is neither a valid key nor an extended-evaluation key, and its ProductInfo is
 * invalid.
 */
public class CF60Decoder extends Decoder {

    public ProductInfo getProductInfo(String key, String vendor) {
        return refused();
    }

    public boolean isValid(String key, String vendor) {
        return getProductInfo(key, vendor).isValid();
    }

    public boolean isValidEvalExtKey(String key, String vendor) {
        ProductInfo info = getProductInfo(key, vendor);
        return info.isValid() && info.isEvaluation();
    }
}
