package coldfusion.runtime;

import java.io.Serializable;
import java.util.HashMap;

/**
 * What a component instance is written as when it is serialized (a session kept on disk or sent
 * to another server): its name and the values of its this and variables scopes. Read back, it
 * turns into a TemplateProxy that builds the component again, from its name, the first time a
 * request uses it, and then lays the saved values over it.
 */
public class TemplateProxyWrapper implements Serializable {

    private static final long serialVersionUID = 1L;

    private String cfcFullyQualifiedName;
    private HashMap tempThisScopeMap;
    private HashMap tempVarScopeMap;

    public String getCfcFullyQualifiedName() {
        return cfcFullyQualifiedName;
    }

    public void setCfcFullyQualifiedName(String cfcFullyQualifiedName) {
        this.cfcFullyQualifiedName = cfcFullyQualifiedName;
    }

    public HashMap getTempThisScopeMap() {
        return tempThisScopeMap;
    }

    public void setTempThisScopeMap(HashMap tempThisScopeMap) {
        this.tempThisScopeMap = tempThisScopeMap;
    }

    public HashMap getTempVarScopeMap() {
        return tempVarScopeMap;
    }

    public void setTempVarScopeMap(HashMap tempVarScopeMap) {
        this.tempVarScopeMap = tempVarScopeMap;
    }

    /**
     * Serialization hook: the wrapper is replaced by an uninitialized proxy holding the saved
     * tables; TemplateProxy.initIfDeserialized finishes it once a page context is at hand.
     */
    protected Object readResolve() {
        HashMap thisMap = tempThisScopeMap != null ? tempThisScopeMap : new HashMap();
        HashMap varMap = tempVarScopeMap != null ? tempVarScopeMap : new HashMap();
        TemplateProxy proxy = new TemplateProxy(thisMap, varMap, cfcFullyQualifiedName);
        proxy.getCfcWrapperMap().put(this, proxy);
        return proxy;
    }
}
