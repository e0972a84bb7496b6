/*
 * Hands files from a task's local directory to the shared file-processing methods of
 * IntegrationHandler, picking the method by the task's configured file get type. process()
 * dispatches on that type. The from-file, by-file-name and to-all-stores modes scan the task's
 * top-level directory, while by-dir starts one pool job per configured store, each scanning the
 * subdirectory named after its store code. Every scan keeps regular files that match the optional
 * prefix, sorts them oldest modification first, and passes them one at a time to the matching
 * super method with the ProcessFileServiceImpl built at construction.
 */
package com.calvirio.intsmart.handler.impl;

import com.calvirio.cdi.common.GetStoreCodeTypeEnum;
import com.calvirio.cdi.core.GenericCdiServerContext;
import com.calvirio.cdi.properties.CdiProperties;
import com.calvirio.intsmart.centre.InitializeContext;
import com.calvirio.intsmart.handler.IntegrationHandler;
import com.calvirio.intsmart.service.ProcessFileService;
import com.calvirio.intsmart.service.impl.ProcessFileServiceImpl;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * @Description: 拉取本地数据
 */
public class ClientLocalHandlerImpl extends IntegrationHandler {
    private final static Logger log = LogManager.getLogger(ClientLocalHandlerImpl.class);

    /**
     * Fixed pool sized by handlerThreadNum and used only by the by-dir mode.
     */
    private final ExecutorService executorService;

    /**
     * Static, so thread names stay unique across every instance of this handler.
     */
    private static final AtomicInteger SEQUENCE = new AtomicInteger(0);

    private final GenericCdiServerContext serverContext;

    private final ProcessFileService processFileService;

    private InitializeContext initializeContext;

    private String taskName;

    public ClientLocalHandlerImpl(String taskName, InitializeContext initializeContext) {
        this.initializeContext = initializeContext;
        this.taskName = taskName;
        this.serverContext = initializeContext.getServerContext();
        this.processFileService = new ProcessFileServiceImpl(initializeContext);
        executorService = Executors.newFixedThreadPool(initializeContext.getHandlerThreadNum(), r -> new Thread(r, "ClientLocalHandlerImpl-" + SEQUENCE.getAndIncrement()));
    }

    /**
     * Runs the by-dir scan for one store on the caller's thread and waits for it to finish.
     */
    @Override
    public List<File> process(String storeCode) {
        this.processFileByDir(storeCode);
        return null;
    }

    @Override
    public List<File> process() {
        if (serverContext.getTaskMap().get(taskName).getDatasource().getFileGetType() == GetStoreCodeTypeEnum.FromFile.getType())
            processFile();
        else if (serverContext.getTaskMap().get(taskName).getDatasource().getFileGetType() == GetStoreCodeTypeEnum.ByDir.getType()) {
            // Jobs are only queued; process() returns before the stores' files have been handled.
            serverContext.getTaskServerStoreCodeMap().get(taskName).values().forEach(store -> executorService.execute(() -> {
                processFileByDir(store.getStoreCode());
            }));
        } else if (serverContext.getTaskMap().get(taskName).getDatasource().getFileGetType() == GetStoreCodeTypeEnum.ByFileName.getType()) {
            processFileByFileName();
        } else if (serverContext.getTaskMap().get(taskName).getDatasource().getFileGetType() == GetStoreCodeTypeEnum.ToAllStores.getType()) {
            processFileToAllStores();
        } else
            log.warn("FileGetType is error:{}", serverContext.getTaskMap().get(taskName).getDatasource().getFileGetType());
        // Always null; results are handled inside the super methods, not returned.
        return null;
    }


