/*
 * Binds a ColdFusion event gateway instance to one remote shared object on a Flash Media Server,
 * working through FMSManager. On start it reads the rtmpurl and sharedobject keys from the
 * properties file named at construction, marks itself running, connects, and registers itself as
 * the shared-object listener; stopping undoes these steps. Each shared-object change arrives in
 * onSODataChange and is turned into an onSync CFEvent, queued once for each listener path.
 * setSharedObjProperty and getSharedObjProperty reach the shared object only while the status is
 * RUNNING.
 */
package coldfusion.eventgateway.fms;

import coldfusion.eventgateway.CFEvent;
import coldfusion.eventgateway.GatewayHelper;
import coldfusion.eventgateway.GatewayServices;
import coldfusion.eventgateway.GenericGateway;
import coldfusion.eventgateway.Logger;
import coldfusion.runtime.ApplicationException;

import com.macromedia.fcs.common.SyncInfo;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Properties;

public class FMSGateway extends GenericGateway implements SOEventListener
{
    /**
     * Created lazily on the first start and kept across stops. Later starts reuse it, so they keep
     * its original URL and shared-object name even if the config file has since changed.
     */
    private FMSManager manager;
    private String gatewayID;
    private String gatewayType;
    private GatewayServices gatewayService;
    private FMSGatewayHelper helper;
    private String rtmpURL;
    private String sharedObject;
    /**
     * Loaded in place on every start without being cleared first. A key removed from the file
     * therefore keeps the value from an earlier load.
     */
    private Properties properties;
    private String configFile;
    Logger log;
    
    public FMSGateway(final String gatewayID, final String configFile) throws Exception {
        super(gatewayID);
        this.manager = null;
        this.gatewayType = "FMS Gateway";
        this.rtmpURL = null;
        this.sharedObject = null;
        this.properties = new Properties();
        this.gatewayID = gatewayID;
        this.gatewayService = GatewayServices.getGatewayServices();
        this.configFile = configFile;
        this.helper = new FMSGatewayHelper(this);
    }
    
    @Override
    public GatewayHelper getHelper() {
        return this.helper;
    }
    
    @Override
    public void startGateway() throws Exception {
        this.log = this.gatewayService.getLogger();
        try {
            final FileInputStream fileInputStream = new FileInputStream(this.configFile);
            try {
                this.properties.load(fileInputStream);
            }
            finally {
                // Closing in finally releases the file handle even when load throws.
                fileInputStream.close();
            }
            this.loadProperties();
        }
        catch (IOException e) {
            // Any read failure, including a missing file (a FileNotFoundException is an
            // IOException), becomes an initialization exception that carries the gateway type.
            throw new FMSGatewayInitializationException(this, this.gatewayType, e);
        }
        // Rejects null or whitespace-only values for either key. For example, rtmpurl set to "  "
        // trims to an empty string and fails here, before any connection is tried.
        if (this.rtmpURL == null || this.sharedObject == null || this.rtmpURL.trim().equals("") || this.sharedObject.trim().equals("")) {
            throw new FMSGatewayInvalidConfigException(this, this.rtmpURL, this.sharedObject);
        }
        // Status 2 is the state the property accessors require; it is set after the configuration
        // check and before the connection below.
        this.status = RUNNING;
        // When a manager already exists from an earlier start, it is reused without a new URL.
        if (this.manager == null) {
            this.manager = new FMSManager(this.rtmpURL, this.sharedObject);
        }
        try {
            // connetToFCS blocks for at least three seconds. The listener is added only after it
            // returns, because addSOEventListener does nothing until the connection has created
            // the event handler.
            this.manager.connetToFCS();
            this.manager.addSOEventListener(this);
        }
        catch (Exception ex) {
            // Any connection or registration failure is reported, after stop is called, as a start
            // exception carrying the gateway ID.
            this.stop();
            throw new FMSGatewayStartException(this, this.gatewayID, ex);
        }
    }
    
    @Override
    public void stopGateway() {
        // Status is set before teardown, so the property accessors refuse calls even if closing
        // the connection fails below.
        this.status = STOPPED;
        // A gateway that was never started has no manager and nothing to close.
        if (this.manager == null) {
            return;
        }
        try {
            // The listener must be detached before closeConnectionToFCS. That method nulls the
            // manager's handler, which would make the removal a no-op.
            this.manager.removeSOEventListener(this);
            this.manager.closeConnectionToFCS();
        }
        catch (Exception ex) {
            throw new FMSGatewayStopException(this, this.gatewayID, ex);
        }
    }
    
