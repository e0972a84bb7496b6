/*
 * Tests the local-file pull handler for four ways of finding a row's store: a store column in the
 * file, the folder the file sits in, the store code in the file name, and every row to every
 * store. Each test writes files under LOCAL, clears the task's table and runs the handler. It then
 * checks the items stored per store and that each processed file was moved to the backup directory
 * under the task's name.
 */
package com.calvirio.intsmart.handler;

import com.calvirio.intsmart.IntSmartTestSupport;
import com.calvirio.intsmart.handler.impl.ClientLocalHandlerImpl;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ClientLocalHandlerTest extends IntSmartTestSupport {

    /**
     * Creates any missing parent folders, so nested store folders such as dir/S1 can be written.
     * Files.writeString overwrites a file that already exists.
     */
    private File write(String path, String text) throws Exception {
        File file = new File(LOCAL, path);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
        return file;
    }

    private void pull(String taskName) {
        storeService.deleteTable(taskName);
        new ClientLocalHandlerImpl(taskName, initializeContext).process();
    }

    /**
     * A file counts as moved only when it is gone from its old place and a file of the same name
     * is in backupDir/taskName.
     */
    private void assertMovedToBak(String taskName, File... files) {
        for (File file : files) {
            assertFalse(file.exists());
            assertTrue(new File(initializeContext.getServerContext().getBackupDir(), taskName + "/" + file.getName()).isFile());
        }
    }

    @Test
    void fromFileGroupsRowsByTheirStoreColumn() throws Exception {
        // other.csv sits in the same folder but must stay in place, and its row 9:z must not
        // appear under S1. Row 4 names store S9, which no assertion checks.
        File file = write("file/goods1.csv", "code,name,store\n1,a,S1\n2,b,S2\n3,c,S1\n4,d,S9\n");
        File other = write("file/other.csv", "code,name,store\n9,z,S1\n");
        pull("localFile");
        assertEquals(List.of("1:a", "3:c"), items("localFile", "S1"));
        assertEquals(List.of("2:b"), items("localFile", "S2"));
        assertMovedToBak("localFile", file);
        assertTrue(other.exists());
    }

    @Test
    void byDirSendsEachFolderToItsStore() throws Exception {
        File first = write("dir/S1/goods1.csv", "code,name\n1,a\n2,b\n");
        File second = write("dir/S2/goods2.csv", "code,name\n3,c\n");
        pull("localDir");
        // Unlike the other tests, this one waits until both files have left their folders before
        // it reads items. The value 10 is passed to await as it stands.
        await(() -> !first.exists() && !second.exists(), 10);
        assertEquals(List.of("1:a", "2:b"), items("localDir", "S1"));
        assertEquals(List.of("3:c"), items("localDir", "S2"));
        assertMovedToBak("localDir", first, second);

        // A store folder that is gone holds no files.
        assertTrue(new File(LOCAL, "dir/S2").delete());
        // Processing a single store whose folder was deleted must finish without throwing. No
        // assertion follows it.
        new ClientLocalHandlerImpl("localDir", initializeContext).process("S2");
    }

    @Test
    void byFileNameTakesTheStoreFromTheName() throws Exception {
        // These files use a semicolon separator and SKU;LABEL headers. The store code is the end
        // of the file name before the extension, and both .csv and .txt files are read.
        File first = write("name/goodsS1.csv", "SKU;LABEL\n1;a\n2;b\n");
        File second = write("name/goodsS2.txt", "SKU;LABEL\n3;c\n");
        pull("localName");
        assertEquals(List.of("1:a", "2:b"), items("localName", "S1"));
        assertEquals(List.of("3:c"), items("localName", "S2"));
        assertMovedToBak("localName", first, second);
    }

    @Test
    void toAllStoresSendsEveryRowToEveryStore() throws Exception {
        File file = write("all/goods.csv", "code,name\n1,a\n2,b\n");
        pull("localAll");
        assertEquals(List.of("1:a", "2:b"), items("localAll", "S1"));
        assertEquals(List.of("1:a", "2:b"), items("localAll", "S2"));
        assertMovedToBak("localAll", file);
    }
}
