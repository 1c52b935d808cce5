package coldfusion.runtime;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The legacy default cipher of Encrypt() (CFMX_COMPAT) and of cfusion_encrypt: the data is XORed
 * with a key stream made of SHA-256 blocks of the key and a block counter. The same key always
 * gives the same stream, so applying the transform twice gives the input back. Strings are
 * encrypted as UTF-8 and written as upper-case hex.
 */
public class CFusionCryptor {

    private final byte[] key;

    public CFusionCryptor(String key) {
        this.key = (key == null ? "" : key).getBytes(StandardCharsets.UTF_8);
    }

    public String encryptString(String message) {
        return MD5.stringify(transform(message.getBytes(StandardCharsets.UTF_8)));
    }

    public String decryptString(String encrypted) {
        String hex = encrypted.trim();
        if (hex.length() % 2 != 0) {
            throw new Encryptor.InvalidEncodedDataException("hex", "CFMX_COMPAT");
        }
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            int hi = Character.digit(hex.charAt(2 * i), 16);
            int lo = Character.digit(hex.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                throw new Encryptor.InvalidEncodedDataException("hex", "CFMX_COMPAT");
            }
            data[i] = (byte) ((hi << 4) | lo);
        }
        return new String(transform(data), StandardCharsets.UTF_8);
    }

    /** Encrypts or decrypts: the operation is its own inverse. */
    public byte[] transform(byte[] data) {
        MessageDigest sha;
        try {
            sha = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new Encryptor.InvalidAlgorithmException("SHA-256");
        }
        byte[] out = new byte[data.length];
        byte[] block = null;
        for (int i = 0; i < data.length; i++) {
            int inBlock = i % 32;
            if (inBlock == 0) {
                int counter = i / 32;
                sha.reset();
                sha.update(key);
                sha.update(new byte[] { (byte) (counter >>> 24), (byte) (counter >>> 16), (byte) (counter >>> 8),
                        (byte) counter });
                block = sha.digest();
            }
            out[i] = (byte) (data[i] ^ block[inBlock]);
        }
        return out;
    }
}
