package com.milerel.connect.mapper;

import com.milerel.connect.core.model.Connection;

/**
 * Connection of type ConnectRDB in a typed connection document.
 */
public class ConnectRDBConnection implements Connection {
}
