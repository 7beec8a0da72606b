/*
 * Carries an ExceptionCode's id and message as a checked exception and turns startup failures into
 * one-line coded log entries. The static printErrorMessage(Throwable) matches a throwable by its
 * type, cause and message text to an ExceptionCode, wraps it and logs it to the startup logger.
 * Anything it cannot match is logged with its root cause message and stack trace instead.
 */
package com.milerel.connect.core.exception;

import io.lettuce.core.RedisCommandExecutionException;
import io.lettuce.core.RedisConnectionException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.UnknownHostException;
import java.nio.file.NoSuchFileException;
import java.security.PrivilegedActionException;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for exception message
 */
public class RedisConnectException extends Exception{
	
    private final static Logger log= LoggerFactory.getLogger(RedisConnectException.class);
	
    /**
     * Named logger, so every error report written here goes to the startup log.
     */
    private static final Logger STARTUPLOGGER = LoggerFactory.getLogger("startup");

	/**
	 * error code for specific exception
	 */
	private String errorCode;

	/**
	 * error message for specific message
	 */
	private String errorMessage;

	/**
	 * class object
	 */
	private Object object;

	/**
	 * Constructor
	 */
	public RedisConnectException(ExceptionCode code) {
		this.errorMessage=code.getMsg();
		this.errorCode=code.getId();
	}
	
	/**
	 * Parameterized Constructor
	 */
	public RedisConnectException(Object object,ExceptionCode code) {
		this.errorMessage=code.getMsg();
		this.errorCode=code.getId();
		this.object=object;
	}
	
	public String getErrorCode() {
		return this.errorCode;
	}
	
	public String getErrorMessage() {
		return this.errorMessage;
	}
	
	public Object getObject() {
		return this.object;
	}
	
	/**
	 * Checks run in order and the first match wins, so an exception that is already a
	 * RedisConnectException is logged as it is.
	 */
	public static void printErrorMessage(Throwable e) {

		RedisConnectException redisConnectException = null;

		if (e instanceof RedisConnectException) {
			redisConnectException = (RedisConnectException) e;
		}else if(e instanceof RedisConnectionException){
			// A Redis connection failure is classified by its cause: an unknown host gives the
			// host-name code, a command execution error gives the username/password code, and any
			// other cause gives the port code.
			if(e.getCause() instanceof UnknownHostException)
				redisConnectException = new RedisConnectException(ExceptionCode.UNABLE_TO_CONNECT_REDIS_HOST);
			else if(e.getCause() instanceof RedisCommandExecutionException) {
				redisConnectException=new RedisConnectException(ExceptionCode.UNABLE_TO_CONNECT_REDIS_WRONG_USERNAME_PASSWORD);
			}else {
				redisConnectException = new RedisConnectException(ExceptionCode.UNABLE_TO_CONNECT_REDIS);
			}
		}else if(e instanceof IOException) {
			// A NoSuchFileException whose message names both cdc.properties and JobConfig matches
			// this branch first; IOException types other than these two leave the result null and
			// reach the generic log below.
			if((e instanceof FileNotFoundException || e instanceof NoSuchFileException) && e.getMessage().contains("cdc.properties")) {
				redisConnectException =new RedisConnectException(ExceptionCode.CDC_PROPERTIES_MISSING);
			}else if(e instanceof NoSuchFileException && e.getMessage().contains("JobConfig")) {
				redisConnectException =new RedisConnectException(ExceptionCode.JOB_CONFIG_MISSING);
			}
			else if(e instanceof FileNotFoundException || e instanceof NoSuchFileException) {
				redisConnectException =new RedisConnectException(ExceptionCode.FILE_NOT_FOUND);
			}
		}else if(e instanceof PrivilegedActionException && ExceptionUtils.getRootCauseMessage(e).contains("JobConfig")) {
			redisConnectException =new RedisConnectException(ExceptionCode.UNABLE_TO_READ_JOBCONFIG);
		}				

	if(redisConnectException !=null) {
		// The argument's static type is RedisConnectException, so this call picks the
		// package-private overload and does not recurse.
		printErrorMessage(redisConnectException);
	}else {


		STARTUPLOGGER.error("MESSAGE: {} STACKTRACE: {}",ExceptionUtils.getRootCauseMessage(e),
				ExceptionUtils.getRootCauseStackTrace(e));

	}
	}

	/**
	 * print error message
	 */
	static void printErrorMessage(RedisConnectException redisConnectException) {
		STARTUPLOGGER.error("ERRORCODE: "+ redisConnectException.getErrorCode() + " REASON: "+ redisConnectException.getErrorMessage() );
	}
	
}
