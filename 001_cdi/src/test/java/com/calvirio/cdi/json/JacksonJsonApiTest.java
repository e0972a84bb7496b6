/*
 * Checks the Jackson-backed JsonApi: toJsonString keeps null entries, while toJson drops them and,
 * given false, leaves out integrationUrl. parseToMap keeps key order and accepts a comment, and
 * toBean ignores unknown properties.
 */
package com.calvirio.cdi.json;

import com.calvirio.cdi.entity.StoreInfo;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class JacksonJsonApiTest {

    private final JsonApi jsonApi = new JacksonJsonApi();

    @Test
    void fiveCalls() throws Exception {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("a", 1);
        map.put("b", null);
        assertEquals("{\"a\":1,\"b\":null}", jsonApi.toJsonString(map));
        assertFalse(jsonApi.toJson(map).contains("\"b\""));
        StoreInfo store = new StoreInfo("S1", "C1");
        assertFalse(jsonApi.toJson(store, false).contains("integrationUrl"));
        assertEquals(List.of("z", "a", "m"), List.copyOf(jsonApi.parseToMap("{\"z\":1,/* note */\"a\":2,\"m\":3}").keySet()));
        StoreInfo read = jsonApi.toBean("{\"storeCode\":\"S1\",\"customerStoreCode\":\"C1\",\"unknown\":true}", StoreInfo.class);
        // The parsed bean equals one built from the same two codes.
        assertEquals(store, read);
    }
}
