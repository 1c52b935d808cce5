/*
 * Resolves a CloudService handle from a vendor credential and a service configuration. It rejects
 * null inputs, checks that the configured service accepts the credential's vendor, gets that
 * vendor's factory from CloudVendorFactory, asks it for the service's producer, and lets the
 * producer build the handle from both beans.
 */
package coldfusion.cloud;

import coldfusion.cloud.config.AbstractCloudConfig;
import coldfusion.cloud.exception.InvalidVendorOrServiceException;
import coldfusion.cloud.exception.ValidationException;
import coldfusion.util.RB;

import java.util.Objects;

// Singleton implemented as an ENUM.
public enum CloudServiceAgent {
	INSTANCE;
	CloudVendorFactory cloudVendorFactory = new CloudVendorFactory();
	public CloudService getCloudService(VendorCredential vendorCredential, AbstractCloudConfig serviceConfig) throws InvalidVendorOrServiceException{
		if(Objects.isNull(vendorCredential)){
			// Missing arguments raise ValidationException with a localized message, unlike the
			// vendor and service checks below.
			throw new ValidationException(RB.getString(CloudServiceAgent.class, "incorrectCredentialAlias"));
		} else if (Objects.isNull(serviceConfig)) {
			throw new ValidationException(RB.getString(CloudServiceAgent.class, "incorrectConfigAlias"));
		}
		CloudVendorName cloudVendorName = vendorCredential.vendorName();
		CloudServiceName cloudServiceName = serviceConfig.serviceName();
		if(vendorCredential.vendorName() == null || serviceConfig.serviceName() == null){
			throw new InvalidVendorOrServiceException("vendorName = " + vendorCredential.vendorName() + " and serviceName = " + serviceConfig.serviceName() + " both should be not null");
		}
		if(!cloudServiceName.isValidVendor(cloudVendorName)){
			throw new InvalidVendorOrServiceException("Service " + serviceConfig.serviceName().name() + " is invalid for vendor " + vendorCredential.vendorName().name());
		}
		VendorServiceFactory cloudServiceFactory = CloudVendorFactory.getCloudServiceFactory(cloudVendorName);
		// An empty Optional here means the vendor's factory has no producer for this service, and
		// it becomes an InvalidVendorOrServiceException.
		return cloudServiceFactory.getCloudServiceProducer(cloudServiceName)
				.orElseThrow(() -> new InvalidVendorOrServiceException("Service " + cloudServiceName.name() + " is not registered with vendor " + cloudVendorName.name()))
				.getServiceHandle(vendorCredential, serviceConfig);
	}

}
