/*
 * Builds an insert operation from the current row of a JDBC ResultSet and stores it in a reusable
 * change event, mapping each configured source column to its target name and type. The payload map
 * and its checkpoint map under "$$cp_val" are cleared and reused across calls, so earlier data
 * never leaks into the next event. Rows arrive through the varargs transform, together with the
 * schema, table and full table name. The checkpoint records the table and the row number read from
 * the first column.
 */
package com.milerel.connect.rdb.debezium.translators;

import com.milerel.connect.core.model.ChangeEvent;
import com.milerel.connect.core.model.OperationType;
import com.milerel.connect.mapper.DatatypeHelper;
import com.milerel.connect.mapper.MapperProvider;
import com.milerel.connect.mapper.TableConfig;
import com.milerel.connect.model.Col;
import com.milerel.connect.model.Cols;
import com.milerel.connect.model.Operation;
import com.milerel.connect.transport.AbstractChangeEventTranslator;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResultSetToOperationTranslator extends AbstractChangeEventTranslator<ResultSet> {
    private static final Logger log = LoggerFactory.getLogger(ResultSetToOperationTranslator.class);

    public String id() {
        return "RDB_RS_TO_OP_TRANSLATOR";
    }
    @Override
    public void transform(ChangeEvent<Map<String, Object>> changeEvent, long sequence, ResultSet resultSet) {
    }

    @Override
    @SuppressWarnings({"unchecked"})
    public void transform(ChangeEvent<Map<String, Object>> changeEvent, long sequence, Object... objects) {
        // A payload that already exists must contain a "$$cp_val" map, which is cleared and put
        // back rather than replaced.
        Map<String, String> checkpoint = null;
        Map<String, Object> eventPayload = changeEvent.getPayload();
        changeEvent.clear();
        if (eventPayload == null) {
            checkpoint = new HashMap<>();
            eventPayload = new HashMap<>();
        } else {
            checkpoint = (HashMap<String, String>) eventPayload.get("$$cp_val");
            checkpoint.clear();
            eventPayload.clear();
        }
        changeEvent.setPayload(eventPayload);
        // The checkpoint is reinserted after the clear so that the key is present even when no
        // mapper exists for the table.
        eventPayload.put("$$cp_val", checkpoint);

        // objects[0] is the row, objects[1] holds schema, table and full table name
        ResultSet resultSet = (ResultSet)objects[0];
        // vars is expected to hold exactly [schema, table, fullTableName] as Strings, in that
        // order.
        Object [] vars = (Object [])objects[1];

        String schema = (String)vars[0];
        String table = (String)vars[1];
        String fullTableName = (String)vars[2];

        // With no TableConfig the event keeps only an empty checkpoint and no operation, and a
        // warning is logged.
        TableConfig tc = MapperProvider.INSTANCE.getTableConfig(fullTableName);
        if (tc != null) {
            Cols cols = new Cols();
            Operation operation = new Operation()
                    .withSchema(schema)
                    .withTable(table)
                    .withCols(cols)
                    .withType(OperationType.I)
                    .withTxTime(System.currentTimeMillis())
                    .withReadTime(System.currentTimeMillis());
            changeEvent.setOperation(OperationType.C);
            eventPayload.put("$$val", operation);
            // Each mapped column is read by its source name, and a column whose read fails or is
            // SQL NULL is left out of cols.
            tc.getMapper().getColumns().forEach(columnField -> {
                Object value = null;
                try {
                    value = resultSet.getObject(columnField.getSrc());
                } catch (SQLException e) {
                    log.error("Error while retrieving value for table : {} , column : {} ", fullTableName, columnField.getSrc());
                }
                if (value != null) {
                    cols.withCol(new Col().withName(columnField.getTarget()).withValue(DatatypeHelper.getValue(value, columnField.getType())));
                }
            });

            try {
                // Column 1 of the row is taken as the row number; if the read fails, the
                // checkpoint stays empty. For example, a row numbered 42 in "S.T" gives
                // {table=S.T, row=42}.
                int rowNum = resultSet.getInt(1);
                checkpoint.put("table", fullTableName);
                checkpoint.put("row", String.valueOf(rowNum));
            } catch (SQLException throwables) {
                log.error("MESSAGE: {} STACKTRACE: {}", ExceptionUtils.getRootCauseMessage(throwables), ExceptionUtils.getRootCauseStackTrace(throwables));
            }
        }
        else {
            log.warn("Mapper not configured for table : {}", fullTableName);
        }

    }
}
