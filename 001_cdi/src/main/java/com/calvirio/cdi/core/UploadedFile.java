/*
 * Tracks one uploaded integration file through its working copies. The constructors fix the
 * uploaded and history paths and read the store codes from the file name. sort or quickSort writes
 * sortedFile into temporaryDir, and backup then copies it to backupFile, writes a checksum beside
 * it and deletes the sorted copy. validateBackup later checks that copy against the stored
 * checksum. changeLine and appendLine edit a file in place so that mergeChanges can fold a newer
 * file's records into an older one, keyed by the field named in sku.
 */
package com.calvirio.cdi.core;

import com.alibaba.fastjson.JSON;
import com.calvirio.cdi.io.KeyedLine;
import com.calvirio.cdi.util.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import lombok.Data;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

//上传的集成文件
@Data
public class UploadedFile {

    private static final Logger log = LogManager.getLogger(UploadedFile.class);
    private static final String CHECKSUM_FILENAME = "checksum";
    /**
     * Drawn once per instance and appended to temporary file names, so copies made from the same
     * fileName in the shared temporaryDir get distinct names.
     */
    private long id = Utils.createId();
    private File rootDir;
    private File temporaryDir;
    private String userName;           // 文件所属用户名
    private String workingDir;         // 文件所在上传目录
    private String fileName;
    private File absoluteFile;         // 上传的文件绝对路径
    private File sortedFile;           // 排序的文件
    private File processingFile;       // 需要处理的文件
    private File backupFile;           // 备份文件
    private String storeCode;          // 此文件作用的门店ID
    private String customerStoreCode;  // 此文件作用的门店编号
    private Set<String> serverUrl;         // 接口服务器的 URL 信息
    /**
     * Only the first constructor sets this; the other two leave it at 0 and set sku instead.
     */
    private int serverId;              // 接口服务器 ID
    private String taskName;
    private String sku;                //用作记录键的字段名

    /**
     * Lombok's generated setter stores rootDir. The store codes are taken from fileName last, so a
     * badly formed name makes construction throw after every field is assigned.
     */
    public UploadedFile(String userName, String taskName, String workingDir, String fileName, File rootDir,
                        File temporaryDir, Set<String> serverUrl, int serverId) {
        setRootDir(rootDir);
        this.temporaryDir = temporaryDir;
        this.userName     = userName;
        this.taskName     = taskName;
        this.workingDir   = workingDir;
        this.fileName     = fileName;
        this.serverUrl    = serverUrl;
        this.absoluteFile = PathHelper.getUserUploadedFile(rootDir, userName, workingDir, fileName);
        this.backupFile   = PathHelper.getUserHistoryFile(rootDir, userName, workingDir, fileName);
        this.serverId     = serverId;
        getStoreByFilename();
    }

    public UploadedFile(String userName, String taskName, String workingDir, String fileName, File rootDir,
                        File temporaryDir, Set<String> serverUrl, String sku) {
        setRootDir(rootDir);
        this.temporaryDir = temporaryDir;
        this.userName     = userName;
        this.taskName     = taskName;
        this.workingDir   = workingDir;
        this.fileName     = fileName;
        this.serverUrl    = serverUrl;
        this.absoluteFile = PathHelper.getUserUploadedFile(rootDir, userName, workingDir, fileName);
        this.backupFile   = PathHelper.getUserHistoryFile(rootDir, userName, workingDir, fileName);
        this.sku          = sku;
        getStoreByFilename();
    }

    /**
     * Takes no userName, which stays null; taskName fills the user slot when the uploaded and
     * history paths are built.
     */
    public UploadedFile(String taskName, String workingDir, String fileName, File rootDir,
                        File temporaryDir, Set<String> serverUrl, String sku) {
        setRootDir(rootDir);
        this.temporaryDir = temporaryDir;
        this.taskName     = taskName;
        this.workingDir   = workingDir;
        this.fileName     = fileName;
        this.serverUrl    = serverUrl;
        // Only the uploaded path drops ".calvirio_msg"; the backup path and the store codes still
        // use the full fileName.
        this.absoluteFile = PathHelper.getFileUploadedFile(rootDir, taskName, workingDir, fileName.replace(Constant.MSG_SUFFIX, ""));
        this.backupFile   = PathHelper.getUserHistoryFile(rootDir, taskName, workingDir, fileName);
        this.sku          = sku;
        getStoreByFilename();
    }

