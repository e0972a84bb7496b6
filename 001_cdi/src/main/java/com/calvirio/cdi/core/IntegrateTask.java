/*
 * Turns lists or maps of record maps into newline-delimited JSON files and passes them on. Each of
 * the caller's maps is trimmed in place to the task's configured fields and then written as one
 * line, optionally after an extraData line. integrateList, integrateMap and integrateMultiList
 * deliver the finished file either by FTP or by copying it into the message directory next to an
 * empty marker file. integrateListSync instead collects chunks under the default user's ftp area
 * and, on the last chunk, runs the file through process, which chooses the full or the incremental
 * pipeline. Every method reads its directories and configuration from the static
 * genericCdiServerContext.
 */
package com.calvirio.cdi.core;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.calvirio.cdi.diff.DifferenceHandler;
import com.calvirio.cdi.ftp.FtpClientWrap;
import com.calvirio.cdi.io.LineReader;
import com.calvirio.cdi.service.CdiService;
import com.calvirio.cdi.service.StoreService;
import com.calvirio.cdi.util.DateTimeUtils;
import com.calvirio.cdi.util.Utils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Data;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Data
public class IntegrateTask {

    private static final Logger log = LogManager.getLogger(IntegrateTask.class);

    /**
     * Shared configuration for every method here: the root, temporary and message directories,
     * per-task field maps, server URLs and the server sender. It is static and read without null
     * checks, so it must be assigned before any method of this bean is called.
     */
    public static GenericCdiServerContext genericCdiServerContext;

    /**
     * Passed, together with cdiService, into each BatchCreator that fullProcess and
     * incrementProcess build.
     */
    @Autowired
    StoreService storeService;
    @Autowired
    CdiService cdiService;

    /**
     * Appends one chunk of a batch to a file named batchId and, when last is true, processes the
     * collected file in this thread. All chunks of one batch must use the same taskName,
     * customerStoreCode, storeCode and batchId so that they land in the same file. No exception
     * reaches the caller: write and processing failures are only logged, and a write failure
     * leaves the lines already appended in place.
     */
    public void integrateListSync(List<Map<String, Object>> listGoods, String taskName, String storeCode, String customerStoreCode, Object extraData, String batchId, boolean last) {
        // For example, task price, customer C1 and store S9 give rootDir/ftp/default/price/C1/S9.
        File dir = new File(
                new File(new File(new File(new File(genericCdiServerContext.getRootDir().getAbsolutePath(), "ftp"),
                        "default"), taskName), customerStoreCode), storeCode);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File dataFile = new File(dir, batchId);

        // 把未压缩数据生成文件
        try {
            // An empty chunk writes nothing, but a call with last=true and an empty list still
            // processes whatever earlier chunks appended.
            if (listGoods.size() > 0) {
                // Append mode lets successive chunks of the batch collect in one file.
                try (PrintWriter writer = new PrintWriter(new FileWriter(dataFile, true))) {

                    HashMap<String, Object> extraDataMap = new HashMap<>();
                    // Each call with non-null extraData appends its own extraData line ahead of
                    // that call's records.
                    if (extraData != null) {
                        extraDataMap.put("extraData", extraData);
                        writer.println(JSON.toJSONString(extraDataMap, SerializerFeature.WRITE_MAP_NULL_FEATURES, SerializerFeature.QuoteFieldNames));
                    }

                    for (Map<String, Object> map : listGoods) {
                        try {
                            // Strips the caller's map in place: a key stays only if it is in the
                            // task's configured field map or is customerStoreCode or storeCode. If
                            // the task has no entry in the field map, get returns null and the
                            // call throws here, which becomes the RuntimeException below.
                            map.entrySet().removeIf(next -> !genericCdiServerContext.getTaskCustomerPrismartFieldsMap().get(taskName).containsKey(next.getKey()) && !"customerStoreCode".equals(next.getKey()) && !"storeCode".equals(next.getKey()));
                            writer.println(JSON.toJSONString(map, SerializerFeature.WRITE_MAP_NULL_FEATURES, SerializerFeature.QuoteFieldNames));
                        } catch (Exception e) {
                            throw new RuntimeException("dump store price data error: " + storeCode, e);
                        }
                    }
                }
            }

            // If no chunk of this batch wrote anything, these calls created no file and nothing is
            // processed.
            if (last && dataFile.exists()) {
                // Relative path under the default user's ftp area that matches dir above, e.g.
                // /price/C1/S9 with a Unix separator.
                String workingDir = File.separator + taskName + File.separator + customerStoreCode + File.separator + storeCode;
                // All server URLs configured for the task; the processing step later touches one
                // sender key for each entry.
                Set<String> serverUrl = genericCdiServerContext.getTaskServerUrlMap().get(taskName).keySet();
                UploadedFile uploadedFile = new UploadedFile("default",
                        taskName, workingDir, dataFile.getName(), genericCdiServerContext.getRootDir(),
                        genericCdiServerContext.getTemporaryDir(), serverUrl, genericCdiServerContext.getTaskServerFieldsNameMap().get(taskName).get("sku").getCalvirio());
                // Runs synchronously; any RuntimeException it throws is caught and logged by the
                // outer handler below.
                process(uploadedFile);

            }
        } catch (Exception e) {
            log.error("Upload cdi file error: ", e);
        }
    }

