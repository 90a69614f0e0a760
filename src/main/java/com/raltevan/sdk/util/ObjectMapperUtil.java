/*
 * Converts beans to and from JSON with one shared, statically built Jackson ObjectMapper, and
 * wraps every Jackson failure in ServiceCallException so callers handle one checked error type.
 */
package com.raltevan.sdk.util;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.raltevan.sdk.exception.ServiceCallException;

import java.io.IOException;

/**
 * JSON mapping of the request and response beans. Properties are the beans' fields (their bean
 * names); properties a bean does not name are ignored; byte[] travels as base64.
 */
public class ObjectMapperUtil {

    /**
     * Turning every accessor off and then fields on makes private fields the properties even
     * without getters, so getter-less beans such as Request still serialize; unknown JSON keys and
     * field-less beans do not fail.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE)
            .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

    public static byte[] convertObjectToJSONByteArray(Object object) throws ServiceCallException {
        try {
            return MAPPER.writeValueAsBytes(object);
        } catch (JsonProcessingException e) {
            // getOriginalMessage gives Jackson's message without the location details it appends.
            throw new ServiceCallException(e.getOriginalMessage());
        }
    }

    public static String convertObjectToJSONString(Object object) throws ServiceCallException {
        try {
            return MAPPER.writeValueAsString(object);
        } catch (JsonProcessingException e) {
            throw new ServiceCallException(e.getOriginalMessage());
        }
    }

    /** Reads the JSON into a new object of the target's class and returns it. */
    public static Object convertJSONToObject(byte[] json, Object target) throws ServiceCallException {
        // A null or empty body is rejected before Jackson is called, so callers get one fixed
        // message.
        if (json == null || json.length == 0) {
            throw new ServiceCallException("No data received");
        }
        try {
            // Only target's class is used; target itself is left untouched, and the caller casts
            // the result back.
            return MAPPER.readValue(json, target.getClass());
        } catch (IOException e) {
            throw new ServiceCallException(e.getMessage());
        }
    }
}
