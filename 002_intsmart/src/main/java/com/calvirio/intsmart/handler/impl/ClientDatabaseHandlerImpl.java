/*
 * Pulls one task's rows from its own database and pushes them, grouped by store, to the
 * integration task. process() builds a Druid pool for the task when none is registered or the
 * configured URL or credentials differ, and registers it with the Spring "dataSource" bean. It
 * then submits query jobs to the shared database executor and waits for them: one per configured
 * store, or a single job when the field mapping lacks "storeCode". Each job runs selectData, which
 * reads all rows or pages of the configured limit, formats each row that has a sku with
 * formatItem, groups the rows and sends them through sendData. The static DynamicDataSource map is
 * shared with other handlers, and process() is synchronized on the instance.
 */
package com.calvirio.intsmart.handler.impl;

import com.alibaba.druid.pool.DruidDataSource;
import com.github.pagehelper.PageHelper;
import com.calvirio.cdi.properties.CdiProperties;
import com.calvirio.cdi.util.AESUtils;
import com.calvirio.intsmart.centre.InitializeContext;
import com.calvirio.intsmart.handler.IntegrationHandler;
import com.calvirio.intsmart.model.database.DynamicDataSource;
import com.calvirio.intsmart.util.PropertiesUtil;
import com.calvirio.intsmart.util.SpringUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * @Description: 拉取数据库中的数据
 */
public class ClientDatabaseHandlerImpl extends IntegrationHandler {
    private final static Logger log = LogManager.getLogger(ClientDatabaseHandlerImpl.class);

    private InitializeContext initializeContext;

    /**
     * Key used for every per-task lookup in the server context; fixed for the life of the handler.
     */
    private String taskName;

    public ClientDatabaseHandlerImpl(String taskName, InitializeContext initializeContext) {
        this.taskName = taskName;
        this.initializeContext = initializeContext;
    }

    /**
     * Does no work and returns null; database rows in this class are pulled only through
     * process().
     */
    @Override
    public List<File> process(String storeCode) {
        return null;
    }

