package com.milerel.connect.rdb;

import com.milerel.connect.ConnectionProviderFactory;
import com.milerel.connect.core.PipelineProvider;
import com.milerel.connect.core.config.model.CheckpointConfig;
import com.milerel.connect.core.config.model.HandlerConfig;
import com.milerel.connect.core.config.model.JobConfig;
import com.milerel.connect.core.model.ChangeEvent;
import com.milerel.connect.model.Operation;
import com.milerel.connect.redis.RedisConnectionProvider;
import com.milerel.connect.transport.ChangeEventHandler;
import com.milerel.connect.transport.TransportChannel;

import java.sql.Connection;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * SQL through the project's JDBC provider; a job's channel built as the claimer builds it, with a
 * recording stage in place of the Redis stages that also keeps each checkpoint in the job's hash.
 */
public class RdbJobs {

    public static void sql(String connectionId, String... statements) throws Exception {
        try (Connection connection = (Connection) ConnectionProviderFactory.INSTANCE.getConnectionProvider("JDBCConnectionProvider").getConnection(connectionId);
             Statement statement = connection.createStatement()) {
            for (String s : statements) {
                statement.execute(s);
            }
        }
    }

    public static TransportChannel channel(JobConfig jobConfig, Recorder recorder) throws Exception {
        CheckpointConfig checkpointConfig = jobConfig.getPipelineConfig().getCheckpointConfig();
        recorder.checkpointKey = checkpointConfig.getCheckpoint();
        return new TransportChannel(jobConfig.getPipelineConfig().getBufferSize(),
                PipelineProvider.INSTANCE.getEventTranslator(jobConfig.getPipelineConfig().getEventTranslatorConfig().getTranslator()),
                List.of(recorder), PipelineProvider.INSTANCE.getCheckpointReader(checkpointConfig.getProviderId()).getInstance(checkpointConfig));
    }

    public static void dropCheckpoint(JobConfig jobConfig) {
        RedisConnectionProvider.getConnection("targetConnection").sync().del(jobConfig.getPipelineConfig().getCheckpointConfig().getCheckpoint());
    }

    public static void await(BooleanSupplier condition, Runnable poll) {
        long deadline = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            poll.run();
        }
    }

    public static class Recorder implements ChangeEventHandler {
        public final List<Operation> operations = new CopyOnWriteArrayList<>();
        public final List<Map<String, String>> checkpoints = new CopyOnWriteArrayList<>();
        String checkpointKey;

        @Override
        public String getId() {
            return "TEST_RECORDER";
        }

        @Override
        public ChangeEventHandler getInstance(HandlerConfig handlerConfig) {
            return this;
        }

        @Override
        @SuppressWarnings("unchecked")
        public void onEvent(ChangeEvent<Map<String, Object>> event, long sequence, boolean endOfBatch) {
            Map<String, String> checkpoint = new HashMap<>((Map<String, String>) event.getPayload().get("$$cp_val"));
            if (event.getPayload().get("$$val") != null) {
                operations.add((Operation) event.getPayload().get("$$val"));
            }
            if (!checkpoint.isEmpty()) {
                checkpoints.add(checkpoint);
                RedisConnectionProvider.getConnection("targetConnection").sync().hset(checkpointKey, checkpoint);
            }
        }
    }
}
