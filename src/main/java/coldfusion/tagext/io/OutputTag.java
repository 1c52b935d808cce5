/*
 * Implements the output tag on top of QueryLoop, either looping over its own query or, when
 * nested, stepping the row cursor of the closest enclosing output tag. doStartTag collects the
 * enclosing output tags up to the current page's include boundary, refuses a query on a nested
 * tag, and copies the outermost tag's row position. doAfterBody moves to the next group when group
 * is set, or to the next row when it is not, and stops early once maxrows is reached. doFinally
 * switches cfoutput mode off and restores the outermost tag's position and query cursor.
 */
package coldfusion.tagext.io;

import coldfusion.runtime.CFOutput;
import coldfusion.runtime.Cast;
import coldfusion.runtime.RequestMonitor;
import coldfusion.runtime.RequestTimedOutException;
import coldfusion.runtime.TemplateException;
import coldfusion.tagext.QueryLoop;
import coldfusion.tagext.lang.IncludeTag;
import coldfusion.tagext.net.MailTag;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.Tag;

public class OutputTag extends QueryLoop {
    protected JspWriter out;
    /**
     * Enclosing output tags ordered innermost first: tags[0] is advanced for nested rows, and
     * tags[length-1] is the outermost, whose position is saved and restored.
     */
    protected OutputTag[] tags;
    protected Object ref_value;
    /**
     * Outermost tag's current row at start, written back in doFinally.
     */
    protected int orig_current;

    /**
     * -1 means no row limit.
     */
    protected int maxRowCount = -1;

    // Used to maintain the rows traversed which is included
    // in maxRowCount
    protected int rowsTraversed = 0;

    public void setGroup(String s) {
        group = s;
    }

    public String getGroupName() {
        return group;
    }

    public void setGroupcasesensitive(boolean b) {
        // compareGroupVals uses exact equals when this flag is true, so true means case-sensitive
        // grouping.
        ignore_cases = b;
    }

    public boolean isGroupcasesensitiveValue() {
        return ignore_cases;
    }

    public void setMaxrows(int n) {
        maxRowCount = n;
    }

    // find the closest enclosing outputtag
    // returns null if not found ... uses getParent()
    protected OutputTag findOutputTag() {
        Tag tag = this;
        while ((tag = tag.getParent()) != null) {
            if (tag instanceof OutputTag) {
                return (OutputTag) tag;
            }
        }
        return null;
    }

    // find all enclosing outputtags (up to the include of the current page)
    // if none found, then returns empty array
    protected OutputTag[] findAllOutputTags() {
        List list = null;
        Tag t = this;

        while ((t = t.getParent()) != null) {
            if (t instanceof OutputTag) {
                if (list == null) {
                    list = new ArrayList(4);
                }
                list.add(t);
            } else if (t instanceof IncludeTag) {
                // This check is to make sure we do not go past the inclusions
                if (((IncludeTag) t).getTemplate() == pageContext.getPage()) {
                    break;
                }
            }

        }
        if (list != null) {
            return (OutputTag[]) list.toArray(new OutputTag[list.size()]);
        } else {
            return new OutputTag[0];
        }

    }

    public void release() {
        out = null;
        tags = null;
        ref_value = null;
        maxRowCount = -1;

        super.release();
    }

    public int doStartTag() throws JspException {
        rowsTraversed = 0;
        if (RequestMonitor.isRequestTimedOut()) {
            throw new RequestTimedOutException("cfoutput");
        }

        tags = findAllOutputTags();

        // Only a tag with no enclosing output tag may carry a query.
        if (query != null && tags.length != 0) {
            throw new InvalidQueryNestingException(this);
        }

        if (tags.length != 0 && getParent() instanceof MailTag) {
            ((MailTag) getParent()).ContainsOutputTag(true);
        }

        out = pageContext.getOut();
        // cfoutput mode is switched on here and off in doFinally.
        if (out instanceof CFOutput) {
            ((CFOutput) out).cfoutput(true);
        }

        // A tag with no query and no enclosing output tag just emits its body once; a top-level
        // tag with a query uses QueryLoop's start logic.
        if (tags.length == 0 && query == null) {
            return EVAL_BODY_INCLUDE;
        }
        if (tags.length == 0 && query != null) {
            return super.doStartTag();
        }

        try {
            // Any exception while reading the outermost tag's row is ignored, leaving ref_value
            // null, which then becomes an empty string.
            orig_current = tags[tags.length - 1].current;
            this.current = tags[tags.length - 1].current;
            ref_value = tags[tags.length - 1].getRowSet().getObject(tags[0].getGroupName());
        } catch (Exception ex) {
        }
        if (ref_value == null) // This happens when group is not specified... Dont think we need to throw exception here
            ref_value = "";

        return EVAL_BODY_INCLUDE;
    }

    public int doAfterBody() throws JspException {
        if (RequestMonitor.isRequestTimedOut()) {
            throw new RequestTimedOutException("cfoutput");
        }

        int ret = advance();

        rowsTraversed++;
        // The limit counts body passes, e.g. with maxrows 2 the second pass raises rowsTraversed
        // to 2 and stops the loop.
        if (maxRowCount != -1 && rowsTraversed >= maxRowCount) {
            // Maximum number of rows reached
            return SKIP_BODY;
        }

        return ret;
    }

