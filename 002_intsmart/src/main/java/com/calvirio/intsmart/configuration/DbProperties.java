package com.calvirio.intsmart.configuration;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Pool settings of the customer databases' Druid pools (db.pool.* in application.properties).
 */
@Data
@Component
@ConfigurationProperties(prefix = "db.pool")
public class DbProperties {
    private int initialSize = 1;
    private int minIdle = 1;
    private int maxActive = 8;
    /**
     * Milliseconds to wait for a connection.
     */
    private long maxWait = 60000;
}
