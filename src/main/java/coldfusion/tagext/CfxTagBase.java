package coldfusion.tagext;

import coldfusion.util.CaseInsensitiveMap;

import java.util.Iterator;
import java.util.Map;

import javax.servlet.jsp.PageContext;

/**
 * Base of the tags that hand their work to a CFX library (the search tags, cfx_ tags). The
 * attributes given through setAttributecollection form the CFX request that NativeCfx passes to
 * the library; the library's results come back as page variables.
 */
public abstract class CfxTagBase extends GenericTag {

    private Map attributes;
    private String cfxClass;

    /**
     * Replaces the request attributes. Names are matched ignoring case and values are kept as
     * strings, as a CFX request carries them; null values are dropped.
     */
    public void setAttributecollection(Map attrs) {
        Map m = new CaseInsensitiveMap();
        if (attrs != null) {
            for (Iterator i = attrs.entrySet().iterator(); i.hasNext();) {
                Map.Entry e = (Map.Entry) i.next();
                if (e.getKey() != null && e.getValue() != null) {
                    m.put(e.getKey().toString().toUpperCase(), e.getValue().toString());
                }
            }
        }
        attributes = m;
    }

    /** The CFX library or class named by the tag's CLASS attribute. */
    public void setClass(String cfxClass) {
        this.cfxClass = cfxClass;
    }

    public String getCfxClass() {
        return cfxClass;
    }

    public Map getAttributes() {
        if (attributes == null) {
            attributes = new CaseInsensitiveMap();
        }
        return attributes;
    }

    public boolean attributeExists(String name) {
        return attributes != null && attributes.containsKey(name.toUpperCase());
    }

    /** The value of an attribute, or "" when it was not given. */
    public String getAttribute(String name) {
        Object v = attributes == null ? null : attributes.get(name.toUpperCase());
        return v == null ? "" : v.toString();
    }

    public String[] getAttributeList() {
        Map m = getAttributes();
        return (String[]) m.keySet().toArray(new String[m.size()]);
    }

    public PageContext getPageContext() {
        return pageContext;
    }

    public void release() {
        attributes = null;
        cfxClass = null;
        super.release();
    }
}
