/*
 * Maps a Java class name to its FieldType by resolving the name to a Class and looking that Class
 * up in a fixed table.
 */
package com.milerel.connect.mapper;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.ClassUtils;

public class FieldTypeHelper {


    /**
     * Keys are exact Class objects, so a subclass such as GregorianCalendar finds no entry and
     * gives null; the primitive and wrapper forms of each number map to the same type.
     */
    static final Map<Class, FieldType> CLASS_FIELD_TYPE_MAP = new HashMap<>();
    static {
        CLASS_FIELD_TYPE_MAP.put(String.class, FieldType.STRING);
        CLASS_FIELD_TYPE_MAP.put(int.class, FieldType.INT);
        CLASS_FIELD_TYPE_MAP.put(Integer.class, FieldType.INT);
        CLASS_FIELD_TYPE_MAP.put(double.class, FieldType.DOUBLE);
        CLASS_FIELD_TYPE_MAP.put(Double.class, FieldType.DOUBLE);
        CLASS_FIELD_TYPE_MAP.put(short.class, FieldType.SHORT);
        CLASS_FIELD_TYPE_MAP.put(Short.class, FieldType.SHORT);
        CLASS_FIELD_TYPE_MAP.put(float.class, FieldType.FLOAT);
        CLASS_FIELD_TYPE_MAP.put(Float.class, FieldType.FLOAT);
        CLASS_FIELD_TYPE_MAP.put(long.class, FieldType.LONG);
        CLASS_FIELD_TYPE_MAP.put(Long.class, FieldType.LONG);
        CLASS_FIELD_TYPE_MAP.put(byte.class, FieldType.BYTE);
        CLASS_FIELD_TYPE_MAP.put(Byte.class, FieldType.BYTE);
        CLASS_FIELD_TYPE_MAP.put(Calendar.class, FieldType.DATE_TIME);
    }

    /**
     * Primitive names such as "int" resolve to their primitive class. Unknown names throw
     * ClassNotFoundException; known classes absent from the map return null.
     */
    public static FieldType getFieldTypeFromClass(final String className) throws Exception {
        // For example "int" and "java.lang.Integer" both give INT, while "java.util.Date" loads
        // but returns null.
        return CLASS_FIELD_TYPE_MAP.get(ClassUtils.getClass(className));
    }

}
