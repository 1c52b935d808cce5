package coldfusion.server;

import coldfusion.cloud.CloudServiceProducer;
import coldfusion.cloud.config.AbstractCloudConfig;
import coldfusion.runtime.Struct;

/**
 * The cloud service for AWS Lambda functions.
 */
public interface LambdaService {
    public CloudServiceProducer getLambdaProducer();
    public AbstractCloudConfig getLambdaServiceConfig(Struct repoStruct);
}
