/*
 * Base for compiled user-defined functions. Each public invoke overload turns its arguments into
 * an ArgumentCollection, notifies the request monitor, and hands off to runFilterChain. That
 * method swaps the caller's instance, parent page, arguments and return value in the thread's
 * FusionContext for this call's values. It then runs a filter chain built once in the constructor;
 * the innermost step is invoke(FusionContext), which sets up scopes and calls the subclass's
 * runFunction. The result travels back through tc.returnValue, where ReturnTypeFilter checks it. A
 * second group of methods checks that this function's signature matches a method declared by an
 * interface.
 */
package coldfusion.runtime;

import coldfusion.filter.FunctionAccessFilter;
import coldfusion.filter.FusionContext;
import coldfusion.filter.FusionFilter;
import coldfusion.filter.SilentFilter;
import coldfusion.monitor.event.RequestMonitorEventProcessor;
import coldfusion.monitor.util.RequestMonitorData;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.validation.CFCTypeValidationException;
import coldfusion.tagext.validation.CFCTypeValidator;
import coldfusion.tagext.validation.CFTypeValidationException;
import coldfusion.tagext.validation.CFTypeValidator;
import coldfusion.tagext.validation.CFTypeValidatorFactory;

import java.util.Map;

public abstract class UDFMethod extends coldfusion.filter.FusionFilter implements Metadata
{

    /**
     * Filled while the object is constructed, before any subclass field initializers run, so the
     * subclass's getParamList must not rely on its own instance fields. The names let the
     * positional and Map invoke overloads build an ArgumentCollection.
     */
    private String [] paramNames = getParamList();

    /**
     * Subclass body of the function; its return value becomes tc.returnValue and is what the
     * caller of invoke receives.
     */
    protected abstract Object runFunction(LocalScope lc, Object instance, CFPage parent, ArgumentCollection args)
            throws Throwable;

    protected abstract String getName();

    protected abstract String[] getParamList();

    /**
     * Null means no declared return type, in which case the constructor adds no ReturnTypeFilter.
     */
    protected String getReturnType()
    {
        return null;    
    }

    protected String getRoles()
    {
        return "";
    }
	
    public String getAccess()
    {
        return "public";
    }

    /**
     * Null means the output setting was not declared; verifyInterfaceMethodImpl treats null as
     * different from any declared value.
     */
    protected String getOutput()
    {
        return null;
    }

    /**
     * When set, it is pushed onto the page context for the duration of each call and popped
     * afterwards in invoke(FusionContext).
     */
    protected Scope superScope;

    public Scope getSuperScope()
    {
        return superScope;
    }

    public void setSuperScope( Scope scope )
    {
        this.superScope = scope;
    }

    /**
     * Raised by ReturnTypeFilter when a function declared VOID returns a non-null value; the
     * public fields carry the details for whoever handles the error.
     */
    static public class IllegalReturnException extends ApplicationException
    {
        public String functionName;

        IllegalReturnException( String functionName )
        {
            this.functionName = functionName;
        }
    }

    /**
     * Raised by ReturnTypeFilter when the returned value fails the declared return type check.
     */
    static public class InvalidReturnTypeException extends ApplicationException
    {
        public String functionName;
        public String type;

        InvalidReturnTypeException( String functionName, String type )
        {
            this.functionName = functionName;
            this.type = type;
        }
    }

    /**
     * Raised by _validateArg when a supplied argument fails its declared type check.
     */
    static public class InvalidArgumentTypeException extends ApplicationException
    {
        public String arg;
        public String functionName;
        public String type;

        InvalidArgumentTypeException( String arg, String functionName, String type )
        {
            this.arg = arg;
            this.functionName = functionName;
            this.type = type;
        }
    }

    /**
     * Picks a validator for the type name c. If the factory has none and CFC type checking is on,
     * the name is treated as a component or interface type and checked against refPath. If neither
     * applies, v passes unchecked.
     */
    private static void validateValueType( String c, Object v, String refPath )
            throws CFTypeValidationException, CFCTypeValidationException
    {
        // typed queries are validated as plain queries
        if ( c.startsWith( "query[" ) )
        {
            c = "query";
        }

        CFTypeValidator validator = CFTypeValidatorFactory.getValidator( c );
        if ( validator != null )
        {
            validator.validate( v );
        }
        //will check for entities which could be interface and typical CFC's
        else if ( ServiceFactory.getRuntimeService().isCFCTypeCheckEnabled() )
        {
            CFCTypeValidator.validate( c, v, refPath );
        }
    }

