package coldfusion.license;

import java.util.Date;

/**
 * What a license allows at run time. Each edition's license class answers for its own edition;
 * the defaults here are those the Enterprise and Developer licenses share.
 *
 * Also holds the encoding of the install date kept by the license service: the date in whole
 * seconds followed by three check digits, so that a hand-edited value is detected.
 */
public abstract class License {

    public abstract boolean isValid();

    public abstract int getMajorVersion();

    public abstract String getEdition();

    public abstract boolean isUpgrade();

    public abstract String getLastWarningMessage();

    public abstract String getOSPlatform();

    public abstract String getAppServerPlatform();

    public abstract long getVerityLimit();

    public abstract boolean allowJSP();

    public abstract boolean allowSandboxSecurity();

    public abstract int getCPUNumber();

    public abstract boolean isSingleIP();

    public abstract boolean allowAdvMgmt();

    public boolean isEducational() {
        return false;
    }

    /**
     * None of the license classes here is a volume license.
     */
    public boolean isVolume() {
        return false;
    }

    public boolean allowCFImport() {
        return true;
    }

    public boolean allowFastMail() {
        return false;
    }

    public boolean allowOracleOEM() {
        return true;
    }

    public boolean allowSybaseOEM() {
        return true;
    }

    public boolean allowInformixOEM() {
        return true;
    }

    public boolean allowDB2OEM() {
        return true;
    }

    /**
     * Encodes a time in milliseconds; the milliseconds within the second are dropped.
     */
    public static long encodeDate(long time) {
        if (time < 0) {
            throw new IllegalArgumentException("Date before 1970: " + time);
        }
        long seconds = time / 1000L;
        return seconds * 1000L + checkDigits(seconds);
    }

    /**
     * Throws IllegalArgumentException when the check digits do not match.
     */
    public static Date decodeDate(long code) {
        if (code < 0) {
            throw new IllegalArgumentException("Invalid date code: " + code);
        }
        long seconds = code / 1000L;
        if (code % 1000L != checkDigits(seconds)) {
            throw new IllegalArgumentException("Invalid date code: " + code);
        }
        return new Date(seconds * 1000L);
    }

    private static long checkDigits(long seconds) {
        long sum = 7;
        for (long s = seconds; s > 0; s /= 10) {
            sum = (sum * 31 + s % 10) % 997;
        }
        return sum;
    }
}
