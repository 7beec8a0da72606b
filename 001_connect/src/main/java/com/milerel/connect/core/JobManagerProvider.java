/*
 * Picks the ServiceLoader-registered job manager whose getJobManagementStore equals the given
 * name. An unknown name gives null.
 */
package com.milerel.connect.core;

public enum JobManagerProvider {
    INSTANCE;
    private final ServiceRegistry<JobManager> jobManagers = new ServiceRegistry<>(JobManager.class, JobManager::getJobManagementStore);

    public JobManager getJobManager(String jobManagementStore) {
        return jobManagers.get(jobManagementStore);
    }
}
