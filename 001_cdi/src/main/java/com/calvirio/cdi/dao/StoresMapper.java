/*
 * MyBatis mapper over cdi_history: createHistory makes the table, insertHistoryRecord adds a row
 * for a batch, updateAfterSend fills in its success and failed counts, and the select and delete
 * methods page through, count and prune rows by task name, batch id or age.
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
 * History of the batches: one record per batch and server URL, with the counts of the send.
 */
@Mapper
public interface StoresMapper {

    /**
     * Only valid inside a script query. The batch filter is added only for a non-empty batchId,
     * while task_name is always compared, so a null task name matches no row.
     */
    String TASK_CONDITION = " WHERE task_name = #{taskName}<if test=\"batchId != null and batchId != ''\"> AND batch_id = #{batchId}</if>";

    @Update("CREATE TABLE IF NOT EXISTS cdi_history (id BIGINT AUTO_INCREMENT PRIMARY KEY, batch_id VARCHAR(255) NOT NULL,"
            + " task_name VARCHAR(255), amount INT, data CHARACTER VARYING, store_code VARCHAR(255), customer_store_code VARCHAR(255),"
            + " success INT, failed INT, create_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP, update_time TIMESTAMP)")
    void createHistory();

    /**
     * amount arrives as text and goes into an INT column, so the database converts it; success,
     * failed and update_time stay null until updateAfterSend.
     */
    @Insert("INSERT INTO cdi_history (batch_id, task_name, amount, data, store_code, customer_store_code)"
            + " VALUES (#{batchId}, #{taskName}, #{amount}, #{data}, #{storeCode}, #{customerStoreCode})")
    int insertHistoryRecord(@Param("batchId") String batchId, @Param("taskName") String taskName, @Param("amount") String amount,
                            @Param("data") String data, @Param("storeCode") String storeCode,
                            @Param("customerStoreCode") String customerStoreCode);

    /**
     * Changes every row with this batch id and task name; returns 0 when none exists yet.
     */
    @Update("UPDATE cdi_history SET success = #{success}, failed = #{failed}, update_time = CURRENT_TIMESTAMP"
            + " WHERE batch_id = #{batchId} AND task_name = #{taskName}")
    int updateAfterSend(@Param("batchId") String batchId, @Param("success") String success, @Param("failed") String failed,
                        @Param("taskName") String taskName);

    /**
     * Newest first; index is the offset of the page.
     */
    @Select("<script>SELECT * FROM cdi_history" + TASK_CONDITION + " ORDER BY id DESC LIMIT #{pageSize} OFFSET #{index}</script>")
    List<Map<String, Object>> selectTaskMessage(@Param("taskName") String taskName, @Param("batchId") String batchId,
                                                @Param("index") int index, @Param("pageSize") int pageSize);

    /**
     * Same condition as selectTaskMessage, so the count matches its pages: 45 rows with pageSize
     * 20 give offsets 0, 20 and 40, the last page holding 5.
     */
    @Select("<script>SELECT COUNT(*) FROM cdi_history" + TASK_CONDITION + "</script>")
    int selectNum(@Param("taskName") String taskName, @Param("batchId") String batchId);

    /**
     * Single-map result: MyBatis returns null when no row matches and throws when more than one
     * does.
     */
    @Select("SELECT * FROM cdi_history WHERE task_name = #{taskName} AND batch_id = #{batchId}")
    Map<String, Object> selectByBatchId(@Param("taskName") String taskName, @Param("batchId") String batchId);

    /**
     * Removes the records created more than day days ago.
     */
    @Delete("DELETE FROM cdi_history WHERE create_time < DATEADD(DAY, -#{day}, CURRENT_TIMESTAMP)")
    int deleteByDay(@Param("day") int day);

    @Delete("DELETE FROM cdi_history WHERE task_name = #{taskName} AND batch_id = #{batchId}")
    int deleteByBatchId(@Param("taskName") String taskName, @Param("batchId") String batchId);

    /**
     * Removes the task's history rows, not the table.
     */
    @Delete("DELETE FROM cdi_history WHERE task_name = #{taskName}")
    int deleteTable(@Param("taskName") String taskName);
}
