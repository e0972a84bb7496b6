/*
 * MyBatis mapper over the cdi_batch queue and the cdi_store list. createTable has to run before
 * the other statements; batches are then inserted, read back one at a time in id order, across all
 * stores or for one store, and deleted by batch id. Select results come back as one map per row of
 * the selected columns.
 */
package com.calvirio.cdi.dao;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

/**
 * Batch and store tables of the service's own database. Batches are kept until they are sent.
 */
@Mapper
public interface CdiMapper {

    /**
     * Two statements in one call, both IF NOT EXISTS, so calling it again on an existing database
     * changes nothing.
     */
    @Update("CREATE TABLE IF NOT EXISTS cdi_batch (id BIGINT AUTO_INCREMENT PRIMARY KEY, batch_id VARCHAR(255) NOT NULL,"
            + " data CHARACTER VARYING NOT NULL, task_name VARCHAR(255), server_url VARCHAR(1024), store_code VARCHAR(255),"
            + " customer_store_code VARCHAR(255), create_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP);"
            + " CREATE TABLE IF NOT EXISTS cdi_store (store_code VARCHAR(255) NOT NULL, status INT)")
    void createTable();

    @Insert("INSERT INTO cdi_batch (batch_id, data, task_name, server_url, store_code, customer_store_code)"
            + " VALUES (#{batchId}, #{data}, #{taskName}, #{serverUrl}, #{storeCode}, #{customerStoreCode})")
    int insertBatch(@Param("batchId") String batchId, @Param("data") String data, @Param("taskName") String taskName,
                    @Param("serverUrl") String serverUrl, @Param("storeCode") String storeCode,
                    @Param("customerStoreCode") String customerStoreCode);

    @Select("SELECT store_code, status FROM cdi_store")
    List<Map<String, Object>> queryStoreList();

    /**
     * cdi_store has no key, so inserting a store code that is already there adds a second row, and
     * queryStoreByCode then returns both.
     */
    @Insert("INSERT INTO cdi_store (store_code, status) VALUES (#{storeCode}, #{status})")
    int insertStore(@Param("storeCode") String storeCode, @Param("status") int status);

    /**
     * id grows with each insert, so ORDER BY id LIMIT 1 gives the earliest stored batch of the
     * store, or an empty list when it has none.
     */
    @Select("SELECT batch_id, data, server_url, store_code, customer_store_code, task_name FROM cdi_batch"
            + " WHERE store_code = #{storeCode} ORDER BY id LIMIT 1")
    List<Map<String, Object>> queryOldestUnsendBatchByStore(@Param("storeCode") String storeCode);

    @Select("SELECT batch_id, data, server_url, store_code, customer_store_code, task_name FROM cdi_batch ORDER BY id LIMIT 1")
    List<Map<String, Object>> queryOldestUnsendBatch();

    @Select("SELECT COUNT(*) FROM cdi_batch")
    Integer queryCountOfRecord();

    @Select("SELECT store_code, status FROM cdi_store WHERE store_code = #{storeCode}")
    List<Map<String, Object>> queryStoreByCode(@Param("storeCode") String storeCode);

    /**
     * batch_id is not unique in cdi_batch, so every row with this id is removed; the result is the
     * number of rows deleted.
     */
    @Delete("DELETE FROM cdi_batch WHERE batch_id = #{batchId}")
    int deleteBatchRecord(@Param("batchId") String batchId);

    /**
     * Every store that has unsent batches.
     */
    @Select("SELECT DISTINCT store_code FROM cdi_batch")
    List<Map<String, Object>> queryStoreCode();
}
