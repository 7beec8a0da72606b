package com.milerel.connect.mapper;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

/**
 * Mapping of one source field to a target field; JSON names come from the field annotations, and
 * equals, hashCode and toString cover all eight fields.
 */
public class BaseField   {

  @JsonProperty("src")
  private String src = null;

  @JsonProperty("target")
  private String target = null;

  @JsonProperty("key")
  private Boolean key = false;

  @JsonProperty("addToHeader")
  private Boolean addToHeader = false;

  @JsonProperty("usedForSlicing")
  private Boolean usedForSlicing = false;

  @JsonProperty("type")
  private FieldType type = null;

  /**
   * Default date pattern; note the colon, not a space, between the day and the hour.
   */
  @JsonProperty("format")
  private String format = "yyyy-MM-dd:HH:mm:ss.SSS";

  /**
   * The annotation fixes the JSON name as isCDATA even though the getter is named isIsCDATA.
   */
  @JsonProperty("isCDATA")
  private Boolean isCDATA = false;

  /**
   * Fluent setters return this so calls can be chained; they change this instance, not a copy.
   */
  public BaseField src(String src) {
    this.src = src;
    return this;
  }

   /**
   * Src is the source field name - typically the column name in the database
   * @return src
  **/
  @Schema(description = "Src is the source field name - typically the column name in the database")
  public String getSrc() {
    return src;
  }

  public void setSrc(String src) {
    this.src = src;
  }

  public BaseField target(String target) {
    this.target = target;
    return this;
  }

   /**
   * target field name can be same as the source field name or you can choose any other name
   * @return target
  **/
  @Schema(description = "target field name can be same as the source field name or you can choose any other name")
  public String getTarget() {
    return target;
  }

  public void setTarget(String target) {
    this.target = target;
  }

  public BaseField key(Boolean key) {
    this.key = key;
    return this;
  }

   /**
   * key for the basefield.
   * @return key
  **/
  @Schema(description = "key for the basefield.")
  public Boolean isKey() {
    return key;
  }

  public void setKey(Boolean key) {
    this.key = key;
  }

  public BaseField addToHeader(Boolean addToHeader) {
    this.addToHeader = addToHeader;
    return this;
  }

   /**
   * if the field has to be added to JMS Message Header
   * @return addToHeader
  **/
  @Schema(description = "if the field has to be added to JMS Message Header")
  public Boolean isAddToHeader() {
    return addToHeader;
  }

  public void setAddToHeader(Boolean addToHeader) {
    this.addToHeader = addToHeader;
  }

  public BaseField usedForSlicing(Boolean usedForSlicing) {
    this.usedForSlicing = usedForSlicing;
    return this;
  }

   /**
   * if true, the value of the field will be used for slicing, Number of slices will be specified in the JMS Destination Configuration
   * @return usedForSlicing
  **/
  @Schema(description = "if true, the value of the field will be used for slicing, Number of slices will be specified in the JMS Destination Configuration")
  public Boolean isUsedForSlicing() {
    return usedForSlicing;
  }

  public void setUsedForSlicing(Boolean usedForSlicing) {
    this.usedForSlicing = usedForSlicing;
  }

  public BaseField type(FieldType type) {
    this.type = type;
    return this;
  }

   /**
   * Get type
   * @return type
  **/
  @Schema(description = "")
  public FieldType getType() {
    return type;
  }

  public void setType(FieldType type) {
    this.type = type;
  }

  public BaseField format(String format) {
    this.format = format;
    return this;
  }

   /**
   * It is used only if the field type is DATE/DATE_TIME
   * @return format
  **/
  @Schema(description = "It is used only if the field type is DATE/DATE_TIME")
  public String getFormat() {
    return format;
  }

  public void setFormat(String format) {
    this.format = format;
  }

  public BaseField isCDATA(Boolean isCDATA) {
    this.isCDATA = isCDATA;
    return this;
  }

   /**
   * if true, the column will be ignored by the parser.
   * @return isCDATA
  **/
  @Schema(description = "if true, the column will be ignored by the parser.")
  public Boolean isIsCDATA() {
    return isCDATA;
  }

  public void setIsCDATA(Boolean isCDATA) {
    this.isCDATA = isCDATA;
  }


  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Comparing getClass means an instance of a subclass never equals a BaseField with the same
    // values.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    BaseField baseField = (BaseField) o;
    return Objects.equals(this.src, baseField.src) &&
        Objects.equals(this.target, baseField.target) &&
        Objects.equals(this.key, baseField.key) &&
        Objects.equals(this.addToHeader, baseField.addToHeader) &&
        Objects.equals(this.usedForSlicing, baseField.usedForSlicing) &&
        Objects.equals(this.type, baseField.type) &&
        Objects.equals(this.format, baseField.format) &&
        Objects.equals(this.isCDATA, baseField.isCDATA);
  }

  /**
   * Uses the same fields as equals; add any new field to both.
   */
  @Override
  public int hashCode() {
    return Objects.hash(src, target, key, addToHeader, usedForSlicing, type, format, isCDATA);
  }


  @Override
  public String toString() {
    
    StringBuilder sb = new StringBuilder();
    sb.append("class BaseField {\n");
    
    sb.append("    src: ").append(toIndentedString(src)).append("\n");
    sb.append("    target: ").append(toIndentedString(target)).append("\n");
    sb.append("    key: ").append(toIndentedString(key)).append("\n");
    sb.append("    addToHeader: ").append(toIndentedString(addToHeader)).append("\n");
    sb.append("    usedForSlicing: ").append(toIndentedString(usedForSlicing)).append("\n");
    sb.append("    type: ").append(toIndentedString(type)).append("\n");
    sb.append("    format: ").append(toIndentedString(format)).append("\n");
    sb.append("    isCDATA: ").append(toIndentedString(isCDATA)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    // A null field prints as the text null.
    if (o == null) {
      return "null";
    }
    // Indents every line after the first by four spaces so nested objects line up.
    return o.toString().replace("\n", "\n    ");
  }
}
