/*
 * Client for a remote service that tracks devices, app authorization and age checks; each public
 * method builds a path under ConstantKey.base_url and, for some calls, a form-encoded body.
 * makeThreadedServerRequest sorts the call by URL text, runs the HTTP exchange on a new thread
 * with an Authorization header built from the developer key, and parses the JSON reply into rtn,
 * rtnmsg and call-specific fields. Those values travel in a Bundle to a Handler on the calling
 * thread, which invokes the matching callback on the activity. No state is shared between calls,
 * so replies from several calls can arrive in any order.
 */
package com.renrevel.lib;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each public call builds an endpoint URL and passes it to makeThreadedServerRequest. That method
 * picks GET or POST and the callback from the URL text, and results come back only through
 * RenreVelServerInterface.
 */
public class RenreVelApi {

	
	/**
	 * Sent as a GET with no body. For example, DeviceId "abc" yields base_url +
	 * "devices/abc/isregistered", and the reply reaches onIsRegisteredResponse with two
	 * deviceregistered flags.
	 */
	public static void isRegistered (final Activity act, final String DevKey, final String DeviceId)
	{	
		String url = ConstantKey.base_url + "devices" + "/" + DeviceId + "/isregistered";		
		
		makeThreadedServerRequest(url,act,null, DevKey);
		return;
	}
	
	/**
	 * Sent as a POST whose form body carries username and devicename; the callback gets only rtn
	 * and rtnmsg.
	 */
	public static void register (final Activity act, final String DevKey, final String DeviceId, final String DeviceName, final String UserAccount)
	{	
		String url = ConstantKey.base_url + "devices" + "/" + DeviceId + "/register";		
		
		//create params
		List<NameValuePair>  nameValuePairs = new ArrayList<NameValuePair>(2);  
		nameValuePairs.add(new BasicNameValuePair("username", UserAccount)); 
		nameValuePairs.add(new BasicNameValuePair("devicename", DeviceName));
		UrlEncodedFormEntity entity = null;
		try{
			// If building the entity throws, entity stays null and the request is still sent, with
			// that null entity set on the POST.
			entity = new UrlEncodedFormEntity(nameValuePairs);
		} catch (Exception e) {
			entity = null;
		}
		
		makeThreadedServerRequest(url,act,entity, DevKey);
		return;
	}

	/**
	 * A GET whose reply fills the largest set of fields, all passed to onCheckResponse.
	 */
	public static void check (final Activity act, final String DevKey, final String DeviceId, final String AppId)
	{	
		String url = ConstantKey.base_url + "devices" + "/" + DeviceId + "/applications"+ "/" + AppId + "/check";		
		
		makeThreadedServerRequest(url,act,null, DevKey);
		return;
	}

	/**
	 * A POST of one key/value pair for this device and application; the reply carries only rtn and
	 * rtnmsg.
	 */
	public static void associateData (final Activity act, final String DevKey, final String DeviceId, final String AppId, final String DataKey, final String DataValue )
	{	
		String url = ConstantKey.base_url + "devices" + "/" + DeviceId + "/applications"+ "/" + AppId + "/associatedata";		
		
		//create params
		List<NameValuePair>  nameValuePairs = new ArrayList<NameValuePair>(2);  
		nameValuePairs.add(new BasicNameValuePair("key", DataKey)); 
		nameValuePairs.add(new BasicNameValuePair("value", DataValue));
		UrlEncodedFormEntity entity = null;
		try{
			entity = new UrlEncodedFormEntity(nameValuePairs);
		} catch (Exception e) {
			entity = null;
		}		

		makeThreadedServerRequest(url,act,entity, DevKey);
		return;
	}
	
	/**
	 * The three date parts are sent as the caller's strings, with no checking here.
	 */
	public static void agegate (final Activity act, final String DevKey, final String DeviceId, final String DOBYear, final String DOBMonth, final String DOBDay)
	{	
		String url = ConstantKey.base_url + "devices" + "/" + DeviceId + "/agegate";		
		
		//create params
		List<NameValuePair>  nameValuePairs = new ArrayList<NameValuePair>(3);  
		nameValuePairs.add(new BasicNameValuePair("dobyear", DOBYear)); 
		nameValuePairs.add(new BasicNameValuePair("dobmonth", DOBMonth));
		nameValuePairs.add(new BasicNameValuePair("dobday", DOBDay));
		UrlEncodedFormEntity entity = null;
		try{
			entity = new UrlEncodedFormEntity(nameValuePairs);
		} catch (Exception e) {
			entity = null;
		}
		
		makeThreadedServerRequest(url,act,entity, DevKey);
		return;
	}	
	
