package com.milerel.connect.mapper;

import com.milerel.connect.core.model.Connection;

/**
 * Connection of type RedisURL in a typed connection document.
 */
public class RedisURLConnection implements Connection {
}
