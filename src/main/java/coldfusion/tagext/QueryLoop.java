/*
 * Loops over the rows of a query found by name in the page context, iterating a shallow copy while
 * keeping the original query's cursor on the same row. doStartTag pushes the query as the current
 * query scope, computes the last row Endrow from maxrows or endrow, and positions both cursors at
 * startrow. doAfterBody advances both cursors until the rows run out or Endrow is passed.
 * doFinally pops the scope only if it was pushed, rewinds the copy, and restores the original's
 * cursor to where it stood before the loop.
 */
package coldfusion.tagext;

import coldfusion.runtime.DatabaseException;
import coldfusion.runtime.NeoPageContext;
import coldfusion.sql.QueryTable;

import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.IterationTag;
import javax.sql.RowSet;

public abstract class QueryLoop
   extends    GenericTag
   implements IterationTag, javax.servlet.jsp.tagext.TryCatchFinally
{
   /**
    * A value of -1 marks maxrows and endrow as unset.
    */
   protected static final int    DEF_MAXROWS = -1;
   protected static final int    DEF_START     =  1;
   protected static final int    DEF_END       = -1;

   /* Tag attributes */

   protected QueryTable     query;
   protected boolean        is_maxrows_set = false;
   protected int            maxrows        = DEF_MAXROWS;
   protected int            startrow       = DEF_START;
   /**
    * The computed last row of the loop, distinct from the endrow attribute.
    */
   protected int            Endrow;

   protected String         group;
   protected boolean        ignore_cases = false;
   protected boolean        is_endrow_set  = false;
   protected int            endrow         = DEF_END;

   /**
    * Set only after the scope push succeeds, so doFinally pops only what this tag pushed.
    */
   protected boolean        is_push_queryscope = false;

   /* Internal variables */

   protected int   current;
   protected int   row_count;
   /**
    * The original query's row before the loop, restored in doFinally.
    */
   protected int   original_startrow;

	/* backing store query */
	protected QueryTable originalQuery = null;
	
	
	protected boolean deferAttributeProcessing = false;

   /* Query lookup */

	public void setQuery(String s)
	{
		// findAttribute searches the page, request, session and application scopes in turn; a
		// ResultSet is wrapped in a new QueryTable, leaving originalQuery null.
		Object q = pageContext.findAttribute(s);
		if (q instanceof QueryTable)
		{
			this.query      = ((QueryTable)q).getShallowCopy();
			this.originalQuery = (QueryTable)q;
		}
		else if (q == null)
		{
			throw new InvalidTagAttributeException(tagNameFromClass(this.getClass()),"query",s);		
		}
		else
		{
			this.originalQuery = null;
			try
			{
				if (q instanceof ResultSet)
					this.query    = new QueryTable((ResultSet)q);			
				else
					throw new InvalidTagAttributeException(tagNameFromClass(this.getClass()),"query",s);
			}
			catch (SQLException ex)
			{
				// The query is cleared and the database error is passed on.
				this.query    = null;
				throw new DatabaseException(ex);
			}
		}
	}

   public RowSet getRowSet()
   {
      return query;
   }

   public void setStartrow(int n)
   {
      this.startrow    = n;
   }

	public void setDeferattributeprocessing(boolean setting)
	{
      deferAttributeProcessing = setting;
	}

   /* derived tag lifecycle */

   public int doStartTag()
      throws JspException
   {
      is_push_queryscope = false;
      if (query == null)
         return SKIP_BODY;

      original_startrow = query.getCurrentRow();

      // make the query the current query scope
      ((NeoPageContext)pageContext).pushQueryScope(query);
      is_push_queryscope = true;

      row_count         = query.getRowCount();

      // determine loop end
      if (maxrows != DEF_MAXROWS)
         Endrow     = (startrow + maxrows - 1 < row_count)
         ? startrow + maxrows - 1 : row_count;
      else if (endrow == DEF_END)
         Endrow     = row_count;
      else
         Endrow     = endrow;

      // An empty query gives Endrow 0 and skips the body, but the scope is already pushed, so
      // doFinally still pops it.
      if (startrow > Endrow || startrow > row_count) {
         return SKIP_BODY;
      } else {
         query.absolute (startrow);
         current   = startrow;
			
			if(originalQuery != null)
			{
				originalQuery.absolute (current);
			}

         return EVAL_BODY_INCLUDE;
      }
   }

   /* advances to the next row after each pass through the body */

   public int doAfterBody()
      throws JspException
   {
      if (query == null)
         return SKIP_BODY;

      current++;
		if(originalQuery != null)
		{
			originalQuery.absolute (current);
		}
      // current is incremented before the check, so with Endrow 4 the pass after row 4 gives 5 and
      // stops.
      return (query.next() && current <= Endrow) ? EVAL_BODY_INCLUDE :SKIP_BODY;
   }

   // reports whether another row follows, without moving the cursor
   public int doAfterBody2()
      throws JspException
   {
      if (query == null)
         return SKIP_BODY;

      // Unlike doAfterBody, it reports whether another row follows without moving either cursor.
      return (query.isLast() || current + 1 > Endrow) ? SKIP_BODY : EVAL_BODY_INCLUDE;
   }

   public int doEndTag()
      throws JspException
   {
      return javax.servlet.jsp.tagext.Tag.EVAL_PAGE;
   }

   public void release()
   {
      // Resets the attribute values to their defaults; originalQuery and the is_*_set flags are
      // not reset here.
      query           = null;
      maxrows         = DEF_MAXROWS;
      startrow        = DEF_START;
      group           = null;
      ignore_cases    = false;
      endrow          = DEF_END;

      super.release();
   }

   // javax.servlet.jsp.tagext.TryCatchFinally methods.
   public void doCatch(Throwable throwable)
      throws Throwable
   {
      throw throwable;
   }

   public void doFinally()
   {
      // doStartTag clears the flag first and returns before pushing when the query is null, so no
      // scope is popped in that case.
      if (query != null && is_push_queryscope)
      {
         ((NeoPageContext)pageContext).popQueryScope();
         query.beforeFirst();
      }
		if(originalQuery != null)
		{
			originalQuery.absolute(original_startrow);
		}
   }
}
