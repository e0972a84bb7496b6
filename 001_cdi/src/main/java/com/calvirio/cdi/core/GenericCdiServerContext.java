/*
 * Builds and keeps the runtime configuration of the integration system from a CdiProperties
 * snapshot. It copies the settings into itself, fills defaults, and indexes each task's fields,
 * stores, server URLs and server passwords into maps keyed by task name. The constructor does the
 * full build: it creates data directories under integration.home, writes the FTP and SFTP user
 * properties files, builds the HTTP clients and starts the ServerSender. reload later refreshes
 * either the system settings or one task's entries, and reloadCerClientWrapMap rebuilds the
 * certificate clients of one customer. reload only puts into and removes from maps the constructor
 * created, so it must not run before construction finishes.
 */
package com.calvirio.cdi.core;

import com.calvirio.cdi.common.GetStoreCodeTypeEnum;
import com.calvirio.cdi.common.ReloadTypeEnum;
import com.calvirio.cdi.properties.CdiProperties;
import com.calvirio.cdi.service.CdiService;
import com.calvirio.cdi.service.StoreService;
import com.calvirio.cdi.sftp.UserManager;
import com.calvirio.cdi.util.AESUtils;
import com.calvirio.cdi.util.OkHttpClientWrap;
import com.calvirio.cdi.util.OkHttpsCertClientWrap;
import com.calvirio.cdi.util.OkHttpsClientWrap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.Data;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.BeanUtils;

/**
 * CDI运行时上下文
 *
 */
@Data
public class GenericCdiServerContext extends CdiProperties {

    private static final Logger log = LogManager.getLogger(GenericCdiServerContext.class);
    /**
     * 根目录
     */
    private File rootDir;
    /**
     * MSG消息文件根目录
     */
    private File msgFileDir;
    /**
     * 文本消息根目录
     */
    private File msgDir;
    /**
     * 会话文件目录
     */
    private File temporaryDir;
    /**
     * 日志文件目录
     */
    private File logDir;
    /**
     * 发送后文件备份目录
     */
    private File backupDir;
    /**
     * 用户上传数据备份目录
     */
    private File uploadDir;
    /**
     * 用户下载数据暂存目录
     */
    private File downloadDir;
    /**
     * 地域
     */
    private Locale locale;
    /**
     * 时区
     */
    private TimeZone timeZone;
    /**
     * FTP地址
     */
    private InetSocketAddress cdiFtpAddress;
    /**
     * FTP用户属性配置文件
     */
    private File ftpUsersPropertiesFile;
    /**
     * CDI Server FTP地址
     */
    private InetSocketAddress ftpCustomerServerAddress;
    /**
     * CDI Server FTP属性配置文件
     */
    private File ftpCustomerUsersPropertiesFile;
    /**
     * CDI Server SFTP地址
     */
    private InetSocketAddress sftpCustomerServerAddress;
    /**
     * CDI Server SFTP属性配置文件
     */
    private File sftpCustomerUsersPropertiesFile;
    /**
     * 用户管理器
     */
    private UserManager userManager;
    /**
     * 项目主目录
     */
    private String integrationHome;
    /**
     * JSON 商品唯一字段
     */
    private Map<String, String> taskJsonRecordKeys;
    /**
     * 服务端属性集合
     */
    private Map<String, Map<String, Field>> taskServerFieldsNameMap;
    /**
     * CDI Server属性集合
     */
    private Map<String, Map<String, Field>> taskCustomerPrismartFieldsMap;
    /**
     * 服务端门店集合
     */
    private Map<String, Map<String, Store>> taskServerStoreCodeMap;
    /**
     * CDI Server门店集合
     */
    private Map<String, Map<String, String>> taskServerTransformStoreCodeMap;
    /**
     * CDI Server请求地址集合
     */
    private Map<String, Map<String, String>> taskServerUrlMap;
    /**
     * 数据转换的时间格式
     */
    private Map<String, Map<String, SimpleDateFormat>> taskFieldsDateFormat;
    /**
     * FTP用户名密码属性集合
     */
    private Map<String, String> taskFtpServerUserMap;
    /**
     * SFTP密码属性集合
     */
    private Map<String, String> taskSftpServerUserMap;
    /**
     * SFTP用户集合
     */
    private Set<String> sftpUsers;
    /**
     * CDI基础信息业务
     */
    private CdiService cdiService;
    /**
     * CDI门店信息业务
     */
    private StoreService storeService;
    /**
     * 门店集合
     */
    private Map<String, Map<String, Store>> taskStoreMap;
    /**
     * CDI任务集合
     */
    private Map<String, Task> taskMap;
    /**
     * HTTP 客户端- OkHttp
     */
    private OkHttpClientWrap okHttpClientWrap;
    /**
     * HTTPS client with no client certificate, built from the system timeout and handed to the
     * ServerSender together with the plain HTTP client.
     */
    private OkHttpsClientWrap okHttpsClientWrap;
    /**
     * Certificate clients keyed by customer code. The constructor builds one for every configured
     * certificate, and reloadCerClientWrapMap replaces them one customer at a time. A later
     * certificate with the same customer code overwrites an earlier one.
     */
    private Map<String, OkHttpsCertClientWrap> okHttpsCertClientWrapMap;
    /**
     * 任务限制
     */
    private Map<String, String> taskLimit;
    /**
     * 是否使用证书的地址
     */
    private Map<String, Map<String, Boolean>> useCertificateUrlMap;
    /**
     * HTTP 发送线程
     */
    private ServerSender serverSender;
    /**
     * ftp模式标识
     */
    private boolean ftpServer = false;
    /**
     * sftp模式标识
     */
    private boolean sftpServer = false;
    /**
     * 数据集成系统状态
     */
    private boolean cdiSwitch = false;
    /**
     * 快速排序模式标识
     */
    private boolean quickSort = false;
    /**
     * 服务方模式任务数
     */
    private int serverNum = 0;
    /**
     * 客户端集成的本地目录
     */
    private Map<String, File> taskLocalDirMap;
    /**
     * Latest snapshot passed to the constructor or to reload, kept as a reference. BeanUtils
     * copies its values into this object's inherited CdiProperties fields.
     */
    private CdiProperties cdiProperties;
    /**
     * Password of the CDI FTP user "default"
     */
    private String cdiFtpPassword;