    //根据文件名得到门店编号
    private void getStoreByFilename(){
        try{
            // The name is split on "-" again for each code. For example, "inv-C001-S42-a.txt"
            // gives storeCode "S42" and customerStoreCode "C001".
            storeCode = fileName.split("-")[2];
            customerStoreCode = fileName.split("-")[1];
        }catch (Exception e){
            // Catches a name with fewer than three "-" parts (array index error) and a null
            // fileName alike.
            throw new IllegalArgumentException("This file is not integration file " + fileName, e);
        }
    }

    //得到上传文件的一些信息
    private void getStoreInfo() {
        // Reads only the first line of the uploaded file and expects it to be a JSON object
        // holding both codes as strings; each missing code throws separately.
        try (BufferedReader reader = new BufferedReader(
                new FileReader(absoluteFile))
        ) {
            String line = reader.readLine();
            Map<String, Object> map = null;
            try {
                map = Utils.parseToMap(line);
            } catch (Exception e) {
                throw new IllegalArgumentException("parse line to JSON error." + line, e);
            }
            storeCode = (String)map.get("storeCode");
            if (storeCode == null) {
                throw new IllegalArgumentException("\"storeCode\" cannot be found in uploaded file: " +
                        absoluteFile.getAbsolutePath());
            }
            customerStoreCode = (String)map.get("customerStoreCode");
            if (customerStoreCode == null) {
                throw new IllegalArgumentException("\"customerStoreCode\" cannot be found in uploaded file: " +
                        absoluteFile.getAbsolutePath());
            }
        } catch (IOException e) {
            throw new RuntimeException("uploaded file IO error: " + absoluteFile, e);
        }
    }

    /**
     * Replaces the toString Lombok would generate, so logs show just the uploaded file's absolute
     * path.
     */
    public String toString() {
        return absoluteFile.getAbsolutePath();
    }

    //校验备份文件与保存的校验和是否一致
    public boolean validateBackup() {
        try {
            if (!backupFile.exists()) {
                return false;
            }
            File checksum = new File(backupFile.getParent(), CHECKSUM_FILENAME);
            if (!checksum.exists()) {
                return false;
            }
            // Only the first line of the checksum file counts. An empty file yields null, which
            // equalsIgnoreCase rejects, so validation fails.
            String previousChecksum = null;
            try (
                BufferedReader reader = Files.newBufferedReader(Paths.get(checksum.getAbsolutePath()))
            ) {
                previousChecksum = reader.readLine();
            }
            String calculatedChecksum = Utils.checksumFile(backupFile);
            return calculatedChecksum.equalsIgnoreCase(previousChecksum);
        } catch (Exception e) {
            // Any read or checksum error means "no valid backup" rather than a thrown exception.
            return false;
        }
    }

