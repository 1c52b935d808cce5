/*
 * Runs a data management destination from configuration held in fields. initialize fills those
 * fields, and start and stop use them to bind and release the RMI proxy. A client message goes
 * from invoke through callAssembler, which calls the assembler component through the
 * CFCInvokeFilter chain. A sync then sends each change to subscribers through pushChanges and
 * push. A change posted by a gateway goes from performDataServiceTransaction through collect,
 * which checks every change first, and only then through push. component, useMappings and
 * translatorProperties are set only in initialize or setComponent, and every call reads them, so
 * initialize is expected to run before the first request.
 */
package coldfusion.flex;

import coldfusion.cfc.DummyHttpServletRequest;
import coldfusion.cfc.DummyHttpServletResponse;
import coldfusion.eventgateway.EventServiceImpl;
import coldfusion.eventgateway.flex.rmi.CFToDataManagementProxyServer;
import coldfusion.filter.FusionContext;
import coldfusion.filter.FusionFilter;
import coldfusion.flash.filter.CFCInvokeContext;
import coldfusion.flash.filter.CFCInvokeFilter;
import coldfusion.flash.messaging.io.amf.Translator.CFASDeserializer;
import coldfusion.flash.messaging.io.amf.Translator.CFASSerializer;
import coldfusion.flex.rmi.DataServicesRMIRegistry;
import coldfusion.log.CFLogs;
import coldfusion.monitor.event.RequestMonitorEventProcessor;
import coldfusion.runtime.NeoException;
import coldfusion.server.EventGatewayService;
import coldfusion.server.ServiceFactory;
import coldfusion.xml.rpc.CFCServlet;

import flex.data.adapters.ChangeObjectImpl;
import flex.messaging.FlexContext;
import flex.messaging.MessageException;
import flex.messaging.config.ConfigMap;
import flex.messaging.messages.AcknowledgeMessage;
import flex.messaging.messages.AsyncMessage;
import flex.messaging.messages.Message;
import flex.messaging.services.MessageService;
import flex.messaging.services.messaging.adapters.MessagingAdapter;
import flex.messaging.util.UUIDUtils;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.Servlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The adapter of a data management destination whose data lives in this server: clients' fill,
 * get, count and sync requests run the methods of the same names of the destination's assembler
 * component, and the changes made (by a sync, or by a data management event gateway through
 * performDataServiceTransaction) are pushed to the destination's subscribers.
 * <p>
 * A request is a message whose body is a struct with "operation" (fill, get, count or sync) and
 * "arguments" (fill, count: an array), "identity" (get: a struct) or "changes" (sync: an array
 * of change objects). A pushed change is a message whose body has "operation" (create, update,
 * delete or refreshfill) and the change's values, with the operation in the "operation" header
 * as well.
 * <p>
 * Destination properties: component (the assembler; a dotted name, or a file path), use-mappings,
 * property-case (force-cfc-lowercase, force-query-lowercase, force-struct-lowercase),
 * use-accessors, use-structs, and allowedIPs (a comma list of hosts whose gateways may post
 * changes over RMI; when set, the adapter is bound as "cfdataserviceadapter/&lt;destination&gt;" in
 * DataServicesRMIRegistry).
 */
public class CFDataServicesAdapter extends MessagingAdapter
{
    /**
     * The one key name used for the operation of an incoming request body, of a pushed body and of
     * the pushed message's header.
     */
    public static final String OPERATION = "operation";

    private static final String COMPONENT = "component";
    private static final String USE_MAPPINGS = "use-mappings";
    private static final String PROPERTY_CASE = "property-case";
    private static final String ALLOWED_IPS = "allowedIPs";
    /**
     * These three are read from the nested property-case map; the TRANSLATE_PROPERTIES below are
     * read from the top level of the destination properties.
     */
    private static final String[] CASE_PROPERTIES = { "force-cfc-lowercase", "force-query-lowercase",
            "force-struct-lowercase" };
    private static final String[] TRANSLATE_PROPERTIES = { "use-accessors", "use-structs" };

