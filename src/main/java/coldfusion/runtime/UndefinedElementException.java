/*
 * Exception for looking up a key that an object does not have. It records the object's class and
 * the missing key, and optionally the key path and a base name. getMessage picks the message
 * resource according to which of these are set.
 */
package coldfusion.runtime;

public class UndefinedElementException extends ExpressionException
{
	public Class 	objectType; // key does not exist in this object
	public String 	element; // key thats not found

	private boolean	isContainerStruct = false; 

	private String  baseName;
	// all keys of the failed lookup
	private String[] keys;
	// string of original keys
	private String concatKey = "";
	
	UndefinedElementException( Object o, String e )
	{	
		this.isContainerStruct = (o instanceof Struct);
		this.objectType = o.getClass();
		this.element = e;
		this.baseName = null;
	}
	
	UndefinedElementException( Object o, String[] e )
	{
		this.isContainerStruct = (o instanceof Struct);
		this.objectType = o.getClass();
		this.setKeys(e);
		this.element = this.concatKey;
		this.baseName = null;
	}
	
	/**
	 * Joins the copied keys, as returned by DotResolver.revertKeys, into concatKey with dots
	 * between them; each call appends to concatKey.
	 */
	void setKeys( String[] keys ) {
		this.keys = new String[keys.length];
		System.arraycopy( keys, 0, this.keys, 0, keys.length );
		this.keys = DotResolver.revertKeys(this.keys, 0);
		for (int i=0; i<this.keys.length; i++) {
			concatKey = concatKey + this.keys[i];
			if (i < this.keys.length-1)
                concatKey = concatKey + ".";
		}
	}
	
	void setBaseName( String baseName ) {
		this.baseName = baseName;
	}
	
	public String getMessage()
	{
		// Priority: a base name, then a Struct container, then whether a key path was recorded.
		if ( baseName != null ) {
			return getString(this, "messageFullyResolved", locale);
		}
		else if ( this.isContainerStruct ) {
			return getString(this, "messageCFStruct", locale);
		}
		else {
			if (keys == null)
				return getString(this, "messageUnresolved", locale);
			else
				return getString(this, "message", locale);
		}
	}

	public String getResolvedname() {
		StringBuffer result = new StringBuffer();
		if ( baseName != null ) {
			result.append(baseName);
		}
		if ( keys != null ) {
			for (int i=0; i<keys.length; i++) {
				// When element still equals the joined key, as the array constructor leaves it,
				// the loop ends at once and only the base name is returned.
				if (element.equalsIgnoreCase(concatKey))
					break;
                if ( result.length() > 0 )
                    result.append( "." );
				result.append( keys[i] );
			}
		}
		return result.toString();
	}
}
