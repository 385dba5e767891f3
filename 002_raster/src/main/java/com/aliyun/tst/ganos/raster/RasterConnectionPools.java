/*
 * Hands out JDBC connections to PostgreSQL raster datasets, keeping one commons-dbcp pool per
 * dataset key in a static map that all callers share. getConnection looks up the dataset's
 * exported cache string, builds a pool through createNewDataSource on the first request for that
 * key, and then borrows a connection from it; a failed borrow is logged and yields null.
 */
package com.aliyun.tst.ganos.raster;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

import org.apache.commons.dbcp.BasicDataSource;
import org.geotools.util.logging.Logging;

public class RasterConnectionPools {

    private static final Logger LOGGER = Logging.getLogger("org.geotools.data.ganos.raster.connectionpool");
    private static RasterConnectionPools instance = null;
    /**
     * Static, so every instance sees the same pools; getConnection holds this map's lock for both
     * the lookup and the insert.
     */
    private static final Map<String, DataSource> ds = new HashMap<String, DataSource>();

    protected RasterConnectionPools() {
    }

    public static RasterConnectionPools getInstance() {
        if (instance == null)
            instance = new RasterConnectionPools();
        return instance;
    }

    /**
     * Builds a fresh pool from the dataset's URL, user name and password with fixed sizing; it
     * does not put the pool in the map, so calling it directly skips the cache.
     */
    public DataSource createNewDataSource(RasterDatasetInfo rdi) {
        BasicDataSource datasource = new BasicDataSource();
        datasource.setDriverClassName("org.postgresql.Driver");

        datasource.setUrl(rdi.exportToUrl());
        datasource.setUsername(rdi.getUserName());
        datasource.setPassword(rdi.getPassword());

        datasource.setMaxActive(20); // 设置最大并发数
        datasource.setInitialSize(3); // 数据库初始化时，创建的连接个数
        datasource.setMinIdle(20); // 最小空闲连接数
        datasource.setMaxIdle(50); // 最大空闲连接数

        datasource.setDefaultAutoCommit(true);

        // A borrow that finds no free connection waits at most 1000 ms before failing, which
        // getConnection then logs and turns into null.
        datasource.setMaxWait(1000);
        datasource.setMinEvictableIdleTimeMillis(60000);
        // 空闲连接60秒中后释放
        datasource.setValidationQuery("select 1");

        return datasource;
    }

    /**
     * 获取数据库连接
     */
    public Connection getConnection(RasterDatasetInfo rdi) {
        // The pool is built on the first request for a key and then reused. Datasets that export
        // the same cache string share one pool, also when their requests arrive together.
        DataSource rtn;
        synchronized (ds) {
            rtn = ds.get(rdi.exportToCacheString());
            if (rtn == null) {
                rtn = createNewDataSource(rdi);
                ds.put(rdi.exportToCacheString(),rtn);
            }
        }
        try {
            return rtn.getConnection();
        } catch (SQLException e) {
            LOGGER.log(Level.SEVERE, e.toString());
            return null;
        }
    }
}