    /**
     * Returns null because rows go straight to the integration task instead of into files.
     */
    @Override
    public synchronized List<File> process() {
        // Because of the short circuit, compareDbUrl runs only when the map already holds this
        // task, so its cast of that entry has a value to read.
        if (!DynamicDataSource.dataSourcesMap.containsKey(taskName) || !compareDbUrl()) {
            DruidDataSource druidDataSource = new DruidDataSource();
            druidDataSource.setDriverClassName(initializeContext.getServerContext().getTaskMap().get(taskName).getDatasource().getDatabaseDriver());
            druidDataSource.setUrl(initializeContext.getServerContext().getTaskMap().get(taskName).getDatasource().getDatabaseUrl());
            druidDataSource.setUsername(initializeContext.getServerContext().getTaskMap().get(taskName).getDatasource().getDatabaseUsername());
            // The configured password is AES-encrypted; compareDbUrl decrypts it the same way, so
            // an unchanged password compares equal on the next run.
            druidDataSource.setPassword(AESUtils.decrypt(initializeContext.getServerContext().getTaskMap().get(taskName).getDatasource().getDatabasePassword()));
            DynamicDataSource.setProperties(druidDataSource, initializeContext.getServerContext().getTaskMap().get(taskName).getDatasource().getDatabaseType(), initializeContext.getDbProperties());
            // The pool it replaces is closed, so its connections and threads end.
            Object oldDataSource = DynamicDataSource.dataSourcesMap.put(taskName, druidDataSource);
            if (oldDataSource instanceof DruidDataSource) {
                ((DruidDataSource) oldDataSource).close();
            }
            // The routing bean is given the whole updated map and re-initialised so that lookups
            // by this task's key reach the new pool.
            DynamicDataSource dynamicDataSource = (DynamicDataSource) SpringUtils.getBean("dataSource");
            dynamicDataSource.setTargetDataSources(DynamicDataSource.dataSourcesMap);
            dynamicDataSource.afterPropertiesSet();
        }
        log.info("========================== [Task {}] begin query data ===============================", taskName);
        // Maps each configured store code to its Store settings; a task with no entry makes this
        // null, and the NullPointerException from the loop is caught by the outer catch.
        Map<String, CdiProperties.Store> storeCodeMap = initializeContext.getServerContext().getTaskServerStoreCodeMap().get(taskName);
        try {
            List<Future<String>> results = new ArrayList<>();
            for (Map.Entry<String, CdiProperties.Store> entry : storeCodeMap.entrySet()) {
                String customerStoreCode = entry.getValue().getCustomerCode();
                results.add(initializeContext.getDatabasePoolExecutor().submit(() -> {
                    log.info("[Task {}] prepare to connect database... ", taskName);
                    try {
                        // single is true when the field mapping has no "storeCode". Then one job
                        // queries the whole table, and selectData sends that result to every
                        // configured store.
                        selectData(taskName, entry.getKey(), customerStoreCode, !initializeContext.getServerContext().getTaskServerFieldsNameMap().get(taskName).containsKey("storeCode"));
                        log.info("[Task {}] query database complete ", taskName);
                    } catch (Exception e) {
                        // The job catches its own failures and returns "", so one failing store
                        // never fails its Future and the remaining stores still run.
                        log.error("[Task {}] query database failed, error msg : {} ", taskName, e.getMessage(), e);
                    }
                    return "";
                }));
                // Without a "storeCode" mapping the one job above serves every store.
                if (!initializeContext.getServerContext().getTaskServerFieldsNameMap().get(taskName).containsKey("storeCode")) {
                    break;
                }
            }
            // Futures are awaited in submission order, each for up to 120 minutes, so the total
            // wait can be longer. A timeout jumps to the catch below without cancelling the jobs
            // still running.
            for (Future<String> stringFuture : results) {
                stringFuture.get(120L, TimeUnit.MINUTES);
            }
        } catch (Throwable e) {
            log.error("database integration error, error msg : {}", e.getMessage(), e);
        }
        // Runs whether the jobs succeeded, failed or timed out, because every exception is caught
        // above.
        DynamicDataSource.clear();
        return null;
    }

    /**
     * Sends one store's rows. Nothing is sent while the CDI switch is off, and the rows are only
     * counted in the log.
     */
    private void sendData(List<Map<String, Object>> dataMap, String storeCode, String customerStoreCode) {
        log.info("[Task {} storeCode : {} ] Total {} items Sending CDI ", taskName, storeCode, dataMap.size());
        SimpleDateFormat batchDateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        // Template filled in below, e.g. task "t1", customer store "C9", store "S1" gives
        // "t1-C9-S1-" followed by the 17-digit timestamp; only the sync path uses it.
        String batchId = taskName + "-%s-%s-" + batchDateFormat.format(new Date());
        if (initializeContext.isCdiSwitch()) {
            // The query for this store has already finished, so the data source can be switched to
            // the default one for the integration calls.
            DynamicDataSource.setDataSource("defaultDataSource");
            if (initializeContext.getIntegrationSync()) {
                initializeContext.getIntegrateTask().integrateListSync(dataMap, taskName, storeCode, customerStoreCode, null, String.format(batchId, customerStoreCode, storeCode), true);
            } else {
                initializeContext.getIntegrateTask().integrateList(dataMap, taskName, storeCode, customerStoreCode, null);
            }
            log.info("[Task {} storeCode : {} ] Sending data to Generic CDI complete ", taskName, storeCode);
        }
    }

