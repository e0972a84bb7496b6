/*
 * Contract for parsing a Line into a typed record and ordering records by a string key. Output
 * falls back to toString, or to fastjson JSON when splitting.
 */
package com.calvirio.cdi.io;

import com.alibaba.fastjson.JSON;

public interface KeyedLine<T> {

    T parse(Line line);

    String getKey(T record);

    /**
     * A null record, or one whose getKey is null, sorts after any keyed record: compareKey(null,
     * r) returns 1. Two null keys throw.
     */
    default int compareKey(T a, T b) {
        String keyA = a == null ? null : getKey(a);
        String keyB = b == null ? null : getKey(b);

        if (keyA != null && keyB != null) {
            return keyA.compareTo(keyB);
        } else if (keyA == null && keyB != null) {
            return 1;
        } else if (keyA != null && keyB == null) {
            return -1;
        } else {
            throw new IllegalArgumentException("keys of two KeydLine to be compared are both null.");
        }
    }

    default String format(T record) {
        return record.toString();
    }

    /**
     * 拆分输出时默认将记录序列化为JSON
     */
    default String splitFormat(T t) {
        return JSON.toJSONString(t);
    }
}
