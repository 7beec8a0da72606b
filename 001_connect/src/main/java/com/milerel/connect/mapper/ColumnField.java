package com.milerel.connect.mapper;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * A mapped table column. The index is set from the table's metadata and kept out of JSON by
 * ColumnFieldMixin; both publish flags stay null until set, so the mapper's defaults can fill them.
 */
public class ColumnField extends BaseField {

  private Integer index = null;

  /**
   * Named explicitly because the getter is isPublishBefore on a Boolean, which bean naming does
   * not treat as a getter.
   */
  @JsonProperty("publishBefore")
  private Boolean publishBefore = null;

  @JsonProperty("publishOnChangeOnly")
  private Boolean publishOnChangeOnly = null;

  public Integer getIndex() {
    return index;
  }

  public void setIndex(Integer index) {
    this.index = index;
  }

  /**
   * Returns Boolean, not boolean: null means unset, and unboxing null throws NullPointerException.
   */
  @Schema(description = "if true, the before value of the column is published on updates")
  public Boolean isPublishBefore() {
    return publishBefore;
  }

  public void setPublishBefore(Boolean publishBefore) {
    this.publishBefore = publishBefore;
  }

  @Schema(description = "if true, the column is published on updates only when its value has changed")
  public Boolean isPublishOnChangeOnly() {
    return publishOnChangeOnly;
  }

  public void setPublishOnChangeOnly(Boolean publishOnChangeOnly) {
    this.publishOnChangeOnly = publishOnChangeOnly;
  }
}
