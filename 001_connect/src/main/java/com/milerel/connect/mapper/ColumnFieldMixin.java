/*
 * Jackson mix-in whose ignored getIndex keeps the index property out of JSON binding.
 */
package com.milerel.connect.mapper;

import com.fasterxml.jackson.annotation.JsonIgnore;

public abstract class ColumnFieldMixin
{
  @JsonIgnore public abstract Integer getIndex();
}