    /**
     * A missing required argument raises MissingArgumentException marked internal (third argument
     * true), which the invoke overloads rewrap under the name the function was called by. Null
     * optional arguments skip type checking, and both validator failure types become
     * InvalidArgumentTypeException. Returns v unchanged.
     */
    protected Object _validateArg( String arg, boolean isRequired, String type, Object v )
    {
        if ( isRequired && v == null )
        {
            throw new MissingArgumentException( arg, getName(), true );
        }
        if ( type != null && v != null )
        {
            try
            {
                validateValueType( type, v, getPagePath() );
            }
            catch ( CFTypeValidationException ex )
            {
                throw new InvalidArgumentTypeException( arg, getName(), type );
            }
            catch ( CFCTypeValidationException ex )
            {
                throw new InvalidArgumentTypeException( arg, getName(), type );
            }
        }
        return v;
    }

    /**
     * Checks the wrapped value but returns the Variable itself, so a null Variable is treated like
     * a missing value.
     */
    protected Variable _validateArg( String arg, boolean isRequired, String type, Variable v )
    {
        _validateArg( arg, isRequired, type, v == null ? null : v.value );
        return v;
    }

    /**
     * Lets a caller pass arguments as one Map under the key argumentCollection: the key is removed
     * and its entries are merged into the argument set, overwriting any same-named arguments
     * already there.
     */
    static class ArgumentCollectionFilter extends FusionFilter
    {
        static FusionFilter add( FusionFilter chain )
        {
            return new ArgumentCollectionFilter( chain );
        }

        ArgumentCollectionFilter( FusionFilter next )
        {
            super( next );
        }

        public void invoke( FusionContext tc ) throws Throwable
        {
            Map argColl = ( Map ) tc.args.get( "argumentCollection" );
            if ( argColl != null )
            {
                // Removed before merging so the Map does not also remain as an argument named
                // argumentCollection.
                tc.args.remove( "argumentCollection" );
                tc.args.putAll( argColl );
            }
            next.invoke( tc );
        }
    }

    static class ReturnTypeFilter extends FusionFilter
    {
        /**
         * Returns the chain unchanged when no return type was declared, so untyped functions get
         * no check.
         */
        static FusionFilter add( FusionFilter chain, String returnType, String funcName, String pagePath )
        {
            if ( returnType != null )
            {
                return new ReturnTypeFilter( chain, returnType, funcName, pagePath );
            }
            else
            {
                return chain;
            }
        }

        String returnType;
        String funcName;
        String pagePath;

        ReturnTypeFilter( FusionFilter next, String returnType, String funcName, String pagePath )
        {
            super( next );
            this.returnType = returnType;
            this.funcName = funcName;
            this.pagePath = pagePath;
        }

        public void invoke( FusionContext tc ) throws Throwable
        {
            // The check runs after the rest of the chain, because tc.returnValue is only set once
            // the function body has run.
            next.invoke( tc );
            if ( returnType != null )
            {
                // VOID is matched ignoring case, and any non-null result is rejected.
                if ( returnType.equalsIgnoreCase( "VOID" ) )
                {
                    if ( tc.returnValue != null )
                    {
                        throw new IllegalReturnException( funcName );
                    }
                }
                else
                {
                    try
                    {
                        validateValueType( returnType, tc.returnValue, pagePath );
                    }
                    catch ( CFTypeValidationException ex )
                    {
                        throw new InvalidReturnTypeException( funcName, returnType );
                    }
                    catch ( CFCTypeValidationException ex )
                    {
                        throw new InvalidReturnTypeException( funcName, returnType );
                    }
                }
            }
        }
    }

    /**
     * Starts as this object, the innermost step; the constructor wraps it layer by layer.
     */
    private FusionFilter filterChain = this;

    public UDFMethod()
    {
        super( null );
        // Each add call gets the chain built so far and returns what runs in front of it, so the
        // layer added last runs first. FunctionAccessFilter's layer runs before argument
        // expansion, and the return type is checked only after the SilentFilter layer and the body
        // return. The getter values read here are fixed into the chain for the object's life.
        filterChain = SilentFilter.add( filterChain, getOutput() );
        filterChain = ReturnTypeFilter.add( filterChain, getReturnType(), getName(), getPagePath() );
        filterChain = ArgumentCollectionFilter.add( filterChain );
        filterChain = FunctionAccessFilter.add( filterChain, getAccess(), getRoles() );
    }

