/*
 * Collects, into a set the caller supplies, the module names a parsed page needs. Visiting a tag
 * node looks up its lowercased name in a fixed table. Visiting a runtime call adds the module of
 * every prefix its lowercased name starts with. Both visits then hand the node to the parent
 * visitor, so traversal goes on into children. The lookup tables are filled once, in the static
 * initializer, before any visitor is built.
 */
package coldfusion.osgi.scanner;

import coldfusion.compiler.ASTruntimeCall;
import coldfusion.compiler.JJTreeVisitor;
import coldfusion.compiler.ParseException;
import coldfusion.compiler.TagNode;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Walks a parsed page and adds the module each tag or built-in function of an optional part of
 * the server belongs to.
 */
public class ModulesCodeScannerValidator extends JJTreeVisitor {

    /** Cloud service names (lowercase, as neo-cloud-config.xml stores them) to their modules. */
    public static Map<String, String> cloudModules = new HashMap<String, String>();

    /** Tags, lowercase, to their modules. */
    static Map<String, String> tagModules = new HashMap<String, String>();

    /** Function name prefixes, lowercase, to their modules. */
    static Map<String, String> functionModules = new HashMap<String, String>();

    static {
        cloudModules.put("s3", "awss3");
        cloudModules.put("sqs", "awssqs");
        cloudModules.put("sns", "awssns");
        cloudModules.put("dynamodb", "awsdynamodb");
        cloudModules.put("lambda", "awslambda");
        cloudModules.put("service_bus", "azureservicebus");
        cloudModules.put("azure_blob", "azureblob");

        // Each row is a tag name and its module. Several tags map to one module, and the set keeps
        // that module once.
        String[][] tags = {
            {"cfpdf", "pdf"}, {"cfpdfform", "pdf"}, {"cfdocument", "document"}, {"cfimage", "image"},
            {"cfchart", "chart"}, {"cfmail", "mail"}, {"cfftp", "ftp"}, {"cffeed", "feed"},
            {"cfreport", "report"}, {"cfcollection", "search"}, {"cfindex", "search"}, {"cfsearch", "search"},
            {"cfpresentation", "presentation"}, {"cfzip", "zip"}, {"cfprint", "print"},
            {"cfexchangeconnection", "exchange"}, {"cfexchangecalendar", "exchange"},
            {"cfexchangecontact", "exchange"}, {"cfexchangemail", "exchange"}, {"cfexchangetask", "exchange"},
            {"cfgrid", "ajax"}, {"cftree", "ajax"}, {"cflayout", "ajax"}, {"cfwindow", "ajax"}, {"cfpod", "ajax"},
            {"cfmenu", "ajax"}, {"cfdiv", "ajax"}, {"cfajaxproxy", "ajax"}, {"cfajaximport", "ajax"},
            {"cfntauthenticate", "ntauthentication"},
        };
        for (String[] t : tags) {
            tagModules.put(t[0], t[1]);
        }
        // These keys are prefixes, not whole names. For example, "imageResize" lowercases to
        // "imageresize", which starts with "image", so the "image" module is added.
        functionModules.put("image", "image");
        functionModules.put("ispdf", "pdf");
        functionModules.put("getk2serverdoccount", "search");
        functionModules.put("sendgatewaymessage", "eventgateway");
    }

    /**
     * The caller owns this set, and the visits fill it in place across the whole walk.
     */
    private final Set<String> modules;

    public ModulesCodeScannerValidator(Set<String> modules) {
        this.modules = modules;
    }

    public void visit(TagNode node) throws ParseException {
        String name = node.getTagName();
        // A node with no tag name adds nothing, but its children are still visited below.
        if (name != null) {
            String module = tagModules.get(name.toLowerCase());
            if (module != null) {
                modules.add(module);
            }
        }
        super.visit(node);
    }

    public void visit(ASTruntimeCall node) throws ParseException {
        String name = node.getFunctionName();
        if (name != null) {
            name = name.toLowerCase();
            // Every matching prefix adds its module, not just the first match.
            for (Map.Entry<String, String> e : functionModules.entrySet()) {
                if (name.startsWith(e.getKey())) {
                    modules.add(e.getValue());
                }
            }
        }
        // Without this call, calls nested inside this call's arguments would not be scanned.
        super.visit(node);
    }
}
