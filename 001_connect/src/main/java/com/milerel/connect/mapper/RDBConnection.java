package com.milerel.connect.mapper;

import com.milerel.connect.core.model.Connection;

/**
 * Connection of type RDB in a typed connection document.
 */
public class RDBConnection implements Connection {
}
