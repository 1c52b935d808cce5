package coldfusion.eventgateway.fms;

import coldfusion.eventgateway.GatewayHelper;

/**
 * What GetGatewayHelper returns for an FMS gateway: read and write properties of the gateway's
 * shared object.
 */
public class FMSGatewayHelper implements GatewayHelper
{
    private final FMSGateway gateway;

    public FMSGatewayHelper(FMSGateway gateway)
    {
        this.gateway = gateway;
    }

    public void setProperty(String name, Object value)
    {
        gateway.setSharedObjProperty(name, value);
    }

    public Object getProperty(String name)
    {
        return gateway.getSharedObjProperty(name);
    }
}
