/*
 * Returns the producer for an AWS cloud service, fetching it from the matching ServiceFactory
 * service on first request and caching it in the serviceProducerMap inherited from
 * VendorServiceFactory. Later requests for the same name reuse the cached producer.
 */
package coldfusion.cloud.aws;

import coldfusion.cloud.CloudServiceName;
import coldfusion.cloud.CloudServiceProducer;
import coldfusion.cloud.VendorServiceFactory;
import coldfusion.server.ServiceFactory;

import java.util.Optional;

public class AWSServiceFactory extends VendorServiceFactory {

    @Override
    public Optional<CloudServiceProducer> getCloudServiceProducer(CloudServiceName serviceName) {

        CloudServiceProducer producer = serviceProducerMap.get(serviceName);
        // On a cache miss, the name picks the ServiceFactory service that supplies the producer. A
        // name outside SQS, S3, SNS, DYNAMODB and LAMBDA leaves producer null, which ofNullable
        // returns as an empty Optional.
        if (producer == null) {
            if (CloudServiceName.SQS.equals(serviceName))
                producer = ServiceFactory.getSqsService().getSQSProducer();
            else if (CloudServiceName.S3.equals(serviceName))
                producer = ServiceFactory.getS3Service().getServiceProducer();
            else if (CloudServiceName.SNS.equals(serviceName))
                producer = ServiceFactory.getSnsService().getSNSProducer();
            else if(CloudServiceName.DYNAMODB.equals(serviceName)){
                producer = ServiceFactory.getDynamoDBService().getDynamoDBProducer();
            }
            else if(CloudServiceName.LAMBDA.equals(serviceName)){
                producer = ServiceFactory.getLambdaService(true).getLambdaProducer();
            }
            serviceProducerMap.put(serviceName, producer);
        }
        return Optional.ofNullable(producer);
    }
}