    /**
     * Writes the whole list to a new timestamped file in the temporary directory, then delivers it
     * by FTP or through uploadFile, depending on the FTP switch. Unlike integrateListSync it does
     * not call process itself. An empty list still produces a file, holding at most the extraData
     * line, and that file is delivered. Errors are only logged.
     */
    public void integrateList(List<Map<String, Object>> listGoods, String taskName, String storeCode, String customerStoreCode, Object extraData) {
        // store_key = taskName-customerStoreCode-storeCode 以连接符分割，用来标识唯一的store

        String store = taskName + "-" + customerStoreCode + "-" + storeCode;

        // For example price-C1-S9- followed by the current timestamp string.
        String batchId = store + "-" + DateTimeUtils.getCurrentLongDateTimeStr();
        File dataFile = new File(genericCdiServerContext.getTemporaryDir(), batchId);

        // 把未压缩数据生成文件

        try {

            // Not append mode: the file is created fresh for this single call.
            try (PrintWriter writer = new PrintWriter(new FileWriter(dataFile))) {

                // When present, the extraData line is the first line of the file, ahead of all
                // records.
                HashMap<String, Object> extraDataMap = new HashMap<>();
                if (extraData != null) {
                    extraDataMap.put("extraData", extraData);
                    writer.println(JSON.toJSONString(extraDataMap, SerializerFeature.WRITE_MAP_NULL_FEATURES, SerializerFeature.QuoteFieldNames));
                }

                for (Map<String, Object> map : listGoods) {
                    try {
                        map.entrySet().removeIf(next -> !genericCdiServerContext.getTaskCustomerPrismartFieldsMap().get(taskName).containsKey(next.getKey()) && !"customerStoreCode".equals(next.getKey()) && !"storeCode".equals(next.getKey()));
                        writer.println(JSON.toJSONString(map, SerializerFeature.WRITE_MAP_NULL_FEATURES, SerializerFeature.QuoteFieldNames));
                    } catch (Exception e) {
                        throw new RuntimeException("dump store price data error: " + storeCode, e);
                    }
                }
            }

            // With the switch on, the file goes to the configured FTP host as user default;
            // otherwise it is copied into the message-file area.
            if (genericCdiServerContext.getCdiSystem().isCdiFtpSwitch()) {
                uploadFtpFile(genericCdiServerContext.getCdiSystem().getCdiFtpHost(), genericCdiServerContext.getCdiSystem().getCdiFtpPort(), "default", genericCdiServerContext.getCdiFtpPassword(), dataFile, taskName, customerStoreCode, storeCode);
            } else {
                // 生成msg_file文件
                uploadFile(dataFile, taskName, customerStoreCode, storeCode);
            }

        } catch (Exception e) {
            log.error("Upload cdi file error: ", e);
        }
    }

