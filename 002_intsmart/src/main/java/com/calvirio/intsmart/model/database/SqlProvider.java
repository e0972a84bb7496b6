package com.calvirio.intsmart.model.database;

import com.calvirio.cdi.properties.CdiProperties;
import com.calvirio.intsmart.centre.InitializeContext;

import java.util.Map;

/**
 * SQL of IntSmartMapper: a task's configured query as written. The store condition names the
 * store code as #{storeCode}, so MyBatis binds it as a parameter.
 */
public class SqlProvider {

    private static InitializeContext initializeContext;

    public SqlProvider(InitializeContext initializeContext) {
        SqlProvider.initializeContext = initializeContext;
    }

    private static CdiProperties.Datasource datasource(Map<String, Object> params) {
        return initializeContext.getServerContext().getTaskMap().get(params.get("taskName")).getDatasource();
    }

    public static String selectAllData(Map<String, Object> params) {
        return datasource(params).getDatabaseSql();
    }

    public static String selectDataByCondition(Map<String, Object> params) {
        CdiProperties.Datasource datasource = datasource(params);
        return datasource.getDatabaseSql() + " " + datasource.getDatabaseSqlCondition();
    }
}
