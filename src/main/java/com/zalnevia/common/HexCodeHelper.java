/*
 * Makes HTTP calls whose results come back as org.json.simple JSONObjects, and turns text into
 * percent-escaped four-digit hex codes. A 200 reply is parsed as the result object and any other
 * status gets a message. Both then add a STATUS entry holding the HTTP code. That entry is 408 on
 * a read timeout in sendPost, or the starting 505 when a failure comes before a response code is
 * read. getHexacode turns a message into one "%XX%YY" pair per UTF-16 unit and uses implode to
 * join its pieces.
 */
package com.zalnevia.common;

import com.dalteria.helper.common.ConfigurationLoader;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class HexCodeHelper {

	private static Logger logger=Logger.getLogger(HexCodeHelper.class);
	
	public static JSONObject sendPost(String url, String lat, String lng)
	throws Exception {

		JSONParser parser = new JSONParser();
		JSONObject details = new JSONObject();
		int responseCode = 505;
		URL obj = new URL(url);
		HttpURLConnection con = (HttpURLConnection) obj.openConnection();

		con.setRequestMethod("POST");
		con.setRequestProperty("Content-Type", "application/json");
		
		// The value is in milliseconds and defaults to 3000; a non-numeric value throws before any
		// request is sent.
		String timeout = ConfigurationLoader.getProperty("TP_REQ_TIMEOUT", "3000");
		con.setReadTimeout(Integer.parseInt(timeout));

		// The body is a JSON object with one location field, so lat 31.5 and lng 74.3 give
		// {"location":"31.5,74.3"} with CRLF line breaks; lat and lng are inserted as given.
		String urlParameters = "{\r\n" + "\"location\":\""+lat+","+lng+"\"\r\n" + "}";

		con.setDoOutput(true);
		
		try {
			logger.info("TP REQUEST Time Out - " + con.getReadTimeout());
			
			// Send post request
			DataOutputStream wr = new DataOutputStream(con.getOutputStream());
			// writeBytes keeps only the low byte of each char, so the body goes out one byte per
			// character.
			wr.writeBytes(urlParameters);
			wr.flush();
			wr.close();

			 responseCode = con.getResponseCode();
		
			if (responseCode == HttpURLConnection.HTTP_OK) { // success
				BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
				String inputLine;
				StringBuffer response = new StringBuffer();

				while ((inputLine = in.readLine()) != null) {
					response.append(inputLine);
				}
				in.close();

				// parse result
				// The body must be a JSON object at the top level. A JSON array fails this cast
				// and reaches the general catch, which reports STATUS 200.
				details = (JSONObject) parser.parse(response.toString());
			} else {
				details.put("message", "Something went Wrong On server");
			}
			// STATUS is added to the parsed reply, replacing any STATUS key the server sent.
			details.put("STATUS", responseCode);
			
		} catch (SocketTimeoutException se) {
			se.printStackTrace();

			// A read timeout is reported as 408, whatever responseCode held.
			details.put("STATUS", HttpURLConnection.HTTP_CLIENT_TIMEOUT);
			details.put("message", "Exception - "+se.getMessage());
		}catch (Exception e) {
			e.printStackTrace();
			
			// The frames are joined one per line for the log; the exception message itself is not
			// part of this text.
			StringBuilder sb = new StringBuilder();

		    for (StackTraceElement element : e.getStackTrace()) {
	            	    
		        sb.append(element.toString());
		        sb.append("\n");
		    }
			logger.error(sb);
			
			details.put("STATUS", responseCode);
			details.put("message", "Exception - Something went Wrong On server");
		} finally {
			con.disconnect();
		}
		
		return details;
	}
	
	/**
	 * Handles the reply like sendPost but sends no body and sets no read timeout. It has no
	 * separate timeout case, so every failure reports the last responseCode with the general
	 * message.
	 */
	public static JSONObject sendGetRequest(String url) throws Exception
	{
		JSONParser parser = new JSONParser();
		JSONObject details = new JSONObject();

		URL obj = new URL(url);
		HttpURLConnection con = (HttpURLConnection) obj.openConnection();
		int responseCode = 505;

		con.setRequestMethod("GET");

		try {
			 responseCode = con.getResponseCode();
			
			if (responseCode == HttpURLConnection.HTTP_OK) { // success
				BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
				String inputLine;
				StringBuffer response = new StringBuffer();

				while ((inputLine = in.readLine()) != null) {
					response.append(inputLine);
				}
				in.close();

				// parse result
				details = (JSONObject) parser.parse(response.toString());
			} else {
				details.put("message", "Something went Wrong On server");
			}
			details.put("STATUS", responseCode);
			
		} catch (Exception e) {
			e.printStackTrace();
			details.put("STATUS", responseCode);
			details.put("message", "Exception - Something went Wrong On server");
		} finally {
			con.disconnect();
		}
		return details;
	}
	
	
	/**
	 * Turns each character into "%XX%YY" from its four-digit hex code. Numeric entities "&#N;"
	 * keep their decimal N. For example, "A" becomes 65, then "0041", then "%00%41". "&#1575;"
	 * becomes 1575, then "0627", then "%06%27"; an N above FFFF gives its two UTF-16 codes. A '&'
	 * or ';' outside such an entity is a character like any other. Empty input leaves one empty
	 * piece, so parseInt throws.
	 */
	public static String getHexacode(String msg) {
	        boolean found = false;
	        ArrayList<String> tempArray = new ArrayList<>();
	        ArrayList<String> finalArray = new ArrayList<>();
	        for(int i=0; i<msg.length(); i++) {
	            // This is worked out before found changes, so the ';' that ends an entity is
	            // recognized in the same pass that clears found.
	            boolean closes = found && msg.charAt(i)==';';
	            // The look-ahead needs '&#', digits and ';'. On a match, the characters gathered
	            // so far become one finished piece before the entity's digits start collecting.
	            if(msg.charAt(i)=='&' && msg.substring(i).matches("(?s)&#\\d+;.*")) {	            	
	                found = true;
	                String joined = implode("", tempArray);	                
	                if(!joined.isEmpty()) {
	                    finalArray.add(joined);
	                }
	                tempArray.clear();
	            } else if(closes){
	                found = false;
	            }
	            // Outside an entity each char becomes its decimal code plus ';', so 'A' gives
	            // "65;"; the entity's closing ';' is kept alone and ends its digits.
	            if(!found) {
	                String con = String.valueOf(msg.charAt(i));
	                if(!closes){
	                    int ascii =msg.charAt(i);
	                    con = ascii + ";";	                    
	                }
	                tempArray.add(con);
	            } else {
	                // Inside an entity only the digits are kept, so "&#1575;" contributes "1575"
	                // and then its ';'.
	                if(msg.charAt(i)!='&' && msg.charAt(i)!='#') {
	                    tempArray.add(String.valueOf(msg.charAt(i)));
	                }
	            }
	        }
	        System.out.println("Temp - "+tempArray.toString());
	        if(tempArray.size()>0) {
	            String joined = implode("", tempArray);	            
	            finalArray.add(joined);
	        }
	        String decimelMsg = implode("", finalArray);
	        System.out.println("Final - "+finalArray.toString());
	        // Every code now ends with ';', so the split yields one decimal code per output unit,
	        // and the trailing empty string is dropped.
	        String[] arrData = decimelMsg.split(";");
	        System.out.println("decimal - "+arrData);
	        System.out.println("result size - "+arrData.length);
	        for (int j = 0; j < arrData.length; j++) {
	            int valInDec = Integer.parseInt(arrData[j]);
	            // A code above FFFF does not fit four hex digits, so the character is rebuilt and
	            // encoded again as its two UTF-16 units; for example, 65536 gives "%d8%00%dc%00".
	            if(valInDec > 0xFFFF) {
	                arrData[j] = getHexacode(new String(Character.toChars(valInDec)));
	                continue;
	            }
	            String valInHex = Integer.toHexString(valInDec);
	            int len = valInHex.length();
	            // Pads to four digits, and toHexString uses lowercase, so 233 gives "e9", then
	            // "00e9", then "%00%e9".
	            if(len==1) {
	                valInHex = "000" + valInHex ;
	            } else if(len==2) {
	                valInHex = "00" + valInHex ;
	            } else if(len==3) {
	                valInHex = "0" + valInHex ;
	            }
	            valInHex = "%" + valInHex.substring(0, 2) + "%" + valInHex.substring(2, 4);
	            arrData[j] =valInHex;
	        }
	        System.out.println("result size - "+arrData.length);
	        return implode("", Arrays.asList(arrData));
	    }
	
	    /**
	     * Puts glue between neighbouring items, so "-" on [a, b, c] gives "a-b-c"; an empty list
	     * gives an empty string.
	     */
	    public static String implode(String glue, List<String> array){
	        boolean first = true;
	        StringBuilder str = new StringBuilder();
	        for (String s : array) {
	            if(!first) {
	                str.append(glue);
	            }
	            str.append(s);
	            first = false;
	        }
	        return str.toString();
	    }
}
