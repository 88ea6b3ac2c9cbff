/*
 * Login failure carrying the HTTP status and the server's message text, with a fixed table mapping
 * known message codes to short readable reasons.
 */
package com.belnetra.caas.runtime.remote;

import java.util.HashMap;
import java.util.Map;

public class LoginException extends Exception {
    private static final long serialVersionUID = -192325319971502424L;
    /**
     * Filled once when the class loads, and its keys are matched exactly against the message.
     */
    private static Map<String, String> descriptionMap;
    static {
        descriptionMap = new HashMap<>();
        descriptionMap.put("AUTH-TOKEN-LOGIN-BAD-PARAMETER", "Invalid Login Token");
        descriptionMap.put("AUTH-TOKEN-LOGIN-WORKSPACE-NOT-FOUND", "Workspace Not Found");
        descriptionMap.put("AUTH-TOKEN-LOGIN-WORKSPACE-VALIDATION-FAILED", "Invalid Workspace");
        descriptionMap.put("AUTH-TOKEN-LOGIN-WORKSPACE-FETCHING-FAILED", "Workspace Fetching Failed");
        descriptionMap.put("AUTH-TOKEN-LOGIN-BILLING-SUBSCRIPTION-NOT-FOUND", "Subscription Not Found");
        descriptionMap.put("AUTH-TOKEN-LOGIN-BILLING-SUBSCRIPTION-VALIDATION-FAILED", "Invalid Subscription");
        descriptionMap.put("AUTH-TOKEN-LOGIN-BILLING-SUBSCRIPTION-FETCHING-FAILED", "Subscription Fetching Failed");
    }

    private int code;
    private String message;

    public LoginException(int code, String message){
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Null for any message not in the table, including a null message.
     */
    public String getDescription(){
        return descriptionMap.get(message);
    }

    /**
     * Example: code 401 with message AUTH-TOKEN-LOGIN-WORKSPACE-NOT-FOUND gives Fail to login -
     * HttpStatus: 401, Message: AUTH-TOKEN-LOGIN-WORKSPACE-NOT-FOUND, Reason: Workspace Not Found,
     * while an unknown message prints Reason: null.
     */
    @Override
    public String toString() {
        return String.format("Fail to login - HttpStatus: %d, Message: %s, Reason: %s", code, message, getDescription());
    }
}