    /**
     * 重载数据配置信息
     */
    @SuppressWarnings({"ConstantConditions", "Duplicates"})
    public void reload(final CdiProperties cdiProperties, final ReloadTypeEnum reloadTypeEnum, final String taskName) {
        // The new snapshot is recorded, then cdiSystem and the task list are replaced with fresh
        // objects before the copies below fill them.
        this.cdiProperties = cdiProperties;
        // 重新加载配置信息
        this.setCdiSystem(new CdiSystem());
        this.setTask(new ArrayList<>());
        // Copies matching bean properties from the snapshot onto this object, which extends
        // CdiProperties. The task list iterated by the ADD_UPDATE and DELETE branches comes from
        // this copy.
        BeanUtils.copyProperties(cdiProperties, this);
        BeanUtils.copyProperties(cdiProperties.getCdiSystem(), this.getCdiSystem());
        // Reset before the ADD_UPDATE and DELETE branches recount server-mode tasks; a SYSTEM
        // reload keeps the count, as it keeps the server flags.
        if (reloadTypeEnum != ReloadTypeEnum.SYSTEM) {
            this.serverNum = 0;
        }
        // SYSTEM refreshes only the global settings and the HTTP clients. The per-task maps are
        // left as they are.
        if (reloadTypeEnum == ReloadTypeEnum.SYSTEM) {
            // "zh_CN" (or "zh-CN") gives language zh and country CN.
            this.locale = Locale.forLanguageTag(defaultString(cdiProperties.getCdiSystem().getLocale(), "zh_CN").replace('_', '-'));
            // TimeZone.getTimeZone returns GMT for an unrecognised zone id rather than throwing,
            // so a misspelt zone does not stop the reload.
            this.timeZone = TimeZone.getTimeZone(defaultString(cdiProperties.getCdiSystem().getTimeZone(), "Asia/Shanghai"));
            // The charset default is written back into the caller's snapshot, not into this
            // object's CdiSystem.
            cdiProperties.getCdiSystem().setCharset(defaultString(cdiProperties.getCdiSystem().getCharset(), "UTF-8"));
            // When the JVM property is unset this is null, and new File(null, name) resolves
            // directories relative to the working directory. A SYSTEM reload does not recreate the
            // directories.
            this.integrationHome = System.getProperty("integration.home");
            // defaultInt treats 0 as unset, so a configured 0 becomes 1000 records per post.
            this.getCdiSystem().setMaxNumPerPost(defaultInt(cdiProperties.getCdiSystem().getMaxNumPerPost(), 1000));
            // Likewise, a configured 0 days becomes 7.
            this.getCdiSystem().setDataFileKeepingDays(defaultInt(cdiProperties.getCdiSystem().getDataFileKeepingDays(), 7));
            // With a default of false, defaultBoolean returns the configured switch unchanged.
            this.getCdiSystem().setCdiFtpSwitch(defaultBoolean(cdiProperties.getCdiSystem().isCdiFtpSwitch(), false));
            if (this.getCdiSystem().isCdiFtpSwitch()) {
                // Only a null host becomes 127.0.0.1. An empty string is kept, which is why the
                // next test checks for it.
                this.getCdiSystem().setCdiFtpHost(defaultString(cdiProperties.getCdiSystem().getCdiFtpHost(), "127.0.0.1"));
                // The address is built only when a port is configured and the host is not empty.
                // Otherwise cdiFtpAddress keeps its previous value, which is null after a first
                // construction that skipped it.
                if (cdiProperties.getCdiSystem().getCdiFtpPort() != null && !"".equals(cdiProperties.getCdiSystem().getCdiFtpHost())) {
                    // The port is non-null here, so the default 21021 applies only when the
                    // configured port is 0.
                    this.getCdiSystem().setCdiFtpPort(defaultInt(this.getCdiSystem().getCdiFtpPort(), 21021));
                    this.cdiFtpAddress = new InetSocketAddress(this.getCdiSystem().getCdiFtpHost(), this.getCdiSystem().getCdiFtpPort());
                    log.info("create ftpServer, the host is : [{}], the port is : [{}]", this.getCdiSystem().getCdiFtpHost(), this.getCdiSystem().getCdiFtpPort());
                }
            }

            // This also fires when the address was set by an earlier build, so a SYSTEM reload
            // rewrites ftpUsers.properties with the password from the new settings.
            if (this.cdiFtpAddress != null) {
                initializeFtpUsersPropertiesFile(this.rootDir);
            }
            // HTTP 客户端- OkHttp
            this.okHttpClientWrap = new OkHttpClientWrap(this.getCdiSystem().getTimeout());
            this.okHttpsClientWrap = new OkHttpsClientWrap(this.getCdiSystem().getTimeout());
            this.serverSender.setOkHttpClientWrap(okHttpClientWrap);
            this.serverSender.setOkHttpsClientWrap(okHttpsClientWrap);
            this.serverSender.setUseCertificateUrlMap(useCertificateUrlMap);
        } else if (reloadTypeEnum == ReloadTypeEnum.ADD_UPDATE) {
            // The server flags are cleared and then recomputed in the loop from every task in the
            // list, not only the reloaded one. For example, two SERVER_FTP tasks give ftpServer
            // true and, after the reset above, serverNum 2.
            this.ftpServer = false;
            this.sftpServer = false;
            // 缓存任务配置
            for (Task task : this.getTask()) {
                // 缓存任务相关信息
                if (task.getTaskName().equals(taskName)) {
                    // A missing URL list is only logged here, but a null list then throws
                    // NullPointerException at the taskServerUrlMap stream below.
                    if (null == task.getServerUrls() || task.getServerUrls().isEmpty()) {
                        log.warn("Cannot find Server integration URL in task : {}, {}", task.getTaskName(), task);
                    }
                    // Keyed by the calvirio field name in configured order; a repeated name throws
                    // IllegalStateException. The map is stored before the sku check, so a task
                    // that fails the check still has this entry cached.
                    this.taskServerFieldsNameMap.put(task.getTaskName(), task.getFields().stream()
                            .collect(Collectors.toMap(Field::getCalvirio, Function.identity(), (u, v) -> {
                                throw new IllegalStateException(String.format("Duplicate key %s", u));
                            }, LinkedHashMap::new)));
                    // Every task must map a field whose calvirio name is "sku", otherwise the
                    // reload fails with IllegalArgumentException.
                    if (taskServerFieldsNameMap != null && !taskServerFieldsNameMap.get(task.getTaskName()).containsKey("sku")) {
                        throw new IllegalArgumentException("the filed not contains 'sku'");
                    }
                    if (taskServerFieldsNameMap.get(task.getTaskName()) != null && taskServerFieldsNameMap.get(task.getTaskName()).containsKey("sku")) {
                        // The JSON record key is the customer-side name of the sku field, e.g.
                        // calvirio "sku" mapped to customer "itemCode" stores "itemCode".
                        taskJsonRecordKeys.put(task.getTaskName(), taskServerFieldsNameMap.get(task.getTaskName()).get("sku").getCustomer());
                    }
                    // Keyed by customer field name, and only fields with a non-blank dateFormat
                    // get an entry. A repeated customer name throws IllegalStateException, and an
                    // invalid pattern makes the SimpleDateFormat constructor throw
                    // IllegalArgumentException.
                    this.taskFieldsDateFormat.put(task.getTaskName(), task.getFields().stream()
                            .filter(field -> StringUtils.isNotBlank(field.getDateFormat()))
                            .collect(Collectors.toMap(Field::getCustomer, value -> new SimpleDateFormat(value.getDateFormat()))));
                    // The reverse view of taskServerFieldsNameMap: the same Field objects keyed by
                    // customer name, in configured order. For example, customer "itemCode" maps to
                    // the field whose calvirio name is "sku".
                    this.taskCustomerPrismartFieldsMap.put(task.getTaskName(), task.getFields().stream()
                            .collect(Collectors.toMap(Field::getCustomer, Function.identity(), (u, v) -> {
                                throw new IllegalStateException(String.format("Duplicate key %s", u));
                            }, LinkedHashMap::new)));
                    // Rebuilt as the constructor builds it: keyed by calvirioStoreCode, last one wins.
                    if (this.taskStoreMap == null) {
                        this.taskStoreMap = new HashMap<>();
                    }
                    this.taskStoreMap.put(task.getTaskName(), task.getStores().stream()
                            .collect(HashMap::new, (map, store) -> map.put(store.getCalvirioStoreCode(), store), Map::putAll));
                    // Stores are keyed by calvirioStoreCode, or by storeCode when that is blank,
                    // e.g. storeCode "A01" with empty calvirioStoreCode is keyed "A01". Repeated
                    // keys throw.
                    this.taskServerStoreCodeMap.put(task.getTaskName(), task.getStores().stream()
                            .collect(Collectors.toMap(store -> StringUtils.isBlank(store.getCalvirioStoreCode()) ? store.getStoreCode() : store.getCalvirioStoreCode(), Function.identity(), (u, v) -> {
                                throw new IllegalStateException(String.format("Duplicate key %s", u));
                            }, LinkedHashMap::new)));
                    // Maps each integration URL to its callback URL. A repeated URL throws
                    // IllegalStateException, and a null callback URL makes toMap throw
                    // NullPointerException.
                    this.taskServerUrlMap.put(task.getTaskName(), task.getServerUrls().stream()
                            .collect(Collectors.toMap(ServerUrl::getIntegrationUrl, ServerUrl::getCallbackUrl, (u, v) -> {
                                throw new IllegalStateException(String.format("Duplicate key %s", u));
                            }, LinkedHashMap::new)));
                    // A null calvirioStoreCode makes Collectors.toMap throw NullPointerException;
                    // an empty one is kept as the value.
                    this.taskServerTransformStoreCodeMap.put(task.getTaskName(), task.getStores().stream()
                            .collect(Collectors.toMap(Store::getStoreCode, Store::getCalvirioStoreCode, (u, v) -> {
                                throw new IllegalStateException(String.format("Duplicate key %s", u));
                            }, LinkedHashMap::new)));
                    // Records, per integration URL of the task, whether the request uses a client
                    // certificate. A null flag throws NullPointerException, just as a null
                    // callback does above.
                    this.useCertificateUrlMap.put(task.getTaskName(), task.getServerUrls().stream()
                            .collect(Collectors.toMap(ServerUrl::getIntegrationUrl, ServerUrl::getUseCertificate, (u, v) -> {
                                throw new IllegalStateException(String.format("Duplicate key %s", u));
                            }, LinkedHashMap::new)));
                    // Only tasks with a non-blank localDir get a local directory. For client modes
                    // other than the two handled below, the configured path is stored as given and
                    // not created.
                    if (StringUtils.isNotBlank(task.getDatasource().getLocalDir())) {
                        this.taskLocalDirMap.put(task.getTaskName(), new File(task.getDatasource().getLocalDir()));
                        // 若配置为客户端本地directory类型
                        if (IntegrationMode.CLIENT_LOCAL.getName().equals(task.getIntegrationMode())
                                && taskServerStoreCodeMap != null
                                && task.getDatasource().getFileGetType() == GetStoreCodeTypeEnum.ByDir.getType()) {
                            // 初始化门店目录
                            initFileDir(task.getTaskName());
                        } else if (IntegrationMode.CLIENT_FTP.getName().equals(task.getIntegrationMode())
                                || IntegrationMode.CLIENT_SFTP.getName().equals(task.getIntegrationMode())) {
                            // 初始本地文件系统
                            taskLocalDirMap.put(task.getTaskName(), initializeDirectory(taskLocalDirMap.get(task.getTaskName()), defaultString(task.getDatasource().getLocalDir(), "local")));
                            // 初始化门店目录
                            initFileDir(task.getTaskName());
                        }
                    }
                    // taskMap holds the Task object itself, so later lookups see the configuration
                    // as of this reload.
                    this.taskMap.put(task.getTaskName(), task);
                }

                // The decrypted password is stored under the task name, which becomes the FTP user
                // name in ftpCustomerUsers.properties.
                if (IntegrationMode.SERVER_FTP.getName().equals(task.getIntegrationMode())) {
                    this.getTaskFtpServerUserMap().put(task.getTaskName(), AESUtils.decrypt(task.getDatasource().getFtpServerPassword()));
                    this.ftpServer = true;
                    this.serverNum += 1;
                }

                // Same bookkeeping for SFTP tasks. The task name becomes an SFTP user, and the
                // count adds to serverNum.
                if (IntegrationMode.SERVER_SFTP.getName().equals(task.getIntegrationMode())) {
                    this.getTaskSftpServerUserMap().put(task.getTaskName(), AESUtils.decrypt(task.getDatasource().getSftpServerPassword()));
                    this.sftpServer = true;
                    this.serverNum += 1;
                }
            }
            // Checks or creates bak/<taskName> for every task in taskServerStoreCodeMap, so the
            // directories of tasks cached earlier are checked again too.
            initFileBakDir();
        } else if (reloadTypeEnum == ReloadTypeEnum.DELETE) {
            // The named task's entries are dropped from every per-task map; remove ignores keys
            // that are absent. Directories on disk and certificate clients are left in place.
            this.ftpServer = false;
            this.sftpServer = false;
            // 移除任务配置
            this.taskServerFieldsNameMap.remove(taskName);
            this.taskJsonRecordKeys.remove(taskName);
            this.taskFieldsDateFormat.remove(taskName);
            this.taskCustomerPrismartFieldsMap.remove(taskName);
            this.taskServerStoreCodeMap.remove(taskName);
            if (this.taskStoreMap != null) {
                this.taskStoreMap.remove(taskName);
            }
            this.taskServerUrlMap.remove(taskName);
            this.taskServerTransformStoreCodeMap.remove(taskName);
            this.useCertificateUrlMap.remove(taskName);
            this.taskLocalDirMap.remove(taskName);
            this.taskMap.remove(taskName);
            // After the credentials are cleared, the loop re-adds an entry for every server-mode
            // task in the new task list and recounts the flags and serverNum from zero.
            this.taskFtpServerUserMap.remove(taskName);
            this.taskSftpServerUserMap.remove(taskName);
            for (Task task : this.getTask()) {
                if (IntegrationMode.SERVER_FTP.getName().equals(task.getIntegrationMode())) {
                    this.getTaskFtpServerUserMap().put(task.getTaskName(), AESUtils.decrypt(task.getDatasource().getFtpServerPassword()));
                    this.ftpServer = true;
                    this.serverNum += 1;
                }
                if (IntegrationMode.SERVER_SFTP.getName().equals(task.getIntegrationMode())) {
                    this.getTaskSftpServerUserMap().put(task.getTaskName(), AESUtils.decrypt(task.getDatasource().getSftpServerPassword()));
                    this.sftpServer = true;
                    this.serverNum += 1;
                }
            }
        }
        // Runs after every reload type. In a SYSTEM reload the flags keep their earlier values, so
        // the customer FTP host and port are refreshed from the new settings.
        if (this.ftpServer) {
            this.getCdiSystem().setFtpServerHost(defaultString(cdiProperties.getCdiSystem().getFtpServerHost(), "127.0.0.1"));
            if (cdiProperties.getCdiSystem().getFtpServerPort() != null && !"".equals(cdiProperties.getCdiSystem().getFtpServerHost())) {
                // As with the CDI FTP port, 21022 replaces only a configured 0. A null port skips
                // building the address.
                this.getCdiSystem().setFtpServerPort(defaultInt(this.getCdiSystem().getFtpServerPort(), 21022));
                this.ftpCustomerServerAddress = new InetSocketAddress(this.getCdiSystem().getFtpServerHost(), this.getCdiSystem().getFtpServerPort());
                log.info("create customerFtpServer, the host is : [{}], the port is : [{}]", this.getCdiSystem().getFtpServerHost(), this.getCdiSystem().getFtpServerPort());
            }
        }
        if (this.sftpServer) {
            this.getCdiSystem().setSftpServerHost(defaultString(cdiProperties.getCdiSystem().getSftpServerHost(), "127.0.0.1"));

            if (cdiProperties.getCdiSystem().getSftpServerPort() != null && !"".equals(cdiProperties.getCdiSystem().getSftpServerHost())) {
                // 21023 likewise replaces only a configured 0.
                this.getCdiSystem().setSftpServerPort(defaultInt(this.getCdiSystem().getSftpServerPort(), 21023));
                this.sftpCustomerServerAddress = new InetSocketAddress(this.getCdiSystem().getSftpServerHost(), this.getCdiSystem().getSftpServerPort());
                log.info("create customerSftpServer, the host is : [{}], the port is : [{}]", this.getCdiSystem().getSftpServerHost(), this.getCdiSystem().getSftpServerPort());
            }
        }
        // 构建Ftp客户化配置
        if (this.ftpCustomerServerAddress != null) {
            // The customer users file is rewritten whenever an address exists, from the current
            // taskFtpServerUserMap. That map may hold no users.
            initializeFtpCustomerUsersPropertiesFile(this.rootDir);
        }
        // 构建Sftp客户化配置
        if (this.sftpCustomerServerAddress != null) {
            // This also replaces sftpUsers and userManager, so the SFTP user list follows the
            // latest reload.
            initializeSftpCustomerUsersPropertiesFile(this.rootDir);
        }
    }

