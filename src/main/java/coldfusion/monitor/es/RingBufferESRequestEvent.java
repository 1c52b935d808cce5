/*
 * Wraps the data of one monitoring event, either a RequestData or a NonRequestData, and turns it
 * into an Elasticsearch IndexRequest. The data is serialized to JSON by JSONConverter and indexed
 * under type "request" or "non-request". The index name is built from the current local date, so
 * each day's events go to their own index. Both conversion methods overwrite the same request
 * field, and the matching data setter must be called before each one.
 */
package coldfusion.monitor.es;

import java.time.LocalDate;

import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.common.xcontent.XContentType;

public class RingBufferESRequestEvent {
	private IndexRequest request;
	private RequestData requestData;
	private NonRequestData nonRequestData;
	
	public NonRequestData getNonRequestData() {
		return nonRequestData;
	}

	public void setNonRequestData(NonRequestData nonRequestData) {
		this.nonRequestData = nonRequestData;
	}

	public RequestData getRequestData() {
		return requestData;
	}

	public void setRequestData(RequestData requestData) {
		this.requestData = requestData;
	}

	public IndexRequest getRequest() {
		return request;
	}

	public void setRequest(IndexRequest request) {
		this.request = request;
	}

	public void converReqestDataToIndexRequest() {
		String json = JSONConverter.toJson(getRequestData());
		this.request = new IndexRequest(getLatestRequestIndex(), "request").source(json, XContentType.JSON);
	}

	public void converNonReqestDataToIndexRequest() {
		String json = JSONConverter.toJson(getNonRequestData());
		this.request = new IndexRequest(getLatestRequestIndex(), "non-request").source(json, XContentType.JSON);
	}

	private String getLatestRequestIndex() {
		// Uses the JVM's default time zone. LocalDate.toString gives yyyy-MM-dd, so the index is
		// "request-data-" followed by that date.
		LocalDate date = LocalDate.now();
		return "request-data-" + date.toString();
	}

}
