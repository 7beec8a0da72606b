/*
 * Opens Lettuce connections for named connection ids and keeps them in process-wide maps. The
 * Redis URL comes from the env config, and an ENC(...) password in it is decrypted with the
 * redis.connect.secret system property. Each new connection is checked with PING. Cached
 * connections are shared by every caller of getConnection, while getNewRedisConnection returns a
 * connection that is not tracked; cleanup shuts down the cached clients only.
 */
package com.milerel.connect.redis;

import com.milerel.connect.core.config.ConnectConfig;
import com.milerel.connect.core.exception.RedisConnectException;
import com.milerel.connect.utils.EncryptionUtil;

import io.lettuce.core.RedisClient;
import io.lettuce.core.RedisURI;
import io.lettuce.core.api.StatefulRedisConnection;
import io.lettuce.core.api.sync.RedisCommands;
import io.netty.util.internal.logging.InternalLoggerFactory;
import io.netty.util.internal.logging.Slf4JLoggerFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RedisConnectionProvider {

    private static final Logger STARTUPLOGGER = LoggerFactory.getLogger("startup");
    /**
     * Both maps are keyed by connection id and are only filled together, so each cached connection
     * has its client recorded for cleanup.
     */
    private final static Map<String, StatefulRedisConnection> REDIS_CONNECTION_MAP = new ConcurrentHashMap<>();
    private final static Map<String, RedisClient> REDIS_CLIENT_MAP = new ConcurrentHashMap<>();

    static {
        // Netty's internal logging is sent through SLF4J before any client is created.
        InternalLoggerFactory.setDefaultFactory(Slf4JLoggerFactory.INSTANCE);
    }

    private static String getRedisUriForConnectionId(String connectionId) {
        Map<String, Object> connectionDetails = ConnectConfig.INSTANCE.getEnvConfig().getConnection(connectionId);
        if (connectionDetails != null && connectionDetails.get("redisUrl") != null) {
            String url = (String) connectionDetails.get("redisUrl");
            if (url.contains("@") && url.contains("ENC(")) {

                // Replace the ENC(...) password with its decrypted value
                String encodedPassword = url.substring(url.indexOf("ENC("), url.indexOf("@"));
                String decodedPassword = EncryptionUtil.decrypt(encodedPassword.substring(4, encodedPassword.length() - 1), System.getProperty("redis.connect.secret"));
                url = url.replace(encodedPassword, decodedPassword);
            }
            return url;
        } else {
            STARTUPLOGGER.error("Connection details not available for connectionId : {} , please check env config", connectionId);
            // A connection id that is not in the env config, or has no redisUrl, fails at once
            // rather than returning null.
            throw new RuntimeException("Connection details not available for connectionId : " + connectionId + " , Please check env config");
        }
    }

    public static StatefulRedisConnection getConnection(String connectionId) {
        return getRedisConnection(connectionId, true);
    }

    public static StatefulRedisConnection getNewRedisConnection(String connectionId) {
        return getRedisConnection(connectionId, false);
    }

    /**
     * The method is synchronized, so two threads asking for the same id cannot both create and
     * cache a connection.
     */
    private static synchronized StatefulRedisConnection getRedisConnection(String connectionId, boolean cache) {
        // When cache is false, the lookup is skipped, so a fresh client and connection are always
        // made.
        StatefulRedisConnection statefulRedisConnection = cache ? REDIS_CONNECTION_MAP.get(connectionId) : null;
        if (statefulRedisConnection == null) {
            String uri = getRedisUriForConnectionId(connectionId);

            RedisURI redisURI = RedisURI.create(uri);

            RedisClient redisClient = RedisClient.create(redisURI);

            try {
                statefulRedisConnection = redisClient.connect();
                RedisCommands redisCommands = statefulRedisConnection.sync();
                String pong = redisCommands.ping(); //NOSONAR
                STARTUPLOGGER.info("Connected to Redis for connectionId : {} PING received {} ", connectionId, pong);
            } catch (Exception exception) {
                // A failed connect or PING is logged, its client shut down, and the failure raised;
                // nothing is cached.
                RedisConnectException.printErrorMessage(exception);
                STARTUPLOGGER.error("Error connecting to Redis for connectionId : {}  - {}", connectionId, exception.getMessage());
                redisClient.shutdown();
                throw exception;
            }

            // An uncached connection and its client are not recorded, so cleanup never shuts them
            // down.
            if (cache) {
                REDIS_CLIENT_MAP.put(connectionId, redisClient);
                REDIS_CONNECTION_MAP.put(connectionId, statefulRedisConnection);
            }

        }
        return statefulRedisConnection;
    }

    /**
     * Clients are shut down before the maps are cleared, and a later getConnection opens new
     * connections.
     */
    public static void cleanup() {
        REDIS_CLIENT_MAP.forEach((k, v) -> v.shutdown());
        REDIS_CLIENT_MAP.clear();
        REDIS_CONNECTION_MAP.clear();
    }


}
