/*
 * Watches a directory with Commons IO monitoring and treats each newly created file as a message
 * naming an uploaded file. The dash-separated file name supplies the task name and working
 * directory, and an UploadedFile is built and submitted to the shared UploadedFileProcessor.
 * Unlike FileUploadedListener, no user name is passed. Other directory and file events are only
 * logged. The message file is deleted after handling, whether or not it succeeded.
 */
package com.calvirio.cdi.listener;

import com.calvirio.cdi.core.GenericCdiServerContext;
import com.calvirio.cdi.core.IntegrationMode;
import com.calvirio.cdi.core.UploadedFile;
import com.calvirio.cdi.core.UploadedFileProcessor;

import java.io.File;
import java.util.Set;

import org.apache.commons.io.monitor.FileAlterationListenerAdaptor;
import org.apache.commons.io.monitor.FileAlterationObserver;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MsgFileListener extends FileAlterationListenerAdaptor {

    private static final Logger log = LogManager.getLogger(MsgFileListener.class);
    private UploadedFileProcessor processor;
    private GenericCdiServerContext serverContext;

    public MsgFileListener(GenericCdiServerContext serverContext, UploadedFileProcessor processor) {
        super();
        this.serverContext = serverContext;
        this.processor = processor;
    }

    @Override
    public void onStart(final FileAlterationObserver observer) {
        super.onStart(observer);
    }

    @Override
    public void onDirectoryCreate(final File directory) {
        log.info("[Created Directory] : {}", directory.getAbsolutePath());
    }

    @Override
    public void onDirectoryChange(final File directory) {
        log.info("[Changed Directory] : {}", directory.getAbsolutePath());
    }

    @Override
    public void onDirectoryDelete(final File directory) {
        log.info("[Deleted Directory] : {}", directory.getAbsolutePath());
    }

    @Override
    public void onFileCreate(final File file) {
        log.info("[Created File] : {}", file.getAbsolutePath());
        try {
            String fileName = file.getName();
            // Example: "orders-data-in-a.csv" splits into orders, data, in, a.csv. That gives task
            // orders and working directory /data/in, joined with File.separator. The whole message
            // name is passed as fileName. Names with fewer than three parts throw here.
            String[] group = fileName.split("-");
            // 从文件名中获取接口名和工作目录
            modeSelector(group[0], File.separator + group[1] + File.separator + group[2], fileName);
        }
        catch (Exception e) {
            // Errors are logged with the message file's path; the finally block still removes the
            // file.
            log.error(String.format("process user %s uploaded file error.", file.getAbsolutePath()), e);
        } finally {
            // Removing the message file even after a failure keeps it from being handled again on
            // a later scan. The exists check skips files that are already gone.
            if (file.exists()) {
                file.delete();
            }
        }
    }

    @Override
    public void onFileChange(final File file) {
        log.info("[Amended File] : {}", file.getAbsolutePath());
    }

    @Override
    public void onFileDelete(final File file) {
        log.info("[Deleted File] : {}", file.getAbsolutePath());
    }

    @Override
    public void onStop(final FileAlterationObserver observer) {
        super.onStop(observer);
    }

    /**
     * 根据接口配置的调用模式选择处理流程
     */
    private void modeSelector(String taskName, String workingDir, String fileName) {
        // 获取本次上传文件的接口下配置的url map
        Set<String> serverUrl = serverContext.getTaskServerUrlMap().get(taskName).keySet();
        // 获取当前接口配置的调用模式
        IntegrationMode im = IntegrationMode.getIntegrationMode(serverContext.getTaskMap().get(taskName).getIntegrationMode());
        // Each branch, listed or default, reaches standardProcessorTrigger, so the configured mode
        // currently makes no difference.
        switch (im) {
            case SERVER_FTP:
                // 调用模式为FTP并使用服务器端调用模式
                processorTriggerSelector(taskName, workingDir, fileName, serverUrl);
                break;
            case CUSTOM_SERVER:
                processorTriggerSelector(taskName, workingDir, fileName, serverUrl);
                break;
            case CUSTOM_ALL:
                processorTriggerSelector(taskName, workingDir, fileName, serverUrl);
                break;
            default:
                // 其他调用模式使用标准处理
                standardProcessorTrigger(taskName, workingDir, fileName, serverUrl);
        }
    }

    /**
     * 选择处理触发方式, 目前均使用标准处理
     */
    private void processorTriggerSelector(String taskName, String workingDir, String fileName, Set<String> serverUrl) {
        standardProcessorTrigger(taskName, workingDir, fileName, serverUrl);
    }

    /**
     * 默认上传完成 入队处理逻辑
     * 获取本次上传的接口名和服务器端配置的url提交给处理器进行处理
     */
    private void standardProcessorTrigger(String taskName, String workingDir, String fileName, Set<String> serverUrl) {
        // No user name is passed on this path. The task must still have an "sku" entry in its
        // field map or this throws, which onFileCreate logs before deleting the message file.
        UploadedFile uploadedFile = new UploadedFile(taskName, workingDir, fileName
                , serverContext.getRootDir(), serverContext.getTemporaryDir(), serverUrl
                , serverContext.getTaskServerFieldsNameMap().get(taskName).get("sku").getCalvirio());
        log.info("received uploaded file: " + uploadedFile.getAbsoluteFile().getAbsolutePath());
        processor.submit(uploadedFile);
    }

}
