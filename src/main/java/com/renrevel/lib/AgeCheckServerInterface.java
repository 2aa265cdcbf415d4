/*
 * Callback contract for an age-check server: one method per kind of server reply, each receiving
 * that reply's fields, plus a method that receives a failure message instead.
 */
package com.renrevel.lib;

public interface AgeCheckServerInterface {
    void onPingResponse(String success);
    void onIsRegisteredResponse(String endUserId, String observerId, Boolean isRegistered);
    void onRegisterResponse(String endUserId, String consumerKey);
    /**
     * The boxed Boolean flags can be null, unlike the primitive int responseCode.
     */
    void onCheckResponse(String consumerKey, String endUserId, Boolean isAdultFlag, Boolean isOver14, Boolean isOver16, Boolean isOver18, Boolean isOver21, Boolean isBlacklisted, int responseCode);
    void onAssociateDataResponse(String endUserId, String observerId);
    void onAgegateResponse(String endUserId, String observerId);
    void onAgeCheckServerError(String serverFailureMsg);
}
