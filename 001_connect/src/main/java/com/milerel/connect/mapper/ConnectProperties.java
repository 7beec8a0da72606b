/*
 * Holds six connector settings as strings, each bound by Jackson to a dotted property name such as
 * include.query rather than to its Java field name. Fluent methods that return this allow chained
 * building, and setters serve bean-style binding. equals, hashCode and toString all cover the same
 * six fields, so two instances match only when every value matches.
 */
package com.milerel.connect.mapper;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

public class ConnectProperties   {

  /**
   * Every field is a String, even ones whose schema examples are true, false or double, so Jackson
   * keeps whatever text the input gives and nothing here checks or converts it; an absent property
   * stays null.
   */
  @JsonProperty("include.query")
  private String includeQuery = null;

  @JsonProperty("snapshot.mode")
  private String snapshotMode = null;

  @JsonProperty("snapshot.isolation.mode")
  private String snapshotIsolationMode = null;

  @JsonProperty("schemas.enable")
  private String schemasEnable = null;

  @JsonProperty("include.schema.changes")
  private String includeSchemaChanges = null;

  @JsonProperty("decimal.handling.mode")
  private String decimalHandlingMode = null;

  /**
   * Sets the value and returns this same instance so calls chain, for example new
   * ConnectProperties().snapshotMode("initial").schemasEnable("false").
   */
  public ConnectProperties includeQuery(String includeQuery) {
    this.includeQuery = includeQuery;
    return this;
  }

  /**
   * Get includeQuery
   * @return includeQuery
  **/
  @Schema(example = "true", description = "")
  public String getIncludeQuery() {
    return includeQuery;
  }

  /**
   * Bean-style setter for frameworks; unlike the fluent form it returns nothing.
   */
  public void setIncludeQuery(String includeQuery) {
    this.includeQuery = includeQuery;
  }

  public ConnectProperties snapshotMode(String snapshotMode) {
    this.snapshotMode = snapshotMode;
    return this;
  }

  /**
   * Get snapshotMode
   * @return snapshotMode
  **/
  @Schema(example = "initial", description = "")
  public String getSnapshotMode() {
    return snapshotMode;
  }

  public void setSnapshotMode(String snapshotMode) {
    this.snapshotMode = snapshotMode;
  }

  public ConnectProperties snapshotIsolationMode(String snapshotIsolationMode) {
    this.snapshotIsolationMode = snapshotIsolationMode;
    return this;
  }

  /**
   * Get snapshotIsolationMode
   * @return snapshotIsolationMode
  **/
  @Schema(example = "read_uncommitted", description = "")
  public String getSnapshotIsolationMode() {
    return snapshotIsolationMode;
  }

  public void setSnapshotIsolationMode(String snapshotIsolationMode) {
    this.snapshotIsolationMode = snapshotIsolationMode;
  }

  public ConnectProperties schemasEnable(String schemasEnable) {
    this.schemasEnable = schemasEnable;
    return this;
  }

  /**
   * Get schemasEnable
   * @return schemasEnable
  **/
  @Schema(example = "false", description = "")
  public String getSchemasEnable() {
    return schemasEnable;
  }

  public void setSchemasEnable(String schemasEnable) {
    this.schemasEnable = schemasEnable;
  }

  public ConnectProperties includeSchemaChanges(String includeSchemaChanges) {
    this.includeSchemaChanges = includeSchemaChanges;
    return this;
  }

  /**
   * Get includeSchemaChanges
   * @return includeSchemaChanges
  **/
  @Schema(example = "false", description = "")
  public String getIncludeSchemaChanges() {
    return includeSchemaChanges;
  }

  public void setIncludeSchemaChanges(String includeSchemaChanges) {
    this.includeSchemaChanges = includeSchemaChanges;
  }

  /**
   * Only the text is kept; a value such as double is not checked against any allowed set here.
   */
  public ConnectProperties decimalHandlingMode(String decimalHandlingMode) {
    this.decimalHandlingMode = decimalHandlingMode;
    return this;
  }

  /**
   * Get decimalHandlingMode
   * @return decimalHandlingMode
  **/
  @Schema(example = "double", description = "")
  public String getDecimalHandlingMode() {
    return decimalHandlingMode;
  }

  public void setDecimalHandlingMode(String decimalHandlingMode) {
    this.decimalHandlingMode = decimalHandlingMode;
  }


  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ConnectProperties connectProperties = (ConnectProperties) o;
    // Compares field by field with Objects.equals, so two nulls count as equal and a null field
    // never throws.
    return Objects.equals(this.includeQuery, connectProperties.includeQuery) &&
        Objects.equals(this.snapshotMode, connectProperties.snapshotMode) &&
        Objects.equals(this.snapshotIsolationMode, connectProperties.snapshotIsolationMode) &&
        Objects.equals(this.schemasEnable, connectProperties.schemasEnable) &&
        Objects.equals(this.includeSchemaChanges, connectProperties.includeSchemaChanges) &&
        Objects.equals(this.decimalHandlingMode, connectProperties.decimalHandlingMode);
  }

  @Override
  public int hashCode() {
    // Hashes the same six fields that equals compares, which keeps hash codes equal for equal
    // instances; a new field must be added to both.
    return Objects.hash(includeQuery, snapshotMode, snapshotIsolationMode, schemasEnable, includeSchemaChanges, decimalHandlingMode);
  }


  @Override
  public String toString() {
    
    StringBuilder sb = new StringBuilder();
    // Each field goes on its own line indented by four spaces, with null values printed as the
    // word null.
    sb.append("class ConnectProperties {\n");
    
    sb.append("    includeQuery: ").append(toIndentedString(includeQuery)).append("\n");
    sb.append("    snapshotMode: ").append(toIndentedString(snapshotMode)).append("\n");
    sb.append("    snapshotIsolationMode: ").append(toIndentedString(snapshotIsolationMode)).append("\n");
    sb.append("    schemasEnable: ").append(toIndentedString(schemasEnable)).append("\n");
    sb.append("    includeSchemaChanges: ").append(toIndentedString(includeSchemaChanges)).append("\n");
    sb.append("    decimalHandlingMode: ").append(toIndentedString(decimalHandlingMode)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    // A null field yields the literal text null instead of failing on toString.
    if (o == null) {
      return "null";
    }
    // Only newlines get four extra spaces, so a multi-line value "a\nb" becomes "a\n    b" and its
    // later lines sit under its label.
    return o.toString().replace("\n", "\n    ");
  }
}
