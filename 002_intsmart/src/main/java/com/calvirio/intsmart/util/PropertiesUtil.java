package com.calvirio.intsmart.util;

import java.util.Map;

import org.mvel2.MVEL;

public class PropertiesUtil {

    /**
     * Runs the MVEL expression with the row's columns as its variables, so assignments change
     * the row.
     */
    public static Object mvelProcess(String expression, Map<String, Object> row) {
        return MVEL.eval(expression, row);
    }
}
