package coldfusion.server;

import coldfusion.cloud.CloudServiceProducer;
import coldfusion.cloud.config.AbstractCloudConfig;
import coldfusion.runtime.Struct;

/**
 * The cloud service for Amazon SNS topics.
 */
public interface SnsService {
    public CloudServiceProducer getSNSProducer();
    public AbstractCloudConfig getSNSServiceConfig(Struct repoStruct);
}
