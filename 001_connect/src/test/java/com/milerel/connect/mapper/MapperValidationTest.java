/*
 * Checks mapper files two ways. The sample mappers load into MapperProvider keyed schema.table
 * with typed columns. A broken file written here is rejected by the ConfigValidator, with one
 * message per fault that names its path in the document.
 */
package com.milerel.connect.mapper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.milerel.connect.core.ValidationProviderFactory;
import com.milerel.connect.core.model.ValidationResults;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MapperValidationTest {

    @Test
    void sampleMappersValidateAndLoadKeyedBySchemaAndTable() throws Exception {
        // The key is the schema name, a dot, then the table name, so "public.emp" is table emp of
        // schema public.
        TableConfig emp = MapperProvider.INSTANCE.getTableConfig("public.emp");
        assertNotNull(emp);
        assertEquals("emp", emp.getMapper().getId());
        assertEquals(4, emp.getMapper().getColumns().size());
        // The first column's YAML type becomes the FieldType enum, and FieldTypeHelper maps the
        // Java class name "int" to the same INT.
        assertEquals(FieldType.INT, emp.getMapper().getColumns().get(0).getType());
        assertEquals(FieldType.INT, FieldTypeHelper.getFieldTypeFromClass(int.class.getName()));
        assertEquals("empno", emp.getMapper().getColumns().get(0).getSrc());
        assertNotNull(MapperProvider.INSTANCE.getTableConfig("test.orders"));
    }

    @Test
    void brokenMapperIsRejectedWithItsReasons(@TempDir Path dir) throws Exception {
        Path broken = dir.resolve("broken.yml");
        // The first table has no columns; the second has a column whose type NUMBER is undefined
        // and whose key is a quoted string where a boolean is needed.
        Files.writeString(broken, String.join("\n",
                "schema: shop",
                "tables:",
                "  - table: nocols",
                "    mapper:",
                "      id: nocols",
                "      processorID: nocols",
                "  - table: bad",
                "    mapper:",
                "      id: bad",
                "      processorID: bad",
                "      columns:",
                "        - src: qty",
                "          type: NUMBER",
                "          key: \"maybe\"",
                ""));
        // "ConfigValidator" picks the provider; "SchemaConfig" is the config type the file is
        // checked as.
        ValidationResults results = ValidationProviderFactory.INSTANCE.getValidationProvider("ConfigValidator")
                .validate("SchemaConfig", new File(broken.toString()));
        assertFalse(results.isValid());
        String text = results.getValidationResult();
        // Paths use zero-based indexes into the tables and columns lists, so
        // tables.1.mapper.columns.0 is column qty of table bad.
        assertTrue(text.contains(".tables.0.mapper: Field 'columns' is required."), text);
        assertTrue(text.contains(".tables.1.mapper.columns.0.type: Value 'NUMBER' is not defined"), text);
        // Passing text as the message shows the whole report if an assertion fails.
        assertTrue(text.contains(".tables.1.mapper.columns.0.key: Type expected 'boolean', found 'string'"), text);
    }
}
