/*
 * Callbacks that RenreVelApi's Handler invokes on the thread that started a request; the activity
 * passed to RenreVelApi must implement this interface.
 */
package com.renrevel.lib;

//interface for delivering results
//implemented by calling activity

public interface RenreVelServerInterface {
	
	public void onIsRegisteredResponse(String rtn, String rtnmsg, Boolean renrevel_deviceregistered, 
			Boolean agegate_deviceregistered);
	
	public void onRegisterResponse(String rtn, String rtnmsg);

	/**
	 * For a failed request or unreadable reply, rtn and rtnmsg are "", the booleans are false, the
	 * ints are 0 and associateddata is "".
	 */
	public void onCheckResponse(String rtn, String rtnmsg, int checktype,				
			Boolean renrevel_deviceregistered, 
			Boolean renrevel_appauthorized, 
			Boolean renrevel_appblocked, 
			int renrevel_parentverified, 
			Boolean renrevel_under13, 
			Boolean renrevel_under18, 
			Boolean renrevel_underdevage, 
			int renrevel_trials,
			Boolean agegate_deviceregistered, 
			Boolean agegate_under13, 
			Boolean agegate_under18, 
			Boolean agegate_underdevage, 
			String associateddata);
	
	public void onAssociateDataResponse(String rtn, String rtnmsg);

	public void onAgegateResponse(String rtn, String rtnmsg);	
	
	public void onRenreVelServerError(final String errorMsg);
}