    /**
     * The four branches cover row source (own query or nearest enclosing tag) by grouped or not.
     * Grouped branches keep stepping while the group value matches, e.g. values A, A, B from the
     * first A skip the second A and stop at B.
     */
    protected int advance() throws JspException {
        if (tags.length == 0 && query == null) {
            return SKIP_BODY;
        }

        String sGroup = getGroupName();
        if (query == null && sGroup == null) { // no query; tags.length > 0
            return tags[0].advanceOneRow();
        } else if (query == null) { // no query; has group; tags.length > 0
            Object current_value;
            while (true) {
                current_value = this.getCurrentValue();
                if (tags[0].advanceOneRow() == SKIP_BODY) // no more rows
                {
                    return SKIP_BODY;
                }
                // skip rows that belong to the same group
                if (!compareGroupVals(current_value, this.getCurrentValue())) {
                    return EVAL_BODY_INCLUDE;
                }
            }
        } else if (sGroup == null) // has query; no group; tags.length == 0
        {
            return advanceOneRow();
        } else // both are not null; has query; tags.length == 0
        {
            Object current_value;
            while (true) {
                current_value = this.getCurrentValue();
                if (super.doAfterBody() == SKIP_BODY) // no more rows
                {
                    return SKIP_BODY;
                }
                // skip rows that belong to the same group
                if (!compareGroupVals(current_value, this.getCurrentValue())) {
                    return EVAL_BODY_INCLUDE;
                }
            }
        }
    }

    /**
     * Moves one row and, when grouped, continues only if the new row keeps the previous group
     * value, which confines a nested loop to one group.
     */
    protected int advanceOneRow() throws JspException {
        if (tags.length == 0 && query == null) {
            return SKIP_BODY;
        }

        String sGroup = getGroupName();
        if (query == null && sGroup == null) { // no query; tags.length > 0
            return tags[0].advanceOneRow();
        } else if (query == null) { // no query; has group; tags.length > 0
            Object current_value = this.getCurrentValue();
            return (tags[0].advanceOneRow() == SKIP_BODY ? SKIP_BODY : (compareGroupVals(current_value, this.getCurrentValue()) ? EVAL_BODY_INCLUDE : SKIP_BODY));
        } else if (sGroup == null) // has query; no group; tags.length == 0
        {
            return super.doAfterBody();
        } else // both are not null; has query; tags.length == 0
        {
            Object current_value = this.getCurrentValue();
            return (super.doAfterBody() == SKIP_BODY ? SKIP_BODY : (compareGroupVals(current_value, this.getCurrentValue()) ? EVAL_BODY_INCLUDE : SKIP_BODY));
        }
    }

    protected Object getCurrentValue() {
        return getCurrentValue(getGroupName());
    }

    protected Object getCurrentValue(String sGroupName) {
        if (query != null) {
            // A column number of 0 means the group column was not found. Both current and the
            // column number are 1-based, hence the minus one.
            int colNum = query.findColumn(sGroupName);
            if (colNum == 0)
                throw new InvalidGroupNameException(sGroupName);

            return query.getRow(current - 1).getColumn(colNum - 1);
        } else {
            // Without its own query, the value comes from the nearest enclosing tag, recursively
            // down to the one holding the query.
            return tags[0].getCurrentValue(sGroupName);
        }
    }

    protected boolean compareGroupVals(Object one, Object two) {
        // Both values are converted to strings first, so equal values of different types still
        // compare equal.
        String cur_val = Cast._String(one);
        String new_val = Cast._String(two);

        if (this.isGroupcasesensitiveValue())
            return cur_val.equals(new_val);
        else
            return cur_val.equalsIgnoreCase(new_val);
    }

    public void doFinally() {
        if (out instanceof CFOutput) {
            ((CFOutput) out).cfoutput(false);
        }

        if (tags != null && tags.length != 0) {
            // Puts the outermost tag back on the row it was on at this tag's start so its own loop
            // resumes from there.
            tags[tags.length - 1].current = orig_current;
            if (tags[tags.length - 1].query != null) {
                tags[tags.length - 1].resetQuery(orig_current);
            }
        }

        super.doFinally();
    }

    /**
     * Moves both the query and originalQuery cursors, whichever are present, to the given row.
     */
    protected void resetQuery(int orig_start) {
        if (query != null) {
            query.absolute(orig_start);
        }

        if (originalQuery != null) {
            originalQuery.absolute(orig_start);
        }
    }

    /**
     * Thrown when a tag with a query sits inside another output tag.
     */
    public static class InvalidQueryNestingException extends TemplateException {

        public InvalidQueryNestingException(OutputTag outputTag) {
            super();
            this.outputTag = outputTag;

        }

        private final OutputTag outputTag;
    }

    public static class InvalidGroupNameException extends TemplateException {
        /**
         * Holds the group column name that could not be found in the query.
         */
        private String group;

        public InvalidGroupNameException(String sGroupName) {
            this.group = sGroupName;
        }

        public String getGroup() {
            return group;
        }
    }

}