    private String component;
    private boolean useMappings = false;
    /**
     * Holds only the settings present in the configuration, as their raw strings. Every serializer
     * pair made in callAssembler gets this map, so a missing setting keeps the translator's own
     * default.
     */
    private final Map translatorProperties = new HashMap();
    /**
     * Stays null when allowedIPs is not configured, and start then binds nothing.
     */
    private String[] allowedIPs;

    /**
     * proxy and boundName are set in start and cleared in stop. A null boundName means there is
     * nothing to unbind.
     */
    private CFToDataManagementProxyServer proxy;
    private String boundName;

    public CFDataServicesAdapter()
    {
        super(false);
    }

    public void initialize(String id, ConfigMap properties)
    {
        super.initialize(id, properties);
        // With no properties the component stays null, so every client request fails in
        // callAssembler with the missing-component message.
        if (properties == null) {
            return;
        }
        String c = properties.getPropertyAsString(COMPONENT, null);
        // A blank or whitespace-only component counts as no component; any other value is kept
        // trimmed.
        component = (c == null || c.trim().length() == 0) ? null : c.trim();
        useMappings = properties.getPropertyAsBoolean(USE_MAPPINGS, useMappings);
        ConfigMap caseProps = properties.getPropertyAsMap(PROPERTY_CASE, null);
        for (int i = 0; i < CASE_PROPERTIES.length; i++) {
            // With no property-case map, none of the three lowercase settings reach the
            // translators.
            String v = caseProps == null ? null : caseProps.getProperty(CASE_PROPERTIES[i]);
            if (v != null) {
                translatorProperties.put(CASE_PROPERTIES[i], v);
            }
        }
        for (int i = 0; i < TRANSLATE_PROPERTIES.length; i++) {
            String v = properties.getPropertyAsString(TRANSLATE_PROPERTIES[i], null);
            if (v != null) {
                translatorProperties.put(TRANSLATE_PROPERTIES[i], v);
            }
        }
        String ips = properties.getPropertyAsString(ALLOWED_IPS, null);
        allowedIPs = ips == null ? null : DataServicesRMIRegistry.hostList(ips);
    }

    public String getComponent()
    {
        return component;
    }

    public void setComponent(String component)
    {
        this.component = component;
    }

    public void start()
    {
        // A second start is a no-op, so a proxy is never created or bound twice.
        if (isStarted()) {
            return;
        }
        setManaged(false);
        super.start();
        // A RemoteException is only logged, so the destination still serves clients without the
        // RMI binding.
        if (allowedIPs != null) {
            try {
                proxy = new CFToDataManagementProxyServer(this);
                boundName = "cfdataserviceadapter/" + getDestination().getId();
                DataServicesRMIRegistry.bind(boundName, proxy);
            } catch (RemoteException e) {
                CFLogs.SERVER_LOG.error("The data services adapter of destination " + getDestination().getId()
                        + " could not be bound in the RMI registry", e);
            }
        }
    }

    public void stop()
    {
        // Unbinds by the stored name and then clears each field. A second stop therefore touches
        // neither the binding nor the proxy again.
        if (boundName != null) {
            DataServicesRMIRegistry.unbind(boundName);
            boundName = null;
        }
        if (proxy != null) {
            try {
                // force true unexports the proxy even while remote calls are pending or in
                // progress.
                UnicastRemoteObject.unexportObject(proxy, true);
            } catch (RemoteException e) {
                // not exported any more
            }
            proxy = null;
        }
        super.stop();
    }

    public boolean isAllowedHost(String host)
    {
        return DataServicesRMIRegistry.isAllowedHost(host, allowedIPs);
    }

    // ---- changes from an event gateway ----

