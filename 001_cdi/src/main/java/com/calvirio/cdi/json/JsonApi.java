/*
 * Abstraction over JSON writing and parsing. Every method declares Exception, so callers must
 * handle write and parse failures.
 */
package com.calvirio.cdi.json;

import java.util.Map;

public interface JsonApi {

    String toJson(Object object) throws Exception;

    String toJsonString(Object object) throws Exception;

    String toJson(Object object, boolean format) throws Exception;

    Map<String, Object> parseToMap(String json) throws Exception;

    <T> T toBean(String json, Class<T> type) throws Exception;

}
