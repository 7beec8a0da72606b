/*
 * Checks config files as the given config type. getType is its key in ValidationProviderFactory.
 */
package com.milerel.connect.core;

import com.milerel.connect.core.model.ValidationResults;

import java.io.File;

public interface ValidationProvider {

    ValidationResults validate(String type, File... config);

    String getType();
}
