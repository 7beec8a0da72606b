/*
 * Starts the Spring Boot application rooted at this package, logging around startup.
 */
package com.milerel.connect.rest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class ApiProvider
{
    private final static Logger log = LoggerFactory.getLogger(ApiProvider.class);

    public static void main( String[] args )
    {
        log.info("Starting Rest API provider");
        SpringApplication.run(ApiProvider.class, args);
        // Logged only after run returns with the context started; a failed startup throws and
        // skips it.
        log.info("Started Rest API provider successfully");
    }
}
