/*
 * Runs each submitted uploaded file on a fixed-size pool by passing it to one IntegrateTask wired
 * with the given CdiService and StoreService. submit only queues the work and returns at once; the
 * single IntegrateTask is shared by every pool thread, so several files may pass through it at the
 * same time.
 */
package com.calvirio.cdi.core;

import com.calvirio.cdi.diff.FileComparator;
import com.calvirio.cdi.service.CdiService;
import com.calvirio.cdi.service.StoreService;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Processes the files of both intakes on its own pool, through IntegrateTask's full or increment
 * pipeline.
 */
public class UploadedFileProcessor {

    private static final Logger log = LogManager.getLogger(UploadedFileProcessor.class);

    /**
     * FileComparator has no fields, so this one static instance can serve every caller.
     */
    public static final FileComparator fileComparator = new FileComparator();

    /**
     * Static, so thread names stay distinct across processor instances: UploadedFileProcessor-0,
     * -1 and so on.
     */
    private static final AtomicInteger SEQUENCE = new AtomicInteger(0);

    private final ExecutorService executorService;

    private final IntegrateTask integrateTask;

    /**
     * The pipeline reads the context from IntegrateTask.genericCdiServerContext, the same one that
     * InitializeCdiServer passes here.
     */
    public UploadedFileProcessor(int threads, GenericCdiServerContext serverContext, CdiService cdiService, StoreService storeService) {
        this.integrateTask = new IntegrateTask();
        this.integrateTask.setCdiService(cdiService);
        this.integrateTask.setStoreService(storeService);
        this.executorService = Executors.newFixedThreadPool(threads, r -> new Thread(r, "UploadedFileProcessor-" + SEQUENCE.getAndIncrement()));
    }

    public void submit(UploadedFile uploadedFile) {
        executorService.execute(() -> {
            try {
                // A failure is only logged here, so the caller of submit never learns of it, and
                // the worker thread goes on to the next file.
                integrateTask.process(uploadedFile);
            } catch (Exception e) {
                log.error("process uploaded file {} of task {} error.", uploadedFile, uploadedFile.getTaskName(), e);
            }
        });
    }
}
