/*
 * Builds the client side of an HTML-format cftree into the page assembler. It imports the tree's
 * scripts and styles, then writes two hidden form fields. It then writes a script whose init
 * function calls ColdFusion.Tree.init with a config object and either a literal item array or
 * null, and registers that function to run on page load. When any item carries a bind, the first
 * such item found depth-first is turned into a getNodes function, and that function is named as
 * the config's loader.
 */
package coldfusion.tagext.html.ajax;

import coldfusion.runtime.ApplicationException;
import coldfusion.tagext.html.form.TreeItemData;
import coldfusion.tagext.html.form.TreeTagData;

import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

/**
 * Writes the script of an HTML-format cftree: the items (or, for a tree whose item has a bind,
 * the function that fetches the children of a node) handed to ColdFusion.Tree.init, which draws
 * the tree into the tree's div. Two hidden fields, name.node and name.path, carry the selected
 * item when the form is submitted.
 */
public class AjaxTreeHelper implements AjaxImport {

    public static final String IMPORT_TAGNAME = "CFTREE";

    private static final String CFTREE_JS = "/package/cftree.js";
    private static final String TREE_INIT = "ColdFusion.Tree.init(";
    private static final String LOAD_NODES_FN = "ColdFusion.Tree.loadNodes";
    private static final String RES_PATH = "cftreeitempath";
    private static final String RES_VALUE = "cftreeitemvalue";
    private static final String NODE_PARAM = "_cf_node";

    public AjaxTreeHelper() {
    }

    public void generateImports(String tagName, HtmlAssembler htmlAssembler) {
        htmlAssembler.setAjaxComponent(true);
        htmlAssembler.importStylesheet(HtmlAssembler.YUI_CSS);
        htmlAssembler.importStylesheet(HtmlAssembler.CF_CSS);
        htmlAssembler.importJS(HtmlAssembler.YAHOO_DOM_EVENT_MIN_JS);
        htmlAssembler.importJS(HtmlAssembler.TREEVIEW_MIN_JS);
        htmlAssembler.importJS(HtmlAssembler.CFAJAX_JS);
        htmlAssembler.importJS(CFTREE_JS);
    }

    /**
     * @param name      the tree name, also the id of its div
     * @param formName  the enclosing form
     * @param fontSize  the fontsize attribute, or null
     * @param tree      the root items, children linked
     * @param imageMap  image keywords (folder, document, ...) to their URLs
     */
    public static void generateTree(String name, HtmlAssembler htmlAssembler, PageContext pageContext,
            TreeTagData treeTagData, String formName, String fontSize, Vector tree, Map imageMap) throws JspException {
        // Goes through AjaxImportTag under the CFTREE name, so the imports are resolved by that
        // name rather than by calling generateImports here directly.
        AjaxImportTag.generateImports(IMPORT_TAGNAME, htmlAssembler);

        // Only this one bound item decides whether the tree is dynamic; binds on any later items
        // are not used.
        TreeItemData dynamicItem = findBoundItem(tree);

        // the fields submitted with the form
        htmlAssembler.newLine();
        // For a tree named "t" this writes fields named t.node and t.path, with ids t_cf_node and
        // t_cf_path.
        htmlAssembler.appendContent("<input type=\"hidden\" name=\"").appendContent(name).appendContent(".node\" id=\"")
                .appendContent(name).appendContent("_cf_node\" value=\"\"/>");
        htmlAssembler.appendContent("<input type=\"hidden\" name=\"").appendContent(name).appendContent(".path\" id=\"")
                .appendContent(name).appendContent("_cf_path\" value=\"\"/>");

        htmlAssembler.openScriptTag();
        htmlAssembler.appendContent("var ");
        // The generated function name is kept so that setEventOnLoad can run it after the page
        // loads.
        String initFn = htmlAssembler.openFunction("tree", "init", true, true, null);

        // A script null literal, so a tree without a bound item gets loader:null in its config.
        String loader = "null";
        if (dynamicItem != null) {
            BindProcessor bp = new BindProcessor();
            // The bind may refer to these names; they become parameters of the getNodes function
            // opened below, together with _cf_node.
            bp.addReservedWord(RES_PATH);
            bp.addReservedWord(RES_VALUE);
            bp.setOutput(false);
            bp.setBindToFunction(true);
            bp.setErrorHandler(dynamicItem.onBindError);
            bp.addBindToParam(NODE_PARAM, NODE_PARAM);
            bp.addBindToParam("_cf_tree", HtmlAssembler.singleQuote(name));
            // The bind is processed with ColdFusion.Tree.loadNodes as its target function, and the
            // bound item's onBindError is used as the error handler.
            bp.processBind(LOAD_NODES_FN, "true", formName, dynamicItem.bind, false, htmlAssembler, -1, pageContext);
            int type = bp.getBindType();
            // Only cfc, url and javascript binds are accepted; any other bind type throws
            // InvalidBindTypeException.
            if (type != BindProcessor.TYPE_CFC && type != BindProcessor.TYPE_URL && type != BindProcessor.TYPE_JAVASCRIPT) {
                throw new InvalidBindTypeException();
            }
            bp.assembleImports(htmlAssembler);
            htmlAssembler.appendContent("var ");
            // The name returned here replaces "null" as the loader, and it takes the item path,
            // the item value and the node as parameters.
            loader = htmlAssembler.openFunction("tree", "getNodes", true, true,
                    new String[] { RES_PATH, RES_VALUE, NODE_PARAM });
            bp.generateDirectCall(htmlAssembler);
            htmlAssembler.closeFunction();
            htmlAssembler.newLine();
        }

        // For form "f" and a static tree the config starts with {form:'f', and ends with
        // ,loader:null}; the required flag comes from getRequired.
        StringBuffer config = new StringBuffer("{");
        config.append("form:").append(HtmlAssembler.singleQuote(formName));
        config.append(",delimiter:").append(HtmlAssembler.singleQuote(treeTagData.delimiter));
        config.append(",completePath:").append(treeTagData.completePath);
        config.append(",appendKey:").append(treeTagData.appendKey);
        config.append(",required:").append(treeTagData.getRequired());
        config.append(",style:").append(HtmlAssembler.singleQuote(fontStyle(treeTagData, fontSize)));
        config.append(",images:").append(imageMapLiteral(imageMap));
        config.append(",loader:").append(loader);
        config.append('}');

        htmlAssembler.newLine();
        htmlAssembler.appendContent(TREE_INIT).appendContent(HtmlAssembler.singleQuote(name)).appendContent(',')
                .appendContent(config.toString()).appendContent(',')
                .appendContent(dynamicItem != null ? "null" : itemsLiteral(tree)).appendContent(");");
        htmlAssembler.closeFunction();
        htmlAssembler.setEventOnLoad(initFn);
        htmlAssembler.closeScriptTag();
    }