    /**
     * When true, invoke(FusionContext) sets up the thread local scope instead of pushing a fresh
     * function local scope.
     */
    protected boolean iscfthread;

    public void invokeCFThread( String calledName, Object parent, Map namedArgs ) throws Throwable
    {
        iscfthread = true;
        // Runs with no instance and passes the whole named-argument Map as a single positional
        // argument.
        invoke( null, calledName, parent, new Object[]
        {
            namedArgs
        } );
    }

    /**
     * Precondition: the concrete class must have been loaded by a TemplateClassLoader, otherwise
     * the cast throws ClassCastException.
     */
    public final String getPagePath()
    {
        return ( ( TemplateClassLoader ) getClass().getClassLoader() ).getPagePath();
    }

    /**
     * Positional call: ArgumentCollection pairs args with paramNames. onFunctionEnd is reached
     * only when the chain returns normally.
     */
    public Object invoke( Object instance, String calledName, Object parent, Object args[] ) throws Throwable
    {
        Object obj = null;
        RequestMonitorEventProcessor.onFunctionStart( calledName, parent, args );
        try
        {
            obj = runFilterChain( instance, parent, new ArgumentCollection( paramNames, args ) );
        }
        catch ( MissingArgumentException ex )
        {
            // An internal missing-argument error comes from _validateArg and names getName(). It
            // is rethrown with calledName, the name the caller used, and marked not internal so
            // outer invocations pass it through unchanged.
            if ( ex.internal )
            {
                throw new MissingArgumentException( ex.paramName, calledName, false );
            }
            else
            {
                throw ex;
            }
        }
        RequestMonitorEventProcessor.onFunctionEnd( calledName, parent, args );
        return obj;
    }

    /**
     * Named call: the Map is wrapped in an ArgumentCollection built with paramNames; otherwise it
     * behaves like the positional overload.
     */
    public Object invoke( Object instance, String calledName, Object parent, Map namedArgs ) throws Throwable
    {
        Object obj = null;
        RequestMonitorEventProcessor.onFunctionStart( calledName, parent, namedArgs );
        try
        {
            obj = runFilterChain( instance, parent, new ArgumentCollection( paramNames, namedArgs ) );
        }
        catch ( MissingArgumentException ex )
        {
            if ( ex.internal )
            {
                throw new MissingArgumentException( ex.paramName, calledName, false );
            }
            else
            {
                throw ex;
            }
        }
        RequestMonitorEventProcessor.onFunctionEnd( calledName, parent, namedArgs );
        return obj;
    }

    /**
     * Takes an already built ArgumentCollection and uses it as is.
     */
    public Object invoke( Object instance, String calledName, Object parent, ArgumentCollection namedArgs )
            throws Throwable
    {
        Object obj = null;
        RequestMonitorEventProcessor.onFunctionStart( calledName, parent, namedArgs );
        try
        {
            obj = runFilterChain( instance, parent, namedArgs );
        }
        catch ( MissingArgumentException ex )
        {
            if ( ex.internal )
            {
                throw new MissingArgumentException( ex.paramName, calledName, false );
            }
            else
            {
                throw ex;
            }
        }
        RequestMonitorEventProcessor.onFunctionEnd( calledName, parent, namedArgs );
        return obj;
    }

    /**
     * The FusionContext is shared by the calls made on the current thread, so each call saves the
     * four fields it overwrites and restores them in finally. This leaves the caller's instance,
     * parent, arguments and pending return value as they were. parent must be a CFPage or the cast
     * throws.
     */
    private Object runFilterChain( Object instance, Object parent, ArgumentCollection args ) throws Throwable
    {
        FusionContext tc = FusionContext.getCurrent();
        Object oldInstance = tc.instance;
        CFPage oldParent = tc.parent;
        ArgumentCollection oldArgs = tc.args;
        Object oldReturnValue = tc.returnValue;
        tc.instance = instance;
        tc.parent = ( CFPage ) parent;
        tc.args = args;
        boolean scopePushed = false;
        try
        {
            NeoPageContext pc = tc.parent.pageContext;
            // The active scope is pushed only when the parent page has a page context, and
            // scopePushed makes the pop match the push.
            if ( pc != null )
            {
                tc.SymTab_pushActiveScope( pc.getBuiltInScopes() );
                scopePushed = true;
            }

            filterChain.invoke( tc );
            // The return expression is evaluated before the finally block restores tc.returnValue,
            // so the callee's result is what gets returned.
            return tc.returnValue;
        }
        finally
        {
            tc.instance = oldInstance;
            tc.parent = oldParent;
            tc.args = oldArgs;
            tc.returnValue = oldReturnValue;
            if ( scopePushed )
            {
                tc.SymTab_popActiveScope();
            }
        }
    }

