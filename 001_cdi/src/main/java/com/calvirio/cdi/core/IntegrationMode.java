/*
 * Maps mode strings used in configuration, such as "client.ftp", to constants. getIntegrationMode
 * compares names ignoring case, so "CLIENT.FTP" also matches, and returns null for an unknown or
 * null name.
 */
package com.calvirio.cdi.core;

public enum IntegrationMode {
    SERVER_FTP("server.ftp", 0),
    SERVER_HTTP("server.http", 1),
    CLIENT_DATABASE("client.database", 2),
    CLIENT_FTP("client.ftp", 3),
    CLIENT_LOCAL("client.local", 4),
    CLIENT_HTTP("client.http", 5),
    CUSTOM_SERVER("custom.server", 5),
    CUSTOM_CLIENT("custom.client", 6),
    CUSTOM_ALL("custom.all", 7),
    CLIENT_API("client.api", 8),
    CLIENT_SFTP("client.sftp", 9),
    SERVER_SFTP("server.sftp", 10);


    private String modeName;

    public String getName() {
        return modeName;
    }

    IntegrationMode(String modeName, int modeNum) {
        this.modeName = modeName;
    }

    public static IntegrationMode getIntegrationMode(String modeName) {

        for (IntegrationMode mode : IntegrationMode.values()) {
            if (mode.getName().equalsIgnoreCase(modeName)) {
                return mode;
            }
        }
        return null;
    }
}
