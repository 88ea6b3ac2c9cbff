/*
 * Upload failure carrying the HTTP status and the value of the server's auth-failure header, with
 * a table translating known header values into readable reasons.
 */
package com.belnetra.caas.runtime.remote;

import java.util.HashMap;
import java.util.Map;

public class TransferException extends Exception {
	private static final long serialVersionUID = 2123503618878437373L;
	private static Map<String, String> descriptionMap;

	static {
		descriptionMap = new HashMap<>();
		descriptionMap.put("AUTH-TOKEN-ANONYMOUS-AUTHENTICATION", "Not Authorized");
		descriptionMap.put("AUTH-TOKEN-UNAUTHENTICATED", "Abnormal Login");
		descriptionMap.put("AUTH-TOKEN-INVALID-AUTHENTICATION", "Session is not token logined");
		descriptionMap.put("AUTH-TOKEN-NULL-AUTHENTICATION", "Abnormal Login");
	}

	private int code;
	private String message;

	public TransferException(int code, String message) {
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
	 * A missing header leaves message null. HashMap accepts a null key, so this returns null
	 * rather than throwing, and toString shows Message: null, Reason: null.
	 */
	public String getDescription() {
		return descriptionMap.get(message);
	}

	@Override
	public String toString() {
		return String.format("Fail to upload execution data - HttpStatus: %d, Message: %s, Reason: %s", code, message, getDescription());
	}
}
