package com.calvirio.intsmart.model.database;

import com.alibaba.druid.pool.DruidDataSource;
import com.calvirio.intsmart.configuration.DbProperties;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;

/**
 * Routes the mappers of a thread to the data source it names: a task's customer database, or
 * "defaultDataSource", the service's own database, which is also used when none is named.
 */
public class DynamicDataSource extends AbstractRoutingDataSource {

    /**
     * Data sources by key: "defaultDataSource" and one per client.database task.
     */
    public static final Map<Object, Object> dataSourcesMap = new ConcurrentHashMap<>();

    private static final ThreadLocal<String> CURRENT = new ThreadLocal<>();

    public static void setDataSource(String key) {
        CURRENT.set(key);
    }

    public static void clear() {
        CURRENT.remove();
    }

    @Override
    protected Object determineCurrentLookupKey() {
        return CURRENT.get();
    }

    /**
     * Applies the database type and the pool settings to a customer database's pool.
     */
    public static void setProperties(DruidDataSource dataSource, String databaseType, DbProperties dbProperties) {
        dataSource.setDbType(databaseType);
        dataSource.setInitialSize(dbProperties.getInitialSize());
        dataSource.setMinIdle(dbProperties.getMinIdle());
        dataSource.setMaxActive(dbProperties.getMaxActive());
        dataSource.setMaxWait(dbProperties.getMaxWait());
    }
}