    /**
     * Innermost step of the chain. It runs on the parent page's own page context, first
     * initialized from the caller's, and makes it and this function's page path current in tc
     * while runFunction runs. The result lands in tc.returnValue for the outer filters; on an
     * exception it is left unassigned.
     */
    public void invoke( FusionContext tc ) throws Throwable
    {
        CFPage createdPage = tc.parent;
        NeoPageContext pageContext = createdPage.pageContext;

        pageContext.initializeWith( tc.pageContext );
        LocalScope lc;

        if ( iscfthread )
        {
            lc = pageContext.setupThreadLocalScope();
        }
        else
        {
            lc = pageContext.pushNewFunctionLocalScope();
        }

        if ( superScope != null )
        {
            pageContext.pushSuperScope( superScope );
        }
        String oldPagePath = tc.getPagePath();
        tc.setPagePath( getPagePath() );
        NeoPageContext oldPageContext = tc.pageContext;
        tc.pageContext = pageContext;
        try
        {
            tc.returnValue = runFunction( lc, tc.instance, tc.parent, tc.args );
        }
        finally
        {
            // With profiling and memory monitoring both on, the request's entries for THIS and
            // ARGUMENTS at level 0 are dropped as the call ends.
            if ( RequestMonitorData.isProfilingEnabled() && RequestMonitorData.isMemoryMonitoringEnabled() )
            {
                RequestMonitorData rmd = RequestMonitorData.getCurrent();
                if ( rmd != null )
                {
                    rmd.removeVariableStat( "THIS", 0 );
                    rmd.removeVariableStat( "ARGUMENTS", 0 );
                }
            }
            // Restores what the setup changed, whether runFunction returned or threw.
            tc.setPagePath( oldPagePath );
            pageContext.popFunctionLocalScope();
            if ( superScope != null )
            {
                pageContext.popSuperScope();
            }
            tc.pageContext = oldPageContext;
        }
    }

    public abstract Object getMetadata();

    /**
     * Throws through InterfaceRuntimeExceptions on the first mismatch between this implementation
     * and interfaceMethod. The checks run in this order: access, return type, output setting,
     * argument count, then each argument.
     */
    public void verifyInterfaceMethodImpl( UDFMethod interfaceMethod, String cfcName, String cfiName ) throws Throwable
    {
        String access = this.getAccess();
        // A null access skips the check. Blank, public and remote (any case) are accepted; any
        // other value, such as private or package, is rejected.
        if ( access != null ) {
            if ( access.trim().length() == 0 || this.getAccess().equalsIgnoreCase( "PUBLIC" ) || this.getAccess().equalsIgnoreCase( "REMOTE" ) ) {
                //ok
            }
            else {
                //quit - we have detected an access right mismatch here. 
                InterfaceRuntimeExceptions.throwAccessRightsDoNotMatchException( getName(), cfcName, cfiName );
            }
        }

        String cfiMethodReturnType = interfaceMethod.getReturnType();
        String cfcMethodReturnType = this.getReturnType();
        boolean returnTypesDoNotMatch = false;
        // A missing return type and any count as equal in either direction. Otherwise the names
        // must match ignoring case: String and string match, but null and string do not.
        if ( cfcMethodReturnType == null && "any".equalsIgnoreCase( cfiMethodReturnType ) ) {
            returnTypesDoNotMatch = false;
        }
        else if ( cfiMethodReturnType == null && "any".equalsIgnoreCase( cfcMethodReturnType ) ) {
            returnTypesDoNotMatch = false;
        }
        else if ( this.compareUDFAttributes( cfcMethodReturnType, cfiMethodReturnType ) == false ) {
            returnTypesDoNotMatch = true;
        }

        if ( returnTypesDoNotMatch ) {
            InterfaceRuntimeExceptions.throwReturnTypesDoNotMatchException( getName(), cfcName, cfiName );
        }

        boolean outputValuesDoNotMatch = true;
        Object cfiMethodOutputObj = interfaceMethod.getOutput();
        Object cfcMethodOutputObj = this.getOutput();
        // Both unset is a match, and both set is a match if they cast to the same boolean; one set
        // and one unset is a mismatch.
        if ( cfiMethodOutputObj == null && cfcMethodOutputObj == null ) {
            outputValuesDoNotMatch = false;
        }
        else if ( cfiMethodOutputObj != null && cfcMethodOutputObj != null ) {
            boolean cfiUDFOutputBoolean = Cast._boolean( cfiMethodOutputObj );
            boolean cfcUDFOutputBoolean = Cast._boolean( cfcMethodOutputObj );

            if ( cfcUDFOutputBoolean == cfiUDFOutputBoolean ) {
                outputValuesDoNotMatch = false;
            }
        }

        if ( outputValuesDoNotMatch ) {
            InterfaceRuntimeExceptions.throwOutputValuesDoNotMatchException( getName(), cfcName, cfiName );
        }

        AttributeCollection[] cfcMethodAttributes = this.getMethodAttributes();
        AttributeCollection[] cfiMethodAttributes = interfaceMethod.getMethodAttributes();

        // Exactly one side without parameter metadata is a mismatch.
        if ( cfcMethodAttributes == null && cfiMethodAttributes != null || cfcMethodAttributes != null
                && cfiMethodAttributes == null ) {
            InterfaceRuntimeExceptions.throwArgumentsMistmatchException( getName(), cfcName, cfiName );
        }
        if ( cfcMethodAttributes.length != cfiMethodAttributes.length ) {
            InterfaceRuntimeExceptions.throwArgumentsMistmatchException( getName(), cfcName, cfiName );
        }
        // Counts are equal here, so arguments are paired by position.
        compareArguments( cfcMethodAttributes, cfiMethodAttributes, cfcName, cfiName );

    }

