/*
 * Adapts Flex remoting calls to ColdFusion component invocations. initialize reads the
 * destination's source component and its access and case options once. Each invoke then builds a
 * fresh CFCInvokeContext with new serializers that share the stored option map, attaches remote
 * credentials, picks named or positional arguments, runs the component filter chain, and wraps the
 * returned value and debug data in an AcknowledgeMessage. Failures are logged and turned into
 * MessageExceptions by getFlexError, with detail depending on the robust-exception setting. Every
 * invoke that passes the permission check is bracketed by request monitor start and end events.
 */
package coldfusion.flash.messaging;

import coldfusion.filter.FusionContext;
import coldfusion.filter.FusionFilter;
import coldfusion.flash.filter.CFCInvokeContext;
import coldfusion.flash.filter.CFCInvokeFilter;
import coldfusion.flash.messaging.io.amf.Translator.CFASDeserializer;
import coldfusion.flash.messaging.io.amf.Translator.CFASSerializer;
import coldfusion.log.CFLogs;
import coldfusion.monitor.event.RequestMonitorEventProcessor;
import coldfusion.runtime.CustomException;
import coldfusion.runtime.NeoException;
import coldfusion.runtime.RequestLifecycleListener;
import coldfusion.server.DebuggingService;
import coldfusion.server.ServiceFactory;

import flex.messaging.FlexContext;
import flex.messaging.FlexRemoteCredentials;
import flex.messaging.FlexSession;
import flex.messaging.MessageException;
import flex.messaging.config.ConfigMap;
import flex.messaging.io.amf.ASObject;
import flex.messaging.messages.AcknowledgeMessage;
import flex.messaging.messages.Message;
import flex.messaging.messages.RemotingMessage;
import flex.messaging.services.Service;
import flex.messaging.services.ServiceAdapter;
import flex.messaging.services.remoting.RemotingDestination;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ColdFusionAdapter is a ColdFusion Adapter for the Flex Messaging Service. It is
 * responsible for invoking Components for ColdFusion Remote
 * Application Objects.
 * 
 */
public class ColdFusionAdapter extends ServiceAdapter {

	// property names
	private final String ACCESS = "access";

	/**
	 * Nested map whose force-cfc-lowercase, force-query-lowercase and force-struct-lowercase
	 * entries are copied into caseProperties when present.
	 */
	private final String PROPERTY_CASE = "property-case";

	private final String USE_MAPPINGS = "use-mappings";

	/**
	 * Only the value public, compared case-insensitively, sets remoteAccess to false; any other
	 * value leaves the default of true.
	 */
	private final String METHOD_ACCESS_LEVEL = "method-access-level";

	private final String METHOD_ACCESS_LEVEL_REMOTE = "remote";

	private final String METHOD_ACCESS_LEVEL_PUBLIC = "public";

	// default values
	private final boolean USE_MAPPINGS_DEFAULT = false; // false means to use
														// webroot for searching
														// for remote cfcs

	private final boolean METHOD_ACCESS_DEFAULT = true;

	/**
	 * Top-level adapter property keys, read directly from the properties rather than from the
	 * access or property-case maps, and stored in caseProperties under these same names.
	 */
	private static final String USE_GETSET = "use-accessors";

    private static final String USE_STRUCTS = "use-structs";
    
	/**
	 * Component named by the destination's source; the value * lets each message name its own
	 * component.
	 */
	private String sourceCFC;

	private boolean useMappings = USE_MAPPINGS_DEFAULT;

	private boolean remoteAccess = METHOD_ACCESS_DEFAULT; 

	/**
	 * String settings handed to both serializers on every invoke; it stays null when no case,
	 * accessor or struct setting is configured, and the serializers then keep their own defaults.
	 */
	private Map caseProperties = null;

	/**
	 * The default constructor for ColdFusionAdapter.
	 */
	public ColdFusionAdapter() {
		super(false);
	}