    /**
     * Reads the task's rows, either the whole table (single) or only this store's rows, then
     * formats, groups and sends them.
     */
    private void selectData(String taskName, String storeCode, String customerStoreCode, boolean single) {
        DynamicDataSource.setDataSource(taskName);
        //1、根据limit参数来决定是否分页查询
        List<Map<String, Object>> totalList = new ArrayList<>();
        if (StringUtils.isBlank(initializeContext.getServerContext().getTaskMap().get(taskName).getDatasource().getDatabaseLimit())) {
            if (single) {
                totalList = initializeContext.getIntSmartMapper().selectAllData(taskName);
            } else {
                totalList = initializeContext.getIntSmartMapper().selectDataByCondition(taskName, storeCode);
            }
            log.info("[Task {}] query from database finished, total {} goods.", taskName, totalList.size());
        } else {
            String limit = initializeContext.getServerContext().getTaskMap().get(taskName).getDatasource().getDatabaseLimit();
            List<Map<String, Object>> list = new ArrayList<>();
            boolean hasNextPage = true;
            // PageHelper pages are 1-based.
            int begin = 1;
            log.info("[Task {}] begin paging query from database...", taskName);
            while (hasNextPage) {
                // startPage affects only the next query run on this thread, so it must come
                // directly before each mapper call. A limit that is not a number throws here, and
                // the job's catch logs it.
                PageHelper.startPage(begin, Integer.parseInt(limit));
                List<Map<String, Object>> limitList;
                if (single) {
                    limitList = initializeContext.getIntSmartMapper().selectAllData(taskName);
                } else {
                    limitList = initializeContext.getIntSmartMapper().selectDataByCondition(taskName, storeCode);
                }
                // With limit 100 and 250 rows, the pages return 100, 100 and 50, and the short
                // third page ends the loop. With exactly 200 rows, a third, empty query is needed
                // to stop.
                if (limitList.size() < Integer.parseInt(limit)) {
                    hasNextPage = false;
                }
                begin++;
                // begin has already been incremented, so the logged number is the next page, not
                // the one just read.
                log.info("[Task {}] paging query [{}], goods num {} ", taskName, begin, limitList.size());
                list.addAll(limitList);
            }
            totalList = list;
            log.info("[Task {}] query from database finished, total {} goods.", taskName, totalList.size());
        }

        boolean distinguishStoreFlag = initializeContext.getServerContext().getTaskServerFieldsNameMap().get(taskName).containsKey("storeCode");
        log.info("[Task {}] begin to process {} items... ", taskName, totalList.size());
        Map<String, List<Map<String, Object>>> storeItemsList = new LinkedHashMap<>();

        try {
            // Rows without a sku value are removed through the iterator so iteration can go on. In
            // the all-stores case they are therefore left out of what is sent.
            for (Iterator<Map<String, Object>> it = totalList.iterator(); it.hasNext(); ) {
                Map<String, Object> map = it.next();
                if (map.get(initializeContext.getServerContext().getTaskServerFieldsNameMap().get(taskName).get("sku").getCustomer()) != null) {
                    formatItem(map, storeItemsList, distinguishStoreFlag);
                } else {
                    log.warn("This data has no sku, data is {}", map);
                    it.remove();
                }
            }
        } catch (Exception e) {
            // An exception stops formatting at that row; rows grouped so far are still sent, and
            // in the all-stores case later rows stay unformatted in totalList.
            log.error("[Task {}] process items failed, error msg : {} ", taskName, e.getMessage() + e);
        }
        // 需要区分门店处理的，以storeCode分组推送数据
        if (distinguishStoreFlag) {
            log.info("[Task {}] begin send items to store {}", taskName, storeItemsList.keySet());
            // Each key was put into storeItemsList only after formatItem found it in the store
            // map, so this lookup is non-null.
            storeItemsList.forEach((calvirioStoreCode, itemsList) -> sendData(itemsList, calvirioStoreCode, initializeContext.getServerContext().getTaskServerStoreCodeMap().get(taskName).get(calvirioStoreCode).getCustomerCode()));
        } else {
            log.info("[Task {}] begin send {} items to all store", taskName, totalList.size());
            if (!totalList.isEmpty()) {
                Map<String, CdiProperties.Store> storeCodeMap = initializeContext.getServerContext().getTaskServerStoreCodeMap().get(taskName);
                List<Map<String, Object>> finalTotalList = totalList;
                // The same row maps are stamped with each store's codes in turn, just before that
                // store's send, so every store overwrites the previous store's values.
                storeCodeMap.forEach((calvirioStoreCode, store) -> {
                    finalTotalList.forEach(item -> {
                        item.put("storeCode", calvirioStoreCode);
                        item.put("customerStoreCode", store.getCustomerCode());
                    });
                    sendData(finalTotalList, calvirioStoreCode, store.getCustomerCode());
                });
            }
        }
    }