    /**
     * Runs a change an event gateway posted: the map has "action" (create, create-and-return,
     * update, delete, refreshfill or batch) and the values the action needs: "item" (create;
     * delete, or "identity"), "newversion" with optional "previousversion" and "changes" (update),
     * "fillparameters" (refreshfill), or "changes", an array of such maps (batch). Each change is
     * pushed to the destination's subscribers.
     */
    public void performDataServiceTransaction(Map message)
    {
        // A stopped adapter refuses the change before anything is parsed or pushed.
        if (!isStarted()) {
            throw new MessageException("The destination " + getDestination().getId() + " is not started.");
        }
        // All changes are built and checked before any is pushed. In a three-entry batch whose
        // third create lacks its item, collect throws "The create action (batch entry 3) needs
        // item." and subscribers receive none of the three.
        List<Map> pushes = new ArrayList<Map>();
        collect(message, pushes, -1);
        for (Map body : pushes) {
            push(body);
        }
    }

    private void collect(Map message, List<Map> pushes, int batchIndex)
    {
        // batchIndex is -1 at the top level. Batch entries are numbered from 1 in messages, so
        // index 0 reads "batch entry 1".
        String where = batchIndex < 0 ? "" : " (batch entry " + (batchIndex + 1) + ")";
        Object a = value(message, "action");
        if (a == null) {
            throw new MessageException("The change has no action" + where + ".");
        }
        // The action is trimmed and compared in lower case, so " Update " is taken as update.
        String action = a.toString().trim().toLowerCase();
        Map body = new HashMap();
        // create-and-return is pushed exactly like create.
        if (action.equals("create") || action.equals("create-and-return")) {
            body.put(OPERATION, "create");
            body.put("item", required(message, "item", action, where));
        } else if (action.equals("update")) {
            body.put(OPERATION, "update");
            body.put("newversion", required(message, "newversion", action, where));
            // previousversion and changes are optional and go into the body as null when absent.
            body.put("previousversion", value(message, "previousversion"));
            body.put("changes", value(message, "changes"));
        } else if (action.equals("delete")) {
            body.put(OPERATION, "delete");
            Object item = value(message, "item");
            Object identity = value(message, "identity");
            // A delete needs at least one of item and identity. Both are copied, so one of them
            // may be null in the pushed body.
            if (item == null && identity == null) {
                throw new MessageException("The delete action" + where + " needs an item or an identity.");
            }
            body.put("item", item);
            body.put("identity", identity);
        } else if (action.equals("refreshfill")) {
            body.put(OPERATION, "refreshfill");
            body.put("fillparameters", value(message, "fillparameters"));
        } else if (action.equals("batch") && batchIndex < 0) {
            Object changes = value(message, "changes");
            // changes may be a Collection or an Object array. A missing value or any other type is
            // an error.
            Collection list = asCollection(changes);
            if (list == null) {
                throw new MessageException("The batch action needs an array of changes.");
            }
            int i = 0;
            for (Iterator it = list.iterator(); it.hasNext(); i++) {
                Object c = it.next();
                if (!(c instanceof Map)) {
                    throw new MessageException("Batch entry " + (i + 1) + " is not a struct.");
                }
                // Each entry is collected with its index into the same list, so entries are pushed
                // in batch order.
                collect((Map) c, pushes, i);
            }
            // A batch adds no body of its own; only its entries do.
            return;
        } else {
            throw new MessageException("Unknown data management action " + a + where
                    + ": use create, create-and-return, update, delete, refreshfill or batch.");
        }
        pushes.add(body);
    }

    private static Object required(Map message, String key, String action, String where)
    {
        Object v = value(message, key);
        if (v == null) {
            throw new MessageException("The " + action + " action" + where + " needs " + key + ".");
        }
        return v;
    }

    /** A value by key without regard to case (gateways lowercase the keys; batch entries too). */
    private static Object value(Map m, String key)
    {
        // An exact key match wins. Otherwise the first key equal ignoring case, in the map's
        // iteration order, is used, and null keys are passed over.
        Object v = m.get(key);
        if (v != null) {
            return v;
        }
        for (Iterator it = m.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            if (e.getKey() != null && key.equalsIgnoreCase(e.getKey().toString())) {
                return e.getValue();
            }
        }
        return null;
    }

