/*
 * The Azure counterpart of the AWS factory: it resolves and caches producers for SERVICE_BUS and
 * AZURE_BLOB through ServiceFactory and returns an empty Optional for any other name.
 */
package coldfusion.cloud.azure;

import coldfusion.cloud.CloudServiceName;
import coldfusion.cloud.CloudServiceProducer;
import coldfusion.cloud.VendorServiceFactory;
import coldfusion.server.ServiceFactory;

import java.util.Optional;

public class AzureServiceFactory extends VendorServiceFactory {

    @Override
    public Optional<CloudServiceProducer> getCloudServiceProducer(CloudServiceName serviceName) {

        CloudServiceProducer producer = serviceProducerMap.get(serviceName);
        if (producer == null) {
            if (CloudServiceName.SERVICE_BUS.equals(serviceName))
                producer = ServiceFactory.getServiceBusService().getServiceBusProducer();
            else if(CloudServiceName.AZURE_BLOB.equals(serviceName)){
                producer = ServiceFactory.getAzureBlobService().getServiceProducer();
            }
            serviceProducerMap.put(serviceName, producer);
        }
        return Optional.ofNullable(producer);
    }
}
