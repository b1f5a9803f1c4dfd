/*
 * Converts strings to Integer or Float, returning null for null, blank or unparsable input and
 * logging the unparsable text.
 */
package com.zalnevia.utils;

import org.apache.log4j.Logger;

public class Utils {
	private static final Logger logger = Logger.getLogger(Utils.class);
	public static Integer getInteger(String number){
		if(number!=null && !number.trim().isEmpty()){
			try{
				return Integer.parseInt(number.trim());
			}catch(NumberFormatException e){
				logger.info("Not a valid Number:"+number);
				return null;
			}
		}else{
			return null;
		}
		
	}
	
	public static Float getFloat(String number){
		if(number!=null && !number.trim().isEmpty()){
			try{
				// Float.parseFloat ignores surrounding whitespace itself, so no trim is needed
				// here.
				return Float.parseFloat(number);
			}catch(NumberFormatException e){
				logger.info("Not a valid Floating Number:"+number);
				return null;
			}
		}else{
			return null;
		}
		
	}
}
