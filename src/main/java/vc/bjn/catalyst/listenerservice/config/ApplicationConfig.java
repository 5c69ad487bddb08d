/*
 * Locates the properties file from the config.file system property, falling back to
 * config.properties. That one file feeds both @Value placeholders and the Spring Environment, and
 * a missing file is tolerated. The class also provides the shared beans: a Jackson ObjectMapper
 * with Joda date support and a ConfigurationInfo instance. After injection it can raise several
 * HTTP client loggers to TRACE when log.http is true.
 */
package vc.bjn.catalyst.listenerservice.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.joda.JodaModule;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.annotation.PostConstruct;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.core.io.FileSystemResource;
import org.springframework.scheduling.annotation.EnableAsync;

import vc.bjn.catalyst.config.ObjectMapperConfigurer;
import vc.bjn.catalyst.listenerservice.wizard.model.ConfigurationInfo;

/**
 * Spring ApplicationConfig/context for the listener service
 */
@Configuration
@ComponentScan(value = { "vc.bjn.catalyst" })
// the settings also in the Environment, where conditions and Environment lookups (api.uri) read them
@PropertySource(value = "file:${" + ApplicationConfig.CONFIG_PROPERTY + ":" + ApplicationConfig.CONFIG_FILENAME + "}", ignoreResourceNotFound = true)
@EnableAsync
public class ApplicationConfig {

    // Name of the JVM system property that overrides the config file location, as in
    // -Dconfig.file=/path/x.properties.
    public static final String CONFIG_PROPERTY = "config.file";
    // Relative default, so it is resolved against the JVM working directory.
    public static final String CONFIG_FILENAME = "config.properties";

    // Falls back to false when log.http is absent, so HTTP wire logging stays off by default.
    @Value("${log.http:false}")
    private boolean enableHttpLogging;

    /**
     * Gets the configuration file for the Spring application context
     *
     * @return config file
     */
    public static File getActiveConfigFile() {
        // Uses the same property and default as the @PropertySource expression, so both read the
        // same file.
        return new File(System.getProperty(CONFIG_PROPERTY) != null ? System.getProperty(CONFIG_PROPERTY) : CONFIG_FILENAME);
    }

    /**
     * Creates an object mapper for transforming JSON into POJOs and vice versa
     *
     * @return object Mapper
     */
    @Bean
    public ObjectMapper objectMapper() {
        ObjectMapper objectMapper = new ObjectMapper();
        // Registers the Joda module so Joda date and time types can be converted to and from JSON,
        // before the shared configurer applies its settings.
        objectMapper.registerModule(new JodaModule());
        ObjectMapperConfigurer.configureObjectMapper(objectMapper);

        return objectMapper;
    }

    /**
     * properties for placeholder to be resolved
     *
     * @return {@link PropertySourcesPlaceholderConfigurer}
     */
    @Bean
    public static PropertySourcesPlaceholderConfigurer propertySourcesPlaceholderConfigurer() {
        // Declared static so Spring can create this post-processor before instantiating this
        // configuration class, which needs its @Value fields resolved.
        final PropertySourcesPlaceholderConfigurer configurer = new PropertySourcesPlaceholderConfigurer();
        configurer.setLocation(new FileSystemResource(getActiveConfigFile()));
        // With no file, placeholders that have defaults, such as log.http, still resolve;
        // placeholders without defaults cannot.
        configurer.setIgnoreResourceNotFound(true);
        return configurer;
    }

    // Runs after field injection, so enableHttpLogging already holds the configured value.
    @PostConstruct
    public void setHttpLogLevels() {
        if(enableHttpLogging) {
            final List<String> httpLoggerNames = Arrays.asList(
                    "org.apache.http.wire",
                    "org.apache.axis2.transport.http",
                    "org.apache.commons.httpclient",
                    "httpclient",
                    "org.apache.http.impl.execchain"
            );

            for(final String httpLoggerName : httpLoggerNames) {
                // log4j creates the logger if it does not exist yet, so the level applies even
                // before that library logs anything.
                Logger.getLogger(httpLoggerName).setLevel(Level.TRACE);
            }
        }
    }

    // The bean name comes from the method name, getWorkingConfiguration.
    @Bean
    public ConfigurationInfo getWorkingConfiguration(){return new ConfigurationInfo();}
}
