package com.milerel.connect.utils;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Pattern;

/**
 * Accepts files whose name holds a match of the pattern anywhere.
 */
public class RegexFileFilter implements FileFilter {

    private final Pattern pattern;

    public RegexFileFilter(String regex) {
        pattern = Pattern.compile(regex);
    }

    @Override
    public boolean accept(File file) {
        // Uses find, not matches, so "yml" accepts broken.yml; anchors are needed to match the
        // whole name.
        return pattern.matcher(file.getName()).find();
    }
}
