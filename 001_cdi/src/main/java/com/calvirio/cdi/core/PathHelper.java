/*
 * Builds File paths under a root directory without touching the filesystem: per-user ftp, sftp and
 * history areas, files inside a user's working directory, and the message-file data area (rootDir,
 * Constant.MSG_FILE, Constant.DATA, task, workingDir, file). For example,
 * getUserUploadedFile(root, "default", "price/C1/S9", "b1") gives root/ftp/default/price/C1/S9/b1.
 */
package com.calvirio.cdi.core;

import java.io.File;

public class PathHelper {
    public static File getUserFtpDir(File rootDir, String username) {
        return new File(new File(rootDir, "ftp"), username);
    }

    public static File getUserSftpDir(File rootDir, String username) {
        return new File(new File(rootDir, "sftp"), username);
    }

    public static File getUserHistoryDir(File rootDir, String username) {
        return new File(new File(rootDir, "history"), username);
    }

    public static File getUserUploadedFile(File rootDir, String username, String workingDir, String fileName) {
        return new File(new File(getUserFtpDir(rootDir, username), workingDir), fileName);
    }

    public static File getUserUploadedSftpFile(File rootDir, String username, String workingDir, String fileName) {
        return new File(new File(getUserSftpDir(rootDir, username), workingDir), fileName);
    }

    public static File getFileUploadedFile(File rootDir, String taskName, String workingDir, String fileName) {
        return new File(new File(new File(new File(new File(rootDir, Constant.MSG_FILE), Constant.DATA), taskName), workingDir), fileName);
    }

    public static File getUserHistoryFile(File rootDir, String username, String workingDir, String fileName) {
        return new File(new File(getUserHistoryDir(rootDir, username), workingDir), "previous");
    }
}
