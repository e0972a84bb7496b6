/*
 * Runs once the Spring context has started, as an ApplicationRunner. It registers itself with
 * InitializeContext. When the server context enables them and gives an address, it starts the
 * customer FTP server, then the SFTP server, and keeps each in InitializeContext. It then runs
 * every task whose mode is CLIENT_DATABASE or CLIENT_LOCAL once, and skips the other modes.
 */
package com.calvirio.intsmart.handler;

import com.calvirio.cdi.core.GenericCdiServerContext;
import com.calvirio.cdi.core.IntegrationMode;
import com.calvirio.cdi.ftp.FtpServerWrap;
import com.calvirio.cdi.listener.SftpFileUploadedListener;
import com.calvirio.cdi.properties.CdiProperties;
import com.calvirio.cdi.sftp.SftpServerWrap;
import com.calvirio.intsmart.centre.InitializeContext;
import com.calvirio.intsmart.handler.impl.ClientDatabaseHandlerImpl;
import com.calvirio.intsmart.handler.impl.ClientLocalHandlerImpl;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.stereotype.Component;

/**
 * Once the application is up: starts the customer FTP and SFTP servers of the server-mode tasks,
 * then runs each client task once.
 */
@Component
public class ServerHandler implements ApplicationRunner {

    private static final Logger log = LogManager.getLogger(ServerHandler.class);

    private final InitializeContext initializeContext;

    public ServerHandler(InitializeContext initializeContext) {
        this.initializeContext = initializeContext;
    }

    @Override
    public void run(ApplicationArguments args) throws Exception {
        // Registered first, so InitializeContext holds this handler even if a server start below
        // throws.
        initializeContext.setServerHandler(this);
        GenericCdiServerContext serverContext = initializeContext.getServerContext();
        if (serverContext.isFtpServer() && serverContext.getFtpCustomerServerAddress() != null) {
            FtpServerWrap ftpServer = new FtpServerWrap(serverContext.getFtpCustomerServerAddress());
            // A server start is not caught here, so its exception ends run before any task runs.
            ftpServer.start(serverContext.getFtpCustomerUsersPropertiesFile(), null, initializeContext.getInitializeCDIServer().getFtpMaxLogin());
            initializeContext.setFtpServer(ftpServer);
            log.info("customer FTP server started on {}", serverContext.getFtpCustomerServerAddress());
        }
        if (serverContext.isSftpServer() && serverContext.getSftpCustomerServerAddress() != null) {
            SftpServerWrap sftpServer = new SftpServerWrap(serverContext.getSftpCustomerServerAddress());
            // The SFTP server gets the user manager's properties and the server context's SFTP
            // users, plus a new upload listener.
            sftpServer.start(serverContext.getUserManager().getUserProperties(), new SftpFileUploadedListener(), serverContext.getSftpUsers());
            initializeContext.setSftpServer(sftpServer);
            log.info("customer SFTP server started on {}", serverContext.getSftpCustomerServerAddress());
        }
        for (CdiProperties.Task task : serverContext.getTaskMap().values()) {
            try {
                // Comparing from the constant's side means a task with no mode simply matches
                // neither branch.
                if (IntegrationMode.CLIENT_DATABASE.getName().equals(task.getIntegrationMode())) {
                    // A new handler per task runs on this startup thread, so tasks run one after
                    // another and a failure is logged per task without stopping the rest.
                    new ClientDatabaseHandlerImpl(task.getTaskName(), initializeContext).process();
                } else if (IntegrationMode.CLIENT_LOCAL.getName().equals(task.getIntegrationMode())) {
                    new ClientLocalHandlerImpl(task.getTaskName(), initializeContext).process();
                }
            } catch (Exception e) {
                log.error("[Task {}] run failed, error msg : {}", task.getTaskName(), e.getMessage(), e);
            }
        }
    }
}