    /**
     * 多次包装
     *
     * @param listGoods
     * @param taskName
     * @param storeCode
     * @param customerStoreCode
     * @param batchId
     * @param last
     */
    public void integrateMultiList(List<Map<String, Object>> listGoods, String taskName, String storeCode, String customerStoreCode, String batchId, boolean last) {
        // Collects chunks into tempDir/batchId across calls and delivers the file only on the call
        // with last=true. No extraData line is written. A failed chunk throws to the caller, while
        // a failed delivery is only logged.
        File dataFile = new File(genericCdiServerContext.getTemporaryDir(), batchId);

        // Empty chunks leave the file untouched, so a call with last=true and an empty list just
        // delivers what earlier chunks wrote.
        if (listGoods.size() > 0) {
            // 把数据合并到文件
            try (PrintWriter writer = new PrintWriter(new FileWriter(dataFile, true))) {
                for (Map<String, Object> map : listGoods) {
                    try {
                        // Same in-place field filtering as integrateList.
                        map.entrySet().removeIf(next -> !genericCdiServerContext.getTaskCustomerPrismartFieldsMap().get(taskName).containsKey(next.getKey()) && !"customerStoreCode".equals(next.getKey()) && !"storeCode".equals(next.getKey()));
                        writer.println(JSON.toJSONString(map, SerializerFeature.WRITE_MAP_NULL_FEATURES, SerializerFeature.QuoteFieldNames));
                    } catch (Exception e) {
                        throw new RuntimeException("dump store price data error: " + storeCode, e);
                    }
                }
            } catch (Exception e) {
                // A failed chunk fails the batch: the file written so far is dropped rather than
                // uploaded as complete, and the caller is told.
                log.error("write to data to file failed, error msg : {}", e.getMessage(), e);
                dataFile.delete();
                throw new RuntimeException("write data of batch " + batchId + " failed", e);
            }
        }

        // If every chunk was empty, no file was written here and nothing is delivered.
        if (last && dataFile.exists()) {
            try {
                if (genericCdiServerContext.getCdiSystem().isCdiFtpSwitch()) {
                    uploadFtpFile(genericCdiServerContext.getCdiSystem().getCdiFtpHost(), genericCdiServerContext.getCdiSystem().getCdiFtpPort(), "default", genericCdiServerContext.getCdiFtpPassword(), dataFile, taskName, customerStoreCode, storeCode);
                } else {
                    // 生成msg_file文件
                    uploadFile(dataFile, taskName, customerStoreCode, storeCode);

                }
            } catch (Exception e) {
                log.error("upload file {} failed, error msg : {}", batchId, e.getMessage(), e);
            }
        }

    }


    /**
     * Same flow as integrateList, but only the map values are written and the keys are discarded.
     * The batch name is taskName-customerStoreCode-storeCode-timestamp, as in integrateList.
     */
    public void integrateMap(Map<String, Map<String, Object>> mapGoods, String taskName, String storeCode, String customerStoreCode, Object extraData) {
        // store = taskName-customerStoreCode-storeCode

        String store = taskName + "-" + customerStoreCode + "-" + storeCode;

        String batchId = store + "-" + DateTimeUtils.getCurrentLongDateTimeStr();
        File dataFile = new File(genericCdiServerContext.getTemporaryDir(), batchId);
        // 把未压缩数据生成文件

        try {

            try (PrintWriter writer = new PrintWriter(new FileWriter(dataFile))) {

                Map<String, Object> extraDataMap = new HashMap<>();
                if (extraData != null) {
                    extraDataMap.put("extraData", extraData);
                    writer.println(JSON.toJSONString(extraDataMap, SerializerFeature.WRITE_MAP_NULL_FEATURES, SerializerFeature.QuoteFieldNames));
                }

                // Line order follows the iteration order of mapGoods.values(), so it depends on
                // the implementation of the given map.
                mapGoods.values().forEach(map -> {
                    try {
                        // Keeps only keys found in the task's configured field map; unlike the
                        // list methods, customerStoreCode and storeCode get no exception.
                        map.entrySet().removeIf(next -> !genericCdiServerContext.getTaskCustomerPrismartFieldsMap().get(taskName).containsKey(next.getKey()));
                        writer.println(JSON.toJSONString(map, SerializerFeature.WRITE_MAP_NULL_FEATURES, SerializerFeature.QuoteFieldNames));
                    } catch (Exception e) {
                        // Thrown inside the lambda, it escapes forEach and the writer block and is
                        // logged by the outer catch.
                        throw new RuntimeException("dump store price data error: " + storeCode, e);
                    }
                });
            }

            if (genericCdiServerContext.getCdiSystem().isCdiFtpSwitch()) {
                uploadFtpFile(genericCdiServerContext.getCdiSystem().getCdiFtpHost(), genericCdiServerContext.getCdiSystem().getCdiFtpPort(), "default", genericCdiServerContext.getCdiFtpPassword(), dataFile, taskName, customerStoreCode, storeCode);
            } else {
                // 生成msg_file文件
                uploadFile(dataFile, taskName, customerStoreCode, storeCode);
            }

        } catch (Exception e) {
            log.error("Upload cdi file error: ", e);
        }
    }

