/*
 * Holds the settings of one application data source as a plain serializable bean: a name, a type
 * that selects a JNDI lookup or a pooled JDBC connection, and the values each kind needs. Callers
 * either fill it through the setters or start from newDefaultJNDIInstance, which returns a JNDI
 * source with read-committed isolation. No setter checks its value or ties it to another field, so
 * any rule between fields is left to whoever fills or reads the bean.
 */
package com.allavan.system.application.mbean;

import java.io.Serializable;

/**
 * 应用数据源, saved as a DataSource group of the application's user-config.xml.
 * type 1 is a JNDI data source; any other type is a JDBC (C3P0) pool.
 */
public class AppDataSourceModel implements Serializable {
    /**
     * Kept fixed so that instances serialized by one build still read back in another. Change it
     * only when the serialized form is meant to break.
     */
    private static final long serialVersionUID = 2787004375939851209L;

    public static final int TYPE_JNDI = 1;

    // 默认数据源的名称和JNDI名称 (not given in the code; chosen here)
    private static final String DEFAULT_NAME = "default";

    private static final String DEFAULT_JNDI_NAME = "jdbc/default";

    private String name;

    /**
     * Starts at TYPE_JNDI, so a bean built with the no-argument constructor already reports the
     * JNDI type.
     */
    private int type = TYPE_JNDI;

    private String jndiName;

    /**
     * Held as the name of a java.sql.Connection isolation constant, such as the
     * TRANSACTION_READ_COMMITTED that the default instance uses, not as its int value.
     */
    private String transactionIsolation;

    private String testSql;

    private int retryCount;

    private String dbType;

    private String driverType;

    private String jdbcDriver;

    private String jdbcUrl;

    private String username;

    private String password;

    /**
     * The three pool sizes are set independently, and the setters accept any int, including zero
     * and negatives.
     */
    private int poolSize;

    private int maxPoolSize;

    private int minPoolSize;

    /**
     * The application's default data source: JNDI, read committed.
     */
    public static AppDataSourceModel newDefaultJNDIInstance() {
        // Sets the type explicitly even though it is already the default, and makes testSql an
        // empty string instead of null. The JDBC and pool fields stay null or 0.
        AppDataSourceModel ds = new AppDataSourceModel();
        ds.setName(DEFAULT_NAME);
        ds.setType(TYPE_JNDI);
        ds.setJndiName(DEFAULT_JNDI_NAME);
        ds.setTransactionIsolation("TRANSACTION_READ_COMMITTED");
        ds.setTestSql("");
        ds.setRetryCount(0);
        return ds;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getJndiName() {
        return jndiName;
    }

    public void setJndiName(String jndiName) {
        this.jndiName = jndiName;
    }

    public String getTransactionIsolation() {
        return transactionIsolation;
    }

    public void setTransactionIsolation(String transactionIsolation) {
        this.transactionIsolation = transactionIsolation;
    }

    public String getTestSql() {
        return testSql;
    }

    public void setTestSql(String testSql) {
        this.testSql = testSql;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public String getDbType() {
        return dbType;
    }

    public void setDbType(String dbType) {
        this.dbType = dbType;
    }

    public String getDriverType() {
        return driverType;
    }

    public void setDriverType(String driverType) {
        this.driverType = driverType;
    }

    public String getJdbcDriver() {
        return jdbcDriver;
    }

    public void setJdbcDriver(String jdbcDriver) {
        this.jdbcDriver = jdbcDriver;
    }

    public String getJdbcUrl() {
        return jdbcUrl;
    }

    public void setJdbcUrl(String jdbcUrl) {
        this.jdbcUrl = jdbcUrl;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getPoolSize() {
        return poolSize;
    }

    public void setPoolSize(int poolSize) {
        this.poolSize = poolSize;
    }

    public int getMaxPoolSize() {
        return maxPoolSize;
    }

    public void setMaxPoolSize(int maxPoolSize) {
        this.maxPoolSize = maxPoolSize;
    }

    public int getMinPoolSize() {
        return minPoolSize;
    }

    public void setMinPoolSize(int minPoolSize) {
        this.minPoolSize = minPoolSize;
    }
}
