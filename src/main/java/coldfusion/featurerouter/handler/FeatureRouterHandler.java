package coldfusion.featurerouter.handler;

import java.util.Map;

/**
 * Handles one edition-gated feature request once the edition has allowed it. config is the
 * feature's entry in the edition's configuration (null when it has none); params come from the
 * caller of FeatureRouter.allowFeature and may be null.
 */
public interface FeatureRouterHandler {
	public void handleRouterRequest(int featureCode, Map config, Map params);
}