    /**
     * Copies the data file to msgFileDir/data/taskName/customerStoreCode/storeCode, then creates
     * an empty <name>.calvirio_msg marker in msgDir. Returns false and keeps the source if either
     * step fails.
     */
    private boolean uploadFile(File sourceDataFile, String taskName, String customerStoreCode, String storeCode) {
        String path = genericCdiServerContext.getMsgFileDir() + File.separator + Constant.DATA + File.separator + taskName + File.separator + customerStoreCode + File.separator + storeCode;
        File dataPath = new File(path);
        if (!dataPath.exists()) {
            dataPath.mkdirs();
        }
        File msgPath = genericCdiServerContext.getMsgDir();
        if (!msgPath.exists()) {
            msgPath.mkdirs();
        }
        // 复制数据文件
        File targetDataFile = new File(dataPath, sourceDataFile.getName());
        try {
            // A failed copy returns before the marker is created, so no marker is made for a data
            // file that was not copied.
            Utils.copyFile(sourceDataFile, targetDataFile);
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            return false;
        }
        // msg_file
        File targetMsgFile = new File(msgPath, sourceDataFile.getName() + Constant.MSG_SUFFIX);
        try {
            targetMsgFile.createNewFile();
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            return false;
        }

        // A failed delete of the source is only logged; the method still returns true because the
        // copy and the marker are both in place.
        if (sourceDataFile.delete()) {
            log.info("[Task {}] clean processing file: {}", taskName, sourceDataFile.getAbsolutePath());
        } else {
            log.info("[Task {}] clean processing file error: {}", taskName, sourceDataFile.getAbsolutePath());
        }

        return true;
    }

    /**
     * Uploads the file over FTP into taskName/customerStoreCode/storeCode below the login
     * directory, creating each level along the way; the task level is skipped when taskName is
     * blank. The local file is deleted only after a successful upload. Any exception is logged,
     * and the method returns the status reached so far, which is false if the upload never
     * succeeded.
     */
    @Deprecated
    private boolean uploadFtpFile(String ftpServerHost, int ftpServerPort, String ftpUser, String ftpPwd, File dataFile, String taskName, String customerStoreCode, String storeCode) {

        boolean status = false;
        try (FtpClientWrap ftpClient = new FtpClientWrap()) {

            ftpClient.connectServer(ftpServerHost, ftpServerPort, ftpUser, ftpPwd, null);
            ftpClient.setFileTypeToBinary();

            if (StringUtils.isNotBlank(taskName)) {
                // The result of makeDirectory is ignored, so the walk goes on whether or not the
                // directory already existed.
                ftpClient.makeDirectory(taskName);
                ftpClient.changeWorkingDirectory(taskName);
            }
            ftpClient.makeDirectory(customerStoreCode);
            ftpClient.changeWorkingDirectory(customerStoreCode);
            ftpClient.makeDirectory(storeCode);
            ftpClient.changeWorkingDirectory(storeCode);

            // Stored under the local file's name in the current remote directory.
            status = ftpClient.uploadFile(dataFile.getAbsolutePath(), dataFile.getName());
            if (status) {
                log.info("[Task {}] clean processing file: {}", taskName, dataFile.getAbsolutePath());
                try {
                    dataFile.delete();

                } catch (Exception e) {
                    throw new RuntimeException("[Task " + taskName + "] clean processing file error: " + dataFile);
                }
            }
            if (!ftpClient.closeServer()) {
                log.info("[Task {}] Ftp Client close {}", taskName, ftpClient.closeServer());
            }

        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
        }
        return status;

    }


    /**
     * Runs an uploaded file through the pipeline of its task, also for UploadedFileProcessor.
     */
    void process(UploadedFile uploadedFile) {
        // Any cdiMode other than an exact, case-sensitive match of the FULL name goes to the
        // incremental path; a task missing from the task map throws here.
        if (genericCdiServerContext.getTaskMap().get(uploadedFile.getTaskName()).getCdiMode().equals(CdiMode.FULL.getName())) {
            fullProcess(uploadedFile);
        } else {
            incrementProcess(uploadedFile);
        }
    }

