package com.milerel.connect.mapper;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * A field with a fixed value, published under its target name.
 */
public class ConstantField extends BaseField {

  @JsonProperty("value")
  private String value = null;

  @Schema(description = "constant value of the field")
  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }
}
