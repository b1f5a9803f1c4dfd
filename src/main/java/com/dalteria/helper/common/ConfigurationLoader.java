/*
 * Loads application.properties from the classpath once, in the static initializer, and answers key
 * lookups from that one shared Properties object. Any failure while loading sets it to null. After
 * that, both getProperty overloads and getConfig return null, and the two-argument form ignores
 * its default.
 */
package com.dalteria.helper.common;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Loads application configurations from configuration file & provides a map exposing all configuration keys 
 */
public class ConfigurationLoader
{
	protected static Logger logger = Logger.getLogger(ConfigurationLoader.class);
	private static Properties config;

	static
	{
		try
		{
			config = new Properties();
			// A missing resource gives a null stream, so load throws, and the general catch then
			// leaves config null.
			try (InputStream inputStream = ConfigurationLoader.class.getClassLoader().getResourceAsStream("application.properties"))
			{
				config.load(inputStream);
			}
			
			logger.info("successfully config loaded");
		}
		catch (IOException e)
		{
			logger.error("Error loading config", e);
			config=null;
		}
		catch (Exception e)
		{
			logger.error("Error loading config", e);
			config=null;
		}
	}

	public static String getProperty(String key)
	{
		if (config == null)
			return null;

		return config.getProperty(key);
	}
	
	public static String getProperty(String key, String defaultVal)
	{
		if (config == null)
			return null;
		
		return config.getProperty(key,defaultVal);
	}
	
	public static Properties getConfig()
	{
		return config;
	}
	
	public static void main(String a[]){
		System.out.println(getProperty("db.user"));
	}
}
