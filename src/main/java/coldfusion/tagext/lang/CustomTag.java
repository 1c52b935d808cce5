package coldfusion.tagext.lang;

import java.io.File;
import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * CFML to Java Compiler: Implementation for custom tags
 *
 * We differentiate between custom tags and module tags
 * because although both are just subclasses of ModuleTag
 * custom tags have a name, used by tags invoked as <CF_blah
 */
public class CustomTag extends ModuleTag {
    /* name of the tag */
	private String name;

	public void setName(String name, String tagUri)
	{
	    this.name = name;
	    File path = null;
	    // With a security manager present, the template lookup runs inside a privileged action
	    // under this code's permissions.
	    if (System.getSecurityManager() == null) {
		path = runtime.resolveTemplatePath(name + ".cfm");
	    } else {
		PrivilegedAction csa = new IncludeTag.ResolveTemplatePathPrivilege(runtime, name + ".cfm");
		path = (File)AccessController.doPrivileged(csa);
	    }
	    // A resolved ".cfm" file is used by its path. If none is found, the bare name is handed to
	    // ModuleTag.setName.
	    if (path != null)
		super.setTemplatePath(path.getPath());
	    else
		super.setName(name);
	}

	public String getName()
	{
	    return name;
	}
	
	/**
	 * returns the name of the custom tag prepended by  "CF_" to the public. Except when it is a cfa_ tag.
	 */
	public String getTagPublicName(){
		// For example, "foo" becomes "CF_FOO", while "cfa_x" is returned unchanged.
		String name = getName();
		// if the public name starts with cfa_ leave it as a prefix
		if(!name.toLowerCase().startsWith("cfa_"))
			name = "CF_" + name.toUpperCase(); 
		return name;
	}
}
