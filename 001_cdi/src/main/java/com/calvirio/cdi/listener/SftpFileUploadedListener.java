/*
 * SFTP event listener for Apache SSHD that only logs a banner when a handle is closed. It ignores
 * its parameters and submits nothing for processing.
 */
package com.calvirio.cdi.listener;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.sshd.server.session.ServerSession;
import org.apache.sshd.server.subsystem.sftp.Handle;
import org.apache.sshd.server.subsystem.sftp.SftpEventListener;

public class SftpFileUploadedListener implements SftpEventListener {
    private static final Logger log = LogManager.getLogger(SftpFileUploadedListener.class);

    @Override
    public void close(ServerSession serverSession, String remoteHandle, Handle localHandle) {
        log.info("---------------------------");
        log.info("close:");
        log.info("---------------------------");
    }

}
