package com.mivolia.buzzapp.util;

/**
 * URLs related to the configuration file: the services endpoint URL and
 * the configuration file URL.
 * 
 * 
 */

public class ConfigEndpointURLs {

	/**
	 * Services endpoint URL
	 */
	public static final String SERVICES_ENDPOINT_URL = "http://s3.amazonaws.com/store.getchute.com/YOUR_APP_ID";

	/**
	 * Configuration file URL
	 */
	public static final String SERVICES_CONFIG_URL = "https://files.example/s/config.json";

}
