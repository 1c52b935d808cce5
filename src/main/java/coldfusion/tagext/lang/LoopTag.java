package coldfusion.tagext.lang;

import coldfusion.tagext.QueryLoop;

/**
 * cfloop over a query: the compiler hands query loops to this tag (other loops are compiled
 * inline). The rows from startrow to endrow are the current row of the body in turn.
 */
public class LoopTag extends QueryLoop
{
    public void setEndrow(int n)
    {
        endrow = n;
        is_endrow_set = true;
    }
}
