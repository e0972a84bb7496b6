package com.calvirio.cdi.diff;

import com.calvirio.cdi.io.KeyedLine;

/**
 * Callbacks of the diff of two files sorted by key.
 */
public interface DifferenceHandler<T> extends KeyedLine<T> {

    /**
     * A key in both files whose records differ: left is the old record, right the new one.
     */
    void update(T left, T right);

    void insert(T record);

    void delete(T record);
}
