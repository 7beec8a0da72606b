package com.milerel.connect.mapper;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Data;

/**
 * One mapper file: a schema and the mappers of its tables.
 */
@Data
public class SchemaConfig {

  @Schema(description = "schema name; tables are keyed schema.table")
  private String schema;

  @Schema(required = true, description = "tables of the schema")
  private List<TableConfig> tables;
}
