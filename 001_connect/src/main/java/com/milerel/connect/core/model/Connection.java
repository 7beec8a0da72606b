/*
 * Marker type for connection settings that Jackson deserializes into one concrete class.
 */
package com.milerel.connect.core.model;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.milerel.connect.mapper.ConnectRDBConnection;
import com.milerel.connect.mapper.RDBConnection;
import com.milerel.connect.mapper.RedisConnection;
import com.milerel.connect.mapper.RedisURLConnection;

/**
 * The JSON property "type" picks the class: RDB, ConnectRDB, Redis or RedisURL map to the four
 * listed subtypes.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes({
        @JsonSubTypes.Type(value = RDBConnection.class, name = "RDB"),
        @JsonSubTypes.Type(value = ConnectRDBConnection.class, name = "ConnectRDB"),
        @JsonSubTypes.Type(value = RedisConnection.class, name = "Redis"),
        @JsonSubTypes.Type(value = RedisURLConnection.class, name = "RedisURL") })
public interface Connection {

}
