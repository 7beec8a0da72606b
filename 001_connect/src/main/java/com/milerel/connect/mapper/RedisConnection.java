package com.milerel.connect.mapper;

import com.milerel.connect.core.model.Connection;

/**
 * Connection of type Redis in a typed connection document.
 */
public class RedisConnection implements Connection {
}
