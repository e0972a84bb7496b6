/*
 * Implements the file side of the client tasks: it reads a delimited file into rows, stamps each
 * row with store codes, hands them to CDI, and moves the file to backup. IntegrationHandler calls
 * readFile, then sendData for each store, then backupFile. Settings come from the task's
 * datasource configuration and from the server context in InitializeContext.
 */
package com.calvirio.intsmart.service.impl;

import com.calvirio.cdi.properties.CdiProperties;
import com.calvirio.intsmart.centre.InitializeContext;
import com.calvirio.intsmart.service.ProcessFileService;

import java.io.BufferedReader;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ProcessFileServiceImpl implements ProcessFileService {

    private static final Logger log = LogManager.getLogger(ProcessFileServiceImpl.class);

    private final InitializeContext initializeContext;

    public ProcessFileServiceImpl(InitializeContext initializeContext) {
        this.initializeContext = initializeContext;
    }

    /**
     * Skips skipFirstLine lines, then takes the names from fileFirstRow or else from the next
     * line; blank lines are passed over.
     */
    @Override
    public List<Map<String, Object>> readFile(File file, String taskName) throws Exception {
        CdiProperties.Datasource datasource = initializeContext.getServerContext().getTaskMap().get(taskName).getDatasource();
        // Quoting makes "|" or "." split literally instead of acting as regex; a null or empty
        // separator falls back to ",".
        String split = Pattern.quote(StringUtils.defaultIfEmpty(datasource.getCustomFileSplit(), ","));
        // A blank charset means UTF-8; an unknown name throws before the file is opened.
        Charset charset = Charset.forName(StringUtils.defaultIfBlank(datasource.getFileCharset(), "UTF-8"));
        List<Map<String, Object>> rows = new ArrayList<>();
        try (BufferedReader reader = Files.newBufferedReader(file.toPath(), charset)) {
            // A null skipFirstLine skips nothing.
            for (int i = 0; datasource.getSkipFirstLine() != null && i < datasource.getSkipFirstLine(); i++) {
                reader.readLine();
            }
            // With fileFirstRow set, the first line left in the file is read as data, not as a
            // header.
            String header = StringUtils.isNotBlank(datasource.getFileFirstRow()) ? datasource.getFileFirstRow() : reader.readLine();
            // An empty file, or one used up by skipping, gives no rows.
            if (header == null) {
                return rows;
            }
            // Limit -1 keeps trailing empty fields, so "a,b," gives three fields, the last one
            // empty.
            String[] names = header.split(split, -1);
            String line;
            while ((line = reader.readLine()) != null) {
                if (StringUtils.isBlank(line)) {
                    continue;
                }
                String[] values = line.split(split, -1);
                Map<String, Object> row = new LinkedHashMap<>();
                // Values past the names are dropped, and a short line leaves its missing columns
                // out. With names code,name, the line "1" gives {code=1}.
                for (int i = 0; i < names.length && i < values.length; i++) {
                    // Names are trimmed and values are kept exactly as read.
                    row.put(names[i].trim(), values[i]);
                }
                rows.add(row);
            }
        }
        return rows;
    }

    /**
     * Hands the rows to CDI as ClientDatabaseHandlerImpl does: synchronously with a batch id when
     * cdi.sync is set, else through the CDI intake.
     */
    @Override
    public void sendData(List<Map<String, Object>> rows, String taskName, String storeCode, String customerStoreCode) {
        log.info("[Task {} storeCode : {} ] Total {} items Sending CDI ", taskName, storeCode, rows.size());
        rows.forEach(row -> {
            // Writes into the caller's own maps, so the caller sees the codes too.
            row.put("storeCode", storeCode);
            row.put("customerStoreCode", customerStoreCode);
        });
        // With the CDI switch off, rows are only stamped and logged.
        if (initializeContext.isCdiSwitch()) {
            if (initializeContext.getIntegrationSync()) {
                // The batch id joins the task, customer store code, store code and a millisecond
                // timestamp with "-".
                String batchId = taskName + "-" + customerStoreCode + "-" + storeCode + "-" + new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
                initializeContext.getIntegrateTask().integrateListSync(rows, taskName, storeCode, customerStoreCode, null, batchId, true);
            } else {
                initializeContext.getIntegrateTask().integrateList(rows, taskName, storeCode, customerStoreCode, null);
            }
            log.info("[Task {} storeCode : {} ] Sending data to Generic CDI complete ", taskName, storeCode);
        }
    }

    @Override
    public void backupFile(File file, String taskName) throws Exception {
        // The target is backupDir/taskName/fileName; Files.move fails if that folder is missing,
        // and it overwrites an earlier backup with the same name.
        File target = new File(new File(initializeContext.getServerContext().getBackupDir(), taskName), file.getName());
        Files.move(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        log.info("[Task {}] file {} moved to {}", taskName, file.getName(), target.getAbsolutePath());
    }
}