	/**
	 * Parses the passed in configuration properties.
	 * 
	 * @param id
	 *            The id of the adapter
	 * @param properties
	 *            The configuration properties passed in
	 */
	public void initialize(String id, ConfigMap properties) {
		super.initialize(id, properties);
		// With no properties the method returns right after the superclass call, so source, access
		// and case settings keep their field values.
		if (properties == null
				|| properties.size() == 0) {
			return;
		}
		sourceCFC = ((RemotingDestination) getDestination()).getSource();
		ConfigMap accessProperties = properties.getPropertyAsMap(ACCESS, null);
		if (accessProperties != null) {
			useMappings = accessProperties.getPropertyAsBoolean(USE_MAPPINGS,
					useMappings);
			String accessLevel = accessProperties.getPropertyAsString(
					METHOD_ACCESS_LEVEL, null);
			if (accessLevel != null
					&& accessLevel
							.equalsIgnoreCase(METHOD_ACCESS_LEVEL_PUBLIC)) {
				remoteAccess = false;
			}
		}
		ConfigMap caseProp = properties
				.getPropertyAsMap(PROPERTY_CASE, null);
		if (caseProp != null) {
            if ( caseProperties == null ) {
                caseProperties = new HashMap();
            }                
			String value = caseProp
					.getProperty("force-cfc-lowercase");
			if (value != null) {
				caseProperties.put("force-cfc-lowercase", value);
			}

            value = caseProp.getProperty("force-query-lowercase");
            if (value != null) {
                caseProperties.put("force-query-lowercase", value);
            }
            
            value = caseProp.getProperty("force-struct-lowercase");
			if (value != null) {
				caseProperties.put("force-struct-lowercase", value);
			}
		}
        
        String accessors = properties.getProperty(USE_GETSET);
        String structs = properties.getProperty( USE_STRUCTS );        
        // The map is created here as well, because the property-case block may not have run.
        if ( (accessors != null) || (structs != null) ) {
            if ( caseProperties == null ) {
                caseProperties = new HashMap();
            }                
            if ( accessors != null ) {                
                caseProperties.put(USE_GETSET, accessors );
            }
            if ( structs != null ) {
                caseProperties.put(USE_STRUCTS, structs);
            }
        } 
	}

	/**
	 * This method is called by the Flex Messaging service to process methods
	 * called from client via Remote Objects.
	 * 
	 * @param message
	 *            The Flex Message containing information about the call.
	 */
	public Object invoke(Message message) {

        // Checked before monitoring starts, so a disabled server rejects the call without request
        // start or end events.
        if ( !ServiceFactory.getRuntimeService().isEnabledFlashRemoting() ) {
            throw new RuntimeException("Permission denied");
        }

		AcknowledgeMessage retValue = null; 
		RequestMonitorEventProcessor.onRequestStart();
		try {
			CFCInvokeContext cfcInvokeContext = new CFCInvokeContext();
			cfcInvokeContext.useMappings = useMappings;
			cfcInvokeContext.remoteAccess = remoteAccess;
			cfcInvokeContext.enableDebug = true;
			CFASSerializer outSerializer = new CFASSerializer();
			CFASDeserializer inSerializer = new CFASDeserializer();

			if (caseProperties != null) {
				outSerializer.setProperties(caseProperties);
				inSerializer.setProperties(caseProperties);
			}

			cfcInvokeContext.inSerializer = inSerializer;
			cfcInvokeContext.outSerializer = outSerializer;
			cfcInvokeContext = setupCredentials(cfcInvokeContext);

			RemotingMessage remotingMessage = (RemotingMessage) message;
			List parameters = remotingMessage.getParameters();
			cfcInvokeContext.cfc = sourceCFC;
			// With *, the message's own source names the component; a null source fails the call
			// with a MessageException.
			if (cfcInvokeContext.cfc.equals("*")) {
				cfcInvokeContext.cfc = remotingMessage.getSource();
				if (cfcInvokeContext.cfc == null)
					throw new MessageException(
							"Unable to find source to invoke");
			}
			cfcInvokeContext.cfcAlias = cfcInvokeContext.cfc;
			// A single untyped ASObject is passed as named arguments, so an anonymous {id: 5}
			// becomes argument id=5. A typed object, or any other parameter list, is passed
			// positionally, so a typed object arrives as one argument.
			if (parameters.size() == 1 && parameters.get(0) instanceof ASObject) {
				if (((ASObject) parameters.get(0)).getType() == null) {
					cfcInvokeContext.setMethod(remotingMessage.getOperation(),
							(Map) ((ASObject) parameters.get(0)));
				} else {
					cfcInvokeContext.setMethod(remotingMessage.getOperation(),
							parameters.toArray());
				}
			} else {
				cfcInvokeContext.setMethod(remotingMessage.getOperation(), parameters
						.toArray());
			}
			try {
				// The current FusionContext is saved because initializeCFCFusionContext sets up a
				// new one; the inner finally puts the caller's context back even when the chain
				// throws.
				FusionContext oldFusionContext = FusionContext.getCurrent();
				FusionContext fusionContext = CFCInvokeFilter
						.initializeCFCFusionContext(cfcInvokeContext, FlexContext
								.getHttpRequest(), FlexContext.getHttpResponse());
				FusionFilter chain = CFCInvokeFilter.getComponentFilterChain(
						cfcInvokeContext, true);
				try {
					chain.invoke(fusionContext);
					// The chain leaves its result in the method map under returnValue.
					Map resultMap = cfcInvokeContext.getMethod();

					retValue = new AcknowledgeMessage();
					retValue.setBody(resultMap.get("returnValue"));
		            // Debug data goes through the same outbound serializer as the result, so it
		            // follows the configured case settings.
		            retValue.setHeader("debug", outSerializer.translate(cfcInvokeContext.debugData));
				} finally {
					FusionContext.setCurrent(oldFusionContext);
				}
			} catch (Throwable e) {
				// getFlexError throws a MessageException itself; the outer MessageException
				// handler reports it to the monitor and rethrows it, so a chain failure is logged
				// and reported once.
				throw getFlexError(e);
            }
        }catch(MessageException mEx){
			RequestMonitorEventProcessor.onError(mEx);
			throw mEx;
        } catch (Throwable t) {
			RequestMonitorEventProcessor.onError(t);
			throw getFlexError(t);
        } finally {
			RequestMonitorEventProcessor.onRequestEnd();
			RequestLifecycleListener.onRequestEnd( 5, null );
		}
		return retValue;
    }
    
