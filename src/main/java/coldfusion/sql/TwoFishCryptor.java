package coldfusion.sql;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.zip.CRC32;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.TwofishEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * The cipher of the stored data source passwords: Twofish in CBC mode with PKCS7 padding, a
 * 256-bit key made from a seed (its SHA-256 digest), a random IV per value, and a CRC32 of the
 * clear text inside, so that a value not encrypted with this key is recognised. Encrypted values
 * are Base64 text.
 */
public class TwoFishCryptor {

    private static final int BLOCK = 16;
    private static final SecureRandom random = new SecureRandom();

    private final byte[] key;

    /** A cryptor whose key is the SHA-256 digest of the seed. */
    public TwoFishCryptor(String seed) {
        if (seed == null || seed.length() == 0) {
            throw new IllegalArgumentException("The cipher needs a seed.");
        }
        try {
            key = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is not available: " + e);
        }
    }

    /** A cryptor with a key of 16, 24 or 32 bytes. */
    public TwoFishCryptor(byte[] key) {
        if (key == null || (key.length != 16 && key.length != 24 && key.length != 32)) {
            throw new IllegalArgumentException("A Twofish key has 16, 24 or 32 bytes.");
        }
        this.key = key.clone();
    }

    /** A new random seed, as 64 hex digits. */
    public static String generateSeed() {
        byte[] b = new byte[32];
        random.nextBytes(b);
        StringBuffer sb = new StringBuffer(64);
        for (int i = 0; i < b.length; i++) {
            sb.append(Character.forDigit((b[i] >> 4) & 0xf, 16)).append(Character.forDigit(b[i] & 0xf, 16));
        }
        return sb.toString();
    }

    /** The clear text encrypted, as Base64; null stays null. */
    public String encrypt(String clear) {
        if (clear == null) {
            return null;
        }
        byte[] text = clear.getBytes(StandardCharsets.UTF_8);
        CRC32 crc = new CRC32();
        crc.update(text);
        long sum = crc.getValue();
        byte[] in = new byte[4 + text.length];
        in[0] = (byte) (sum >>> 24);
        in[1] = (byte) (sum >>> 16);
        in[2] = (byte) (sum >>> 8);
        in[3] = (byte) sum;
        System.arraycopy(text, 0, in, 4, text.length);

        byte[] iv = new byte[BLOCK];
        random.nextBytes(iv);
        byte[] out = run(true, iv, in, 0, in.length);
        byte[] all = new byte[BLOCK + out.length];
        System.arraycopy(iv, 0, all, 0, BLOCK);
        System.arraycopy(out, 0, all, BLOCK, out.length);
        Arrays.fill(in, (byte) 0);
        return Base64.getEncoder().encodeToString(all);
    }

    /**
     * The clear text of a value encrypt gave; null stays null and "" stays "".
     *
     * @throws IllegalArgumentException when the value was not encrypted with this key
     */
    public String decrypt(String encrypted) {
        if (encrypted == null || encrypted.length() == 0) {
            return encrypted;
        }
        byte[] all;
        try {
            all = Base64.getDecoder().decode(encrypted.trim());
        } catch (IllegalArgumentException e) {
            throw notOurs();
        }
        if (all.length < 2 * BLOCK || all.length % BLOCK != 0) {
            throw notOurs();
        }
        byte[] iv = Arrays.copyOfRange(all, 0, BLOCK);
        byte[] in;
        try {
            in = run(false, iv, all, BLOCK, all.length - BLOCK);
        } catch (IllegalStateException e) {
            throw notOurs();
        }
        if (in.length < 4) {
            throw notOurs();
        }
        long sum = ((in[0] & 0xffL) << 24) | ((in[1] & 0xffL) << 16) | ((in[2] & 0xffL) << 8) | (in[3] & 0xffL);
        CRC32 crc = new CRC32();
        crc.update(in, 4, in.length - 4);
        if (crc.getValue() != sum) {
            throw notOurs();
        }
        String clear = new String(in, 4, in.length - 4, StandardCharsets.UTF_8);
        Arrays.fill(in, (byte) 0);
        return clear;
    }

    /** Whether the value is one encrypt gave with this key. */
    public boolean isEncrypted(String value) {
        if (value == null || value.length() == 0) {
            return false;
        }
        try {
            decrypt(value);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private byte[] run(boolean encrypt, byte[] iv, byte[] data, int off, int len) {
        PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new TwofishEngine()));
        cipher.init(encrypt, new ParametersWithIV(new KeyParameter(key), iv));
        byte[] out = new byte[cipher.getOutputSize(len)];
        try {
            int n = cipher.processBytes(data, off, len, out, 0);
            n += cipher.doFinal(out, n);
            return n == out.length ? out : Arrays.copyOf(out, n);
        } catch (InvalidCipherTextException e) {
            throw new IllegalStateException(e.getMessage());
        } catch (RuntimeException e) {
            // DataLengthException and the like: not a whole, well padded cipher text
            throw new IllegalStateException(String.valueOf(e.getMessage()));
        }
    }

    private static IllegalArgumentException notOurs() {
        return new IllegalArgumentException("The value was not encrypted with this data source key.");
    }
}
