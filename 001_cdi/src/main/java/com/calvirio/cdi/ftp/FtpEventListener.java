/*
 * Apache FtpServer Ftplet that hooks only the end of an upload and writes a block of log lines
 * about it: command, argument and raw request line, the user, the session's file offset and the
 * working directory. Other events keep the DefaultFtplet behaviour.
 */
package com.calvirio.cdi.ftp;

import java.io.IOException;

import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * @program: FtpEventListener
 * @description: ftp事件监听回调
 **/
public class FtpEventListener extends DefaultFtplet {

    private final static Logger log = LogManager.getLogger(FtpEventListener.class);

    @Override
    public FtpletResult onUploadEnd(FtpSession session, FtpRequest request) throws FtpException, IOException {
        log.info("---------------------------");
        log.info("uploadEnd:");
        log.info(
                request.getCommand() + ":" + request.getArgument() + ":" + request.getRequestLine());
        log.info("user=" + session.getUser().getName());
        log.info("fileOffset=" + session.getFileOffset());

        // This is the session's current directory, not necessarily where the file landed; the
        // argument logged above carries the name as sent.
        log.info("workingDirectory" + session.getFileSystemView().getWorkingDirectory().getAbsolutePath());
        log.info("---------------------------");

        return null;
    }
}