    private void loadProperties() {
        this.rtmpURL = this.properties.getProperty("rtmpurl");
        this.sharedObject = this.properties.getProperty("sharedobject");
    }
    
    /**
     * Outgoing ColdFusion events are answered with "ok" and are not passed on to the server.
     */
    @Override
    public String outgoingMessage(final CFEvent cfmsg) {
        return "ok";
    }
    
    protected String[] getListeners() {
        return this.listeners;
    }
    
    protected GatewayServices getGatewayServices() {
        return this.gatewayService;
    }
    
    @Override
    public void onSODataChange(final SyncInfo syncInfo) {
        final HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("name", syncInfo.getName());
        data.put("oldValue", FMS2CFTranslator.translate(syncInfo.getOldValue()));
        data.put("value", this.manager.getSharedObjValue(syncInfo.getName()));
        final CFEvent cfEvent = new CFEvent(this.gatewayID);
        cfEvent.setCfcMethod("onSync");
        cfEvent.setData(data);
        cfEvent.setGatewayType("FMS");
        cfEvent.setOriginatorID("");
        this.sendEvent(cfEvent);
    }
    
    private void sendEvent(final CFEvent event) {
        // The same CFEvent object is reused, with its CFC path overwritten before each addEvent.
        // An empty listener array queues nothing.
        final String[] listeners = this.getListeners();
        for (int i = 0; i < listeners.length; ++i) {
            event.setCfcPath(listeners[i]);
            this.getGatewayServices().addEvent(event);
        }
    }
    
    public void setSharedObjProperty(final String name, final Object value) {
        // The status check comes before manager is used, because manager stays null until the
        // first start.
        if (this.getStatus() != RUNNING) {
            throw new FMSGatewayNotRunningException(this, this.gatewayID);
        }
        this.manager.setSharedObjValue(name, value);
    }
    
    public Object getSharedObjProperty(final String name) {
        if (this.getStatus() != RUNNING) {
            throw new FMSGatewayNotRunningException(this, this.gatewayID);
        }
        final Object sharedObjValue = this.manager.getSharedObjValue(name);
        // A missing property is returned as "" rather than null; for example, reading a name that
        // was never set yields "".
        if (sharedObjValue == null) {
            return "";
        }
        return sharedObjValue;
    }
    
    /**
     * These nested exceptions take no message text of their own and expose their context in public
     * fields.
     */
    public static class FMSGatewayNotRunningException extends ApplicationException
    {
        public String gatewayid;
        private final FMSGateway gateway;
        
        public FMSGatewayNotRunningException(final FMSGateway gateway, final String gatewayid) {
            this.gateway = gateway;
            this.gatewayid = gatewayid;
        }
    }
    
    public static class FMSGatewayStopException extends ApplicationException
    {
        public String gatewayid;
        private final FMSGateway gateway;
        
        public FMSGatewayStopException(final FMSGateway gateway, final String gatewayid, final Throwable t) {
            super(t);
            this.gateway = gateway;
            this.gatewayid = gatewayid;
        }
    }
    
    public static class FMSGatewayStartException extends ApplicationException
    {
        public String gatewayid;
        private final FMSGateway gateway;
        
        public FMSGatewayStartException(final FMSGateway gateway, final String gatewayid, final Throwable t) {
            super(t);
            this.gateway = gateway;
            this.gatewayid = gatewayid;
        }
    }
    
    /**
     * Holds the raw values that failed the configuration check, which may be null.
     */
    public static class FMSGatewayInvalidConfigException extends ApplicationException
    {
        public String rtmpurl;
        public String sharedObject;
        private final FMSGateway gateway;
        
        public FMSGatewayInvalidConfigException(final FMSGateway gateway, final String rtmpurl, final String sharedObject) {
            this.gateway = gateway;
            this.rtmpurl = rtmpurl;
            this.sharedObject = sharedObject;
        }
    }
    
    public static class FMSGatewayInitializationException extends ApplicationException
    {
        public String gatewaytype;
        public String errorMessage;
        private final FMSGateway gateway;
        
        public FMSGatewayInitializationException(final FMSGateway gateway, final String gatewaytype, final Throwable t) {
            super(t);
            this.errorMessage = null;
            this.gateway = gateway;
            this.gatewaytype = gatewaytype;
        }
    }
}
