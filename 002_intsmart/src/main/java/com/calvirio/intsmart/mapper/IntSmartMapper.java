/*
 * Queries a customer database into rows of column-name maps. SqlProvider supplies the SQL from the
 * task named by taskName, and the routing data source chooses the database.
 */
package com.calvirio.intsmart.mapper;

import com.calvirio.intsmart.model.database.SqlProvider;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.SelectProvider;

/**
 * Queries of a customer database; DynamicDataSource routes them to the task's database.
 */
@Mapper
public interface IntSmartMapper {

    @SelectProvider(type = SqlProvider.class, method = "selectAllData")
    List<Map<String, Object>> selectAllData(@Param("taskName") String taskName);

    /**
     * storeCode is bound by name, as the parameter the configured condition refers to.
     */
    @SelectProvider(type = SqlProvider.class, method = "selectDataByCondition")
    List<Map<String, Object>> selectDataByCondition(@Param("taskName") String taskName, @Param("storeCode") String storeCode);
}
