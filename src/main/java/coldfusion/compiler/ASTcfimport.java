package coldfusion.compiler;

/**
 * cfimport: makes the tags of a tag library (or a directory of CFML custom tags) usable under a
 * prefix. It takes effect while the page is parsed and compiles to nothing.
 */
public class ASTcfimport extends TagNode {

    public ASTcfimport(int id) {
        super(id);
        setTagName("cfimport");
    }

    public void accept(JJTreeVisitor visitor) throws ParseException {
        visitor.visit(this);
    }
}
