/*
 * Wraps one Apache Commons Net FTPClient for connecting to, browsing and transferring files on a
 * remote FTP server. A connectServer variant must run first: it builds the client, logs in and
 * sets buffer size, encoding, binary mode, timeout and passive mode. Every other method except
 * closeServer and close dereferences that client, so calling them earlier throws
 * NullPointerException. The recursive removeDirectory walks listings and calls deleteFile and
 * itself. Being AutoCloseable, the wrapper fits try-with-resources, where close logs out and
 * disconnects through closeServer.
 */
package com.calvirio.cdi.ftp;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.ftpserver.util.IoUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FtpClientWrap implements AutoCloseable{

	private static final Logger log = LogManager.getLogger(FtpClientWrap.class);

	/**
	 * 1MB
	 */
	private static final int DEFAULT_BUFFER_SIZE = 1024 * 1024;

	/**
	 * FTP for single ip type
	 */
	private FTPClient client = null;

	private String charset;

	/************************************************************************//**
	 * param[serverAddr] ftp服务器IP
	 * param[port] ftp服务器端口
	 * param[username] ftp用户名
	 * param[password] ftp密码
	 * param[charset] 编码格式
	 * return: void
	 ***************************************************************************/
	public void connectServerPassive(String serverAddr, int port, String username, String password,
			String charset) throws SocketException, IOException {
		// connectServer already enters passive mode, so the client ends up passive either way.
		this.connectServer(serverAddr,port,username,password,charset);
		client.enterLocalPassiveMode();
	}

	/************************************************************************//**
	 * param[serverAddr] ftp服务器IP
	 * param[port] ftp服务器端口
	 * param[username] ftp用户名
	 * param[password] ftp密码
	 * param[charset] 编码格式
	 * return: void
	 ***************************************************************************/
	public void connectServer(String serverAddr, int port, String username, String password,
			String charset) throws SocketException, IOException {
		// A new client per call, so settings from an earlier connection do not carry over.
		client = new FTPClient();
		client.connect(serverAddr, port);
		// A refused login throws an IOException with the server's reply text instead of returning,
		// and the connected client stays in the field.
		if (!client.login(username, password)) {
			throw new IOException("ftp login failed: " + client.getReplyString());
		}
		client.setBufferSize(DEFAULT_BUFFER_SIZE);
		// A null charset falls back to UTF-8 for command and reply text such as file names.
		client.setControlEncoding(null == charset ? "UTF-8" : charset);
		client.setFileType(FTPClient.BINARY_FILE_TYPE);
		// 30000 ms here; the overload with a time argument replaces it afterwards.
		client.setDefaultTimeout(30000);
		client.enterLocalPassiveMode();
	}

	/************************************************************************//**
	 * param[serverAddr] ftp服务器IP
	 * param[port] ftp服务器端口
	 * param[username] ftp用户名
	 * param[password] ftp密码
	 * param[charset] 编码格式
	 * param[time] 超时时间,毫秒
	 * return: void
	 ***************************************************************************/
	public void connectServer(String serverAddr, int port, String username, String password, String charset, int time
	) throws SocketException, IOException {
		this.connectServer(serverAddr,port,username,password,charset);
		// Overrides the 30000 ms set by connectServer; time is in milliseconds.
		client.setDefaultTimeout(time);
	}

	/************************************************************************//**
	 * 编码格式
	 * param[encoding]
	 * return: void
	 ***************************************************************************/
	public void setEncoding(String encoding){
		client.setControlEncoding(encoding);
	}

	/************************************************************************//**
	 * 被动模式
	 * return: void
	 ***************************************************************************/
	public void setEnterLocalPassiveMode(){
		client.enterLocalPassiveMode();
	}

	/************************************************************************//**
	 * 主动模式
	 * return: void
	 ***************************************************************************/
	public void setEnterLocalActiveMode(){
		client.enterLocalActiveMode();
	}

	/************************************************************************//**
	 * 以二进制流的方式发送文件
	 * return: void
	 ***************************************************************************/
	public void setFileTypeToBinary() throws IOException {
		client.setFileType(FTPClient.BINARY_FILE_TYPE);
	}

	/************************************************************************//**
	 * 以ASCII的方式发送文件
	 * return: void
	 ***************************************************************************/
	public void setFileTypeToAscii() throws IOException {
		client.setFileType(FTPClient.ASCII_FILE_TYPE);
	}
	
	/************************************************************************//**
	 * 关闭连接
	 * return: boolean
	 ***************************************************************************/
	public boolean closeServer() throws IOException {
		// Returns true only when disconnect completes; false if the client was never created, is
		// not connected, or disconnect throws.
		boolean status = false;

		if ((client != null) && client.isConnected()) {
			try {
				client.logout();
			}
			catch (IOException e) {
				// A failed logout is only printed, so the disconnect in finally still runs.
				e.printStackTrace();
			}
			finally {
				// Logout can end the link, so disconnect is tried only if still connected; if the
				// link is already gone, status stays false.
				if (client.isConnected()) {
					try {
						client.disconnect();
						status = true;
					}
					catch (IOException ioe) {
						status = false;
					}
				}
			}
		}
		return status;
	}

	/************************************************************************//**
	 * 更改工作目录
	 * param[path] 目录路径
	 * return: boolean
	 ***************************************************************************/
	public boolean changeWorkingDirectory(String path) throws IOException {
		return client.changeWorkingDirectory(path);
	}

	/************************************************************************//**
	 * 创建目录
	 * param[pathName] 目录名
	 * return: boolean
	 ***************************************************************************/
	public boolean makeDirectory(String pathName) throws IOException {
		return client.makeDirectory(pathName);
	}

	/************************************************************************//**
	 * 删除空目录
	 * param[path]  路径
	 * return: boolean
	 ***************************************************************************/
	public boolean removeDirectory(String path) throws  IOException {
		return client.removeDirectory(path);
	}

	/************************************************************************//**
	 * 删除目录
	 * param[path]  路径
	 * param[isAll] 是否连同目录下的全部内容一起删除
	 * return: boolean
	 ***************************************************************************/
	public boolean removeDirectory(String path, boolean isAll) throws  IOException {

		// Without isAll only the directory itself is removed, with no walk of its contents.
		if (!isAll) {
			return this.removeDirectory(path);
		}

		// Depth-first: for path "a" holding file "x" and directory "b", this deletes "a/x",
		// empties and removes "a/b" through recursion, then removes "a".
		FTPFile[] ftpFileArr = client.listFiles(path);
		if (ftpFileArr == null || ftpFileArr.length == 0) {
			return this.removeDirectory(path);
		}

		for (FTPFile ftpFile : ftpFileArr) {
			String name = ftpFile.getName();
			// Results of child deletions are ignored; only the final removal of path decides the
			// return value.
			if (ftpFile.isDirectory()) {
				this.removeDirectory(path + "/" + name,true);
			}
			else if (ftpFile.isFile()) {
				this.deleteFile(path + "/" + name);
			}
			else if (ftpFile.isSymbolicLink()) {

			}
			else if (ftpFile.isUnknown()) {

			}
		}
		// Symbolic links and unknown entries are left in place, so if any exist this final removal
		// can report false.
		return client.removeDirectory(path);
	}

	/************************************************************************//**
	 * 检测目录是否存在
	 * param[path]
	 * return: boolean
	 ***************************************************************************/
	public boolean existDirectory(String path) throws IOException {
		boolean flag = false;
		// The directory is looked for by its name in the listing of its parent.
		int slash = path.lastIndexOf('/');
		// For "/data/in" slash is 5, so "/data/" is listed and "in" searched for; for "in" slash
		// is -1 and listFiles(null) lists the working directory.
		FTPFile[] remoteFiles = client.listFiles(slash < 0 ? null : path.substring(0, slash + 1));
		for (FTPFile ftpFile : remoteFiles) {
			// Names match case-insensitively; a trailing slash leaves an empty name that no entry
			// matches.
			if (ftpFile.isDirectory() && ftpFile.getName().equalsIgnoreCase(path.substring(slash + 1))) {
				flag = true;
				break;
			}
		}
		return flag;
	}

	public List<String> getFileList(String path) throws IOException {
		FTPFile[] ftpFiles = client.listFiles(path);
		List<String> retList = new ArrayList<String>();
		// Only plain files are kept; directories, links and unknown entries are skipped, and an
		// empty or null listing gives an empty list.
		if (ftpFiles == null || ftpFiles.length == 0) {
			return retList;
		}
		for (FTPFile ftpFile : ftpFiles) {
			// 检测文件是否为文件
			if (ftpFile.isFile()) {
				retList.add(ftpFile.getName());
			}
		}

		return retList;
	}

	/************************************************************************//**
	 * 删除文件
	 * param[pathName]
	 * return: boolean
	 ***************************************************************************/
	public boolean deleteFile(String pathName) throws  IOException {
		return client.deleteFile(pathName);
	}

	/************************************************************************//**
	 * 上传文件
	 * param[localFilePath]
	 * param[remoteFileName]
	 * return: boolean
	 ***************************************************************************/
	public boolean uploadFile(String localFilePath, String remoteFileName) throws IOException {
		// The local stream is closed by try-with-resources whether storeFile succeeds or throws;
		// the transfer uses the current file type, binary after connectServer.
		try (InputStream is = new FileInputStream(localFilePath)) {
			return client.storeFile(remoteFileName, is);
		}
	}

	/************************************************************************//**
	 * 上传文件
	 * param[fileName]
	 * return: boolean
	 ***************************************************************************/
	public boolean uploadFile(String fileName) throws IOException {
		// Uses the same path for the local source and the remote target.
		return this.uploadFile(fileName,fileName);
	}

	/************************************************************************//**
	 * 上传文件
	 * param[iStream]
	 * param[newName]
	 * return: boolean
	 ***************************************************************************/
	public boolean uploadFile(InputStream iStream, String newName) throws IOException {
		// The caller keeps ownership of iStream; it is not closed here.
		return client.storeFile(newName, iStream);
	}

	/************************************************************************//**
	 * 下载文件
	 * param[remoteFileName]
	 * param[localFileName]
	 * return: boolean
	 ***************************************************************************/
	public boolean downloadFile(String remoteFileName, String localFileName) throws IOException {

		OutputStream os = null;
		try {
			// The local file is created or truncated before the transfer starts, so it exists even
			// when retrieveFile returns false.
			os = new FileOutputStream(localFileName);
			return client.retrieveFile(remoteFileName, os);
		}
		finally {
			// Runs on both success and failure so the local file handle is released.
			IoUtils.close(os);
		}
	}

	/************************************************************************//**
	 * 获取一个输入流，用于读取文件。在读取完后，需要调用completePendingCommand()方法
	 * param[sourceFileName]
	 * return: java.io.InputStream
	 ***************************************************************************/
	public InputStream downloadFile(String sourceFileName) throws IOException {
		// The returned stream reads directly from the data connection, which stays open until the
		// caller closes it.
		return client.retrieveFileStream(sourceFileName);
	}

	@Override
	public void close() throws Exception {
		// Logs the closed message whatever closeServer returns, including when nothing was
		// connected.
		closeServer();
		log.info("FtpClient Closed!");
	}
}
