package com.aliyun.tst.ganos.raster;

import java.io.IOException;

/**
 * The settings of a Ganos raster store: the connection, the raster table and column, the filter
 * that picks the raster row, and the reading options. The store panel writes it as JSON into the
 * store URL and RasterReader reads it back.
 */
public class RasterDatasetInfo {
    private String host;
    private int port;
    private String userName;
    private String password;
    private String database;
    private String schema;
    private String table;
    private String column;
    private String filter;
    private String name;
    private String rid;
    private boolean ssl;
    private boolean stretch;
    private boolean average;

    /**
     * The PostgreSQL JDBC URL of the database. With ssl set, the driver is asked for an SSL
     * connection.
     */
    public String exportToUrl() {
        return String.format("jdbc:postgresql://%s:%d/%s%s", host, port, database, ssl ? "?sslmode=require" : "");
    }

    /**
     * One string per distinct connection, the key of its pool in RasterConnectionPools.
     */
    public String exportToCacheString() {
        return String.join("|", host, Integer.toString(port), database, userName, password, Boolean.toString(ssl));
    }

    public RasterDataset Open() throws IOException {
        RasterDataset dataset = RasterDataset.OpenDataset(this);
        if (dataset == null) {
            throw new IOException("Failed to open raster dataset " + schema + "." + table + "." + column + " where " + filter);
        }
        return dataset;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getDatabase() {
        return database;
    }

    public void setDatabase(String database) {
        this.database = database;
    }

    public String getSchema() {
        return schema;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public String getColumn() {
        return column;
    }

    public void setColumn(String column) {
        this.column = column;
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRid() {
        return rid;
    }

    public void setRid(String rid) {
        this.rid = rid;
    }

    public boolean getSsl() {
        return ssl;
    }

    public void setSsl(boolean ssl) {
        this.ssl = ssl;
    }

    public boolean getStretch() {
        return stretch;
    }

    public void setStretch(boolean stretch) {
        this.stretch = stretch;
    }

    public boolean getAverage() {
        return average;
    }

    public void setAverage(boolean average) {
        this.average = average;
    }
}