    /**
     * Prepares one row in place and, when stores are distinguished, files it under its store.
     * Steps run in order: drop paging columns, run the MVEL script, convert dates, apply the unit
     * conversion, then group, so script output is also date-converted.
     */
    private void formatItem(Map<String, Object> map, Map<String, List<Map<String, Object>>> storeItemsList, boolean distinguishStoreFlag) {

        //删除不需要的字段
        map.remove("PAGE_ROW_NUMBER");
        map.remove("ROW_ID");

        //mvel处理
        if (StringUtils.isNotBlank(initializeContext.getServerContext().getTaskMap().get(taskName).getMvel())) {
            PropertiesUtil.mvelProcess(initializeContext.getServerContext().getTaskMap().get(taskName).getMvel(), map);
        }

        //数据类型转换
        for (String key : map.keySet()) {
            // dateConvert only replaces values of keys that already exist. For standard maps that
            // is not a structural change, so iterating keySet while doing it does not throw.
            if (initializeContext.getServerContext().getTaskFieldsDateFormat().get(taskName).containsKey(key)) {
                dateConvert(map, key, initializeContext.getServerContext().getTaskFieldsDateFormat().get(taskName).get(key));
            }
        }

        //自定义转换
        if (initializeContext.getServerContext().getTaskMap().get(taskName).getConvert().isConvertSwitch()) {
            // The unit field (under its customer column name) is set to the literal "500g", and
            // each convert field is halved to two decimals: "12.5" becomes "6.25", "7" becomes
            // "3.50". A non-numeric value is logged and left as it was.
            map.put(initializeContext.getServerContext().getTaskServerFieldsNameMap().get(taskName).get(initializeContext.getServerContext().getTaskMap().get(taskName).getConvert().getUnitField()).getCustomer(), "500g");

            for (String convertFieldName : initializeContext.getServerContext().getTaskMap().get(taskName).getConvert().getConvertFields()) {
                if (map.get(initializeContext.getServerContext().getTaskServerFieldsNameMap().get(taskName).get(convertFieldName).getCustomer()) != null) {
                    String convertFieldValue = map.get(initializeContext.getServerContext().getTaskServerFieldsNameMap().get(taskName).get(convertFieldName).getCustomer()).toString();
                    try {
                        double value = Double.parseDouble(convertFieldValue) / 2;
                        map.put(initializeContext.getServerContext().getTaskServerFieldsNameMap().get(taskName).get(convertFieldName).getCustomer(), String.format("%.2f", value));
                    } catch (Exception e) {
                        log.error("unit format error ,{} : {}, with message {}", convertFieldName, convertFieldValue, e + e.getMessage());
                    }
                }
            }
        }

        if (distinguishStoreFlag) {
            // 区分门店推送
            if (map.get(initializeContext.getServerContext().getTaskServerFieldsNameMap().get(taskName).get("storeCode").getCustomer()) != null) {
                String storeCode = map.get(initializeContext.getServerContext().getTaskServerFieldsNameMap().get(taskName).get("storeCode").getCustomer()).toString();
                // 若配置了店号转换
                if (initializeContext.getServerContext().getTaskServerTransformStoreCodeMap().get(taskName).containsKey(storeCode)) {
                    // 若转换后的店号不为空
                    if (StringUtils.isNotBlank(initializeContext.getServerContext().getTaskServerTransformStoreCodeMap().get(taskName).get(storeCode))) {
                        // 把转换后的店号赋值给原字段值
                        storeCode = initializeContext.getServerContext().getTaskServerTransformStoreCodeMap().get(taskName).get(storeCode);
                    }
                    // Looked up with the code after transformation. For example, with the
                    // transform "001" -> "S1", a row with "001" is grouped under "S1". A code
                    // missing from the store map throws here, and selectData's catch handles it.
                    String customerStoreCode = initializeContext.getServerContext().getTaskServerStoreCodeMap().get(taskName).get(storeCode).getCustomerCode();
                    map.put("customerStoreCode", customerStoreCode);
                    map.put("storeCode", storeCode);
                    if (!storeItemsList.containsKey(storeCode)) {
                        List<Map<String, Object>> list = new ArrayList<>();
                        list.add(map);
                        storeItemsList.put(storeCode, list);
                    } else {
                        storeItemsList.get(storeCode).add(map);
                    }
                } else {
                    log.warn("[Task {}] storeCode {} not config in integration", taskName, storeCode);
                }
            } else {
                log.warn("[Task {}] storeCode is null for sku {}", taskName, map.get(initializeContext.getServerContext().getTaskServerFieldsNameMap().get(taskName).get("sku").getCustomer()));
            }
        }
    }

