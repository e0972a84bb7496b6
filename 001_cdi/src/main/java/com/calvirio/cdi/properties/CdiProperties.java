/*
 * Holds a configuration tree as plain mutable beans. A top-level object carries one block of
 * system-wide settings and a list of tasks. Each task nests its server URLs, one datasource, its
 * stores, field mappings and a conversion block. Lombok's @Data gives every class getters,
 * setters, equals, hashCode and toString, so nothing here checks or derives values, and callers
 * read fields exactly as stored. Certificate entries are reached only through certificateMap, by a
 * string key.
 */
package com.calvirio.cdi.properties;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class CdiProperties {
    /**
     * One block of system-wide settings sits beside the per-task list below, and both stay null
     * until a setter fills them.
     */
    private CdiSystem cdiSystem;
    private List<Task> task;

    @Data
    public static class CdiSystem {
        private String locale;
        private String timeZone;
        private String charset;
        /**
         * Primitive fields like this switch and the counts below read false or 0 when never set,
         * while the Integer ports stay null, so callers can tell a missing port from zero but not
         * a missing count.
         */
        private boolean cdiFtpSwitch;
        private String cdiFtpHost;
        private Integer cdiFtpPort;
        private String cdiFtpPassword;
        private int senderWorkerNum;
        private int maxNumPerPost;
        private int dataFileKeepingDays;
        private int logFileKeepingDays;
        private int backupFileKeepingDays;
        private Map<String,Certificate> certificateMap;
        private int timeout;
        private Integer ftpServerPort;
        private String ftpServerHost;
        private Integer sftpServerPort;
        private String sftpServerHost;
        private boolean configFileBackup;
        private String publicNetworkIp;
        private String localIp;
    }

    @Data
    public static class ServerUrl {
        private String integrationUrl;
        private String callbackUrl;
        /**
         * As a Boolean wrapper this can be null, true or false, and Lombok names its getter
         * getUseCertificate rather than isUseCertificate.
         */
        private Boolean useCertificate;
    }

    @Data
    public static class convert {
        private boolean convertSwitch;
        private String unitField;
        private List<String> convertFields;
    }

    @Data
    public static class Field {
        private String customer;
        private String calvirio;
        private String dateFormat;
        /**
         * Both positions are nullable Integers, so a Field that never sets them holds null rather
         * than 0.
         */
        private Integer startPosition;
        private Integer endPosition;
    }

    @Data
    public static class Store {
        private String customerCode;
        private String storeCode;
        private String calvirioStoreCode;
        /**
         * One store can list several integration URLs as an array, which stays null, not empty,
         * when unset.
         */
        private String[] integrationUrl;
    }

    @Data
    public static class Certificate {
        private String customerCode;
        private String certificateName;
        private String keyPass;
        private String storePass;
    }


    @Data
    public static class Datasource {
        private Integer ftpClientPort;
        private String ftpClientHost;
        private String ftpClientPath;
        private String ftpClientUsername;
        private String ftpClientPassword;
        private Integer sftpClientPort;
        private String sftpClientHost;
        private String sftpClientPath;
        private String sftpClientUsername;
        private String sftpClientPassword;
        private String ftpServerPassword;
        private String sftpServerPassword;
        private String downloadAddress;
        private String databaseType;
        private String databaseDriver;
        private String connectMethod;
        private String databaseUrl;
        private String databaseIp;
        private String databasePort;
        private String databaseName;
        private String databaseUsername;
        private String databasePassword;
        private String databaseSql;
        private String databaseFilePath;
        private String databaseSqlCondition;
        private String databaseLimit;
        private String localDir;
        private String customFileSplit;
        private String filePrefix;
        private String fileExtension;
        private Integer skipFirstLine;
        private String filePattern;
        private Integer fileGetType;
        private String fileFirstRow;
        private Integer fileColumnNum;
        private String fileCharset;
    }

    @Data
    public static class Task {
        private String taskName;
        private String serverMode;
        private String cdiMode;
        private String integrationMode;
        private List<ServerUrl> serverUrls;
        private String datasourceType;
        private Datasource datasource;
        private List<Store> stores;
        private List<Field> fields;
        private convert convert;
        private String fieldMap;
        private String customerTag;
        private String mvel;
        private String dayOrCycle;
        private String executeCycle;
        private String startIntegrationTime;
        private String endIntegrationTime;
        private String heartBeatSendTime;
        /**
         * Being primitive, this gets an isIntegrationStatus() getter from Lombok and reads false
         * until set.
         */
        private boolean integrationStatus;
        private String itemLevel;
    }
}
