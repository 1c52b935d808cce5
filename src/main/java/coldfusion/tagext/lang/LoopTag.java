package coldfusion.tagext.lang;

import coldfusion.runtime.Cast;
import coldfusion.tagext.QueryLoop;
import coldfusion.tagext.io.FileStreamWrapper;
import coldfusion.tagext.io.FileUtils;
import coldfusion.util.Utils;

import javax.servlet.jsp.JspException;

/**
 * cfloop over a query or a file: the compiler hands these loops to this tag (other loops are
 * compiled inline). Over a query, the rows from startrow to endrow are the current row of the
 * body in turn. Over a file, INDEX holds each line in turn (from line FROM to line TO), or each
 * run of CHARACTERS characters when that is given.
 */
public class LoopTag extends QueryLoop
{
    private String file;
    private String index;
    private int characters;
    private int fromLine = 1;
    private int toLine = -1;
    private FileStreamWrapper stream;
    private int line;

    public void setEndrow(int n)
    {
        endrow = n;
        is_endrow_set = true;
    }

    public void setFile(Object file)
    {
        this.file = Cast._String(file);
    }

    public void setIndex(Object index)
    {
        this.index = Cast._String(index);
    }

    public void setCharacters(Object n)
    {
        characters = Cast._int(n);
    }

    public void setFrom(Object n)
    {
        fromLine = Cast._int(n);
    }

    public void setTo(Object n)
    {
        toLine = Cast._int(n);
    }

    public int doStartTag() throws JspException
    {
        if (file == null)
        {
            return super.doStartTag();
        }
        if (index == null)
        {
            throw new coldfusion.tagext.validation.RequiredAttributesException("CFLOOP", "INDEX");
        }
        FileUtils.verifyFile(file);
        stream = new FileStreamWrapper(Utils.getFileFullPath(file, pageContext), "read", FileUtils.DEFAULT_CHARSET);
        line = 0;
        return next() ? EVAL_BODY_INCLUDE : SKIP_BODY;
    }

    public int doAfterBody() throws JspException
    {
        if (file == null)
        {
            return super.doAfterBody();
        }
        return next() ? EVAL_BODY_AGAIN : SKIP_BODY;
    }

    /** Puts the next line or run of characters in INDEX; false at the end. */
    private boolean next()
    {
        if (characters > 0)
        {
            if (stream.isEndOfFile())
            {
                return false;
            }
            pageContext.setAttribute(index, stream.read(characters));
            return true;
        }
        while (line < fromLine - 1 && !stream.isEndOfFile())
        {
            stream.readLine();
            line++;
        }
        if ((toLine > 0 && line >= toLine) || stream.isEndOfFile())
        {
            return false;
        }
        pageContext.setAttribute(index, stream.readLine());
        line++;
        return true;
    }

    public void doFinally()
    {
        if (stream != null)
        {
            stream.close();
            stream = null;
        }
        super.doFinally();
    }

    public void release()
    {
        file = null;
        index = null;
        characters = 0;
        fromLine = 1;
        toLine = -1;
        super.release();
    }
}
