package coldfusion.featurerouter.handler.enterprise;

import coldfusion.featurerouter.handler.AbstractCFThreadHandler;

/**
 * The enterprise edition starts every cfthread at once, with no per-request limit.
 */
public class EnterpriseCFThreadHandler extends AbstractCFThreadHandler {

	protected int getMaxTasksPerRequest() {
		return -1;
	}
}
