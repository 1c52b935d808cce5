package coldfusion.featurerouter.handler.standard;

import coldfusion.featurerouter.edition.StandardServerEdition;
import coldfusion.featurerouter.handler.AbstractCFThreadHandler;

/**
 * The standard edition runs at most max_cfthreads_per_request cfthreads of one request at a time;
 * further ones wait for a running one to end.
 */
public class StandardCFThreadHandler extends AbstractCFThreadHandler {

	protected int getMaxTasksPerRequest() {
		return StandardServerEdition.max_cfthreads_per_request.intValue();
	}
}
