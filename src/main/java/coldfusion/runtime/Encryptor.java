/*
 * Converts the Encrypt and Decrypt calls into byte transforms. The string methods turn text into
 * UTF-8 bytes and move between binary and its text encoding, and both the string and binary calls
 * meet in crypt. crypt chooses CFMX_COMPAT, the password path in pbe, or a JCE Cipher built from
 * the algorithm string. IVs, salts and generated keys all come from one shared SecureRandom, and
 * an encryption that has to invent its IV or salt places it at the front of the result. Decryption
 * must therefore be given the same iv argument as encryption was, or none. Failures are rethrown
 * as the nested exception classes, whose getMessage builds its text from their public fields.
 */
package coldfusion.runtime;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The engine of Encrypt, Decrypt, EncryptBinary, DecryptBinary, GenerateSecretKey, BinaryEncode
 * and BinaryDecode.
 *
 * The algorithm is CFMX_COMPAT (the CFusionCryptor cipher, keyed by any string), a JCE cipher
 * such as AES, DES, DESEDE, BLOWFISH, RC2 or RC4/ARCFOUR, optionally with mode and padding
 * ("AES/CBC/PKCS5Padding"; ECB/PKCS5Padding by default), or a password-based PBEWith... cipher.
 * Keys of JCE ciphers are Base64 (as GenerateSecretKey makes them); PBE keys are passwords. A mode
 * that needs an IV takes the given one, or else a random IV that is put in front of the result
 * (and read back from there on decryption). PBE salts work the same way, with 1000 iterations
 * when no count is given.
 */
public final class Encryptor {

    /**
     * Used whenever the algorithm is null or blank, and matched ignoring case.
     */
    private static final String DEFAULT_ALGORITHM = "CFMX_COMPAT";

    /**
     * Shared by every call for random IVs, salts and generated keys.
     */
    private static final SecureRandom random = new SecureRandom();

    private Encryptor() {
    }

    // ---------------------------------------------------------------- strings

    public static String encrypt(String plain, String key, String algorithm, String encoding, byte[] iv,
            int iterationCount) {
        // Text is always taken as UTF-8 bytes, and the cipher output is written as UU text unless
        // another encoding is named.
        byte[] data = plain.getBytes(StandardCharsets.UTF_8);
        return binaryEncode(encrypt(data, key, algorithm, iv, iterationCount), encoding == null ? "UU" : encoding);
    }

    public static String decrypt(String encrypted, String key, String algorithm, String encoding, byte[] iv,
            int iterationCount) {
        // This default must match the one encrypt uses, or the text will not decode.
        String enc = encoding == null ? "UU" : encoding;
        byte[] data;
        try {
            data = binaryDecode(encrypted, enc);
        } catch (InvalidEncodedDataException e) {
            // A data error from binaryDecode passes through unchanged, and only other runtime
            // errors of the decoders are wrapped below.
            throw e;
        } catch (RuntimeException e) {
            throw new InvalidEncodedDataException(enc, algorithm);
        }
        // The plain bytes are read back as UTF-8, mirroring encrypt.
        return new String(decrypt(data, key, algorithm, iv, iterationCount), StandardCharsets.UTF_8);
    }

    // ---------------------------------------------------------------- binary

    public static byte[] encrypt(byte[] data, String key, String algorithm, byte[] iv, int iterationCount) {
        // Both directions share crypt, and only the flag differs.
        return crypt(true, data, key, algorithm, iv, iterationCount);
    }

    public static byte[] decrypt(byte[] data, String key, String algorithm, byte[] iv, int iterationCount) {
        return crypt(false, data, key, algorithm, iv, iterationCount);
    }

