package com.milerel.connect.core.exception;

/**
 * Enum Class for Exception Handling
 */
public enum ExceptionCode implements ErrorCodeConstant {
	
	/**
	 * JobManager.yml Configuration File Not Found
	 */
	JOBMANAGER_CONFIGURATION_NOT_FOUND(E1510,"JobManager.yml Configuration File Not Found"),

	/**
	 * env.yml Configuration File Not Found
	 */
	ENV_CONFIGURATION_NOT_FOUND(E1010,"env.yml Configuration File Not Found"),
	/**
	 * Unable to initate Jobs
	 */
	UNABLE_TO_INITIATE_JOBS(E_1530,"Unable to initate Jobs"),

	 /**
	 * Unable to Connect to Redis
	 */
	UNABLE_TO_CONNECT_REDIS(E_1040,"Unable to connect Redis Server. Please check the port number"),
	 /**
	 * Unable to Connect to Redis-Please check Host Name
	 */
	UNABLE_TO_CONNECT_REDIS_HOST(E_1043,"Unable to connect Redis Server. Please check Host Name"),
	 /**
	 * Unable to Connect to Redis- Username OR Password Is not Correct
	 */
	UNABLE_TO_CONNECT_REDIS_WRONG_USERNAME_PASSWORD(E_1042,"Unable to Connect Redis Server. Username or Password is Not Correct"),

	/**
	* cdc.properties file not found
	*/
	CDC_PROPERTIES_MISSING(E_1030,"cdc.properties file not found"),

	/**
	 * Unable to read File
	 */
	FILE_NOT_FOUND(E_1031,"Unable to read file"),

	/**
	 * Job Config File is Missing
	 */
	JOB_CONFIG_MISSING(E_1750,"Job Config File is Missing"),

	/**
	 * Unable to read Job Config File
	 */
	UNABLE_TO_READ_JOBCONFIG(E_1751,"Unable to read Job Config File");

	private final String id;
	private final String msg;

	/**
	 * Each constant pairs an error code id from ErrorCodeConstant with the reason text that
	 * RedisConnectException logs after REASON.
	 */
	private ExceptionCode(String id, String msg){
		this.id=id;
		this.msg=msg;	
	}

	/**
	 * The code printed after ERRORCODE in startup log lines. Some ids keep the underscore (E_1042)
	 * and others do not (E1040), so search logs by the exact string.
	 */
	public String getId() {
		return id;
	}

	public String getMsg() {
		return msg;
	}
}