    /**
     * Reads the Parameters entry of this function's metadata. Returns null when it is absent or
     * not an Object array; otherwise returns each element cast to AttributeCollection.
     */
    public AttributeCollection[] getMethodAttributes() throws Throwable
    {
        AttributeCollection metaData = ( AttributeCollection ) getMetadata();
        Object obj = metaData.get( "Parameters" );
        if ( obj == null ) {
            return null;
        }

        Object[] paramObjs = null;
        try {
            paramObjs = ( Object[] ) obj;
        }
        catch ( ClassCastException ce ) {
            return null;
        }

        if ( paramObjs == null ) {
            return null;
        }

        AttributeCollection[] cfcMethodAttribs = new AttributeCollection[paramObjs.length];
        for ( int ii = 0; ii < paramObjs.length; ii++ ) {
            cfcMethodAttribs[ii] = ( AttributeCollection ) paramObjs[ii];
        }
        return cfcMethodAttribs;
    }

    /**
     * Compares the i-th argument of each side by name, type, required flag and default, throwing
     * on the first difference. Relies on both arrays having the same length, which
     * verifyInterfaceMethodImpl checks first.
     */
    public void compareArguments( AttributeCollection[] cfcArgumentCollns, AttributeCollection[] cfiArgumentCollns,
            String cfcName, String cfiName ) throws Throwable
    {
        AttributeCollection cfcMethodAttribCollection;
        AttributeCollection cfiMethodAttribCollection;
        Object cfcAttribValObj;
        Object cfiAttribValObj;

        for ( int ii = 0; ii < cfcArgumentCollns.length; ii++ ) {
            String cfcArgName = ( String ) cfcArgumentCollns[ii].get( "NAME" );
            cfiMethodAttribCollection = cfiArgumentCollns[ii];

            //compare arg name
            if ( cfiMethodAttribCollection.get( "NAME" ).toString().equalsIgnoreCase( cfcArgName ) == false ) {
                InterfaceRuntimeExceptions.throwArgumentsMistmatchException( getName(), cfcName, cfiName );
            }

            //compare arg types
            String cfcArgType = ( String ) cfcArgumentCollns[ii].get( "TYPE" );
            String cfiArgType = ( String ) cfiMethodAttribCollection.get( "TYPE" );
            boolean argTypeMismatch = false;
            // Same rule as for return types: an undeclared type matches any on the other side.
            if ( cfcArgType == null && "any".equalsIgnoreCase( cfiArgType ) ) {
                argTypeMismatch = false;
            }
            else if ( cfiArgType == null && "any".equalsIgnoreCase( cfcArgType ) ) {
                argTypeMismatch = false;
            }
            else if ( this.compareUDFAttributesObj( cfcArgType, cfiArgType, null ) == false ) {
                argTypeMismatch = true;
            }

            if ( argTypeMismatch ) {
                InterfaceRuntimeExceptions.throwArgumentsDataTypeMistmatchException( cfcArgName, getName(), cfcName,
                        cfiName );
            }

            //compare arguments REQUIRED param
            cfcAttribValObj = cfcArgumentCollns[ii].get( "REQUIRED" );
            cfiAttribValObj = cfiMethodAttribCollection.get( "REQUIRED" );
            boolean cfcArgRequired = false;
            boolean cfiArgRequired = false;
            // An absent REQUIRED counts as false on either side.
            if ( cfcAttribValObj != null ) {
                cfcArgRequired = Cast._boolean( cfcAttribValObj );
            }
            if ( cfiAttribValObj != null ) {
                cfiArgRequired = Cast._boolean( cfiAttribValObj );
            }
            if ( cfcArgRequired != cfiArgRequired ) {
                InterfaceRuntimeExceptions.throwRequiredArgumentsMistmatchException( cfcArgName, getName(), cfcName,
                        cfiName );
            }

            //compare arguments default param
            cfcAttribValObj = cfcArgumentCollns[ii].get( "DEFAULT" );
            cfiAttribValObj = cfiMethodAttribCollection.get( "DEFAULT" );
            boolean valuesDoNotMatch = false;
            // Defaults are checked only when the interface declares one, and the implementation
            // must then declare one too. A default that only the implementation has is ignored.
            if ( cfiAttribValObj != null ) {
                if ( cfcAttribValObj == null ) {
                    //quit here. we've encountered an argument whose default value specification does not match with the arguments in the interface
                    InterfaceRuntimeExceptions.throwDefaultValuesDoNotMatchException( cfcArgName, getName(), cfcName,
                            cfiName );
                }
                String cfcDefault = cfcAttribValObj.toString();
                String cfiDefault = cfiAttribValObj.toString();
                if ( cfcDefault.equalsIgnoreCase( cfiDefault ) == false ) //if exact matches are not found
                {
                    // An undeclared type counts as any. For numeric, boolean, date and any,
                    // defaults that differ as text still match if both cast to the same double,
                    // e.g. 1 and 1.0 casting to 1.0. A default that cannot be cast is a mismatch,
                    // and for other types only a case-insensitive text match passes.
                    String argDataType = cfcArgType == null ? "any" : cfcArgType.toString();
                    if ( argDataType.equalsIgnoreCase( "numeric" ) || argDataType.equalsIgnoreCase( "boolean" )
                            || argDataType.equalsIgnoreCase( "date" ) || argDataType.equalsIgnoreCase( "any" ) ) {
                        try {
                            double d1, d2;
                            d1 = Cast._double( cfcDefault );
                            d2 = Cast._double( cfiDefault );
                            if ( d1 == d2 ) {
                                valuesDoNotMatch = false;
                            }
                            else {
                                valuesDoNotMatch = true;
                            }
                        }
                        catch ( Exception e ) {
                            valuesDoNotMatch = true;
                        }
                    }
                    else {
                        valuesDoNotMatch = true;
                    }
                }

                if ( valuesDoNotMatch ) {
                    InterfaceRuntimeExceptions.throwDefaultValuesDoNotMatchException( cfcArgName, getName(), cfcName,
                            cfiName );
                }
            }
        }
    }

