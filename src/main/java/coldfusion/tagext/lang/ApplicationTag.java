/*
 * Gathers the application tag's attributes into a settings map, with timeouts converted from days
 * to seconds, and hands it to AppHelper. doStartTag then turns off the context's application event
 * status and persists client variables for the request. After that it connects the application
 * scope and applies the settings to it, then validates and sets up the client and session scopes.
 * Last, it computes the URL token and protects the scopes.
 */
package coldfusion.tagext.lang;

import coldfusion.runtime.AppHelper;
import coldfusion.runtime.ApplicationScope;
import coldfusion.runtime.ClientScopeService;
import coldfusion.runtime.ExpressionException;
import coldfusion.runtime.Scope;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.GenericTag;
import coldfusion.util.FastHashtable;

import java.util.Map;

/**
 * CFML to Java Compiler: CFML Application Tag Class Definition
 *
 */
public final class  ApplicationTag extends GenericTag
{
	private String  name 			    = null;
	private boolean clientmanagement    = false;
	private boolean sessionmanagement   = false;
	private String  clientstorage       = null;
	private boolean domaincookie        = false;
	/**
	 * The flag is needed because sessiontimeout has no default, so only a timeout the tag actually
	 * set reaches the map.
	 */
	private boolean sessionTimeoutSet   = false;
	private double  sessiontimeout;
	/**
	 * The default of 2 is never forwarded unless setApplicationtimeout runs, since
	 * applicationTimeoutSet gates the put.
	 */
	private double  applicationtimeout  = 2;
	private boolean applicationTimeoutSet  = false;
	private boolean setclientcookies    = true;	
	private boolean isSecureJSON		= false;
	private boolean secureJSONSet		= false;
	private String secureJSONPrefix;
	private String script_protect		= null;
	private String loginstorage			= "cookie";

	public void setSetclientcookies(boolean b) { this.setclientcookies = b;}

	public void setName(String s)
	{
		this.name = s;
	}

	public void setClientmanagement(boolean s)
	{
		this.clientmanagement = s;
	}

	public void setSetDomainCookies(boolean s)
	{
		this.domaincookie = s;
	}

	public void setClientstorage(String storage)
	{
		this.clientstorage = storage;
	}

	public void setSessionmanagement(boolean s)
	{
		this.sessionmanagement = s;
	}

	//Expects time is set in Days
	public void setSessiontimeout(double n)
	{
		this.sessiontimeout = n;
		sessionTimeoutSet = true;
	}

	public void setApplicationtimeout(double n) {
		this.applicationtimeout = n;
		applicationTimeoutSet = true;
	}
	public void setLoginstorage(String LoginStorage) {
		this.loginstorage = LoginStorage;
	}

	public void setScriptProtect(String s) {
		this.script_protect = s;
	}

	public void setSecureJSON(boolean secure) 	{
		isSecureJSON = secure;
		secureJSONSet = true;
	}

	public void setSecureJSONPrefix(String prefix) 	{
		secureJSONPrefix = prefix;
	}

	public int doStartTag()
	{
		if(name == null)
		{
			// A missing name is stored as an empty string rather than a null map value.
			name = "";
		}

		Map TagSettings = new FastHashtable();

		TagSettings.put("name",name);
		TagSettings.put("clientManagement",clientmanagement);
		TagSettings.put("clientstorage",this.clientstorage);
		TagSettings.put("setclientcookies",setclientcookies);
		TagSettings.put("sessionmanagement",sessionmanagement);
		TagSettings.put("setdomaincookies",domaincookie);
		TagSettings.put("loginstorage",loginstorage);
		TagSettings.put("scriptprotect", script_protect);

		// Example: 0.5 days gives 0.5*24*60*60 = 43200 seconds; the int cast drops any fractional
		// second.
		if(sessionTimeoutSet)
		{
			// Convert days to seconds
			TagSettings.put("sessiontimeout", new Integer((int) (sessiontimeout*24*60*60)));
		}

		if(applicationTimeoutSet)
		{
			// Convert days to seconds
			TagSettings.put("applicationtimeout", new Integer((int) (applicationtimeout*24*60*60)));
		}

		// securejson is forwarded only if its setter ran, and a prefix is forwarded only together
		// with it.
		if(secureJSONSet) {
			TagSettings.put("securejson", (isSecureJSON ? Boolean.TRUE : Boolean.FALSE));
			if (secureJSONPrefix != null) {
				TagSettings.put("securejsonprefix", secureJSONPrefix);
			}
		}

		fContext.setApplicationEventEnableStatus(false);

		ClientScopeService service = ServiceFactory.getClientScopeService();
		service.PersistClientVariablesForRequest();

		AppHelper helper= new AppHelper(pageContext,TagSettings,fContext);
		Scope scope = helper.connectApplication(this.application);
		// Settings are applied only when connectApplication returns an ApplicationScope, but the
		// client and session setup below runs either way.
		if ( scope instanceof ApplicationScope) {
			helper.applyAppSettings((ApplicationScope) scope);
		}
		// Validation comes before scope setup, and the URL token is computed only after both
		// client and session scopes exist.
		helper.ValidateClientAndSession();
		helper.setupClientScope();
		helper.setupSessionScope();
		helper.computeURLToken();
		helper.protectScopes();

		return SKIP_BODY;
	}

	public void release()
	{
		super.release();
	}

	public static final class SessionNotEnabled extends ExpressionException {};
	public static final class InvalidLoginStorage extends ExpressionException {
		public String Storage;
		public InvalidLoginStorage(String inStorage) {
			Storage = inStorage;
		}
	};
	public static final class SessionScopeDisabledException  extends ExpressionException {};
}
