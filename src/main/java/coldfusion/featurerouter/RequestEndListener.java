package coldfusion.featurerouter;

import java.util.Map;

/**
 * Told by StandardServerEdition when a request ends, after the request's EFRContext is finished.
 */
public interface RequestEndListener {
	public void onRequestEnd(Map params);
}