    private static byte[] crypt(boolean encrypt, byte[] data, String key, String algorithm, byte[] iv,
            int iterationCount) {
        // Null or blank names fall back to CFMX_COMPAT, and other names are trimmed, so " AES "
        // works.
        String alg = (algorithm == null || algorithm.trim().length() == 0) ? DEFAULT_ALGORITHM : algorithm.trim();
        if (key == null) {
            throw new InvalidKeyException(alg, "no key was given");
        }
        // This cipher needs no Base64 key and no IV, and the same transform serves both
        // directions.
        if (alg.equalsIgnoreCase(DEFAULT_ALGORITHM)) {
            return new CFusionCryptor(key).transform(data);
        }
        // The name splits on '/' into base, mode and padding, so "AES/CBC/PKCS5Padding" gives AES,
        // CBC and PKCS5Padding.
        String[] parts = alg.split("/");
        String base = parts[0].trim();
        if (base.toUpperCase(Locale.ENGLISH).startsWith("PBE")) {
            return pbe(encrypt, data, key, alg, base, iv, iterationCount);
        }
        String keyAlg = keyAlgorithm(base);
        boolean stream = keyAlg.equals("ARCFOUR");
        // A stream cipher has no mode, and a block cipher without one gets ECB, so "AES" alone
        // becomes "AES/ECB/PKCS5Padding".
        String mode = stream ? "NONE" : (parts.length > 1 ? parts[1].trim().toUpperCase(Locale.ENGLISH) : "ECB");
        // GCM and CTR work on any input length and need no padding, while the other modes default
        // to PKCS5Padding, so "AES/GCM" becomes "AES/GCM/NoPadding".
        String padding = parts.length > 2 ? parts[2].trim()
                : ((mode.equals("GCM") || mode.equals("CTR")) ? "NoPadding" : "PKCS5Padding");
        String transformation = stream ? "ARCFOUR" : keyAlg + "/" + mode + "/" + padding;

        byte[] keyBytes;
        try {
            // The MIME decoder skips line breaks and other characters outside the Base64 alphabet,
            // so wrapped keys still decode.
            keyBytes = Base64.getMimeDecoder().decode(key.trim());
        } catch (IllegalArgumentException e) {
            throw new InvalidKeyException(alg, "the key is not Base64");
        }
        if (keyBytes.length == 0) {
            throw new InvalidKeyException(alg, "the key is empty");
        }

        Cipher cipher;
        try {
            cipher = Cipher.getInstance(transformation);
        } catch (NoSuchAlgorithmException e) {
            throw new InvalidAlgorithmException(alg);
        } catch (NoSuchPaddingException e) {
            throw new InvalidAlgorithmException(alg);
        }
        SecretKeySpec secret = new SecretKeySpec(keyBytes, keyAlg);
        // ECB and the stream cipher take no IV, while every other mode, such as CBC, CTR or GCM,
        // needs one.
        boolean needsIv = !stream && !mode.equals("ECB") && !mode.equals("NONE");
        try {
            if (!needsIv) {
                cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, secret);
                return cipher.doFinal(data);
            }
            // GCM uses a 12-byte nonce, and the other modes use one cipher block, 16 bytes for AES
            // and 8 for DES.
            int ivLength = mode.equals("GCM") ? 12 : cipher.getBlockSize();
            // With no IV argument, encryption makes a random IV and decryption reads it from the
            // front of the input.
            boolean prefixed = (iv == null || iv.length == 0);
            byte[] theIv;
            byte[] body = data;
            if (!prefixed) {
                theIv = iv;
            } else if (encrypt) {
                theIv = new byte[ivLength];
                random.nextBytes(theIv);
            } else {
                if (data.length < ivLength) {
                    throw new CryptException(alg, "the input is too short");
                }
                theIv = Arrays.copyOfRange(data, 0, ivLength);
                body = Arrays.copyOfRange(data, ivLength, data.length);
            }
            // GCM uses a 128-bit authentication tag, which doFinal appends when encrypting and
            // checks when decrypting.
            AlgorithmParameterSpec spec = mode.equals("GCM") ? (AlgorithmParameterSpec) new GCMParameterSpec(128, theIv)
                    : new IvParameterSpec(theIv);
            cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, secret, spec);
            byte[] out = cipher.doFinal(body);
            // For example, AES/CBC on 20 bytes with no IV gives a 16-byte IV plus 32 bytes of
            // padded ciphertext, 48 bytes in all. An IV that the caller passed in is never added
            // to the output.
            return (encrypt && prefixed) ? concat(theIv, out) : out;
        } catch (java.security.InvalidKeyException e) {
            throw new InvalidKeyException(alg, e.getMessage());
        } catch (GeneralSecurityException e) {
            throw new CryptException(alg, e.toString());
        }
    }

    private static byte[] pbe(boolean encrypt, byte[] data, String password, String alg, String base, byte[] salt,
            int iterationCount) {
        // A count of zero or less means the default of 1000 rounds.
        int iterations = iterationCount > 0 ? iterationCount : 1000;
        // PBE ciphers with AES in their name, such as PBEWithHmacSHA256AndAES_128, also need an
        // IV.
        boolean aes = base.toUpperCase(Locale.ENGLISH).indexOf("AES") != -1;
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance(base);
            // The password becomes the key, and the salt and iteration count are supplied later in
            // the parameter spec.
            SecretKey secret = factory.generateSecret(new PBEKeySpec(password.toCharArray()));
            Cipher cipher = Cipher.getInstance(base);
            // A missing salt works like a missing IV in crypt: encryption makes 8 random bytes,
            // and decryption takes the first 8 bytes of the input.
            boolean prefixed = (salt == null || salt.length == 0);
            byte[] theSalt;
            byte[] body = data;
            if (!prefixed) {
                theSalt = salt;
            } else if (encrypt) {
                theSalt = new byte[8];
                random.nextBytes(theSalt);
            } else {
                if (data.length < 8) {
                    throw new CryptException(alg, "the input is too short");
                }
                theSalt = Arrays.copyOfRange(data, 0, 8);
                body = Arrays.copyOfRange(data, 8, data.length);
            }
            if (encrypt) {
                byte[] iv = null;
                PBEParameterSpec spec;
                if (aes) {
                    iv = new byte[16];
                    random.nextBytes(iv);
                    spec = new PBEParameterSpec(theSalt, iterations, new IvParameterSpec(iv));
                } else {
                    spec = new PBEParameterSpec(theSalt, iterations);
                }
                cipher.init(Cipher.ENCRYPT_MODE, secret, spec);
                byte[] out = cipher.doFinal(body);
                if (iv != null) {
                    out = concat(iv, out);
                }
                // With no salt given, the layout is salt (8 bytes), then the IV (16 bytes, AES
                // only), then the ciphertext, and decryption strips them off in that order.
                return prefixed ? concat(theSalt, out) : out;
            }
            PBEParameterSpec spec;
            if (aes) {
                // After the salt, AES PBE data must still hold at least the 16-byte IV.
                if (body.length < 16) {
                    throw new CryptException(alg, "the input is too short");
                }
                byte[] iv = Arrays.copyOfRange(body, 0, 16);
                body = Arrays.copyOfRange(body, 16, body.length);
                spec = new PBEParameterSpec(theSalt, iterations, new IvParameterSpec(iv));
            } else {
                spec = new PBEParameterSpec(theSalt, iterations);
            }
            cipher.init(Cipher.DECRYPT_MODE, secret, spec);
            return cipher.doFinal(body);
        } catch (NoSuchAlgorithmException e) {
            throw new InvalidAlgorithmException(alg);
        } catch (NoSuchPaddingException e) {
            throw new InvalidAlgorithmException(alg);
        } catch (java.security.InvalidKeyException e) {
            throw new InvalidKeyException(alg, e.getMessage());
        } catch (GeneralSecurityException e) {
            throw new CryptException(alg, e.toString());
        }
    }

    private static String keyAlgorithm(String base) {
        // Maps aliases to JCE names, and anything else passes through upper-cased, so "rc2"
        // becomes "RC2".
        String b = base.toUpperCase(Locale.ENGLISH);
        if (b.equals("DESEDE") || b.equals("TRIPLEDES") || b.equals("3DES")) {
            return "DESede";
        }
        if (b.equals("BLOWFISH")) {
            return "Blowfish";
        }
        if (b.equals("RC4") || b.equals("ARCFOUR")) {
            return "ARCFOUR";
        }
        return b;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = new byte[a.length + b.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    // ---------------------------------------------------------------- keys

    /**
     * A random key for the algorithm, Base64 encoded. keysize -1 takes the provider's default.
     * CFMX_COMPAT keys are any string; a random 16-byte one is returned for it.
     */
    public static String generateSecretKey(String algorithm, int keysize) {
        String alg = algorithm == null ? "" : algorithm.trim();
        if (alg.equalsIgnoreCase(DEFAULT_ALGORITHM)) {
            // CFMX_COMPAT accepts any key string, so 16 random bytes are returned as a
            // 24-character Base64 key.
            byte[] b = new byte[16];
            random.nextBytes(b);
            return Base64.getEncoder().encodeToString(b);
        }
        // Mode and padding are ignored, and only the base name picks the generator, through the
        // same alias mapping that crypt uses.
        String base = alg.split("/")[0].trim();
        try {
            KeyGenerator gen = KeyGenerator.getInstance(keyAlgorithm(base));
            // Zero or a negative size leaves the size to the provider, and a size the algorithm
            // rejects raises InvalidParameterException.
            if (keysize > 0) {
                gen.init(keysize, random);
            } else {
                gen.init(random);
            }
            return Base64.getEncoder().encodeToString(gen.generateKey().getEncoded());
        } catch (NoSuchAlgorithmException e) {
            throw new InvalidAlgorithmException(algorithm);
        } catch (java.security.InvalidParameterException e) {
            throw new InvalidKeyException(algorithm, "key size " + keysize + " is not supported");
        }
    }

    /** A 24-byte DESede key made from the string's UTF-8 bytes (repeated to fill), Base64 encoded. */
    public static String generate3DesKey(String string) {
        byte[] src = string.getBytes(StandardCharsets.UTF_8);
        byte[] key = new byte[24];
        // The bytes repeat cyclically, so "abc" fills the 24 bytes with a, b, c eight times, and
        // longer strings are cut to their first 24 bytes.
        for (int i = 0; i < key.length && src.length > 0; i++) {
            key[i] = src[i % src.length];
        }
        return Base64.getEncoder().encodeToString(key);
    }

    // ---------------------------------------------------------------- binary encodings

    /** Hex (upper case), UU, Base64 or Base64Url text of a binary value. */
    public static String binaryEncode(Object binary, String encoding) {
        // Anything other than a byte array, strings included, is rejected.
        if (!(binary instanceof byte[])) {
            throw new InvalidInputBinaryException(String.valueOf(binary), "BinaryEncode");
        }
        byte[] b = (byte[]) binary;
        // Encoding names match ignoring case and surrounding spaces.
        String enc = encoding == null ? "" : encoding.trim();
        if (enc.equalsIgnoreCase("hex")) {
            return MD5.stringify(b);
        }
        if (enc.equalsIgnoreCase("uu")) {
            return UUEncDec.encode(b);
        }
        if (enc.equalsIgnoreCase("base64")) {
            return Base64.getEncoder().encodeToString(b);
        }
        if (enc.equalsIgnoreCase("base64url")) {
            // Base64Url output drops the trailing '=' padding.
            return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
        }
        throw new InvalidEncodingException(encoding);
    }

    public static byte[] binaryDecode(String string, String encoding) {
        String enc = encoding == null ? "" : encoding.trim();
        if (enc.equalsIgnoreCase("hex")) {
            String hex = string.trim();
            // Two digits make one byte, so text of odd length cannot be decoded.
            if (hex.length() % 2 != 0) {
                throw new InvalidEncodedDataException("Hex", "BinaryDecode");
            }
            byte[] out = new byte[hex.length() / 2];
            for (int i = 0; i < out.length; i++) {
                // Character.digit accepts either case and returns -1 for a non-hex character, so
                // "0aF1" gives the bytes 0x0A and 0xF1.
                int hi = Character.digit(hex.charAt(2 * i), 16);
                int lo = Character.digit(hex.charAt(2 * i + 1), 16);
                if (hi < 0 || lo < 0) {
                    throw new InvalidEncodedDataException("Hex", "BinaryDecode");
                }
                out[i] = (byte) ((hi << 4) | lo);
            }
            return out;
        }
        // Hex reports its own errors above, while the decoders here signal bad input with runtime
        // exceptions that are mapped to one data error.
        try {
            if (enc.equalsIgnoreCase("uu")) {
                return UUEncDec.decode(string);
            }
            if (enc.equalsIgnoreCase("base64")) {
                return Base64.getMimeDecoder().decode(string.trim());
            }
            if (enc.equalsIgnoreCase("base64url")) {
                // The URL decoder accepts input with or without '=' padding, which matches the
                // padless output of binaryEncode.
                return Base64.getUrlDecoder().decode(string.trim());
            }
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            throw new InvalidEncodedDataException(enc, "BinaryDecode");
        }
        // Reached only when no branch matched the encoding name.
        throw new InvalidEncodingException(encoding);
    }

    // ---------------------------------------------------------------- exceptions

    public static class InvalidAlgorithmException extends ExpressionException {
        public String algorithm;

        public InvalidAlgorithmException(String algorithm) {
            this.algorithm = algorithm;
        }

        /**
         * Each of these exceptions builds its message from its public fields when asked.
         */
        public String getMessage() {
            return "The algorithm " + algorithm + " is not supported.";
        }
    }

    public static class InvalidCharacterEncodingException extends ExpressionException {
        public String reason;

        public InvalidCharacterEncodingException(Throwable cause) {
            // Without a cause the reason is empty, and a cause with no message gives the text
            // "null".
            this.reason = cause == null ? "" : String.valueOf(cause.getMessage());
        }

        public String getMessage() {
            return "The character encoding is not supported: " + reason;
        }
    }

    public static class InvalidInputBinaryException extends ExpressionException {
        public String value;
        public String function;

        public InvalidInputBinaryException(String value, String function) {
            this.value = value;
            this.function = function;
        }

        public String getMessage() {
            return "The input of " + function + " must be a binary value.";
        }
    }

    public static class InvalidEncodingException extends ExpressionException {
        public String encoding;

        public InvalidEncodingException(String encoding) {
            this.encoding = encoding;
        }

        public String getMessage() {
            return "The binary encoding " + encoding + " is not supported; use Hex, UU, Base64 or Base64Url.";
        }
    }

    public static class InvalidEncodedDataException extends ExpressionException {
        public String encoding;
        public String function;

        public InvalidEncodedDataException(String encoding, String function) {
            this.encoding = encoding;
            this.function = function;
        }

        public String getMessage() {
            return "The input of " + function + " is not valid " + encoding + " encoded data.";
        }
    }

    public static class InvalidKeyException extends ExpressionException {
        public String algorithm;
        public String reason;

        /**
         * reason is either a fixed phrase from this class or the message of the JCE key exception.
         */
        public InvalidKeyException(String algorithm, String reason) {
            this.algorithm = algorithm;
            this.reason = reason;
        }

        public String getMessage() {
            return "The key given for the " + algorithm + " algorithm is not valid: " + reason;
        }
    }

    public static class CryptException extends ExpressionException {
        public String algorithm;
        public String reason;

        /**
         * reason is either a short phrase or the toString of a JCE exception, which includes that
         * exception's class name.
         */
        public CryptException(String algorithm, String reason) {
            this.algorithm = algorithm;
            this.reason = reason;
        }

        public String getMessage() {
            return "An error occurred while encrypting or decrypting with " + algorithm + ": " + reason;
        }
    }
}
