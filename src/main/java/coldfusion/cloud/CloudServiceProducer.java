package coldfusion.cloud;

import coldfusion.cloud.config.AbstractCloudConfig;
import coldfusion.cloud.util.CloudDeserializationUtil;
import coldfusion.runtime.Struct;

/**
 * Produces a service handle for a vendor credential and a service configuration.
 * The typed overload converts both beans to structs and delegates to the struct overload,
 * which returns null unless an implementation overrides it.
 */
public interface CloudServiceProducer<V extends VendorCredential, C extends AbstractCloudConfig> {
	/**
	 * An implementation must override one of the two overloads; otherwise every handle is null.
	 */
	default CloudService getServiceHandle(Struct vendorCredential,Struct serviceConfig){
		return null;
	}
	/**
	 * Overriding this typed overload skips the bean-to-struct conversion.
	 */
	default CloudService getServiceHandle(V vendorCredential, C serviceConfig){
		return getServiceHandle(CloudDeserializationUtil.INSTANCE.beanToStruct(vendorCredential), CloudDeserializationUtil.INSTANCE.beanToStruct(serviceConfig));
	}
}
