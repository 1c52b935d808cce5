package coldfusion.runtime;

/**
 * No ancestor tag of the given name is running (GetBaseTagData, cfassociate).
 */
public class BaseTagNotFoundException extends ApplicationException {

    public String baseTagName;
    public String functionName;

    public BaseTagNotFoundException(String baseTagName, String functionName) {
        super();
        this.baseTagName = baseTagName;
        this.functionName = functionName;
    }
}
