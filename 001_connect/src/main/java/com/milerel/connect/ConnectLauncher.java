package com.milerel.connect;

import com.milerel.connect.core.JobManagerProvider;
import com.milerel.connect.utils.PropertiesReader;

import java.util.Properties;

/**
 * Starts the connector: the job manager of the configured store claims and runs the jobs.
 */
public class ConnectLauncher {

    public static void main(String[] args) {
        Properties properties = PropertiesReader.readCDCProperties();
        // A JOB_MANAGEMENT_STORE system property overrides the configured store
        String jobManagementStore = System.getProperty("JOB_MANAGEMENT_STORE", properties.getProperty("JobManagementStore"));
        // An unknown store name gives a null job manager, since the registry returns null for ids
        // it has not loaded.
        JobManagerProvider.INSTANCE.getJobManager(jobManagementStore).start();
    }
}
