package coldfusion.eventgateway;

/**
 * Marks the object a gateway hands to pages through GetGatewayHelper; its public methods are
 * the gateway-specific calls a page may make.
 */
public interface GatewayHelper
{
}