    public void processFile() {

        // listFiles returns null when the task directory is missing or is not a directory; only
        // processFileByDir swaps that for an empty array.
        List<File> fileList = Arrays.stream(serverContext.getTaskLocalDirMap().get(taskName).listFiles()).filter(file -> {
            if (file.isDirectory()) {
                return false;
            } else if (StringUtils.isNotBlank(initializeContext.getServerContext().getTaskMap().get(taskName).getDatasource().getFilePrefix())) {
                return file.getName().startsWith(initializeContext.getServerContext().getTaskMap().get(taskName).getDatasource().getFilePrefix());
            } else {
                return true;
            }
        }).sorted(Comparator.comparingLong(File::lastModified)).collect(Collectors.toList());

        // Counts only the files that passed the directory and prefix filter.
        log.info(String.format("[Task %s] Total %s files have been downloaded from the LocalDir! ", this.taskName, fileList.size()));

        // Files are handled one after another, oldest first, on the calling thread.
        for (File file : fileList) {
            super.processFile(processFileService, file, this.serverContext, this.taskName);
        }
    }

    public void processFileByDir(String storeCode) {

        // Each store reads from its own subdirectory named after the store code under the task's
        // local directory; a missing one holds no files.
        File fileDir = new File(serverContext.getTaskLocalDirMap().get(taskName) + File.separator + storeCode);
        List<File> fileList = Arrays.stream(Optional.ofNullable(fileDir.listFiles()).orElse(new File[0])).filter(file -> {
            if (file.isDirectory()) {
                return false;
            } else if (StringUtils.isNotBlank(initializeContext.getServerContext().getTaskMap().get(taskName).getDatasource().getFilePrefix())) {
                return file.getName().startsWith(initializeContext.getServerContext().getTaskMap().get(taskName).getDatasource().getFilePrefix());
            } else {
                return true;
            }
        }).sorted(Comparator.comparingLong(File::lastModified)).collect(Collectors.toList());

        // A store with no subdirectory logs a total of 0 and processes nothing.
        log.info("[Task {} storeCode : {} ] Total {} files have been downloaded from the localDir! ", this.taskName, storeCode, fileList.size());

        for (File file : fileList) {
            super.processFileByDir(processFileService, file, this.serverContext, storeCode, this.taskName);
        }
    }

    /**
     * Same scan as processFile, but each file goes to processFileByFileName, the by-file-name path
     * of IntegrationHandler.
     */
    public void processFileByFileName() {
        List<File> fileList = Arrays.stream(serverContext.getTaskLocalDirMap().get(taskName).listFiles()).filter(file -> {
            if (file.isDirectory()) {
                return false;
            }  else if (StringUtils.isNotBlank(initializeContext.getServerContext().getTaskMap().get(taskName).getDatasource().getFilePrefix())) {
                return file.getName().startsWith(initializeContext.getServerContext().getTaskMap().get(taskName).getDatasource().getFilePrefix());
            } else {
                return true;
            }
        }).sorted(Comparator.comparingLong(File::lastModified)).collect(Collectors.toList());

        log.info(String.format("[Task %s] Total %s files have been downloaded from the LocalDir! ", this.taskName, fileList.size()));

        for (File file : fileList) {
            super.processFileByFileName(processFileService, file, this.serverContext, this.taskName);
        }
    }

    /**
     * Same scan again; each file goes to processFileToAllStores, the all-stores path of
     * IntegrationHandler.
     */
    public void processFileToAllStores() {
        List<File> fileList = Arrays.stream(serverContext.getTaskLocalDirMap().get(taskName).listFiles()).filter(file -> {
            if (file.isDirectory()) {
                return false;
            }  else if (StringUtils.isNotBlank(initializeContext.getServerContext().getTaskMap().get(taskName).getDatasource().getFilePrefix())) {
                return file.getName().startsWith(initializeContext.getServerContext().getTaskMap().get(taskName).getDatasource().getFilePrefix());
            } else {
                return true;
            }
        }).sorted(Comparator.comparingLong(File::lastModified)).collect(Collectors.toList());

        log.info(String.format("[Task %s] Total %s files have been downloaded from the LocalDir! ", this.taskName, fileList.size()));

        for (File file : fileList) {
            super.processFileToAllStores(processFileService, file, this.serverContext, this.taskName);
        }
    }
}
