package coldfusion.runtime;

/**
 * A scope whose dotted names are plain keys: an assignment to x.y.z stores the key "X.Y.Z"
 * rather than building nested structs (URL, FORM and COOKIE names may hold dots).
 */
public class FlatScope extends LocalScope {

    public FlatScope() {
        super();
    }

    public void bindAsScaler(Object[] indices, Object value) {
        put(flatKey(indices), value);
    }

    static String flatKey(Object[] indices) {
        StringBuffer key = new StringBuffer();
        for (int i = 0; i < indices.length; i++) {
            if (i > 0) {
                key.append('.');
            }
            key.append(String.valueOf(indices[i]));
        }
        return key.toString();
    }
}
