/*
 * Provides a producer for the service bus and builds its cloud configuration from a Struct
 * argument.
 */
package coldfusion.server;

import coldfusion.cloud.CloudServiceProducer;
import coldfusion.cloud.config.AbstractCloudConfig;
import coldfusion.runtime.Struct;

public interface ServiceBusService {
    public CloudServiceProducer getServiceBusProducer();
    public AbstractCloudConfig getServiceBusConfig(Struct repoStruct);
}
