/*
 * Exposes one Axis2 ConfigurationContext bean, built with null repository and config paths so
 * Axis2 applies its own defaults.
 */
package vc.bjn.catalyst.listenerservice.config;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.ConfigurationContextFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class AxisConfig {

    @Bean
    public ConfigurationContext createAxisConfigurationContext() throws AxisFault {
        // An AxisFault here fails application context startup.
        return ConfigurationContextFactory.createConfigurationContextFromFileSystem(null, null);
    }
}
