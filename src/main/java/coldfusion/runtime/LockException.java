package coldfusion.runtime;

/**
 * An error of CFML type Lock: a lock that could not be had. lockName names the lock (a name,
 * a scope or a description of it), or is null.
 */
public class LockException extends NeoException {

    public String lockName;

    public LockException(String lockName) {
        super();
        this.lockName = lockName;
    }
}
