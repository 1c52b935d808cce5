/*
 * Owns one client connection to a Flash Media Server and one remote shared object on it,
 * translating values between ColdFusion and server form on every read and write. connetToFCS must
 * run before any read, write or listener call, because it creates the connection, the shared
 * object and the event handler. closeConnectionToFCS discards all three. Listeners are held by the
 * SOEventHandler, which is registered as the shared object's sink.
 */
package coldfusion.eventgateway.fms;

import coldfusion.runtime.ApplicationException;

import com.macromedia.fcs.client.NetConnection;
import com.macromedia.fcs.client.SharedObject;

public class FMSManager
{
    NetConnection nc;
    SharedObject so;
    SOEventHandler soHandler;
    String serverUrl;
    String sharedObjName;
    
    public FMSManager(final String serverUrl, final String sharedObjName) {
        this.soHandler = null;
        this.serverUrl = serverUrl;
        this.sharedObjName = sharedObjName;
    }
    
    public void connetToFCS() throws Exception {
        this.nc = new NetConnection();
        this.nc.connect(this.serverUrl);
        // The shared object is obtained from the connection's URI before the connected check. It
        // is connected only after the sink is registered, so the handler is in place when it
        // connects.
        this.so = SharedObject.getRemote(this.sharedObjName, this.nc.getURI(), SharedObject.ON_SERVER_ONLY);
        // Give the connection time to establish before checking it.
        Thread.sleep(3000L);
        if (!this.nc.isConnected()) {
            // If the connection is still down after the wait, it fails with the URL and no handler
            // is created.
            throw new FMSGatewayConnectionException(this, this.serverUrl);
        }
        this.soHandler = new SOEventHandler(this.so);
        this.so.registerSink(this.soHandler);
        this.so.connect(this.nc);
    }
    
    public void setSharedObjValue(final String name, final Object value) {
        this.so.setProperty(name, CF2FMSTranslator.translate(value));
    }
    
    public Object getSharedObjValue(final String name) {
        return FMS2CFTranslator.translate(this.so.getProperty(name));
    }
    
    /**
     * Nulling the handler here makes later add and remove listener calls return without effect.
     */
    public void closeConnectionToFCS() throws Exception {
        this.so.close();
        this.nc.close();
        this.nc = null;
        this.so = null;
        this.soHandler = null;
    }
    
    public void addSOEventListener(final SOEventListener soListener) {
        // Before connecting, or after closing, the listener is dropped without any error.
        if (this.soHandler == null) {
            return;
        }
        this.soHandler.addSOListener(soListener);
    }
    
    public void removeSOEventListener(final SOEventListener soListener) {
        if (this.soHandler == null) {
            return;
        }
        this.soHandler.removeSOListener(soListener);
        // The sink is unregistered once its last listener is removed, and only while the shared object still exists.
        if (this.so != null && !this.soHandler.hasListeners()) {
            this.so.unregisterSink(this.soHandler);
        }
    }
    
    public static class FMSGatewayConnectionException extends ApplicationException
    {
        public String rtmpurl;
        private final FMSManager manager;
        
        public FMSGatewayConnectionException(final FMSManager manager, final String rtmpurl) {
            this.manager = manager;
            this.rtmpurl = rtmpurl;
        }
    }
}
