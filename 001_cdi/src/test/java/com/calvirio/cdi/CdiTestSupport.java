/*
 * Base for Spring Boot tests: a minimal context of the DAO mappers, the two service
 * implementations and the Jasypt configuration over an auto-configured datasource. Before each
 * test it prepares the tables and resets static sorter settings. Helpers build task and system
 * settings JSON, turn it into CdiProperties and a GenericCdiServerContext installed in
 * IntegrateTask, read back history records, write PKCS12 client key stores, and poll a condition
 * until a deadline.
 */
package com.calvirio.cdi;

import com.calvirio.cdi.config.JasyptConfiguration;
import com.calvirio.cdi.core.FileLineSorter;
import com.calvirio.cdi.core.GenericCdiServerContext;
import com.calvirio.cdi.core.IntegrateTask;
import com.calvirio.cdi.properties.CdiProperties;
import com.calvirio.cdi.service.CdiService;
import com.calvirio.cdi.service.StoreService;
import com.calvirio.cdi.service.impl.CdiServiceImpl;
import com.calvirio.cdi.service.impl.StoreServiceImpl;
import com.calvirio.cdi.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import okhttp3.tls.HeldCertificate;
import org.junit.jupiter.api.BeforeEach;
import org.mybatis.spring.annotation.MapperScan;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Import;
import org.springframework.jdbc.core.JdbcTemplate;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The CDI services over MyBatis and H2 as the program joins them, and contexts built from the
 * settings JSON.
 */
@SpringBootTest(classes = CdiTestSupport.Config.class)
public abstract class CdiTestSupport {

    /**
     * No component scan: only the DAO mappers and the three imported classes become beans, besides
     * what auto-configuration adds.
     */
    @SpringBootConfiguration
    @EnableAutoConfiguration
    @MapperScan("com.calvirio.cdi.dao")
    @Import({CdiServiceImpl.class, StoreServiceImpl.class, JasyptConfiguration.class})
    static class Config {
    }

    /**
     * Nothing listens on port 1, so batches sent there stay.
     */
    protected static final String DEAD_URL = "http://127.0.0.1:1/api";

    @Autowired
    protected CdiService cdiService;
    @Autowired
    protected StoreService storeService;
    @Autowired
    protected JdbcTemplate jdbc;

    @BeforeEach
    void createTables() {
        // Tables are created IF NOT EXISTS on every test, but only cdi_batch is emptied, so
        // history rows from earlier tests in the same database remain; history reads filter by
        // task name.
        cdiService.createTable();
        storeService.createHistory();
        jdbc.update("DELETE FROM cdi_batch");
        // These are static, so each value outlives the test and is set again before every test.
        FileLineSorter.FRAGMENT_LINES = 2;
        FileLineSorter.sortInterval = 0;
    }

    /**
     * A task of store {name}S (customer code C{name}) mapping ID to sku and NAME to name.
     */
    protected static String task(String name, String cdiMode, String... urls) {
        List<String> serverUrls = new ArrayList<>();
        for (String url : urls) {
            serverUrls.add("{\"integrationUrl\":\"" + url + "\",\"callbackUrl\":\"\",\"useCertificate\":" + url.startsWith("https") + "}");
        }
        return """
                {"taskName":"%1$s","cdiMode":"%2$s","integrationMode":"client.database","serverUrls":[%3$s],
                 "datasource":{},"convert":{"convertSwitch":false},
                 "stores":[{"customerCode":"C%1$s","storeCode":"%1$sS","calvirioStoreCode":"","integrationUrl":[]}],
                 "fields":[{"customer":"ID","calvirio":"sku"},{"customer":"NAME","calvirio":"name"}]}
                """.formatted(name, cdiMode, String.join(",", serverUrls));
    }

    protected static CdiProperties properties(String system, String... tasks) throws Exception {
        // system is spliced in right after "timeout":5, so it must be empty or begin with a comma,
        // as in ,"x":1.
        return Utils.stringToItem("{\"cdiSystem\":{\"senderWorkerNum\":2,\"timeout\":5" + system + "},\"task\":["
                + String.join(",", tasks) + "]}", CdiProperties.class);
    }

    /**
     * Builds the context as InitializeCdiServer does and hands it to IntegrateTask.
     */
    protected GenericCdiServerContext context(boolean quickSort, String system, String... tasks) throws Exception {
        GenericCdiServerContext context = new GenericCdiServerContext(properties(system, tasks), cdiService, storeService, quickSort);
        // A static field: the latest context serves every IntegrateTask until the next call
        // replaces it.
        IntegrateTask.genericCdiServerContext = context;
        return context;
    }

    protected IntegrateTask integrateTask() {
        IntegrateTask integrateTask = new IntegrateTask();
        integrateTask.setCdiService(cdiService);
        integrateTask.setStoreService(storeService);
        return integrateTask;
    }

    protected static List<Map<String, Object>> records(String... json) throws Exception {
        List<Map<String, Object>> records = new ArrayList<>();
        for (String line : json) {
            records.add(Utils.parseToMap(line));
        }
        return records;
    }

    protected List<Map<String, Object>> history(String taskName) {
        return storeService.selectTaskMessage(taskName, null, 0, 100);
    }

    /**
     * The items of every history record of the task, oldest first.
     */
    @SuppressWarnings("unchecked")
    protected List<Map<String, Object>> historyItems(String taskName) throws Exception {
        List<Map<String, Object>> items = new ArrayList<>();
        List<Map<String, Object>> history = history(taskName);
        // Walks backwards because history is newest first; each record's data must be a JSON
        // object with an items list.
        for (int i = history.size() - 1; i >= 0; i--) {
            items.addAll((List<Map<String, Object>>) Utils.parseToMap(history.get(i).get("data").toString()).get("items"));
        }
        return items;
    }

    /**
     * Writes a PKCS12 file with the password "secret": the client key store
     * cert/{name}.p12 under integration.home that OkHttpsCertClientWrap reads.
     */
    protected static void storeKey(HeldCertificate certificate, String name) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        // A key store must be loaded, here as empty, before entries can be set.
        keys.load(null, null);
        // Key and store share the password "secret", so the certificate client must be given it
        // for both.
        keys.setKeyEntry("client", certificate.keyPair().getPrivate(), "secret".toCharArray(),
                new Certificate[]{certificate.certificate()});
        // Without integration.home the path is relative to the working directory, as in
        // OkHttpsCertClientWrap.
        store(keys, new File(System.getProperty("integration.home"), "cert/" + name + ".p12"));
    }

    protected static void store(KeyStore keyStore, File file) throws Exception {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            keyStore.store(out, "secret".toCharArray());
        }
    }

    protected static void await(BooleanSupplier condition, long seconds) {
        // For 5 seconds the deadline is 5000 ms ahead, and the condition is polled about every 200
        // ms, some 25 times.
        long end = System.currentTimeMillis() + seconds * 1000;
        while (!condition.getAsBoolean()) {
            // The condition is checked before the deadline, so it gets at least one test even with
            // 0 seconds.
            assertTrue(System.currentTimeMillis() < end, "condition not met in " + seconds + " s");
            Utils.sleep(200);
        }
    }
}
