/*
 * Jackson-backed JsonApi registered as a Spring component, built on two static mappers.
 * objectMapper drives toJson, parseToMap and toBean. controllerObjectMapper sets only read options
 * and is used solely by toJsonString.
 */
package com.calvirio.cdi.json;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.json.JsonReadFeature;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class JacksonJsonApi implements JsonApi {

    private static ObjectMapper objectMapper =
            new ObjectMapper()
                    .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                    .configure(SerializationFeature.INDENT_OUTPUT, true)
                    .configure(SerializationFeature.WRITE_NULL_MAP_VALUES, true)
                    .configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, true)
                    .configure(JsonParser.Feature.ALLOW_COMMENTS, true)
                    .configure(JsonReadFeature.ALLOW_UNESCAPED_CONTROL_CHARS.mappedFeature(), true)
                    // 序列化时, 不输出NULL字段
                    .setSerializationInclusion(JsonInclude.Include.NON_NULL)
                    .configure(MapperFeature.DEFAULT_VIEW_INCLUSION, false);
    /**
     * Only read leniency is configured here, so toJsonString output is compact and includes null
     * fields.
     */
    private static ObjectMapper controllerObjectMapper =
            new ObjectMapper()
                    .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                    .configure(JsonParser.Feature.ALLOW_COMMENTS, true)
                    .configure(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS, true);


    @Override
    public String toJson(Object object) throws Exception {
        return objectMapper.writeValueAsString(object);
    }

    @Override
    public String toJsonString(Object object) throws Exception {
        return controllerObjectMapper.writeValueAsString(object);
    }

    @Override
    public String toJson(Object object, boolean format) throws Exception {
        if (format) {
            // INDENT_OUTPUT is already on for objectMapper, so the plain branch also produces
            // indented text.
            return objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(object);
        }
        else {
            return objectMapper.writeValueAsString(object);
        }
    }

    @Override
    public Map<String, Object> parseToMap(String json) throws Exception {
        // A LinkedHashMap keeps the top-level keys in document order.
        return objectMapper.readValue(json, new TypeReference<LinkedHashMap<String, Object>>(){});
    }

    @Override
    public <T> T toBean(String json, Class<T> type) throws Exception {
        // Properties in json with no matching field on type are ignored rather than failing.
        return objectMapper.readValue(json, type);
    }

}