    /**
     * A value on only one side fails, both null passes, and two values are compared as text
     * ignoring case.
     */
    private boolean compareUDFAttributesObj( Object cfcUDFAttribute, Object interfaceUDFAttribute, String param )
    {
        if ( cfcUDFAttribute != null && interfaceUDFAttribute == null ) {
            return false;
        }
        else if ( cfcUDFAttribute == null && interfaceUDFAttribute != null ) {
            return false;
        }
        else if ( cfcUDFAttribute != null ) {
            if ( this.compareUDFAttributes( cfcUDFAttribute.toString(), interfaceUDFAttribute.toString() ) == false ) {
                return false;
            }
        }
        return true;
    }

    /**
     * A non-null implementation value must equal the interface value ignoring case; a null one
     * matches only a null interface value.
     */
    private boolean compareUDFAttributes( String cfcUDFAttribute, String interfaceUDFAttribute )
    {
        if ( cfcUDFAttribute != null ) {
            if ( cfcUDFAttribute.equalsIgnoreCase( interfaceUDFAttribute ) == false ) {
                return false;
            }
        }
        else if ( cfcUDFAttribute == null && interfaceUDFAttribute != null ) {
            return false;
        }
        else if ( cfcUDFAttribute == null && interfaceUDFAttribute == null ) {
            return true;
        }
        return true;
    }
}
