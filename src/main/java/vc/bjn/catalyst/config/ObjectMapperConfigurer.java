package vc.bjn.catalyst.config;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.ser.impl.SimpleFilterProvider;

import vc.bjn.catalyst.common.marshal.AdminOnlyPropertyFilter;

/**
 * The JSON settings shared by everything that reads or writes the API's and the commands' JSON.
 */
public class ObjectMapperConfigurer {

    private ObjectMapperConfigurer() {
    }

    /**
     * Dates as ISO-8601 text, properties the class does not know are skipped (a newer server may
     * send more), a result without properties is written as {}, and {@link AdminOnlyPropertyFilter}
     * serves classes annotated with its filter id.
     */
    public static ObjectMapper configureObjectMapper(ObjectMapper objectMapper) {
        objectMapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
        objectMapper.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
        objectMapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        // Without this provider, writing a class annotated with the filter id fails because no
        // filter is found.
        objectMapper.setFilterProvider(new SimpleFilterProvider()
                .addFilter(AdminOnlyPropertyFilter.FILTER_ID, new AdminOnlyPropertyFilter()));
        // Changes and returns the same mapper, so it can wrap new ObjectMapper() directly.
        return objectMapper;
    }
}
