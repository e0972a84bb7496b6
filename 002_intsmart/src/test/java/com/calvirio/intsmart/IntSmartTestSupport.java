/*
 * Base of the intsmart integration tests. Its static block runs when the class loads, before
 * Spring starts the context. It fills an in-memory H2 customer database and recreates the it-local
 * folders and a startup file, so the client tasks that run at startup find them. Subclasses get
 * InitializeContext and StoreService injected, plus two helpers: items reads back from CDI history
 * what a task batched for a store, and await polls a condition.
 */
package com.calvirio.intsmart;

import com.calvirio.cdi.GenericCdiServer;
import com.calvirio.cdi.service.StoreService;
import com.calvirio.cdi.util.Utils;
import com.calvirio.intsmart.centre.InitializeContext;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The program's Spring context started from the test settings folder (src/test/resources): the
 * customer database and the local folders are laid before it starts.
 */
@SpringBootTest(classes = GenericCdiServer.class)
public abstract class IntSmartTestSupport {

    protected static final File LOCAL = new File("it-local");

    static {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database after this connection closes, so the
        // program's own connections to "customer" see the tables.
        try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:customer;DB_CLOSE_DELAY=-1", "sa", "");
             Statement statement = connection.createStatement()) {
            // GOODS and PAGED are emptied and refilled on each load. GOODS has one row with a null
            // SKU and one for store S9. DATED is created only once, with 100000 rows whose store
            // alternates: X=1 gives S2, X=2 gives S1.
            statement.execute("CREATE TABLE IF NOT EXISTS GOODS (SKU VARCHAR(20), NAME VARCHAR(20), STORE_NO VARCHAR(20), UPDATED VARCHAR(20));"
                    + "DELETE FROM GOODS; INSERT INTO GOODS VALUES ('1', 'a', 'S1', '2026-12-01'), ('2', 'b', 'S1', '2026-12-02'),"
                    + " ('3', 'c', 'S2', '2026-12-03'), ('4', 'd', 'S9', '2026-12-04'), (NULL, 'e', 'S1', '2026-12-05');"
                    + "CREATE TABLE IF NOT EXISTS PAGED (SKU VARCHAR(20), NAME VARCHAR(20));"
                    + "DELETE FROM PAGED; INSERT INTO PAGED VALUES ('1', 'a'), ('2', 'b'), ('3', 'c'), ('4', 'd'), ('5', 'e');"
                    + "CREATE TABLE IF NOT EXISTS DATED AS SELECT CAST(X AS VARCHAR) SKU, 'n' NAME, 'S' || (1 + MOD(X, 2)) STORE_NO, '2026-05-06' UPDATED FROM SYSTEM_RANGE(1, 100000)");
            // The folders are deleted and recreated so files from an earlier run aren't processed;
            // the startup file holds the header code,name and one row.
            FileUtils.deleteDirectory(LOCAL);
            for (String dir : List.of("file", "name", "all", "startup")) {
                new File(LOCAL, dir).mkdirs();
            }
            Files.writeString(new File(LOCAL, "startup/goods.csv").toPath(), "code,name\n1,a\n");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Autowired
    protected InitializeContext initializeContext;
    @Autowired
    protected StoreService storeService;

    /**
     * sku:name of the items the task batched for the store, oldest batch first.
     */
    @SuppressWarnings("unchecked")
    protected List<String> items(String taskName, String storeCode) throws Exception {
        List<String> items = new ArrayList<>();
        // Reads at most 100 history rows, newest first, and walks them backwards so the items come
        // out oldest batch first.
        List<Map<String, Object>> history = storeService.selectTaskMessage(taskName, null, 0, 100);
        for (int i = history.size() - 1; i >= 0; i--) {
            // Matches rows whose store_code is the given code followed by "-0", e.g. S1 matches
            // "S1-0".
            if (history.get(i).get("store_code").equals(storeCode + "-0")) {
                for (Map<String, Object> item : (List<Map<String, Object>>) Utils.parseToMap(history.get(i).get("data").toString()).get("items")) {
                    items.add(item.get("sku") + ":" + item.get("name"));
                }
            }
        }
        return items;
    }

    protected static void await(BooleanSupplier condition, long seconds) {
        // The condition is checked before each failure check, with a 200 ms pause between tries.
        long end = System.currentTimeMillis() + seconds * 1000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "condition not met in " + seconds + " s");
            Utils.sleep(200);
        }
    }
}
