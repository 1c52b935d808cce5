/*
 * Encrypts stored passwords and decrypts them again with a key derived from a seed string.
 * encryptPassword draws a fresh IV on every call, so the same password gives different text each
 * time. decryptPassword checks the decoded length and splits the IV back off before decrypting.
 * Both get their key from key, which rejects a null or empty seed.
 */
package coldfusion.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts stored passwords with a key made from the server's seed. The stored form is Base64 of
 * a random 16-byte IV followed by the AES/CBC ciphertext of the UTF-8 password; the AES-128 key is
 * the first 16 bytes of the SHA-256 digest of the seed.
 */
public final class PasswordUtils {

    /**
     * PKCS5 padding makes the ciphertext a whole number of 16-byte blocks, at least one even for
     * an empty password; the length check in decryptPassword relies on this.
     */
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;
    private static final SecureRandom random = new SecureRandom();

    private PasswordUtils() {
    }

    public static String encryptPassword(String password, String seed) {
        if (password == null) {
            // A null password gives null rather than an exception.
            return null;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key(seed), new IvParameterSpec(iv));
            // Example: a 5-byte password pads to 16 bytes, which with the IV makes 32 bytes and 44
            // Base64 characters.
            byte[] enc = cipher.doFinal(password.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[iv.length + enc.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(enc, 0, out, iv.length, enc.length);
            return Base64.getEncoder().encodeToString(out);
        } catch (GeneralSecurityException e) {
            // A null or empty seed throws IllegalArgumentException from key; it is not a
            // GeneralSecurityException, so it passes this catch unchanged.
            throw new IllegalStateException("Unable to encrypt the password: " + e.getMessage(), e);
        }
    }

    /**
     * @throws IllegalArgumentException when the text is not a password encrypted with this seed
     */
    public static String decryptPassword(String encrypted, String seed) {
        if (encrypted == null) {
            return null;
        }
        byte[] data;
        try {
            // trim drops whitespace around the stored value. The basic decoder still rejects line
            // breaks inside it.
            data = Base64.getDecoder().decode(encrypted.trim());
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("The stored password is not in encrypted form.", e);
        }
        // Valid data is the IV plus at least one whole block (16 + 16k bytes, k at least 1); 16 or
        // 24 bytes are rejected here.
        if (data.length <= IV_LENGTH || (data.length - IV_LENGTH) % 16 != 0) {
            throw new IllegalArgumentException("The stored password is not in encrypted form.");
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key(seed), new IvParameterSpec(data, 0, IV_LENGTH));
            byte[] plain = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            // Cipher failures, such as bad padding after decrypting with a different seed, surface
            // as IllegalArgumentException.
            throw new IllegalArgumentException("Unable to decrypt the stored password with the server seed.", e);
        }
    }

    private static SecretKeySpec key(String seed) throws GeneralSecurityException {
        if (seed == null || seed.length() == 0) {
            throw new IllegalArgumentException("No seed for password encryption.");
        }
        // SHA-256 yields 32 bytes; only the first 16 are used, which makes this an AES-128 key.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
    }
}
