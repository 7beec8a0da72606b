package com.milerel.connect.mapper;

/**
 * Type of a mapped field; DATE and DATE_TIME values are rendered as dates by DatatypeHelper.
 */
public enum FieldType {
  /**
   * Mapper files must use these exact names; NUMBER, for one, is rejected.
   */
  STRING, INT, DOUBLE, SHORT, FLOAT, LONG, BYTE, DATE, DATE_TIME
}