    /**
     * 重载指定客户的证书客户端
     */
    @SuppressWarnings({"ConstantConditions", "Duplicates"})
    public void reloadCerClientWrapMap(final String customerCode) {
        // OkHttps 客户端
        if (this.getCdiSystem().getCertificateMap() != null && !this.getCdiSystem().getCertificateMap().isEmpty()) {
            // Builds a client for each certificate whose customer code matches. If several match,
            // the last one iterated wins the key. A customer with no matching certificate keeps
            // any client it already had, because nothing is removed.
            for (Certificate certificate : this.getCdiSystem().getCertificateMap().values()) {
                // A certificate with a null customer code throws NullPointerException here.
                if (certificate.getCustomerCode().equals(customerCode)) {
                    // The second argument is customerCode + "-" + certificateName, for example
                    // "C1-main". Both passwords are stored AES-encrypted and decrypted just before
                    // use.
                    OkHttpsCertClientWrap okHttpsCertClientWrap = new OkHttpsCertClientWrap(
                            getCdiSystem().getTimeout(), certificate.getCustomerCode() + "-" + certificate.getCertificateName(),
                            AESUtils.decrypt(certificate.getKeyPass()), AESUtils.decrypt(certificate.getStorePass())
                    );
                    this.okHttpsCertClientWrapMap.put(certificate.getCustomerCode(), okHttpsCertClientWrap);
                }
            }
        }
    }

