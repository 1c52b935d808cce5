// Stand-in for the document assembly (DDX) API (not available from a registry): the result documents of an assembly, and the failure of each result that failed, by result name.
package com.adobe.service.ddxm.client;

import java.util.LinkedHashMap;
import java.util.Map;

public class Output {

    private final Map<String, Object> documents = new LinkedHashMap<String, Object>();
    private final Map<String, Throwable> throwables = new LinkedHashMap<String, Throwable>();

    public Map<String, Object> getDocuments() {
        return documents;
    }

    public Map<String, Throwable> getThrowables() {
        return throwables;
    }
}
