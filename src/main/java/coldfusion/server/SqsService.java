package coldfusion.server;

import coldfusion.cloud.CloudServiceProducer;
import coldfusion.cloud.config.AbstractCloudConfig;
import coldfusion.runtime.Struct;

/**
 * The cloud service for Amazon SQS queues.
 */
public interface SqsService {
    public CloudServiceProducer getSQSProducer();
    public AbstractCloudConfig getSQSServiceConfig(Struct repoStruct);
}
