/*
 * Reacts to completed FTP uploads by turning each stored file into an UploadedFile and submitting
 * it to the shared UploadedFileProcessor. The task name is the first folder of the session's
 * working directory. The task's URL set, integration mode and sku field mapping are then looked up
 * in GenericCdiServerContext. Every mode currently ends in standardProcessorTrigger.
 */
package com.calvirio.cdi.listener;

import com.calvirio.cdi.core.GenericCdiServerContext;
import com.calvirio.cdi.core.IntegrationMode;
import com.calvirio.cdi.core.UploadedFile;
import com.calvirio.cdi.core.UploadedFileProcessor;
import com.calvirio.cdi.ftp.FtpEventListener;

import java.io.IOException;
import java.util.Set;

import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.ftplet.User;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FileUploadedListener extends FtpEventListener {

    private static final Logger log = LogManager.getLogger(FileUploadedListener.class);
    private UploadedFileProcessor processor;
    private GenericCdiServerContext serverContext;

    public FileUploadedListener(GenericCdiServerContext serverContext, UploadedFileProcessor processor) {
        super();
        this.serverContext = serverContext;
        this.processor = processor;
    }

    @Override
    public FtpletResult onUploadEnd(FtpSession session, FtpRequest request) throws FtpException, IOException {

        // Only STOR uploads lead to a submission; other upload-end commands are logged and
        // ignored.
        if (!"STOR".equalsIgnoreCase(request.getCommand())) {
            log.warn("-- On Upload End received non-STOR event.");
            return null;
        }

        User user = session.getUser();
        try {

            // 当前工作目录
            String workingDir = session.getFileSystemView().getWorkingDirectory().getAbsolutePath();
            // 获取上传到ftp服务器的文件名
            String fileName = request.getArgument();
            // 从工作目录中获取接口名
            String taskName = workingDir.split("/")[1];
            // Task name example: working directory /orders/in splits into "", "orders", "in",
            // giving orders. The root "/" splits into an empty array, so indexing throws and the
            // catch below handles it.
            modeSelector(user, taskName, workingDir, fileName);
        }
        catch (Exception e) {
            // Any failure is logged and swallowed, so the FTP reply still uses DEFAULT. This
            // includes a task name missing from the context maps, whose get returns null.
            log.error(String.format("process user %s uploaded file error.", user.getName()), e);
        }

        return FtpletResult.DEFAULT;
    }

    /**
     * 根据接口配置的调用模式选择处理流程
     */
    private void modeSelector(User user, String taskName, String workingDir, String fileName) {
        // 获取本次上传文件的接口下配置的url map
        Set<String> serverUrl = serverContext.getTaskServerUrlMap().get(taskName).keySet();
        // 获取当前接口配置的调用模式
        IntegrationMode im = IntegrationMode.getIntegrationMode(serverContext.getTaskMap().get(taskName).getIntegrationMode());
        // Each branch, listed or default, reaches standardProcessorTrigger, so the mode currently
        // does not change how the file is handled.
        switch (im) {
            case SERVER_FTP:
                // 调用模式为FTP并使用服务器端调用模式
                processorTriggerSelector(user, taskName, workingDir, fileName, serverUrl);
                break;
            case CUSTOM_SERVER:
                processorTriggerSelector(user, taskName, workingDir, fileName, serverUrl);
                break;
            case CUSTOM_ALL:
                processorTriggerSelector(user, taskName, workingDir, fileName, serverUrl);
                break;
            default:
                // 其他调用模式使用标准处理
                standardProcessorTrigger(user, taskName, workingDir, fileName, serverUrl);
        }
    }

    /**
     * 选择处理触发方式, 目前均使用标准处理
     */
    private void processorTriggerSelector(User user, String taskName, String workingDir, String fileName, Set<String> serverUrl) {
        standardProcessorTrigger(user, taskName, workingDir, fileName, serverUrl);
    }

    /**
     * 默认上传完成 入队处理逻辑
     * 获取本次上传的接口名和服务器端配置的url提交给处理器进行处理
     */
    private void standardProcessorTrigger(User user, String taskName, String workingDir, String fileName, Set<String> serverUrl) {
        // The task's field map must hold an "sku" entry, or this line throws before anything is
        // submitted. Its getCalvirio value is passed with the root and temporary directories and
        // the URL set.
        UploadedFile uploadedFile = new UploadedFile(user.getName(), taskName, workingDir, fileName
                , serverContext.getRootDir(), serverContext.getTemporaryDir(), serverUrl
                , serverContext.getTaskServerFieldsNameMap().get(taskName).get("sku").getCalvirio());
        log.info("received uploaded file: " + uploadedFile.getAbsoluteFile().getAbsolutePath());
        processor.submit(uploadedFile);
    }

}