    public void start() {
        if ( isStarted() ) return;
        // Marks the adapter unmanaged before starting; the isStarted guard makes repeated start
        // calls do nothing.
        setManaged(false);
        super.start();
    }

	/**
	 * Logs the throwable, then throws instead of returning. ColdFusion exceptions get an Unable to
	 * invoke CFC prefix and, for CustomException, its error code; with robust exceptions on they
	 * also carry detail, type, root cause and stack trace in extended data. Other throwables use
	 * their message, or toString when it is null, plus the stack only when robust.
	 */
	private MessageException getFlexError(Throwable e) {

		CFLogs.APPLICATION_LOG.error(e);
		DebuggingService ds = ServiceFactory
				.getDebuggingService();
		boolean robust = ds.isRobustEnabled();

		if (e instanceof NeoException) {
			MessageException me = new MessageException(
					"Unable to invoke CFC - " + e.getMessage());
			if (e instanceof CustomException) {
				me.setCode(((CustomException) e).getErrorCode());
			}
			if (robust) {
				me.setDetails(((NeoException) e).getDetail());
				HashMap extendedData = new HashMap();
				extendedData.put("type",
						((NeoException) e).getType());
				extendedData.put("rootcause", ((NeoException) e)
						.getRootCause());
				extendedData.put("stacktrace", parseStackTrace(e.getStackTrace()));
				me.setExtendedData(extendedData);
			} else {
				me.setDetails("For details, turn on Robust Exception Information in the ColdFusion Administrator");
			}
			throw me;

		} else {
            
            String msg = e.toString();
            if(e.getMessage()!=null) {
                msg = e.getMessage();
            }
			MessageException me = new MessageException( msg );
			if (robust) {
				HashMap extendedData = new HashMap();
				extendedData.put("stacktrace", parseStackTrace(e.getStackTrace()));
				me.setExtendedData(extendedData);
			}
			throw me;
		}
	}

	/**
	 * Copies the Flex session's remote credentials for this service and destination onto the
	 * context; with no session or no credentials the context is left unchanged, and null
	 * credentials give an empty password.
	 */
	private CFCInvokeContext setupCredentials(CFCInvokeContext ctx) {
		FlexSession fs = FlexContext.getFlexSession();
		if (fs != null) {
			Service service = (Service) this.getDestination().getParent();
			FlexRemoteCredentials creds = fs.getRemoteCredentials(service
					.getId(), getDestination().getId());
			if (creds != null) {
				ctx.username = creds.getUsername();
				Object o = creds.getCredentials();
				ctx.password = (o != null) ? o.toString() : "";
			}
		}
		return ctx;
	}

	/**
	 * Converts each stack frame to its string form in order, so the trace can be carried in the
	 * message's extended data.
	 */
	private String[] parseStackTrace(StackTraceElement[] stack) {
		String[] rows = new String[stack.length];
		for (int i = 0; i < stack.length; i++) {
			rows[i] = stack[i].toString();
		}
		return rows;
	}

}
