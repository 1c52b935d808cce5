package coldfusion.runtime;

/**
 * cfabort with showerror: ends the page as an error whose message is the given text.
 */
public class AbortMessageException extends ApplicationException {

    public String showerror;

    public AbortMessageException(String showerror) {
        super();
        this.showerror = showerror;
    }

    public String getMessage() {
        return showerror != null ? showerror : "";
    }
}