    /**
     * 构造初始化CDI运行时的配置信息
     *
     * @param cdiProperties 完整配置文件属性
     */
    @SuppressWarnings("Duplicates")
    public GenericCdiServerContext(final CdiProperties cdiProperties, final CdiService cdiService, final StoreService storeService, final boolean quickSort) {
        // The steps are ordered so each value exists before its user. integrationHome is read
        // before the task loop creates client directories, backupDir is set before initFileBakDir,
        // and rootDir is set before the properties files are written.
        this.cdiProperties = cdiProperties;
        this.cdiService = cdiService;
        this.storeService = storeService;
        this.quickSort = quickSort;
        this.setCdiSystem(new CdiSystem());
        this.setTask(new ArrayList<>());
        // Every per-task map is created here, and reload relies on these instances. taskStoreMap
        // is created lazily in the loop, so it stays null when there are no tasks.
        this.taskServerFieldsNameMap = new HashMap<>();
        this.taskFieldsDateFormat = new HashMap<>();
        this.taskCustomerPrismartFieldsMap = new HashMap<>();
        this.taskServerStoreCodeMap = new HashMap<>();
        this.taskServerTransformStoreCodeMap = new HashMap<>();
        this.taskServerUrlMap = new HashMap<>();
        this.taskJsonRecordKeys = new HashMap<>();
        this.taskMap = new HashMap<>();
        this.taskLocalDirMap = new HashMap<>();
        this.taskSftpServerUserMap = new HashMap<>();
        this.taskFtpServerUserMap = new HashMap<>();
        this.useCertificateUrlMap = new HashMap<>();
        // Fills the task list and settings from the snapshot. The loop below iterates this copied
        // list.
        BeanUtils.copyProperties(cdiProperties, this);
        BeanUtils.copyProperties(cdiProperties.getCdiSystem(), this.getCdiSystem());
        this.locale = Locale.forLanguageTag(defaultString(cdiProperties.getCdiSystem().getLocale(), "zh_CN").replace('_', '-'));
        this.timeZone = TimeZone.getTimeZone(defaultString(cdiProperties.getCdiSystem().getTimeZone(), "Asia/Shanghai"));
        cdiProperties.getCdiSystem().setCharset(defaultString(cdiProperties.getCdiSystem().getCharset(), "UTF-8"));
        this.integrationHome = System.getProperty("integration.home");
        // 缓存任务配置
        for (Task task : this.getTask()) {
            // Only logged. A null URL list later throws NullPointerException at the
            // taskServerUrlMap stream.
            if (null == task.getServerUrls() || task.getServerUrls().size() == 0) {
                log.warn("Cannot find Server integration URL in task : {}, {}", task.getTaskName(), task);
            }
            if (this.taskStoreMap == null) {
                this.taskStoreMap = new HashMap<>();
            }
            // This map keys by calvirioStoreCode without falling back to storeCode, and a repeated
            // code keeps the last store instead of throwing.
            Map<String, Store> map = new HashMap<>();
            for (Store store : task.getStores()) {
                map.put(store.getCalvirioStoreCode(), store);
            }
            this.taskStoreMap.put(task.getTaskName(), map);

            // Keyed by calvirio field name in configured order. A repeated calvirio name throws
            // IllegalStateException and aborts construction.
            this.taskServerFieldsNameMap.put(task.getTaskName(), task.getFields().stream()
                    .collect(Collectors.toMap(Field::getCalvirio, Function.identity(), (u, v) -> {
                        throw new IllegalStateException(String.format("Duplicate key %s", u));
                    }, LinkedHashMap::new)));
            // Keyed by the customer field name, as in reload; only fields with a non-blank
            // dateFormat get an entry, and a repeated name throws IllegalStateException.
            this.taskFieldsDateFormat.put(task.getTaskName(), task.getFields().stream()
                    .filter(field -> StringUtils.isNotBlank(field.getDateFormat()))
                    .collect(Collectors.toMap(Field::getCustomer, value -> new SimpleDateFormat(value.getDateFormat()))));
            this.taskCustomerPrismartFieldsMap.put(task.getTaskName(), task.getFields().stream()
                    .collect(Collectors.toMap(Field::getCustomer, Function.identity(), (u, v) -> {
                        throw new IllegalStateException(String.format("Duplicate key %s", u));
                    }, LinkedHashMap::new)));
            this.taskServerStoreCodeMap.put(task.getTaskName(), task.getStores().stream()
                    .collect(Collectors.toMap(store -> StringUtils.isBlank(store.getCalvirioStoreCode()) ? store.getStoreCode() : store.getCalvirioStoreCode(), Function.identity(), (u, v) -> {
                        throw new IllegalStateException(String.format("Duplicate key %s", u));
                    }, LinkedHashMap::new)));
            this.taskServerUrlMap.put(task.getTaskName(), task.getServerUrls().stream()
                    .collect(Collectors.toMap(ServerUrl::getIntegrationUrl, ServerUrl::getCallbackUrl, (u, v) -> {
                        throw new IllegalStateException(String.format("Duplicate key %s", u));
                    }, LinkedHashMap::new)));
            this.useCertificateUrlMap.put(task.getTaskName(), task.getServerUrls().stream()
                    .collect(Collectors.toMap(ServerUrl::getIntegrationUrl, ServerUrl::getUseCertificate, (u, v) -> {
                        throw new IllegalStateException(String.format("Duplicate key %s", u));
                    }, LinkedHashMap::new)));
            // The keys are the customer store codes that initFileDir turns into subdirectory
            // names. A null calvirioStoreCode value throws NullPointerException.
            this.taskServerTransformStoreCodeMap.put(task.getTaskName(), task.getStores().stream()
                    .collect(Collectors.toMap(Store::getStoreCode, Store::getCalvirioStoreCode, (u, v) -> {
                        throw new IllegalStateException(String.format("Duplicate key %s", u));
                    }, LinkedHashMap::new)));
            // The JSON record key is the customer name of the sku field. Because the check below
            // throws when sku is absent, every task that passes has an entry here.
            if (taskServerFieldsNameMap.get(task.getTaskName()) != null && taskServerFieldsNameMap.get(task.getTaskName()).containsKey("sku")) {
                taskJsonRecordKeys.put(task.getTaskName(), taskServerFieldsNameMap.get(task.getTaskName()).get("sku").getCustomer());
            }
            // Every task must map a field whose calvirio name is "sku", otherwise construction
            // fails with IllegalArgumentException.
            if (taskServerFieldsNameMap != null && !taskServerFieldsNameMap.get(task.getTaskName()).containsKey("sku")) {
                throw new IllegalArgumentException("the filed not contains 'sku'");
            }
            // Same local-directory handling as in reload, but the test is null-or-empty instead of
            // isNotBlank. So a localDir made only of spaces is accepted here.
            if (task.getDatasource().getLocalDir() != null && !"".equals(task.getDatasource().getLocalDir())) {
                taskLocalDirMap.put(task.getTaskName(), new File(task.getDatasource().getLocalDir()));
                // 若配置为客户端本地directory类型
                if (IntegrationMode.CLIENT_LOCAL.getName().equals(task.getIntegrationMode())
                        && taskServerStoreCodeMap != null
                        && task.getDatasource().getFileGetType() == GetStoreCodeTypeEnum.ByDir.getType()) {
                    // 初始化门店目录
                    initFileDir(task.getTaskName());
                } else if (IntegrationMode.CLIENT_FTP.getName().equals(task.getIntegrationMode())
                        || IntegrationMode.CLIENT_SFTP.getName().equals(task.getIntegrationMode())) {
                    // 初始本地文件系统
                    taskLocalDirMap.put(task.getTaskName(), initializeDirectory(taskLocalDirMap.get(task.getTaskName()), defaultString(task.getDatasource().getLocalDir(), "local")));
                    // 初始化门店目录
                    initFileDir(task.getTaskName());
                }
            }
            // Server-mode tasks store their decrypted password under the task name and count
            // toward serverNum. For example, one SERVER_FTP task and one SERVER_SFTP task set both
            // flags and give serverNum 2.
            if (IntegrationMode.SERVER_FTP.getName().equals(task.getIntegrationMode())) {
                this.getTaskFtpServerUserMap().put(task.getTaskName(), AESUtils.decrypt(task.getDatasource().getFtpServerPassword()));
                this.ftpServer = true;
                this.serverNum += 1;
            }

            if (IntegrationMode.SERVER_SFTP.getName().equals(task.getIntegrationMode())) {
                this.getTaskSftpServerUserMap().put(task.getTaskName(), AESUtils.decrypt(task.getDatasource().getSftpServerPassword()));
                this.sftpServer = true;
                this.serverNum += 1;
            }
            // A task reaches taskMap only after all its other maps and directories have been built
            // without an exception.
            this.taskMap.put(task.getTaskName(), task);
        }
        this.getCdiSystem().setMaxNumPerPost(defaultInt(cdiProperties.getCdiSystem().getMaxNumPerPost(), 1000));
        this.getCdiSystem().setDataFileKeepingDays(defaultInt(cdiProperties.getCdiSystem().getDataFileKeepingDays(), 7));
        // 日志文件目录
        this.logDir = new File("logs");
        // 根目录
        this.rootDir = this.initializeDirectory(this.rootDir, "calvirio_data");
        // 文本消息根目录
        this.msgDir = new File(this.rootDir, Constant.MSG);
        // MSG消息文件根目录
        this.msgFileDir = new File(this.rootDir, Constant.MSG_FILE);
        // 会话文件目录
        this.temporaryDir = this.initializeDirectory(this.temporaryDir, "tmp");
        // 发送后文件备份目录
        this.backupDir = this.initializeDirectory(this.backupDir, "bak");
        // 用户上传的文件备份目录
        this.uploadDir = this.initializeDirectory(this.uploadDir, "upload");
        // 用户下载文件的暂存目录
        this.downloadDir = this.initializeDirectory(this.downloadDir, "download");

        this.getCdiSystem().setCdiFtpSwitch(defaultBoolean(cdiProperties.getCdiSystem().isCdiFtpSwitch(), false));
        if (this.getCdiSystem().isCdiFtpSwitch()) {
            this.getCdiSystem().setCdiFtpHost(defaultString(cdiProperties.getCdiSystem().getCdiFtpHost(), "127.0.0.1"));
            if (cdiProperties.getCdiSystem().getCdiFtpPort() != null && !"".equals(cdiProperties.getCdiSystem().getCdiFtpHost())) {
                this.getCdiSystem().setCdiFtpPort(defaultInt(this.getCdiSystem().getCdiFtpPort(), 21021));
                this.cdiFtpAddress = new InetSocketAddress(this.getCdiSystem().getCdiFtpHost(), this.getCdiSystem().getCdiFtpPort());
                log.info("create ftpServer, the host is : [{}], the port is : [{}]", this.getCdiSystem().getCdiFtpHost(), this.getCdiSystem().getCdiFtpPort());
            }
        }

        if (this.ftpServer) {
            this.getCdiSystem().setFtpServerHost(defaultString(cdiProperties.getCdiSystem().getFtpServerHost(), "127.0.0.1"));
            if (cdiProperties.getCdiSystem().getFtpServerPort() != null && !"".equals(cdiProperties.getCdiSystem().getFtpServerHost())) {
                this.getCdiSystem().setFtpServerPort(defaultInt(this.getCdiSystem().getFtpServerPort(), 21022));
                this.ftpCustomerServerAddress = new InetSocketAddress(this.getCdiSystem().getFtpServerHost(), this.getCdiSystem().getFtpServerPort());
                log.info("create customerFtpServer, the host is : [{}], the port is : [{}]", this.getCdiSystem().getFtpServerHost(), this.getCdiSystem().getFtpServerPort());
            }
        }

        if (this.sftpServer) {
            this.getCdiSystem().setSftpServerHost(defaultString(cdiProperties.getCdiSystem().getSftpServerHost(), "127.0.0.1"));
            if (cdiProperties.getCdiSystem().getSftpServerPort() != null && !"".equals(cdiProperties.getCdiSystem().getSftpServerHost())) {
                this.getCdiSystem().setSftpServerPort(defaultInt(this.getCdiSystem().getSftpServerPort(), 21023));
                this.sftpCustomerServerAddress = new InetSocketAddress(this.getCdiSystem().getSftpServerHost(), this.getCdiSystem().getSftpServerPort());
                log.info("create customerSftpServer, the host is : [{}], the port is : [{}]", this.getCdiSystem().getSftpServerHost(), this.getCdiSystem().getSftpServerPort());
            }
        }

        // Must run after backupDir is set above. It creates bak/<taskName> for every task, for
        // example <integration.home>/bak/orders.
        initFileBakDir();
        // 构建Ftp配置
        if (this.cdiFtpAddress != null) {
            // All three properties files are written into rootDir, which is
            // <integration.home>/calvirio_data.
            initializeFtpUsersPropertiesFile(rootDir);
        }
        // 构建Ftp客户化配置
        if (this.ftpCustomerServerAddress != null) {
            initializeFtpCustomerUsersPropertiesFile(rootDir);
        }
        // 构建Sftp客户化配置
        if (this.sftpCustomerServerAddress != null) {
            initializeSftpCustomerUsersPropertiesFile(rootDir);
        }

        // HTTP 客户端- OkHttp
        this.okHttpClientWrap = new OkHttpClientWrap(this.getCdiSystem().getTimeout());
        // OkHttps 客户端
        this.okHttpsClientWrap = new OkHttpsClientWrap(this.getCdiSystem().getTimeout());
        // OkHttps 证书客户端
        this.okHttpsCertClientWrapMap = new HashMap<>();
        // Unlike reloadCerClientWrapMap, this builds a client for every certificate. Two
        // certificates with the same customer code leave only the one iterated last.
        if (this.getCdiSystem().getCertificateMap() != null && this.getCdiSystem().getCertificateMap().size() > 0) {
            for (Certificate certificate : this.getCdiSystem().getCertificateMap().values()) {
                OkHttpsCertClientWrap okHttpsCertClientWrap = new OkHttpsCertClientWrap(
                        getCdiSystem().getTimeout(), certificate.getCustomerCode() + "-" + certificate.getCertificateName(),
                        AESUtils.decrypt(certificate.getKeyPass()), AESUtils.decrypt(certificate.getStorePass())
                );
                this.okHttpsCertClientWrapMap.put(certificate.getCustomerCode(), okHttpsCertClientWrap);
            }
        }
        // 初始化 HTTP  写出线程
        this.serverSender = new ServerSender(cdiProperties, cdiService, storeService, okHttpClientWrap, okHttpsClientWrap, okHttpsCertClientWrapMap, useCertificateUrlMap);
        // The sender thread starts last, after every client and map it receives exists. It gets
        // the original cdiProperties, not this context.
        serverSender.start();
    }

