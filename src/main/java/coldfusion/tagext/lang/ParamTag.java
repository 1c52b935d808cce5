/*
 * Implements cfparam. doStartTag gets the variable's value through CFPage._checkParam using the
 * name, default and page, and then checks that value only when a type other than "any" is given.
 * Type regex with a non-blank pattern uses a regex validator, type range with at least one bound
 * uses a number validator, and every other case asks the factory for a validator by the trimmed
 * type name. An unknown name raises IllegalParamTypeException; a failed check raises
 * InvalidParamTypeException holding the validator's message and detail.
 */
package coldfusion.tagext.lang;

import coldfusion.runtime.CFPage;
import coldfusion.runtime.ExpressionException;
import coldfusion.tagext.GenericTag;
import coldfusion.tagext.validation.CFNumberValidator;
import coldfusion.tagext.validation.CFTypeValidationException;
import coldfusion.tagext.validation.CFTypeValidator;
import coldfusion.tagext.validation.CFTypeValidatorFactory;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

/**
 * Implementation of <cfparam> tag.
 */
public final class ParamTag extends GenericTag {

    private String name;
    private String type;
    private Object defaultVal;
    /**
     * Starts as an empty string so the pattern.trim() check works when no pattern was set.
     */
    private String pattern = "";
	private Double min = null;
	private Double max = null;
    /**
     * Captured in setPageContext and passed to _checkParam.
     */
    private CFPage page;
    
    public void setPageContext(PageContext pc)
    {
	    super.setPageContext(pc);
	    page=(CFPage)pc.getPage();
	}
	
    public void setName(String name) {
        this.name = name;
    }

    public void setType(String type) {
        this.type = type;
    }
    
    public void setDefault(Object defaultVal) {
        this.defaultVal = defaultVal;
    }
    
    public void setPattern(String pattern) {
    	this.pattern = pattern;
    }

    public void setMin(String min) {
    	// The string is parsed as a Double; non-numeric text throws NumberFormatException here.
    	this.min = new Double(min);
    }
    
    public void setMax(String max) {
    	this.max = new Double(max);
    }
    
    public int doStartTag() throws JspException
	{
		// Validation below runs on whatever value _checkParam returns for this name, default and
		// page.
		Object value=CFPage._checkParam(name,defaultVal,page);
		if(type!=null && !type.equalsIgnoreCase("any"))
		{
		    // Type regex with a blank pattern fails this test and falls through to the factory
		    // lookup of "regex".
		    if (type.equalsIgnoreCase("regex") && pattern.trim().length() > 0) {
		        try {
		     	  CFTypeValidatorFactory tvf = new CFTypeValidatorFactory();
		       	  CFTypeValidator tv = CFTypeValidatorFactory.getRegExValidator(pattern);
		    	  tv.validate(value);
		        }
		        catch (CFTypeValidationException ve) {
		    	  throw new InvalidParamTypeException(this, ve.getMessage() + ve.getDetail());
		        }
		    } else if (type.equalsIgnoreCase("range") && (min != null || max != null)) {
		        try {
			       	CFNumberValidator tv = new CFNumberValidator();
					if (min != null) tv.setLowerBound(false, min);
					if (max != null) tv.setUpperBound(false, max);
					tv.validate(value);

		      	}
		        catch (CFTypeValidationException ve) {
		    	  throw new InvalidParamTypeException(this, ve.getMessage() + ve.getDetail());
		        }
	    
		    } else {
    			// Only this lookup trims the type; the comparisons above use it as given, so "
    			// regex" is looked up here as "regex".
    			CFTypeValidator tv = CFTypeValidatorFactory.getExtendedValidator( type.trim() );
    			if(tv == null)
    				throw new IllegalParamTypeException( this );
    
    			try {
    				tv.validate( value );
    			}
    			catch( CFTypeValidationException ve ) {
    				throw new InvalidParamTypeException( this, ve.getMessage() + ve.getDetail() );
    			}
		    }
		}
		return SKIP_BODY;
	}
    
    
	/**
	 * Resets every attribute to its declared default, with pattern back to "".
	 */
	public void release() {
		this.name = null;
		this.type = null;
		this.defaultVal = null;
		this.pattern = "";
		this.min = null;
		this.max = null;
	}

	public static class InvalidParamTypeException extends ExpressionException {
    	private final ParamTag owner;
        /**
         * The validator's message and detail joined with no separator.
         */
        public String detailMessage;
        
        InvalidParamTypeException(ParamTag owner, String detailMsg) {
            this.owner = owner;
            detailMessage = detailMsg;
        }
    }

    public static class IllegalParamTypeException extends ExpressionException {
    	private final ParamTag owner;
        
        public IllegalParamTypeException(ParamTag owner ) {
            this.owner = owner;
        }
    }
    }