    /**
     * Replaces the value under key with epoch milliseconds, or with null when the value is blank
     * or cannot be parsed.
     */
    private void dateConvert(Map<String, Object> map, String key, SimpleDateFormat dateFormat) {
        try {
            // A non-String value throws ClassCastException and, like a parse failure, leaves the
            // field null. Parsed dates become epoch milliseconds. The shared formatter is cloned
            // because stores are pulled on parallel threads and SimpleDateFormat is not thread-safe.
            if (StringUtils.isNotBlank((String) map.get(key))) {
                map.put(key, ((SimpleDateFormat) dateFormat.clone()).parse(map.get(key).toString()).getTime());
            } else {
                map.put(key, null);
            }
        } catch (Exception e) {
            map.put(key, null);
            log.error("dateFormat parse {} failed : {}", key, e);
        }

    }

    /**
     * Tells whether the registered pool still matches the configuration. When both username and
     * password are configured, the trimmed URL, the username and the decrypted password must all
     * match; otherwise only the URL is compared. The map entry must be a DruidDataSource, or the
     * cast throws.
     */
    private boolean compareDbUrl() {
        if (StringUtils.isNotBlank(initializeContext.getServerContext().getTaskMap().get(taskName).getDatasource().getDatabaseUsername()) && StringUtils.isNotBlank(initializeContext.getServerContext().getTaskMap().get(taskName).getDatasource().getDatabasePassword())) {
            return initializeContext.getServerContext().getTaskMap().get(taskName).getDatasource().getDatabaseUrl().trim().equals(((DruidDataSource) DynamicDataSource.dataSourcesMap.get(taskName)).getUrl())
                    && initializeContext.getServerContext().getTaskMap().get(taskName).getDatasource().getDatabaseUsername().equals(((DruidDataSource) DynamicDataSource.dataSourcesMap.get(taskName)).getUsername())
                    && AESUtils.decrypt(initializeContext.getServerContext().getTaskMap().get(taskName).getDatasource().getDatabasePassword()).equals(((DruidDataSource) DynamicDataSource.dataSourcesMap.get(taskName)).getPassword());
        } else {
            return initializeContext.getServerContext().getTaskMap().get(taskName).getDatasource().getDatabaseUrl().trim().equals(((DruidDataSource) DynamicDataSource.dataSourcesMap.get(taskName)).getUrl());
        }
    }
}
