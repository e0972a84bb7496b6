package com.calvirio.cdi.properties;

import java.util.List;

import lombok.Data;

/**
 * 表示 cdi list，可以有多个 cdi
 */
@Data
public class CdiList {

    /**
     * cdi list
     */
    private List<CdiProperties> cdiList;
}
