/*
 * Defines parse errors that share a marker interface and a single private owner instance, plus
 * static helpers that build and throw each one. The handler method decides whether a general
 * ParseException becomes an InvalidCFMLConstructException at the same error token. Three kinds are
 * left to the caller by returning false, and any other exception, an existing construct exception
 * included, is replaced by a new one.
 */
package coldfusion.compiler;

public class InterfaceParseExceptions
    {

    private InterfaceParseExceptions() { }

    /**
     * The constructor is private, so cfiException is the only instance, and every throw and create
     * helper passes it in as owner.
     */
    private static InterfaceParseExceptions cfiException 
	= new InterfaceParseExceptions();

    // Marker interface for the ParseException subclasses here.
    public static interface InterfaceExceptionType { } 

    public static class InvalidImplementsException 
	extends ParseException implements InterfaceExceptionType 
	{
	public String filePath;
    	private final InterfaceParseExceptions owner;

		/**
		 * Keeps only the part after the last platform file separator. With "/" as the separator,
		 * "/a/b/X.cfc" becomes "X.cfc", and a path with no separator is kept whole. A null path
		 * throws NullPointerException from lastIndexOf.
		 */
		public InvalidImplementsException(InterfaceParseExceptions owner, Token t, String filePath)
	    {
		super(t);
		this.owner = owner;
		// keep only the file name part of the path
		String fileSeperator = System.getProperty("file.separator");
		int i = filePath.lastIndexOf(fileSeperator);
		if (i < 0) this.filePath = filePath;
		else this.filePath = filePath.substring(i + 1);
	    }

	}  // InvalidImplementsException
    

    public static class InterfaceRolesAttibException 
	extends ParseException implements InterfaceExceptionType 
	{
	private final InterfaceParseExceptions owner;
	/**
	 * No token is given, so this uses ParseException's no-argument constructor, as do the access
	 * and default-argument exceptions below.
	 */
	public InterfaceRolesAttibException (InterfaceParseExceptions owner)
	    {
		this.owner = owner;
	    }
	}

    public static class InvalidInterfaceMethodAccess
	extends ParseException implements InterfaceExceptionType 
	{
	private final InterfaceParseExceptions owner;
		public String accessValue;
	  public InvalidInterfaceMethodAccess(InterfaceParseExceptions owner, String accessValue)
	    {
		this.owner = owner;
		this.accessValue = accessValue;
	    }
	} // InvalidInterfaceMethodAccess

    public static class InvalidDefaultArgumentAttribute 
	extends ParseException implements InterfaceExceptionType 
	{
	private final InterfaceParseExceptions owner;
	/**
	 * The constructor does not set functionName, so it stays null unless assigned afterwards.
	 */
	public String functionName;
	public String argumentName;
	  public InvalidDefaultArgumentAttribute(InterfaceParseExceptions owner, String argumentName)
	    {
		this.owner = owner;
		this.argumentName = argumentName;
	    }
	}
    
    public static class InvalidCFMLConstructException
	extends ParseException implements InterfaceExceptionType 
	{
	private final InterfaceParseExceptions owner;
	  public InvalidCFMLConstructException(InterfaceParseExceptions owner, Token errorToken)
	    {
		super(errorToken);
		this.owner = owner;
	    }
	} 
    
    public static class InvalidFunctionDefinitionException
        extends ParseException implements InterfaceExceptionType
        {
        private final InterfaceParseExceptions owner;
	      public InvalidFunctionDefinitionException(InterfaceParseExceptions owner, Token errorToken)
	        {
            super(errorToken);
            this.owner = owner;
	        }
        }
        
    public static class InvalidOutputAttributeException
	extends ParseException implements InterfaceExceptionType 
	{
    private final InterfaceParseExceptions owner;
	  public InvalidOutputAttributeException(InterfaceParseExceptions owner, Token errorToken)
	    {
		super(errorToken);
		this.owner = owner;
	    }
	} 


    /**
     * Throws an InvalidCFMLConstructException at the error token of the given
     * parse exception, unless it is one of the kinds left as they are, for
     * which false is returned.
     * @param pe the parse exception that may need to have an exception thrown for.
     * @throws InterfaceParseExceptions.InvalidCFMLConstructException
     */
    public static boolean handleInvalidCFMLConsctuctException(ParseException pe) throws InterfaceParseExceptions.InvalidCFMLConstructException
        {
        // These three kinds return false, leaving the caller to handle them as they are.
        if ( pe instanceof InvalidFunctionDefinitionException ) return( false );

        if ( pe instanceof InvalidDefaultArgumentAttribute ) return( false );

        if ( pe instanceof ASTcfargument.IllegalArgumentRedefinitionException ) return( false );
        
        // throwInvalidCFMLConstructException always throws, so this method either returns false or
        // throws, and true is never returned.
        InterfaceParseExceptions.throwInvalidCFMLConstructException( pe._getErrorToken() );
        return(true);
        }
    
    public static void throwInvalidCFMLConstructException( Token errorToken ) throws InterfaceParseExceptions.InvalidCFMLConstructException
        {
        throw new InterfaceParseExceptions.InvalidCFMLConstructException(cfiException,errorToken);
        }
    
    public static void throwInvalidFunctionDefinitionException( Token errorToken ) throws InterfaceParseExceptions.InvalidFunctionDefinitionException
        {
        throw new InterfaceParseExceptions.InvalidFunctionDefinitionException(cfiException,errorToken);
        }

    /**
     * The path goes straight to the constructor, which trims it to its file name.
     */
    public static void throwInvalidImplementsException( Token t , String filePath) throws InterfaceParseExceptions.InvalidImplementsException
        {
        throw new InterfaceParseExceptions.InvalidImplementsException(cfiException, t, filePath);
        }

    public static void throwInterfaceRolesAttibException() throws InterfaceParseExceptions.InterfaceRolesAttibException
        {
        throw new InterfaceParseExceptions.InterfaceRolesAttibException(cfiException);
        }

    public static void throwInvalidInterfaceMethodAccess(String accessValue)
	throws InterfaceParseExceptions.InvalidInterfaceMethodAccess
        {
        throw new InterfaceParseExceptions.InvalidInterfaceMethodAccess(cfiException, accessValue);
        }

    public static void throwInvalidDefaultArgumentAttribute(String argumentName)
	    throws InterfaceParseExceptions.InvalidDefaultArgumentAttribute
        {
        throw new InterfaceParseExceptions.InvalidDefaultArgumentAttribute(cfiException, argumentName);
        }
    
    public static void throwInvalidOutputAttributeException( Token errorToken ) throws InterfaceParseExceptions.InvalidOutputAttributeException
        {
        throw new InterfaceParseExceptions.InvalidOutputAttributeException(cfiException,errorToken);
        }
    
    /**
     * Unlike the throw helpers, this returns the exception so the caller decides when to throw it.
     */
    public static InvalidCFMLConstructException createInvalidCFMLConstructException(Token errorToken)
        {
        return( new InterfaceParseExceptions.InvalidCFMLConstructException(cfiException, errorToken));
        }
    } // InterfaceParseExceptions
