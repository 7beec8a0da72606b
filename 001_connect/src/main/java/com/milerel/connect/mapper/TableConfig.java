/*
 * One entry of a SchemaConfig's tables list, pairing a table name with its mapper; lookups key it
 * as schema.table.
 */
package com.milerel.connect.mapper;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

/**
 * The mapper of one table.
 */
@Data
public class TableConfig {

  @Schema(required = true, description = "table name")
  private String table;

  @Schema(required = true, description = "mapper of the table")
  private MapperConfig mapper;
}
