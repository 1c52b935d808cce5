/*
 * Puts a role check in front of the next filter. add inserts it only when access or roles is
 * given, and the constructor splits roles on commas. invoke passes the call on to next when the
 * user holds any listed role, and throws UnauthorizedAccessException otherwise.
 */
package coldfusion.filter;

import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.ListFunc;

import java.util.Collections;
import java.util.List;

public class FunctionAccessFilter extends FusionFilter
{
    private static final List emptyList = Collections.EMPTY_LIST;

    String access;
    List _roles;

    public static FusionFilter add(FusionFilter next, String access, String roles)
    {
        if ((access == null && roles == null) )
            return next;
        return new FunctionAccessFilter(next, access, roles);
    }

    public FunctionAccessFilter(FusionFilter next, String access, String roles)
    {
        super(next);
        
        // A null or empty roles string gives the shared empty list, so invoke skips the role check
        // and just calls next.
        _roles = (roles == null || roles.length() == 0) ? 
            emptyList :
            ListFunc.getList(roles, ",");
    }

    public void invoke(FusionContext context) throws Throwable
    {
        // check role
        if (_roles.size() > 0)
        {
            boolean authorized = false;

            for (int i = 0, count = _roles.size(); i < count; i++)
            {
                // The assignment in the condition keeps the result, and the loop stops at the
                // first role the user holds, so one match is enough.
                if (authorized = context.parent.IsUserInRole(_roles.get(i)))
                    break;
            }

            if (!authorized)
                throw new UnauthorizedAccessException();
        }
        
        next.invoke(context);
    }

    public static class UnauthorizedAccessException extends ApplicationException
    {
        UnauthorizedAccessException()
        {
        }
    }
}