    /**
     * The search is depth-first: an item is checked before its children, and the first item with a
     * non-blank bind wins. It expects every item's children to be a non-null Vector.
     */
    private static TreeItemData findBoundItem(Vector items) {
        for (int i = 0; i < items.size(); i++) {
            TreeItemData item = (TreeItemData) items.get(i);
            if (item.bind != null && item.bind.trim().length() > 0) {
                return item;
            }
            TreeItemData child = findBoundItem(item.children);
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    private static String fontStyle(TreeTagData data, String fontSize) {
        StringBuffer sb = new StringBuffer();
        if (data.font != null) {
            sb.append("font-family:").append(data.font).append(';');
        }
        if (fontSize != null) {
            // When checkValidCSSUnits returns null, the attribute value is written unchanged as
            // the font size.
            String size = AjaxUtils.checkValidCSSUnits(fontSize);
            sb.append("font-size:").append(size != null ? size : fontSize).append(';');
        }
        if (data.bold) {
            sb.append("font-weight:bold;");
        }
        if (data.italic) {
            sb.append("font-style:italic;");
        }
        return sb.toString();
    }

    private static String imageMapLiteral(Map imageMap) {
        StringBuffer sb = new StringBuffer("{");
        boolean first = true;
        // Entries appear in the map's own iteration order, and keys and values are both converted
        // with String.valueOf and quoted.
        for (Iterator it = imageMap.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            if (!first) {
                sb.append(',');
            }
            first = false;
            sb.append(HtmlAssembler.singleQuote(String.valueOf(e.getKey()))).append(':')
                    .append(HtmlAssembler.singleQuote(String.valueOf(e.getValue())));
        }
        return sb.append('}').toString();
    }

    /** The items as a script array of {value, display, img, imgOpen, href, target, expand, children}. */
    static String itemsLiteral(Vector items) {
        StringBuffer sb = new StringBuffer("[");
        for (int i = 0; i < items.size(); i++) {
            TreeItemData item = (TreeItemData) items.get(i);
            if (i > 0) {
                sb.append(',');
            }
            sb.append("{value:").append(HtmlAssembler.singleQuote(item.value));
            // An item without a display text shows its value instead.
            sb.append(",display:").append(HtmlAssembler.singleQuote(item.display != null ? item.display : item.value));
            sb.append(",img:").append(HtmlAssembler.singleQuote(item.img));
            sb.append(",imgOpen:").append(HtmlAssembler.singleQuote(item.imgOpen));
            sb.append(",href:").append(HtmlAssembler.singleQuote(item.href));
            sb.append(",target:").append(HtmlAssembler.singleQuote(item.target));
            // Expand is true unless the value trims to "false" in any case. For example, " FALSE "
            // gives false, and a null expand becomes "null" and so gives true.
            sb.append(",expand:").append(!"false".equalsIgnoreCase(String.valueOf(item.expand).trim()));
            // The call recurses into the children, so a leaf gets children:[]; the children must
            // not be null, because size is called on them.
            sb.append(",children:").append(itemsLiteral(item.children));
            sb.append('}');
        }
        return sb.append(']').toString();
    }

    /** The bind of a tree item must be a cfc:, url: or javascript: bind. */
    public static class InvalidBindTypeException extends ApplicationException {
    }
}
