package com.milerel.connect.core.exception;

/**
 * Constants for exception handling
 */
public interface ErrorCodeConstant {
	
	/** 
	 * JobManager.yml Configuration File Not Found
	 */
	String E1510= "E1510";

	/** 
	 * env.yml Configuration File Not Found
	 */
	String E1010= "E1010";

	/** 
	 * Unable to initate Jobs
	 */
	String E_1530= "E1530";

	/**
	 * Unable to Connect to Redis
	 */
	 String E_1040="E1040";

	/**
	 * Unable to Connect to Redis- Username OR Password Is not Correct
	 */
	 String E_1042="E_1042";

	/**
	 * Unable to Connect to Redis-Please check Host Name
	 */
	 String E_1043="E_1043";

	/**
	 * cdc.properties file not found
	 */
	 String E_1030="E_1030";

	/**
	 * Unable to read File
	 */
	 String E_1031="E_1031";

	/**
	 * Job Config File is Missing
	 */
	 String E_1750="E_1750";

	/**
	 * Unable to read Job Config File
	 */
	 String E_1751="E_1751";

}
