package com.milerel.connect.core.model;

import lombok.Data;

/**
 * A staged job: its id and the fields of its job hash.
 */
@Data
public class JobInfo {

    private String jobId;

    /**
     * Fields hold the hash's text as stored; nothing is parsed here.
     */
    private String jobConfig;

    private String jobOwner;

    private String jobVariables;
}
