/*
 * Opens a new JDBC connection each call from the database map of a named connection in the shared
 * env config. A password wrapped as ENC(...) is decrypted with the secret taken from the
 * redis.connect.secret system property before use. The URL is built from type, hostname, port and
 * db, and the connection uses the map's username. A failed connect is logged and gives null, not
 * an exception.
 */
package com.milerel.connect.rdb;

import com.milerel.connect.ConnectionProvider;
import com.milerel.connect.core.config.ConnectConfig;
import com.milerel.connect.utils.EncryptionUtil;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Map;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Opens a new JDBC connection from the `database` map of an env.yml connection. The type postgres
 * takes jdbc:postgresql, any other type is used as the JDBC subprotocol (mysql gives jdbc:mysql).
 */
public class JDBCConnectionProvider implements ConnectionProvider {

    /**
     * Logs under the logger name redisconnect, not under this class's name.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("redisconnect");

    @Override
    public String getId() {
        // The id by which ConnectionProviderFactory hands out this provider, as RdbJobs does.
        return "JDBCConnectionProvider";
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object getConnection(String connectionId) {
        Map<String, Object> databaseConfig = (Map<String, Object>) ConnectConfig.INSTANCE.getEnvConfig()
                .getConnection(connectionId).get("database");
        String type = (String) databaseConfig.get("type");
        String password = (String) databaseConfig.get("password");
        // Only a value starting with ENC( is decrypted; any other value is passed to the driver as
        // it stands.
        if (password.startsWith("ENC(")) {
            // The substring drops the four characters ENC( and the last character, so ENC(abc)
            // gives abc; the secret comes from the JVM system property at each call.
            password = EncryptionUtil.decrypt(password.substring(4, password.length() - 1), System.getProperty("redis.connect.secret"));
        }
        String url = "jdbc:" + ("postgres".equals(type) ? "postgresql" : type) + "://" + databaseConfig.get("hostname")
                + ":" + databaseConfig.get("port") + "/" + databaseConfig.get("db");
        try {
            return DriverManager.getConnection(url, (String) databaseConfig.get("username"), password);
        } catch (SQLException e) {
            // Only the root cause's message and stack trace are logged, and the SQLException
            // itself is not rethrown.
            LOGGER.error("MESSAGE: {} STACKTRACE: {}", ExceptionUtils.getRootCauseMessage(e), ExceptionUtils.getRootCauseStackTrace(e));
            // Callers receive null on a failed connect and must check for it before casting or
            // using it.
            return null;
        }
    }
}
