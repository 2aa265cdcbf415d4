package com.renrevel.lib;

import android.app.Activity;

import java.util.Arrays;
import java.util.List;

//example caller: an Activity that implements RenreVelServerInterface
//and keeps what its last callback delivered

public class ExampleActivity extends Activity implements RenreVelServerInterface {

	//name of the last callback, then its arguments in order
	public List<Object> last;

	public void onIsRegisteredResponse(String rtn, String rtnmsg, Boolean renrevel_deviceregistered,
			Boolean agegate_deviceregistered) {
		last = Arrays.asList("isregistered", rtn, rtnmsg, renrevel_deviceregistered, agegate_deviceregistered);
	}

	public void onRegisterResponse(String rtn, String rtnmsg) {
		last = Arrays.asList("register", rtn, rtnmsg);
	}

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
			String associateddata) {
		last = Arrays.asList("check", rtn, rtnmsg, checktype, renrevel_deviceregistered, renrevel_appauthorized,
				renrevel_appblocked, renrevel_parentverified, renrevel_under13, renrevel_under18, renrevel_underdevage,
				renrevel_trials, agegate_deviceregistered, agegate_under13, agegate_under18, agegate_underdevage,
				associateddata);
	}

	public void onAssociateDataResponse(String rtn, String rtnmsg) {
		last = Arrays.asList("associate", rtn, rtnmsg);
	}

	public void onAgegateResponse(String rtn, String rtnmsg) {
		last = Arrays.asList("agegate", rtn, rtnmsg);
	}

	public void onRenreVelServerError(final String errorMsg) {
		last = Arrays.asList("error", errorMsg);
	}
}
