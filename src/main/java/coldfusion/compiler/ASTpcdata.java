package coldfusion.compiler;

import java.util.Vector;

/**
 * Template text written to the output as it is. Text longer than a class constant can hold is
 * kept in chunks: overflowData holds the earlier ones, buffer the last.
 */
public class ASTpcdata extends StatementNode {

    /** Most characters per chunk; three bytes each still fit a class file constant. */
    static final int CHUNK = 20000;

    StringBuffer buffer;
    Vector overflowData;

    public ASTpcdata(int id) {
        super(id);
    }

    void append(String text) {
        if (text == null || text.length() == 0) {
            return;
        }
        if (buffer == null) {
            buffer = new StringBuffer();
        }
        int off = 0;
        while (off < text.length()) {
            int room = CHUNK - buffer.length();
            if (room <= 0) {
                if (overflowData == null) {
                    overflowData = new Vector();
                }
                overflowData.addElement(buffer.toString());
                buffer = new StringBuffer();
                room = CHUNK;
            }
            int n = Math.min(room, text.length() - off);
            buffer.append(text, off, off + n);
            off += n;
        }
    }

    /** All the text of the node. */
    public String getText() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; overflowData != null && i < overflowData.size(); i++) {
            sb.append(overflowData.elementAt(i));
        }
        if (buffer != null) {
            sb.append(buffer);
        }
        return sb.toString();
    }

    static boolean isWhitespace(String text) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c != ' ' && c != '\t' && c != '\r' && c != '\n' && c != '\f') {
                return false;
            }
        }
        return true;
    }

    boolean isWhitespace() {
        return isWhitespace(getText());
    }

    /**
     * The whitespace handling asked for by the innermost enclosing cfprocessingdirective with a
     * constant suppresswhitespace: 1 to suppress, 0 not to; -1 when none says.
     */
    int getWhitespaceManagementSetting() {
        for (Node n = jjtGetParent(); n != null; n = n.jjtGetParent()) {
            if (n instanceof TagNode && "cfprocessingdirective".equalsIgnoreCase(((TagNode) n).getTagName())) {
                try {
                    ExprNode value = ((TagNode) n).getAttrNode("suppresswhitespace");
                    if (value != null) {
                        return coldfusion.runtime.Cast._boolean(EvaluateEngine._String(value)) ? 1 : 0;
                    }
                } catch (RuntimeException notConstant) {
                    return -1;
                }
            }
        }
        return -1;
    }

    /**
     * 2 when this text need not be written at all: whitespace inside cfsilent, whose output is
     * thrown away, or whitespace where whitespace is suppressed. Otherwise the setting given.
     */
    int checkForSilentTag(int wsSetting) {
        if (!isWhitespace()) {
            return wsSetting;
        }
        if (buffer == null && overflowData == null) {
            return 2;
        }
        if (hasAncestor("cfsilent")) {
            return 2;
        }
        return wsSetting;
    }

    public void accept(JJTreeVisitor visitor) throws ParseException {
        visitor.visit(this);
    }

    public String toString() {
        String text = getText();
        if (text.length() > 30) {
            text = text.substring(0, 30) + "...";
        }
        return super.toString() + " \"" + text.replace("\n", "\\n").replace("\r", "\\r") + "\"";
    }
}
