package coldfusion.util;

/**
 * An exception that carries another one as its cause.
 */
public interface WrappedException {
    Throwable getRootCause();
}
