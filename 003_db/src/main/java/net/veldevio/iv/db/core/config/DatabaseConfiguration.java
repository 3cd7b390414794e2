/*
 * Declares the JPA datasource and scanning setup. Entities are looked up only in the entity
 * package, while components are scanned across all of net.veldevio.iv. Scheduling is enabled so
 * @Scheduled methods in scanned beans will run.
 */
package net.veldevio.iv.db.core.config;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.jdbc.DataSourceBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;

@Configuration
@EntityScan("net.veldevio.iv.db.entity")
@ComponentScan(basePackages = "net.veldevio.iv")
@EnableScheduling
public class DatabaseConfiguration {

    private static final Logger log = LoggerFactory.getLogger(DatabaseConfiguration.class);

    @Bean
    @ConfigurationProperties(prefix = "iv.db.datasource")
    public DataSource dataSource() {
        log.debug("::dataSource -- initiated");
        return DataSourceBuilder.create().build();
    }
}
