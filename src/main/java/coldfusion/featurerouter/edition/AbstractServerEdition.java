package coldfusion.featurerouter.edition;

import coldfusion.featurerouter.EFRConstants;

/**
 * What every edition shares: its name, and which feature codes are event gateway features
 * (send_gateway_message up to directory_watcher_gateway).
 */
public abstract class AbstractServerEdition implements ServerEdition {

	private final String editionName;

	protected AbstractServerEdition(String editionName) {
		this.editionName = editionName;
	}

	public String getEditionName() {
		return editionName;
	}

	public boolean isGatewayFeature(int featureCode) {
		return featureCode >= EFRConstants.send_gateway_message.intValue()
				&& featureCode <= EFRConstants.directory_watcher_gateway.intValue();
	}

	/**
	 * An edition that limits its simultaneous cfthreads limits the service bus worker pool to the
	 * same count; a negative limit means none.
	 */
	public int getPoolSizeLimitForAzureServiceBus() {
		int limit = getMaxSimultaneousCFThreads();
		return limit < 0 ? Integer.MAX_VALUE : limit;
	}

	public String toString() {
		return editionName;
	}
}
