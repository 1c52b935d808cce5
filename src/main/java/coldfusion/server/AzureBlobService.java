package coldfusion.server;

import coldfusion.cloud.CloudServiceProducer;
import coldfusion.cloud.config.AbstractCloudConfig;
import coldfusion.runtime.Struct;

/**
 * The cloud service for Azure Blob storage.
 */
public interface AzureBlobService {
    public CloudServiceProducer getServiceProducer();
    public AbstractCloudConfig getServiceConfig(Struct repoStruct);
}
