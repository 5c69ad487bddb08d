/*
 * Checks that AdminOnlyPropertyFilter, reached through the mapper ObjectMapperConfigurer sets up,
 * writes properties marked with its filter id only when the static is-admin provider answers true.
 * The provider is shared static state, so it is cleared after each test.
 */
package vc.bjn.catalyst.config;

import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.After;
import org.junit.Test;

import vc.bjn.catalyst.common.marshal.AdminOnlyPropertyFilter;

public class AdminOnlyPropertyFilterTest {

    /**
     * Both the class and the secret field carry the filter id; name is written in every case,
     * secret only for an admin.
     */
    @JsonFilter(AdminOnlyPropertyFilter.FILTER_ID)
    public static class Account {
        public String name = "acme";

        @JsonFilter(AdminOnlyPropertyFilter.FILTER_ID)
        public String secret = "hush";
    }

    private final ObjectMapper mapper = ObjectMapperConfigurer.configureObjectMapper(new ObjectMapper());

    @After
    public void forgetProvider() {
        // Without this reset, a later test would still see this test's provider.
        AdminOnlyPropertyFilter.setIsCurrentUserAnAdminProvider(null);
    }

    @Test
    public void adminOnlyPropertiesAreWrittenForAdminsAlone() throws Exception {
        // With no provider set, the secret is left out, as for a non-admin.
        assertEquals("{\"name\":\"acme\"}", mapper.writeValueAsString(new Account()));

        AdminOnlyPropertyFilter.setIsCurrentUserAnAdminProvider(() -> false);
        assertEquals("{\"name\":\"acme\"}", mapper.writeValueAsString(new Account()));

        AdminOnlyPropertyFilter.setIsCurrentUserAnAdminProvider(() -> true);
        assertEquals("{\"name\":\"acme\",\"secret\":\"hush\"}", mapper.writeValueAsString(new Account()));
    }
}
