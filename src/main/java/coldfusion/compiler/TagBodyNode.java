package coldfusion.compiler;

/**
 * The body of a tag handler call: the statements run between doStartTag and doEndTag (again on
 * every round of an iteration tag). Its parent is the tag.
 */
public class TagBodyNode extends StatementNode {

    static final int ID = 101;

    public TagBodyNode(TagNode tag) {
        super(ID);
        jjtSetParent(tag);
        setParser(tag.parser);
        setStartToken(tag.getStartToken());
        setEndToken(tag.getEndToken());
    }

    public void accept(JJTreeVisitor visitor) throws ParseException {
        visitor.visit(this);
        walkChildren(visitor);
    }
}