    private static Collection asCollection(Object o)
    {
        if (o instanceof Collection) {
            return (Collection) o;
        }
        // Arrays.asList views the array without copying it.
        if (o instanceof Object[]) {
            return java.util.Arrays.asList((Object[]) o);
        }
        return null;
    }

    /**
     * Delivers one change to the destination's subscribers.
     */
    protected void push(Map body)
    {
        // Each push gets a new message id and the current time, and its body's operation is
        // repeated in the header.
        AsyncMessage msg = new AsyncMessage();
        msg.setMessageId(UUIDUtils.createUUID());
        msg.setTimestamp(System.currentTimeMillis());
        msg.setDestination(getDestination().getId());
        msg.setHeader(OPERATION, body.get(OPERATION));
        msg.setBody(body);
        ((MessageService) getDestination().getService()).serviceMessageFromAdapter(msg, true);
    }

    // ---- requests from clients ----

    public Object invoke(Message message)
    {
        Object b = message.getBody();
        // A non-struct body is rejected before any assembler call.
        if (!(b instanceof Map)) {
            throw new MessageException("A data management request is a struct with an operation.");
        }
        Map body = (Map) b;
        Object op = value(body, OPERATION);
        // A missing operation becomes "", which reaches the unknown-operation error; that message
        // then shows the operation as null.
        String operation = op == null ? "" : op.toString().trim().toLowerCase();
        Object result;
        if (operation.equals("fill") || operation.equals("count")) {
            // The arguments become the positional arguments of the assembler method: arguments
            // [10, "a"] calls fill(10, "a"). Missing arguments mean a call with none.
            Collection args = asCollection(value(body, "arguments"));
            result = callAssembler(operation, args == null ? new Object[0] : args.toArray(), message);
        } else if (operation.equals("get")) {
            Object identity = value(body, "identity");
            if (identity == null) {
                throw new MessageException("The get operation needs an identity.");
            }
            // get receives the identity as its only argument.
            result = callAssembler("get", new Object[] { identity }, message);
        } else if (operation.equals("sync")) {
            Collection changes = asCollection(value(body, "changes"));
            if (changes == null) {
                throw new MessageException("The sync operation needs an array of changes.");
            }
            // The changes are copied into a list that is passed as sync's single argument and then
            // walked for pushes. If sync throws, nothing is pushed.
            List list = new ArrayList(changes);
            result = callAssembler("sync", new Object[] { list }, message);
            pushChanges(list);
        } else {
            throw new MessageException("Unknown data management operation " + op + ": use fill, get, count or sync.");
        }
        // The acknowledgement answers the request by its message id and carries the assembler's
        // return value as its body.
        AcknowledgeMessage ack = new AcknowledgeMessage();
        ack.setCorrelationId(message.getMessageId());
        ack.setDestination(getDestination().getId());
        ack.setBody(result);
        return ack;
    }

    /**
     * The changes a sync made, as pushes: no previous version is a create, no new version a
     * delete, both an update.
     */
    private void pushChanges(List changes)
    {
        for (Iterator it = changes.iterator(); it.hasNext();) {
            Object c = it.next();
            Object previous;
            Object next;
            // Change objects are read through their getters and structs through case-insensitive
            // previousVersion and newVersion keys; any other entry is skipped.
            if (c instanceof ChangeObjectImpl) {
                previous = ((ChangeObjectImpl) c).getPreviousVersion();
                next = ((ChangeObjectImpl) c).getNewVersion();
            } else if (c instanceof Map) {
                previous = value((Map) c, "previousVersion");
                next = value((Map) c, "newVersion");
            } else {
                continue;
            }
            Map body = new HashMap();
            // An entry with neither version carries no change and is not pushed.
            if (previous == null && next == null) {
                continue;
            } else if (previous == null) {
                body.put(OPERATION, "create");
                body.put("item", next);
            } else if (next == null) {
                body.put(OPERATION, "delete");
                body.put("item", previous);
            } else {
                body.put(OPERATION, "update");
                body.put("previousversion", previous);
                body.put("newversion", next);
            }
            push(body);
        }
    }

