package coldfusion.featurerouter;

import coldfusion.runtime.ApplicationException;

/**
 * Thrown when the current server edition does not allow a feature. The message names the feature
 * through EFRConstants.getFeatureName.
 */
public class FeatureNotAvailableException extends ApplicationException {
	public int featureCode;
	public String featureName;

	public FeatureNotAvailableException(int featureCode) {
		this.featureCode = featureCode;
		this.featureName = EFRConstants.getFeatureName(featureCode);
	}
}
