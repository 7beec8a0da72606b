/*
 * Describes one mapper: the column and constant fields it maps, its identifiers, and flags that
 * choose which change events are skipped and how before values and unchanged columns are
 * published. Jackson binds each field by its @JsonProperty name; fluent methods return this for
 * chaining while setters serve bean binding. The list getters hand back the live lists, so a
 * caller that edits them changes this config. equals, hashCode and toString all cover the same
 * eleven fields.
 */
package com.milerel.connect.mapper;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class MapperConfig   {

  /**
   * Starts as an empty list so addColumnsItem can append at once; input that omits columns leaves
   * it empty, but an explicit null replaces it with null.
   */
  @JsonProperty("columns")
  private List<ColumnField> columns = new ArrayList<>();

  /**
   * Unlike columns this starts as null, so readers must handle a null list when no constants were
   * given; addConstantsItem creates the list on first use.
   */
  @JsonProperty("constants")
  private List<ConstantField> constants = null;

  @JsonProperty("id")
  private String id = null;

  @JsonProperty("processorID")
  private String processorID = null;

  /**
   * The flags are Boolean wrappers that all default to false except publishChangedColumnsOnly,
   * which starts true; input can still set any of them to null, and unboxing a null flag throws
   * NullPointerException.
   */
  @JsonProperty("passThrough")
  private Boolean passThrough = false;

  @JsonProperty("publishBefore")
  private Boolean publishBefore = false;

  @JsonProperty("publishChangedColumnsOnly")
  private Boolean publishChangedColumnsOnly = true;

  @JsonProperty("ignoreInserts")
  private Boolean ignoreInserts = false;

  @JsonProperty("ignoreUpdates")
  private Boolean ignoreUpdates = false;

  @JsonProperty("ignoreDeletes")
  private Boolean ignoreDeletes = false;

  @JsonProperty("ignoreReads")
  private Boolean ignoreReads = false;

  /**
   * Stores the given reference without copying, so later edits to the caller's list show up here,
   * and passing null makes a later addColumnsItem throw.
   */
  public MapperConfig columns(List<ColumnField> columns) {
    this.columns = columns;
    return this;
  }

  /**
   * Appends with no null check, relying on columns still holding a list; it edits whatever list
   * was passed earlier to columns or setColumns, and an unmodifiable one rejects the add with
   * UnsupportedOperationException.
   */
  public MapperConfig addColumnsItem(ColumnField columnsItem) {
    this.columns.add(columnsItem);
    return this;
  }

   /**
   * List of Column Fields
   * @return columns
  **/
  @Schema(required = true, description = "List of Column Fields")
  public List<ColumnField> getColumns() {
    return columns;
  }

  public void setColumns(List<ColumnField> columns) {
    this.columns = columns;
  }

  public MapperConfig constants(List<ConstantField> constants) {
    this.constants = constants;
    return this;
  }

  public MapperConfig addConstantsItem(ConstantField constantsItem) {
    // Creates the list lazily because constants begins as null; later calls reuse it, so
    // duplicates are kept in insertion order.
    if (this.constants == null) {
      this.constants = new ArrayList<ConstantField>();
    }
    this.constants.add(constantsItem);
    return this;
  }

   /**
   * List of Constant Fields
   * @return constants
  **/
  @Schema(description = "List of Constant Fields")
  public List<ConstantField> getConstants() {
    // Returns null when no constants were ever set or added.
    return constants;
  }

  public void setConstants(List<ConstantField> constants) {
    this.constants = constants;
  }

  public MapperConfig id(String id) {
    this.id = id;
    return this;
  }

   /**
   * mapper Id
   * @return id
  **/
  @Schema(required = true, description = "mapper Id")
  public String getId() {
    // id and processorID are marked required only in the schema annotation; nothing in this class
    // checks that they are set, so both can stay null.
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public MapperConfig processorID(String processorID) {
    this.processorID = processorID;
    return this;
  }

   /**
   * processor ID for the mapper
   * @return processorID
  **/
  @Schema(required = true, description = "processor ID for the mapper")
  public String getProcessorID() {
    return processorID;
  }

  public void setProcessorID(String processorID) {
    this.processorID = processorID;
  }

  /**
   * Each fluent method sets one field and returns this, so a whole config can be built in one
   * chained expression.
   */
  public MapperConfig passThrough(Boolean passThrough) {
    this.passThrough = passThrough;
    return this;
  }

   /**
   * If this is set to true, all of the Columns will be in the output (only when publishChangedColumnsOnly is false).
   * @return passThrough
  **/
  @Schema(description = "If this is set to true, all of the Columns will be in the output (only when publishChangedColumnsOnly is false).")
  public Boolean isPassThrough() {
    return passThrough;
  }

  public void setPassThrough(Boolean passThrough) {
    this.passThrough = passThrough;
  }

  public MapperConfig publishBefore(Boolean publishBefore) {
    this.publishBefore = publishBefore;
    return this;
  }

   /**
   * Global setting, that specifies if before values have to be published for all columns - This setting could be over ridden at each column level
   * @return publishBefore
  **/
  @Schema(description = "Global setting, that specifies if before values have to be published for all columns - This setting could be over ridden at each column level")
  public Boolean isPublishBefore() {
    return publishBefore;
  }

  public void setPublishBefore(Boolean publishBefore) {
    this.publishBefore = publishBefore;
  }

  public MapperConfig publishChangedColumnsOnly(Boolean publishChangedColumnsOnly) {
    this.publishChangedColumnsOnly = publishChangedColumnsOnly;
    return this;
  }

   /**
   * if true, publishes only columns that have changed, this setting could be overridden at each column level
   * @return publishChangedColumnsOnly
  **/
  @Schema(description = "if true, publishes only columns that have changed, this setting could be overridden at each column level")
  public Boolean isPublishChangedColumnsOnly() {
    return publishChangedColumnsOnly;
  }

  public void setPublishChangedColumnsOnly(Boolean publishChangedColumnsOnly) {
    this.publishChangedColumnsOnly = publishChangedColumnsOnly;
  }

  public MapperConfig ignoreInserts(Boolean ignoreInserts) {
    this.ignoreInserts = ignoreInserts;
    return this;
  }

   /**
   * If set to true, inserts will be ignored
   * @return ignoreInserts
  **/
  @Schema(description = "If set to true, inserts will be ignored")
  public Boolean isIgnoreInserts() {
    return ignoreInserts;
  }

  public void setIgnoreInserts(Boolean ignoreInserts) {
    this.ignoreInserts = ignoreInserts;
  }

  public MapperConfig ignoreUpdates(Boolean ignoreUpdates) {
    this.ignoreUpdates = ignoreUpdates;
    return this;
  }

   /**
   * If set to true, updates will be ignored
   * @return ignoreUpdates
  **/
  @Schema(description = "If set to true, updates will be ignored")
  public Boolean isIgnoreUpdates() {
    return ignoreUpdates;
  }

  public void setIgnoreUpdates(Boolean ignoreUpdates) {
    this.ignoreUpdates = ignoreUpdates;
  }

  public MapperConfig ignoreDeletes(Boolean ignoreDeletes) {
    this.ignoreDeletes = ignoreDeletes;
    return this;
  }

   /**
   * If set to true, deletes will be ignored
   * @return ignoreDeletes
  **/
  @Schema(description = "If set to true, deletes will be ignored")
  public Boolean isIgnoreDeletes() {
    return ignoreDeletes;
  }

  public void setIgnoreDeletes(Boolean ignoreDeletes) {
    this.ignoreDeletes = ignoreDeletes;
  }

  public MapperConfig ignoreReads(Boolean ignoreReads) {
    this.ignoreReads = ignoreReads;
    return this;
  }

   /**
   * If set to true, reads will be ignored
   * @return ignoreReads
  **/
  @Schema(description = "If set to true, reads will be ignored")
  public Boolean isIgnoreReads() {
    return ignoreReads;
  }

  public void setIgnoreReads(Boolean ignoreReads) {
    this.ignoreReads = ignoreReads;
  }


  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    MapperConfig mapperConfig = (MapperConfig) o;
    // Lists compare element by element in order through List.equals, so the same columns in
    // another order make two configs unequal, and a null constants list differs from an empty one.
    return Objects.equals(this.columns, mapperConfig.columns) &&
        Objects.equals(this.constants, mapperConfig.constants) &&
        Objects.equals(this.id, mapperConfig.id) &&
        Objects.equals(this.processorID, mapperConfig.processorID) &&
        Objects.equals(this.passThrough, mapperConfig.passThrough) &&
        Objects.equals(this.publishBefore, mapperConfig.publishBefore) &&
        Objects.equals(this.publishChangedColumnsOnly, mapperConfig.publishChangedColumnsOnly) &&
        Objects.equals(this.ignoreInserts, mapperConfig.ignoreInserts) &&
        Objects.equals(this.ignoreUpdates, mapperConfig.ignoreUpdates) &&
        Objects.equals(this.ignoreDeletes, mapperConfig.ignoreDeletes) &&
        Objects.equals(this.ignoreReads, mapperConfig.ignoreReads);
  }

  @Override
  public int hashCode() {
    // Uses the same eleven fields as equals; because it hashes the mutable lists, changing a
    // config after using it as a key in a hash-based map or set stops lookups from finding it.
    return Objects.hash(columns, constants, id, processorID, passThrough, publishBefore, publishChangedColumnsOnly, ignoreInserts, ignoreUpdates, ignoreDeletes, ignoreReads);
  }


  @Override
  public String toString() {
    
    StringBuilder sb = new StringBuilder();
    sb.append("class MapperConfig {\n");
    
    // Nested columns and constants print through their own toString, and toIndentedString shifts
    // their inner lines right by four spaces so they nest under this label.
    sb.append("    columns: ").append(toIndentedString(columns)).append("\n");
    sb.append("    constants: ").append(toIndentedString(constants)).append("\n");
    sb.append("    id: ").append(toIndentedString(id)).append("\n");
    sb.append("    processorID: ").append(toIndentedString(processorID)).append("\n");
    sb.append("    passThrough: ").append(toIndentedString(passThrough)).append("\n");
    sb.append("    publishBefore: ").append(toIndentedString(publishBefore)).append("\n");
    sb.append("    publishChangedColumnsOnly: ").append(toIndentedString(publishChangedColumnsOnly)).append("\n");
    sb.append("    ignoreInserts: ").append(toIndentedString(ignoreInserts)).append("\n");
    sb.append("    ignoreUpdates: ").append(toIndentedString(ignoreUpdates)).append("\n");
    sb.append("    ignoreDeletes: ").append(toIndentedString(ignoreDeletes)).append("\n");
    sb.append("    ignoreReads: ").append(toIndentedString(ignoreReads)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    // Returns the text null, so a config with no constants list prints constants: null.
    if (o == null) {
      return "null";
    }
    // For example a value printing "[x\ny]" becomes "[x\n    y]", adding one indent level per
    // nesting depth.
    return o.toString().replace("\n", "\n    ");
  }
}
