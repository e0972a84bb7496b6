/*
 * Parses JSON into the given type with one shared Jackson ObjectMapper; malformed input throws
 * IOException.
 */
package com.calvirio.cdi.util;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public class JsonUtils {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static <T> T readJson(String json, Class<T> type) throws IOException {
        return MAPPER.readValue(json, type);
    }
}
