/*
 * Runs FileLineSorterByBucketAndMerge's three steps by hand: it splits the input into chunk files,
 * sorts each chunk and merges the chunks. It then checks that the output equals the input lines in
 * natural string order.
 */
package com.calvirio.cdi.core;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

class FileLineSorterByBucketAndMergeTest {

    @Test
    void chunksAreSortedAndMergedByProdId(@TempDir File dir) throws Exception {
        File input = new File(dir, "input");
        List<String> lines = List.of("{\"ProdID\":\"d\",\"n\":1}", "{\"ProdID\":\"b\",\"n\":2}", "{\"ProdID\":\"e\",\"n\":3}",
                "{\"ProdID\":\"a\",\"n\":4}", "{\"ProdID\":\"c\",\"n\":5}", "{\"ProdID\":\"é\",\"n\":6}");
        // The input is in the platform charset, as the program writes its data files; the output is UTF-8.
        Files.write(input.toPath(), lines, Charset.defaultCharset());
        File output = new File(dir, "output");

        // Six lines at two per chunk give three chunks.
        List<File> chunks = FileLineSorterByBucketAndMerge.createChunkFiles(input.getAbsolutePath(), 2);
        assertEquals(3, chunks.size());
        for (File chunk : chunks) {
            FileLineSorterByBucketAndMerge.sortChunkFile(chunk, 1);
        }
        FileLineSorterByBucketAndMerge.mergeSortedChunkFiles(chunks, 1, output.getAbsolutePath());
        // Once merged, the chunk files are deleted by the caller.
        chunks.forEach(File::delete);

        List<String> expected = new ArrayList<>(lines);
        // Every line starts with the same {"ProdID":" prefix, so natural order is order by ProdID;
        // é (U+00E9) sorts after e.
        expected.sort(null);
        assertEquals(expected, Files.readAllLines(output.toPath()));
    }
}