    /**
     * full 模式处理步骤
     *
     * @param uploadedFile
     */
    private void fullProcess(UploadedFile uploadedFile) {
        // Full mode sends every record of the file without comparing it against a backup.
        BatchCreator batchCreator = new BatchCreator(uploadedFile, cdiService,
                genericCdiServerContext.getCdiSystem().getMaxNumPerPost(),
                genericCdiServerContext.getTaskServerFieldsNameMap(),
                genericCdiServerContext.getTaskServerStoreCodeMap(),
                genericCdiServerContext.getTaskServerUrlMap(),
                storeService);

        log.info("creating processing file: " + uploadedFile);
        try {
            // Must run before the reader below, which opens getProcessingFile().
            uploadedFile.createProcessingFile();
        } catch (Exception e) {
            throw new RuntimeException("creating processing file error: " + uploadedFile);
        }

        DifferenceHandler<Map<String, Object>> handler = new DifferentRecordHandler(
                genericCdiServerContext.getTaskJsonRecordKeys().get(uploadedFile.getTaskName()), batchCreator);


        try (LineReader reader = new LineReader(uploadedFile.getProcessingFile())) {
            Map<String, Object> record;
            // Reading stops at the first line that parse turns into null.
            while ((record = handler.parse(reader.readLine())) != null) {
                handler.insert(record);
            }
            // Runs only after every line has been inserted, before the counts are logged and the
            // sender keys touched.
            batchCreator.flush();
            log.info(String.format("uploaded file %s created %d batch includes %d items",
                    uploadedFile.getFileName(),
                    batchCreator.getBatchNum(),
                    batchCreator.getItemsNum()));

            // 给不同的prismart推不同的prismart文件。
            for (int i = 0; i < uploadedFile.getServerUrl().size(); i++) {
                // One key per configured server URL; for example, store S9 with two URLs touches
                // S9-0 and S9-1.
                genericCdiServerContext.getServerSender().touch(uploadedFile.getStoreCode() + "-" + i);
            }
        } catch (Exception e) {
            throw new RuntimeException("flush uploaded file and send data to server error.", e);
        } finally {
            // Deleted whatever the outcome, including when parsing or sending failed, so a retry
            // has to recreate it through createProcessingFile.
            uploadedFile.getProcessingFile().delete();
        }
    }

    /**
     * incrementProcess 模式处理步骤。
     *
     * @param uploadedFile
     */
    private void incrementProcess(UploadedFile uploadedFile) {
        BatchCreator batchCreator = new BatchCreator(uploadedFile, cdiService,
                genericCdiServerContext.getCdiSystem().getMaxNumPerPost(),
                genericCdiServerContext.getTaskServerFieldsNameMap(),
                genericCdiServerContext.getTaskServerStoreCodeMap(),
                genericCdiServerContext.getTaskServerUrlMap(),
                storeService);
        DifferenceHandler<Map<String, Object>> handler = new DifferentRecordHandler(
                genericCdiServerContext.getTaskJsonRecordKeys().get(uploadedFile.getTaskName()), batchCreator);
        // The diff and the fallback reader below both read getSortedFile(), so sorting must finish
        // first; quickSort orders by the task's record keys, while sort is given the handler.
        log.info("sorting uploaded file: " + uploadedFile);
        try {
            if (genericCdiServerContext.isQuickSort()) {
                uploadedFile.quickSort(genericCdiServerContext.getTaskJsonRecordKeys().get(uploadedFile.getTaskName()));
            } else {
                uploadedFile.sort(handler);
            }
        } catch (Exception e) {
            log.error("sort file {} error, {}", uploadedFile.getFileName(), e.getMessage(), e);
            throw new RuntimeException("sort uploaded file error: " + uploadedFile);
        }

        log.info("diff uploaded file with history backup: " + uploadedFile);
        try {
            // With a valid backup, only the differences reach the handler; without one, every
            // sorted line is inserted.
            if (uploadedFile.validateBackup()) {
                UploadedFileProcessor.fileComparator.diff(uploadedFile.getBackupFile(), uploadedFile.getSortedFile(),
                        handler);
            } else {
                try (LineReader reader = new LineReader(uploadedFile.getSortedFile())) {
                    Map<String, Object> record;
                    while ((record = handler.parse(reader.readLine())) != null) {
                        handler.insert(record);
                    }
                }
            }
            batchCreator.flush();


            // 给不同的prismart推不同的prismart文件。
            log.info(String.format("uploaded file %s created %d batch includes %d items",
                    uploadedFile.getFileName(),
                    batchCreator.getBatchNum(),
                    batchCreator.getItemsNum()));

            // One sender key per configured server URL, as in fullProcess.
            for (int i = 0; i < uploadedFile.getServerUrl().size(); i++) {
                genericCdiServerContext.getServerSender().touch(uploadedFile.getStoreCode() + "-" + i);
            }
        } catch (Exception e) {
            // On failure the sorted file is removed and backup() is never reached, so the previous
            // backup stays the baseline for the next diff.
            log.error("diff uploaded file and send difference to server error.");
            log.info("delete this tmp file : {}", uploadedFile.getSortedFile().getAbsolutePath());
            uploadedFile.getSortedFile().delete();
            throw new RuntimeException("diff uploaded file and send difference to server error.", e);
        }

        log.info("backup uploaded file: " + uploadedFile);
        try {
            // Reached only after the diff, the flush and the touches have all succeeded.
            uploadedFile.backup();
        } catch (Exception e) {
            throw new RuntimeException("backup uploaded file error: " + uploadedFile);
        }
    }

}
