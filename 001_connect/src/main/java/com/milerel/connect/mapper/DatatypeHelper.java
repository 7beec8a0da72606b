/*
 * Turns a raw value into text, reading DATE values as epoch days and DATE_TIME values as epoch
 * milliseconds; null input gives null.
 */
package com.milerel.connect.mapper;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;

public class DatatypeHelper {

    public static String getValue(final Object value, final FieldType fieldType) {
        String returnValue = null;
        if(value != null){
            if(fieldType != null) {
                switch (fieldType) {
                    case DATE:
                        // The value must be a Long or the cast throws ClassCastException; 0 gives
                        // 1970-01-01 and 1 gives 1970-01-02.
                        returnValue = LocalDate.ofEpochDay((Long)value).toString();
                        break;
                    case DATE_TIME:
                        // Rendered in the JVM's default zone, so the same millis print differently
                        // on hosts set to different zones.
                        returnValue = LocalDateTime.ofInstant(Instant.ofEpochMilli((Long)
                                value), ZoneId.systemDefault()).toString();
                        break;
                    default:
                        returnValue = value.toString();
                        break;

                }
            }
            else{
                returnValue = value.toString();
            }
        }
        return returnValue;
    }

}