	/**
	 * Must be called on a thread with a Looper, usually the UI thread, because the Handler binds
	 * to it. act must implement RenreVelServerInterface or the cast in the Handler throws.
	 */
	public static void makeThreadedServerRequest(String url, final Activity act, final HttpEntity nameValuePairs, String DevKey)
    {	  
		

		//what type of call are we doing
		String CallType = "";
		// Each later match overwrites an earlier one. The isregistered URL does not match
		// "/register" because its slash is followed by "is". If nothing matches, CallType stays
		// "", the request goes out as a GET, and the Handler calls no callback.
		if (url.contains("/isregistered"))
		{
			CallType = "isregistered";
		}
		if (url.contains("/register"))
		{
			CallType = "register";
		}
		if (url.contains("/check"))
		{
			CallType = "check";
		}	
		if (url.contains("/associatedata"))
		{
			CallType = "associate";
		}
		if (url.contains("/agegate"))
		{
			CallType = "agegate";
		}			

		//parameters to enable closures
		final String fCallType = CallType;


		//call handler to call activity again
		final Handler handler = new Handler() {
	        @Override
	        public void handleMessage(Message msg) {
	            // Defaults are used only if the Bundle lacks these keys; the worker thread always
	            // puts both.
	            String rtn="";
	            String rtnmsg="";
	            
		        rtn = msg.getData().getString("rtn");
		        rtnmsg = msg.getData().getString("rtnmsg");
		       	            
		        // The == tests compare references. They match because fCallType only ever holds
		        // one of these string literals, and Java interns literals.
		        if(fCallType == "isregistered")
		        {	        	
					((RenreVelServerInterface) act).onIsRegisteredResponse(rtn, rtnmsg,
							msg.getData().getBoolean("renrevel_deviceregistered"), 
							msg.getData().getBoolean("agegate_deviceregistered"));
		        }
		        if(fCallType == "register")
		        {	        	
					((RenreVelServerInterface) act).onRegisterResponse(rtn, rtnmsg);
		        }
		        // Key names here must match the ones the worker thread puts into the Bundle. A
		        // mismatched name silently yields false or 0.
		        if(fCallType == "check")
		        {	        	
					((RenreVelServerInterface) act).onCheckResponse(rtn, rtnmsg, 
							msg.getData().getInt("checktype"),
							msg.getData().getBoolean("renrevel_deviceregistered"),
							msg.getData().getBoolean("renrevel_appauthorized"),
							msg.getData().getBoolean("renrevel_appblocked"),
							msg.getData().getInt("renrevel_parentverified"),
							msg.getData().getBoolean("renrevel_under13"),
							msg.getData().getBoolean("renrevel_under18"),
							msg.getData().getBoolean("renrevel_underdevage"),
							msg.getData().getInt("renrevel_trials"),
							msg.getData().getBoolean("agegate_deviceregistered"),
							msg.getData().getBoolean("agegate_under13"),
							msg.getData().getBoolean("agegate_under18"),
							msg.getData().getBoolean("agegate_underdevage"),
							msg.getData().getString("associateddata"));
		        }
		        if(fCallType == "associate")
		        {	        	
					((RenreVelServerInterface) act).onAssociateDataResponse(rtn, rtnmsg);
		        }	
		        if(fCallType == "agegate")
		        {	        	
					((RenreVelServerInterface) act).onAgegateResponse(rtn, rtnmsg);
		        }				       
	        }
	    };


		// Network I/O runs on this new thread so the caller's thread is not blocked. Results go
		// back only through handler.
		Thread t = new Thread(new Runnable() { 
		public void run() {

			//call api
			InputStream is = null; 
		
			//build the string request
			StringBuilder builder = new StringBuilder();
			DefaultHttpClient httpClient = new DefaultHttpClient();  
			
			// POST is used for the three calls that send form data; every other call type,
			// including an unmatched one, uses GET.
			if ((fCallType == "register") || (fCallType == "associate") || (fCallType == "agegate"))
			{
				HttpPost httpPost = new HttpPost(url);
				httpPost.setEntity(nameValuePairs);
		
				try {				
					// add the developer key as a header
					String strEncodedDeveloperKey = DevKey + ": ";
					// The header value is "Basic " followed by DevKey plus ": ", Base64-encoded.
					// NO_WRAP keeps the encoding free of line breaks so the header stays a single
					// line.
					strEncodedDeveloperKey = "Basic " + Base64.encodeToString(strEncodedDeveloperKey.getBytes(),Base64.NO_WRAP);
					httpPost.setHeader("Authorization", strEncodedDeveloperKey);
					
					//huff the request to the server
					HttpResponse response = httpClient.execute(httpPost);
					StatusLine statusLine = response.getStatusLine();
					int statusCode = statusLine.getStatusCode();
					// Any status other than 200 is logged and leaves builder empty, which makes
					// the JSON parse below fail.
					if (statusCode == HttpStatus.SC_OK) {
						HttpEntity entity = response.getEntity();
						is = entity.getContent();
					  
					  	BufferedReader reader = new BufferedReader(new InputStreamReader(is));
						String line;
						try {
							// readLine drops line terminators, so the body lines are joined with
							// no separator.
							while ((line = reader.readLine()) != null) {
								builder.append(line);
							}
							reader.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					} else {
						Log.e("RenreVelLib", "Failed to connect to server - error: " + Integer.toString(statusCode));
					}
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} 
			}
			else
			{
				// Mirrors the POST branch, but sends no body.
				HttpGet httpGet = new HttpGet(url);			
				try {				
					// add the developer key as a header
					String strEncodedDeveloperKey = DevKey + ": ";
					strEncodedDeveloperKey = "Basic " + Base64.encodeToString(strEncodedDeveloperKey.getBytes(),Base64.NO_WRAP);
					httpGet.setHeader("Authorization", strEncodedDeveloperKey);
					
					//huff the request to the server
					HttpResponse response = httpClient.execute(httpGet);
					StatusLine statusLine = response.getStatusLine();
					int statusCode = statusLine.getStatusCode();
					if (statusCode == HttpStatus.SC_OK) {
						HttpEntity entity = response.getEntity();
						is = entity.getContent();				
					  
						BufferedReader reader = new BufferedReader(new InputStreamReader(is));
						String line;
						try {
							while ((line = reader.readLine()) != null) {
								builder.append(line);
							}
							reader.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					} else {
						Log.e("RenreVelLib", "Failed to connect to server - error: " + Integer.toString(statusCode));
					}
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} 
			}
			// Runs after either branch, including after a caught exception, so every call releases
			// its client's connections.
			httpClient.getConnectionManager().shutdown();
		
			// parse the return string
			JSONObject jObj = null;
			try {
				// An empty builder, left by a failed request, throws here and leaves jObj null.
				jObj = new JSONObject(builder.toString());
			} catch (JSONException e) {
				Log.e("RenreVelLib", "Error parsing data: " + e.toString());
			}
		
			// declare the variables
			String rtn="";
			// These defaults are what the callback receives for any field that parsing fails to
			// reach.
			String rtnmsg="";
			int checktype = 0;
		
			Boolean renrevel_deviceregistered = false; 
			Boolean renrevel_appauthorized = false; 
			Boolean renrevel_appblocked = false; 
			int renrevel_parentverified = 0; 
			Boolean renrevel_under13 = false; 
			Boolean renrevel_under18 = false; 
			Boolean renrevel_underdevage = false; 
			int renrevel_trials = 0; 
		
			Boolean agegate_deviceregistered = false; 
			Boolean agegate_under13 = false; 
			Boolean agegate_under18 = false; 
			Boolean agegate_underdevage = false; 
		
			String associateddata = "";	
		
			//em parse the response
			try {
				// When jObj is null this throws a NullPointerException. The catch below takes it,
				// so the callback still fires with rtn "" and every default.
				rtn = jObj.getString("rtn");
				rtnmsg = jObj.getString("rtnmsg");
			
				JSONObject data = jObj.getJSONObject("data"); 
			
				//extract renrevel data if present
				JSONObject renrevel = new JSONObject();
				// A missing section becomes an empty object, but reading a key from it throws
				// JSONException. Fields read before that point keep their parsed values. Example:
				// a check reply with no "agegate" fills all renrevel fields, then stops, leaving
				// the agegate flags false and associateddata "".
				if (data.has("renrevel"))
				{
					renrevel = data.getJSONObject("renrevel");											
				}
				JSONObject agegate = new JSONObject();
				if (data.has("agegate"))
				{
					agegate = data.getJSONObject("agegate");											
				}			
				
				
				// Requires "deviceregistered" in both sections. A missing one stops parsing at
				// that point, as described above.
				if(fCallType == "isregistered")
				{
					renrevel_deviceregistered = renrevel.getBoolean("deviceregistered");
					agegate_deviceregistered = agegate.getBoolean("deviceregistered");
				}									
				if(fCallType == "check")
				{
					checktype = data.getInt("checktype");
									
					renrevel_deviceregistered = renrevel.getBoolean("deviceregistered");
					renrevel_appauthorized = renrevel.getBoolean("appauthorized");
					renrevel_appblocked = renrevel.getBoolean("appblocked");
					renrevel_parentverified = renrevel.getInt("parentverified");
					renrevel_under13 = renrevel.getBoolean("under13");
					renrevel_under18 = renrevel.getBoolean("under18");
					renrevel_underdevage = renrevel.getBoolean("underdevage");
					renrevel_trials = renrevel.getInt("trials");
				
					agegate_deviceregistered = agegate.getBoolean("deviceregistered");
					agegate_under13 = agegate.getBoolean("under13");
					agegate_under18 = agegate.getBoolean("under18");
					agegate_underdevage = agegate.getBoolean("underdevage");
				
					associateddata = data.getString("associateddata");
				}
			} catch (Exception e) {
				// The exception is logged rather than rethrown, so a malformed reply still yields
				// a Message and a callback.
				Log.d("RenreVelLib", "Exception delivering data:" + e.getMessage());
			}

			//since we are on a different thread, we will need to pass the result back to the active thread so it remains active

			Message msgObj = handler.obtainMessage();
			// Only the keys for isregistered and check are added; the other call types carry just
			// rtn and rtnmsg.
			Bundle b = new Bundle();
			b.putString("rtn",rtn);
			b.putString("rtnmsg",rtnmsg);
		
			if(fCallType == "isregistered")
			{	
				b.putBoolean("renrevel_deviceregistered", renrevel_deviceregistered);
				b.putBoolean("agegate_deviceregistered", agegate_deviceregistered);			
			}
			if(fCallType == "check")
			{
				b.putInt("checktype", checktype);

				b.putBoolean("renrevel_deviceregistered", renrevel_deviceregistered);
				b.putBoolean("renrevel_appauthorized", renrevel_appauthorized);
				b.putBoolean("renrevel_appblocked", renrevel_appblocked);
				b.putInt("renrevel_parentverified", renrevel_parentverified);
				b.putBoolean("renrevel_under13", renrevel_under13);
				b.putBoolean("renrevel_under18", renrevel_under18);
				b.putBoolean("renrevel_underdevage", renrevel_underdevage);
				b.putInt("renrevel_trials", renrevel_trials);
			
				b.putBoolean("agegate_deviceregistered", agegate_deviceregistered);
				b.putBoolean("agegate_under13", agegate_under13);
				b.putBoolean("agegate_under18", agegate_under18);
				b.putBoolean("agegate_underdevage", agegate_underdevage);				
			
				b.putString("associateddata", associateddata);
			}			
		
			msgObj.setData(b);
			// The Message is queued to the Looper the Handler was created on, so handleMessage and
			// the activity callback run on the calling thread rather than on this worker thread.
			handler.sendMessage(msgObj);				
			//return to activity
		    return;

		         
		    }});
		// run the thread
		t.start();
				
		// Returns before the request completes; the outcome arrives later through the Handler.
		return;
    }	
    
    
}
