/*
 * Keeps one VendorServiceFactory per cloud vendor in a static map shared by all callers. For AWS
 * or Azure with nothing registered, lookup creates the built-in factory and caches it, so later
 * lookups return that same instance. Both methods lock the class, so registration and lookup never
 * interleave.
 */
package coldfusion.cloud;

import coldfusion.cloud.aws.AWSServiceFactory;
import coldfusion.cloud.azure.AzureServiceFactory;

import java.util.HashMap;
import java.util.Map;

public class CloudVendorFactory {

    private static Map<CloudVendorName, VendorServiceFactory> vendorServiceFactoryMap = new HashMap<>();

    /**
     * Replaces whatever is stored for the vendor, including a cached built-in factory.
     */
    public static synchronized void registerServiceFactory(CloudVendorName cloudVendorName, VendorServiceFactory serviceFactory) {
        vendorServiceFactoryMap.put(cloudVendorName, serviceFactory);
    }

    // Returns the registered factory for the vendor, creating and caching the built-in one if none is registered.
    public static synchronized VendorServiceFactory  getCloudServiceFactory(CloudVendorName vendor){
        VendorServiceFactory serviceFactory = vendorServiceFactoryMap.get(vendor);
        if(serviceFactory == null){
            if(vendor.equals(CloudVendorName.AWS)){
                serviceFactory = new AWSServiceFactory() ;
            } else if (vendor.equals(CloudVendorName.AZURE)) {
                serviceFactory = new AzureServiceFactory() ;
            }
            vendorServiceFactoryMap.put(vendor, serviceFactory) ;
        }
        return serviceFactory;
    }
}
