package coldfusion.server;

import coldfusion.cloud.CloudServiceProducer;
import coldfusion.cloud.config.AbstractCloudConfig;
import coldfusion.runtime.Struct;

/**
 * The cloud service for Amazon S3 storage.
 */
public interface S3Service {
    public CloudServiceProducer getServiceProducer();
    public AbstractCloudConfig getServiceConfig(Struct repoStruct);
}
