package coldfusion.server;

import coldfusion.cloud.CloudServiceProducer;
import coldfusion.cloud.config.AbstractCloudConfig;
import coldfusion.runtime.Struct;

/**
 * The cloud service for Amazon DynamoDB tables.
 */
public interface DynamoDBService {
    public CloudServiceProducer getDynamoDBProducer();
    public AbstractCloudConfig getDynamoDBConfig(Struct repoStruct);
}
