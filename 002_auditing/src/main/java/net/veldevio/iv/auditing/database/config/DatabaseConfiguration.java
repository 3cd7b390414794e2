/*
 * Defines the application's DataSource bean, whose connection settings are bound from properties
 * prefixed io.auditing.datasource, and turns on scheduled task support.
 */
package net.veldevio.iv.auditing.database.config;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.jdbc.DataSourceBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;

@Configuration
@EnableScheduling
public class DatabaseConfiguration {

    private static final Logger log = LoggerFactory.getLogger(DatabaseConfiguration.class);

    @Bean
    @ConfigurationProperties(prefix = "io.auditing.datasource")
    public DataSource dataSource() {
        log.debug("::dataSource -- initiated");
        // The builder gives an unconfigured DataSource; Spring fills its url, credentials and
        // similar settings from the prefixed properties after this method returns.
        return DataSourceBuilder.create().build();
    }
}
