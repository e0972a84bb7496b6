/*
 * Defines the routing data source and the thread pool that runs the customer database jobs. The
 * dataSource bean builds the service's own database from spring.datasource properties and
 * registers it in DynamicDataSource's static map. It then gives the router that same map object as
 * its target set.
 */
package com.calvirio.intsmart.configuration;

import com.calvirio.intsmart.model.database.DynamicDataSource;

import javax.sql.DataSource;

import org.springframework.boot.autoconfigure.jdbc.DataSourceProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

@Configuration
public class DataSourceConfig {

    /**
     * Routes each thread to its data source; the default target is the service's own database
     * from spring.datasource.*.
     */
    @Bean(name = "dataSource")
    public DynamicDataSource dataSource(DataSourceProperties properties) {
        DataSource defaultDataSource = properties.initializeDataSourceBuilder().build();
        // Putting the default in the map before setTargetDataSources lets the key
        // "defaultDataSource" resolve to it, and so does a thread that names no key.
        DynamicDataSource.dataSourcesMap.put("defaultDataSource", defaultDataSource);
        DynamicDataSource dynamicDataSource = new DynamicDataSource();
        dynamicDataSource.setDefaultTargetDataSource(defaultDataSource);
        dynamicDataSource.setTargetDataSources(DynamicDataSource.dataSourcesMap);
        return dynamicDataSource;
    }

    /**
     * Runs the customer database queries, one job per store, handler.ThreadNum at a time.
     */
    @Bean(name = "databasePoolExecutor")
    public ThreadPoolTaskExecutor databasePoolExecutor(Environment environment) {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        // With handler.ThreadNum unset the pool has 8 threads; equal core and max sizes make it a
        // fixed-size pool.
        int threads = environment.getProperty("handler.ThreadNum", Integer.class, 8);
        executor.setCorePoolSize(threads);
        executor.setMaxPoolSize(threads);
        executor.setThreadNamePrefix("database-pool-");
        executor.initialize();
        return executor;
    }
}
