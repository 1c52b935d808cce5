package coldfusion.featurerouter.handler.standard;

import coldfusion.featurerouter.EFRContext;
import coldfusion.featurerouter.FeatureNotAvailableException;
import coldfusion.featurerouter.edition.StandardServerEdition;
import coldfusion.featurerouter.handler.FeatureRouterHandler;

import java.util.Map;

/**
 * The handler for features without a configuration of their own in the standard edition. It
 * records the feature in the request's EFRContext and, when the feature's configuration sets
 * max_cf_threads, refuses the feature to a request that has more cfthreads than that.
 */
public class GenericStandardRouterHandler implements FeatureRouterHandler {

	public void handleRouterRequest(int featureCode, Map config, Map params) {
		EFRContext ctx = EFRContext.getThreadLocal();
		if (ctx == null) {
			ctx = new EFRContext();
			EFRContext.setThreadLocal(ctx);
		}
		ctx.featureUsed(featureCode);

		if (config != null) {
			Object limit = config.get(StandardServerEdition.max_cfThreads_key);
			if (limit != null && ctx.getCFThreadCount() > toInt(limit)) {
				throw new FeatureNotAvailableException(featureCode);
			}
		}
	}

	private static int toInt(Object value) {
		if (value instanceof Number) {
			return ((Number)value).intValue();
		}
		return Integer.parseInt(value.toString().trim());
	}
}