    private static String defaultString(final String parameter, final String defaultValue) {
        // Only null is replaced; an empty string passes through. That is why the host checks also
        // test for "".
        return null == parameter ? defaultValue : parameter;
    }

    private static boolean defaultBoolean(final boolean parameter, final boolean defaultValue) {
        // Returns the parameter OR the default. With default false it returns the parameter; with
        // default true it always returns true.
        return (parameter || defaultValue);
    }

    private static int defaultInt(final int parameter, final int defaultValue) {
        // 0 counts as unset: defaultInt(0, 1000) gives 1000, defaultInt(5, 1000) gives 5, and
        // negative values pass through.
        return 0 == parameter ? defaultValue : parameter;
    }

    /**
     * 初始化目录
     */
    private File initializeDirectory(File file, final String directory) {
        // The result is always integrationHome/directory. The argument is overwritten, so a caller
        // passing a field gets the same result as passing null. If integration.home is unset, the
        // path is relative to the working directory.
        file = new File(this.integrationHome, directory);
        if (file.exists()) {
            if (!file.isDirectory()) {
                // A path that exists as a regular file, or that cannot be written, aborts with
                // IllegalArgumentException. The message names the full path.
                throw new IllegalArgumentException("Temporary directory specified by system.temporary.dir is not a directory: " + file.getAbsolutePath());
            }
            if (!file.canWrite()) {
                throw new IllegalArgumentException("No permission to write temporary directory specified by system.temporary.dir: " + file.getAbsolutePath());
            }
        } else if (!file.mkdirs()) {
            // mkdirs also creates missing parent directories. A false result aborts with
            // IllegalArgumentException.
            throw new IllegalArgumentException("No permission to create temporary directory specified by system.temporary.dir: " + file.getAbsolutePath());
        }
        return file;
    }

