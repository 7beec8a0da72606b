/*
 * Checks that FormatterProvider renders an Operation or a plain value through a template chosen by
 * the key it is given.
 */
package com.milerel.connect.format;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.milerel.connect.core.model.OperationType;
import com.milerel.connect.model.Col;
import com.milerel.connect.model.Cols;
import com.milerel.connect.model.Operation;

import org.junit.jupiter.api.Test;

class FormatterProviderTest {

    @Test
    void formatsThroughTheTemplateOfTheKeyElseTheDefault() {
        Operation op = new Operation().withSchema("public").withTable("emp").withType(OperationType.U)
                .withCols(new Cols().withCol(new Col().withName("empno").withValue("1"))
                        .withCol(new Col().withName("fname").withValue("Ann").withBefore("Anne").withChanged(true))
                        .withCol(new Col().withName("lname")));
        FormatterProvider<Object, String, Object, String, Object> provider = FormatterProvider.getFormatterProvider();
        // The update renders only the after values: fname's before value "Anne" does not appear,
        // and lname, which has no value, renders as an empty string.
        assertEquals("{\"schema\":\"public\",\"table\":\"emp\",\"type\":\"U\",\"cols\":{\"empno\":\"1\",\"fname\":\"Ann\",\"lname\":\"\"}}",
                provider.format("tx1", "public.emp", op).strip());
        // A delete carries only before values.
        Operation delete = new Operation().withSchema("public").withTable("emp").withType(OperationType.D)
                .withCols(new Cols().withCol(new Col().withName("empno").withBefore("1")));
        // With no after value, the delete's empno renders its before value "1" instead.
        assertEquals("{\"schema\":\"public\",\"table\":\"emp\",\"type\":\"D\",\"cols\":{\"empno\":\"1\"}}",
                provider.format("tx3", "public.emp", delete).strip());
        // A plain string rendered under the key "member" comes out as a one-field JSON object.
        assertEquals("{\"member\":\"m-42\"}", provider.format("tx2", "member", "m-42").strip());
    }
}