    private Object callAssembler(String method, Object[] args, Message message)
    {
        // Without a configured component, no request can run an assembler.
        if (component == null) {
            throw new MessageException("The destination " + getDestination().getId()
                    + " has no assembler component (the component property).");
        }
        CFCInvokeContext ctx = new CFCInvokeContext();
        ctx.useMappings = useMappings;
        // remoteAccess false lets the assembler's methods be called even when they are not remote.
        ctx.remoteAccess = false;
        ctx.cfc = component;
        ctx.cfcAlias = component;
        // A value with a slash or backslash, or ending in .cfc, such as "assemblers/Emp.cfc", is
        // used as a file path. A dotted name such as "com.x.EmpAssembler" is resolved as a
        // component name, through the mappings when use-mappings is set.
        ctx.doNotResolvePath = component.indexOf('/') >= 0 || component.indexOf('\\') >= 0
                || component.toLowerCase().endsWith(".cfc");
        // A new serializer pair per call, both configured from the same destination settings.
        CFASSerializer out = new CFASSerializer();
        CFASDeserializer in = new CFASDeserializer();
        out.setProperties(translatorProperties);
        in.setProperties(translatorProperties);
        ctx.inSerializer = in;
        ctx.outSerializer = out;
        Object client = message.getClientId();
        // The message's client id becomes the client the call is made for; a null id stays null.
        ctx.clientId = client == null ? null : client.toString();
        ctx.setMethod(method, args);

        // onRequestStart is always matched by onRequestEnd in the finally block, whatever the
        // outcome.
        RequestMonitorEventProcessor.onRequestStart();
        // The thread's FusionContext is saved and put back in finally, so a context set up here
        // never outlives the call.
        FusionContext old = FusionContext.getCurrent();
        try {
            HttpServletRequest request = FlexContext.getHttpRequest();
            HttpServletResponse response = FlexContext.getHttpResponse();
            if (old == null && CFCServlet.getCFCServlet() == null) {
                // no web services servlet has started: the component runs in the context of the
                // page servlet (the one the event gateway service was started with)
                EventGatewayService service = ServiceFactory.getEventProcessorService();
                Servlet servlet = service instanceof EventServiceImpl ? ((EventServiceImpl) service).getServlet() : null;
                if (servlet != null) {
                    FusionContext context = new FusionContext();
                    // FlexContext's request and response are used when present; otherwise dummies
                    // built from the component name and the servlet's context take their place.
                    context.setServletObjects(servlet,
                            request != null ? request
                                    : new DummyHttpServletRequest(component, servlet.getServletConfig().getServletContext()),
                            response != null ? response : new DummyHttpServletResponse());
                    FusionContext.setCurrent(context);
                }
            }
            FusionContext fc = CFCInvokeFilter.initializeCFCFusionContext(ctx, request, response);
            FusionFilter chain = CFCInvokeFilter.getComponentFilterChain(ctx, false);
            chain.invoke(fc);
            // The chain leaves the method's result under "returnValue" in the method map.
            Map call = ctx.getMethod();
            return call == null ? null : call.get("returnValue");
        } catch (MessageException e) {
            // A MessageException is reported to the monitor and rethrown unchanged, keeping its
            // message for the client.
            RequestMonitorEventProcessor.onError(e);
            throw e;
        } catch (Throwable t) {
            RequestMonitorEventProcessor.onError(t);
            // Any other failure is unwrapped to its NeoException cause when there is one, else
            // kept as it is. It is then logged and rethrown as "Unable to invoke fill of com.x.A -
            // " followed by its message, or by its text when it has no message.
            Throwable root = t instanceof NeoException ? t : NeoException.unwrap(t);
            if (root == null) {
                root = t;
            }
            CFLogs.APPLICATION_LOG.error(root);
            throw new MessageException("Unable to invoke " + method + " of " + component + " - "
                    + (root.getMessage() != null ? root.getMessage() : root.toString()));
        } finally {
            FusionContext.setCurrent(old);
            RequestMonitorEventProcessor.onRequestEnd();
        }
    }
}