    //备份文件
    public void backup() throws Exception {
        // Needs sort or quickSort to have run first, since sortedFile is null until then. The
        // checksum is taken from the copied backup, not the source, so it covers the bytes
        // actually stored.
        Utils.copyFile(sortedFile, backupFile);
        String checksum = Utils.checksumFile(backupFile);
        // The checksum sits under a fixed name in the backup's directory, which is where
        // validateBackup looks for it.
        File file = new File(backupFile.getParent(), CHECKSUM_FILENAME);
        try (OutputStream os = new FileOutputStream(file)) {
            os.write(checksum.getBytes());
        }
        // The sorted copy is removed only after both the copy and the checksum write succeed; an
        // exception earlier leaves it in place.
        sortedFile.delete();
    }
    //比较当前文件和前一次文件
    private void mergeChanges(final File file1, final File file2) throws IOException {
        // file1 is the older file, changed in place; file2 supplies newer lines. Each line is
        // parsed as JSON, and the value of its sku field becomes the map key. Insertion order is
        // kept.
        final Map<String, String> map = new LinkedHashMap<>();
        final Map<String, String> map2 = new LinkedHashMap<>();
        final BufferedReader reader1 = new BufferedReader(new FileReader(file1));
        final BufferedReader reader2 = new BufferedReader(new FileReader(file2));
        String line;
        // A non-empty file whose reader reports not ready ends the merge before anything is read
        // or written.
        if (!reader1.ready() && file1.length() != 0L) {
            return;
        }
        if (!reader2.ready() && file2.length() != 0L) {
            return;
        }
        // An empty newer file leaves file1 untouched. An empty file1 leaves map empty, so every
        // file2 line is appended.
        if (file2.length() == 0L) {
            return;
        }
        while ((line = reader2.readLine()) != null) {
            final Map entity = JSON.parseObject(line);
            // A line without the sku field throws a NullPointerException. A duplicate key keeps
            // its first position but takes the later line's text.
            map2.put(entity.get(this.sku).toString(), line);
        }
        if (file1.length() != 0L) {
            while ((line = reader1.readLine()) != null) {
                final Map entity = JSON.parseObject(line);
                map.put(entity.get(this.sku).toString(), line);
            }
        }
        reader1.close();
        reader2.close();
        // Snapshot of file1's entries taken before putAll overwrites their values with file2's, so
        // each key's old text can still be compared.
        final Map<String, String> old = new HashMap<>(map);
        final Set<String> set = map.keySet();
        map.putAll(map2);
        for (final Map.Entry<String, String> entry : old.entrySet()) {
            // Every key of old is still in map after putAll, so this picks keys present in both
            // files whose text differs; changeLine then rewrites that line of file1 with the file2
            // version.
            if (set.contains(entry.getKey()) && !map.get(entry.getKey()).equals(entry.getValue())) {
                final String result = map.remove(entry.getKey());
                changeLine(file1, result, entry.getValue());
            }
        }
        // This drops unchanged entries and keys only in file1; changed keys were already removed,
        // so only keys found just in file2 remain and get appended to file1.
        map.entrySet().removeAll(old.entrySet());
        for (final Map.Entry<String, String> entry : map.entrySet()) {
            appendLine(file1, entry.getValue());
        }
    }
    //创建临时文件改变文件内容
    public static void changeLine(final File file, final String newStr, final String oldStr) throws IOException {
        RandomAccessFile raf = null;
        File tmp = null;
        FileOutputStream tmpOut = null;
        FileInputStream tmpIn = null;
        try {
            // Replaces the first line containing oldStr with that line after every oldStr in it
            // becomes newStr. The bytes after that line are saved to a temporary file, the line is
            // rewritten at its start offset, and the saved tail is written back after it.
            raf = new RandomAccessFile(file, "rw");
            tmp = File.createTempFile("tmp", null);
            tmpOut = new FileOutputStream(tmp);
            // FileOutputStream does not buffer, so bytes written to tmp are in the file by the
            // time tmpIn reads them.
            tmpIn = new FileInputStream(tmp);

            String line = null;
            long lastPoint = 0L;
            long insertPoint = 0L;
            long nextPoint = 0L;
            boolean found = false;
            // 找到包含 oldStr 的行：insertPoint 为其行首，nextPoint 为其下一行行首
            while ((line = raf.readLine()) != null) {
                final long point = raf.getFilePointer();
                // raf.readLine turns each byte into one char; the bytes are decoded in the
                // platform charset, as mergeChanges reads and appendLine writes the file.
                line = new String(line.getBytes(StandardCharsets.ISO_8859_1));
                if (line.contains(oldStr)) {
                    insertPoint = lastPoint;
                    found = true;
                }
                lastPoint = point;
                if (found) {
                    nextPoint = point;
                    break;
                }
            }
            // If no line matched, nextPoint and insertPoint stay 0. The whole file is then copied
            // out and written back from offset 0 unchanged.
            raf.seek(nextPoint);
            int hasRead = 0;
            final byte[] buffer = new byte[2048];
            while ((hasRead = raf.read(buffer)) > 0) {
                tmpOut.write(buffer, 0, hasRead);
            }
            raf.seek(insertPoint);
            // line is non-null only when the loop broke on a match.
            if (line != null) {
                // When the new text is longer, truncation happens just after the old line, and the
                // longer write then covers the old line entirely. Otherwise truncation happens at
                // the line start. In both cases the tail is rewritten right after the new line.
                if (newStr.getBytes().length - oldStr.getBytes().length > 0) {
                    raf.readLine();
                    raf.setLength(raf.getFilePointer());
                    raf.seek(insertPoint);
                }
                else {

                    raf.setLength(raf.getFilePointer());
                    raf.seek(insertPoint);
                }
                // Rewritten lines end in "\n", while appendLine appends "\r\n".
                raf.write((line.replace(oldStr, newStr) + "\n").getBytes());
            }
            // Restores the saved bytes that followed the replaced line, starting where the new
            // line ended.
            while ((hasRead = tmpIn.read(buffer)) > 0) {
                raf.write(buffer, 0, hasRead);
            }
            // The temporary file is also deleted in finally, which covers the failure path after
            // the streams close.
            tmp.delete();
        }
        catch (Exception e) {
            throw new IOException("change line failed: " + file, e);
        }
        finally {
            try {
                if (tmpIn != null) {
                    tmpIn.close();
                }
            }
            catch (IOException e2) {
                e2.printStackTrace();
            }
            try {
                if (tmpOut != null) {
                    tmpOut.close();
                }
            }
            catch (IOException e2) {
                e2.printStackTrace();
            }
            try {
                if (raf != null) {
                    raf.close();
                }
            }
            catch (IOException e2) {
                e2.printStackTrace();
            }
            if (tmp != null) {
                tmp.delete();
            }
        }
    }
    //添加文件内容
    public static void appendLine(final File file, final String line) throws IOException {
        FileWriter fileWriter = null;
        try {
            // Opens in append mode and writes in the platform charset, the same one mergeChanges
            // reads with.
            fileWriter = new FileWriter(file, true);
            fileWriter.write(line + "\r\n");
            fileWriter.flush();
        }
        catch (Exception e) {
            log.error("reader log error", e);
            throw new IOException("append line failed: " + file, e);
        }
        finally {
            if (fileWriter != null) {
                try {
                    fileWriter.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    //删除临时文件
    public void clean() {
        // Requires createProcessingFile to have set processingFile first.
        processingFile.delete();
    }

    public void createProcessingFile() throws Exception {
        // Copies the uploaded file unchanged into temporaryDir, named with fileName plus this
        // instance's id.
        processingFile = new File(temporaryDir, fileName + '-' + id);
        Utils.copyFile(absoluteFile, processingFile);
    }

    //按 keyedLine 排序文件
    public void sort(KeyedLine<?> keyedLine) throws Exception {
        // FileLineSorter reads absoluteFile and writes the sorted result to sortedFile, using
        // temporaryDir for its intermediate files; backup depends on this output.
        sortedFile = new File(temporaryDir, fileName + '-' + id);
        FileLineSorter.sort(absoluteFile, sortedFile, temporaryDir, keyedLine);
    }

    //按记录键排序文件
    public void quickSort(String recordKey) throws Exception {
        sortedFile = new File(temporaryDir, fileName + '-' + id);
        // Same output path as sort, but ordered with kunSort by the named record key instead of a
        // KeyedLine.
        FileLineSorter.kunSort(absoluteFile, sortedFile, temporaryDir, recordKey);
    }
}