    /**
     * 初始化FTP用户配置属性文件
     */
    private void initializeFtpUsersPropertiesFile(final File root) {
        // Writes a single user named "default" with write permission; the file is overwritten on
        // each call. Its password is the cdiFtpPassword setting (AES text), else the built-in one.
        Properties ftpUserProperties = new Properties();
        String ftpUser = "default";
        String ftpPwd = StringUtils.isBlank(getCdiSystem().getCdiFtpPassword()) ? "<ftp-password>" : AESUtils.decrypt(getCdiSystem().getCdiFtpPassword());
        // The plain password is kept in cdiFtpPassword, so other code reads the same value that is
        // written to the file.
        this.cdiFtpPassword = ftpPwd;
        // The home directory comes from PathHelper under the rootDir field, while the file goes
        // into root. Both callers pass rootDir, so the two match.
        ftpUserProperties.put(String.format("ftpserver.user.%s.homedirectory", ftpUser), PathHelper.getUserFtpDir(rootDir, ftpUser).getAbsolutePath());
        ftpUserProperties.put(String.format("ftpserver.user.%s.userpassword", ftpUser), ftpPwd);
        ftpUserProperties.put(String.format("ftpserver.user.%s.writepermission", ftpUser), "true");
        // 创建文件
        this.ftpUsersPropertiesFile = new File(root, "ftpUsers.properties");
        // FileOutputStream truncates an existing file. Properties.store writes a comment header, a
        // timestamp line and escaped key=value pairs in UTF-8.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(this.ftpUsersPropertiesFile), StandardCharsets.UTF_8)) {
            ftpUserProperties.store(writer, "FTP Users Settings");
        } catch (Exception e) {
            // Any failure while writing becomes IllegalArgumentException naming the file, which
            // aborts construction or the reload.
            throw new IllegalArgumentException("Create FTP users settings properties file failed: " + this.ftpUsersPropertiesFile.getAbsolutePath());
        }
    }

    /**
     * 初始化CDI Server FTP用户特征属性配置文件
     */
    private void initializeFtpCustomerUsersPropertiesFile(final File root) {
        // One user per server FTP task, named after the task. Each has its own home under rootDir,
        // write permission, at most 99 logins and at most 10 per IP. With no such tasks, the file
        // holds only the header.
        Properties ftpCustomerUserProperties = new Properties();
        for (String userName : taskFtpServerUserMap.keySet()) {
            ftpCustomerUserProperties.put(String.format("ftpserver.user.%s.homedirectory", userName), PathHelper.getUserFtpDir(rootDir, userName).getAbsolutePath());
            ftpCustomerUserProperties.put(String.format("ftpserver.user.%s.userpassword", userName), taskFtpServerUserMap.get(userName));
            ftpCustomerUserProperties.put(String.format("ftpserver.user.%s.writepermission", userName), "true");
            ftpCustomerUserProperties.put(String.format("ftpserver.user.%s.maxloginnumber", userName), "99");
            ftpCustomerUserProperties.put(String.format("ftpserver.user.%s.maxloginperip", userName), "10");
        }
        this.ftpCustomerUsersPropertiesFile = new File(root, "ftpCustomerUsers.properties");
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(this.ftpCustomerUsersPropertiesFile), StandardCharsets.UTF_8)) {
            // Properties is a Hashtable, so entries are written in hash order, not task order.
            ftpCustomerUserProperties.store(writer, "FTP Users Settings");
        } catch (Exception e) {
            throw new IllegalArgumentException("Create FTP users settings properties file failed: " + this.ftpCustomerUsersPropertiesFile.getAbsolutePath());
        }
    }

    /**
     * 初始化CDI Server SFTP用户特征属性配置文件
     */
    private void initializeSftpCustomerUsersPropertiesFile(final File root) {
        Properties sftpCustomerUserProperties = new Properties();
        // sftpUsers is replaced rather than appended to, so it matches taskSftpServerUserMap at
        // the time of each call.
        this.sftpUsers = new HashSet<>();
        for (String userName : taskSftpServerUserMap.keySet()) {
            this.sftpUsers.add(userName);
            // Same per-user keys as the FTP file, under the sftpserver prefix, with homes from
            // PathHelper.getUserSftpDir.
            sftpCustomerUserProperties.put(String.format("sftpserver.user.%s.homedirectory", userName), PathHelper.getUserSftpDir(rootDir, userName).getAbsolutePath());
            sftpCustomerUserProperties.put(String.format("sftpserver.user.%s.userpassword", userName), taskSftpServerUserMap.get(userName));
            sftpCustomerUserProperties.put(String.format("sftpserver.user.%s.writepermission", userName), "true");
            sftpCustomerUserProperties.put(String.format("sftpserver.user.%s.maxloginnumber", userName), "99");
            sftpCustomerUserProperties.put(String.format("sftpserver.user.%s.maxloginperip", userName), "10");
        }
        this.sftpCustomerUsersPropertiesFile = new File(root, "sftpCustomerUsers.properties");
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(this.sftpCustomerUsersPropertiesFile), StandardCharsets.UTF_8)) {
            sftpCustomerUserProperties.store(writer, "SFTP Users Settings");
        } catch (Exception e) {
            throw new IllegalArgumentException("Create SFTP users settings properties file failed: " + this.sftpCustomerUsersPropertiesFile.getAbsolutePath());
        }
        // UserManager receives the same Properties object that was written, so it gets the
        // decrypted passwords without reading the file back. Each call replaces the previous
        // manager.
        userManager = new UserManager(this.sftpUsers, sftpCustomerUserProperties);
    }

    /**
     * 通过目录方式获取CDI数据集
     */
    private void initFileDir(final String taskName) {
        // Creates one subdirectory per customer store code under the task's local directory; for
        // example, /data/in with store A01 gives /data/in/A01. Both maps must already hold
        // taskName, or a NullPointerException follows. The first store that fails aborts the rest.
        this.taskServerTransformStoreCodeMap.get(taskName).keySet().forEach(storeCode -> {
            File file = new File(this.taskLocalDirMap.get(taskName).getAbsolutePath() + File.separator + storeCode);
            if (file.exists()) {
                if (!file.isDirectory()) {
                    throw new IllegalArgumentException("Temporary directory specified by system.dir is not a directory: " + file.getAbsolutePath());
                }
                if (!file.canWrite()) {
                    throw new IllegalArgumentException("No permission to write temporary directory specified by system.dir: " + file.getAbsolutePath());
                }
            } else if (!file.mkdirs()) {
                throw new IllegalArgumentException("No permission to create temporary directory specified by system.dir: " + file.getAbsolutePath());
            }
        });
    }


    /**
     * 通过目录方式获取CDI备份数据目录集
     */
    private void initFileBakDir() {
        // Iterates task names, not stores, giving each task backupDir/<taskName>. An existing
        // entry must be a writable directory, or IllegalArgumentException stops the build.
        this.taskServerStoreCodeMap.keySet().forEach(taskName -> {
            File file = new File(this.backupDir.getAbsolutePath() + File.separator + taskName);
            if (file.exists()) {
                if (!file.isDirectory()) {
                    throw new IllegalArgumentException("Temporary directory specified by system.dir is not a directory: " + file.getAbsolutePath());
                }
                if (!file.canWrite()) {
                    throw new IllegalArgumentException("No permission to write temporary directory specified by system.dir: " + file.getAbsolutePath());
                }
            } else if (!file.mkdirs()) {
                throw new IllegalArgumentException("No permission to create temporary directory specified by system.dir: " + file.getAbsolutePath());
            }
        });
    }
}
