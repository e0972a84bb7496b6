/*
 * Adapts JSON text lines to the DifferenceHandler contract used when comparing record sets. Lines
 * are parsed into maps, keyed by one configured field, and formatted back into JSON with sorted
 * field names so equal records yield equal text. Inserted and changed records are passed to the
 * shared BatchCreator, which batches and stores them. Deleted records are only logged at debug
 * level.
 */
package com.calvirio.cdi.core;

import com.calvirio.cdi.diff.DifferenceHandler;
import com.calvirio.cdi.io.Line;
import com.calvirio.cdi.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DifferentRecordHandler implements DifferenceHandler<Map<String, Object>> {

    private BatchCreator batchCreator;

    private static final Logger logger = LoggerFactory.getLogger(DifferentRecordHandler.class);
    /**
     * The name of the single record field whose value identifies a record.
     */
    private String key;

    public DifferentRecordHandler(String key, BatchCreator batchCreator) {
        this.batchCreator = batchCreator;
        this.key = key;
    }

    /**
     * 根据JSON格式，解析行对象为记录对象
     *
     * @param line -
     * @return 返回内存中的对象
     */
    @Override
    public Map<String, Object> parse(Line line) {
        try {
            // A null line yields a null record rather than an exception. Parse failures are
            // rethrown with the line included in the message.
            return line == null ? null : Utils.parseToMap(line.getText());


        } catch (Exception e) {
            throw new IllegalArgumentException("parse line to JSON failed: " + line, e);
        }
    }

    /**
     * 通过记录获取其Key
     *
     * @param record -
     * @return 记录的Key
     */
    @Override
    public String getKey(Map<String, Object> record) {
        // The key is the field value plus a trailing dash; for example, id 42 gives "42-". A
        // missing or null key field throws IllegalArgumentException.
        StringBuilder sb = new StringBuilder();

        Object keyValue;

        if (!record.containsKey(key)) {
            throw new IllegalArgumentException("cannot find record key: " + key);
        } else if ((keyValue = record.get(key)) == null) {
            throw new IllegalArgumentException("key value cannot be null: " + key);
        } else {
            sb.append(keyValue).append('-');
        }


        return sb.toString();
    }

    /**
     * 格式化对象为字符串
     *
     * @param record -
     * @return 格式化后的字符串
     */
    @Override
    public String format(Map<String, Object> record) {
        try {
            // Sorting the names makes the output independent of insertion order; for example, maps
            // built as b,a and as a,b both format with a before b.
            List<String> nameList = new ArrayList<>(record.keySet().size());
            nameList.addAll(record.keySet());
            Collections.sort(nameList);
            Map<String, Object> sorted = new LinkedHashMap<>();
            nameList.forEach(name -> sorted.put(name, record.get(name)));

            return Utils.toJsonString(sorted);
        } catch (Exception e) {
            throw new IllegalArgumentException("format record to JSON failed.", e);
        }
    }

    /**
     * 当目录记录与内存记录不同时，更新处理该记录
     *
     * @param left  -
     * @param right -
     */
    @Override
    public void update(Map<String, Object> left, Map<String, Object> right) {
        try {
            // Only the new right-hand record is sent and the left one is ignored. Any failure is
            // rethrown unchecked with the record in the message.
            batchCreator.add(right);
        } catch (Exception e) {
            throw new RuntimeException("send changed record to server error: " + right, e);
        }
    }

    /**
     * 当新增记录时处理
     *
     * @param line -
     */
    @Override
    public void insert(Map<String, Object> line) {
        try {
            batchCreator.add(line);
        } catch (Exception e) {
            throw new RuntimeException("send new record to server error: " + line, e);
        }
    }

    /**
     * 当删除记录时处理
     *
     * @param map -
     */
    @Override
    public void delete(Map<String, Object> map) {

        try {
            // Deleted records add nothing to a batch; they are only serialized for the debug log,
            // and a serialization failure is rethrown unchecked.
            logger.debug("find deleted record: " + Utils.toJsonString(map));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }

}
