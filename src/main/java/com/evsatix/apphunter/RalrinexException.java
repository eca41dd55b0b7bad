package com.evsatix.apphunter;

import com.ralrinex.org.RalrinexError;

/**
 * Wraps a RalrinexError. When none is set, the code reads 401 and the message is a fixed text.
 */
public class RalrinexException extends Exception {
	private RalrinexError error;
	private static final long serialVersionUID = 1L;
	private static final String INTERNAL_ERROR_EXCEPTION = "RalrinexError is either null or has not been set.";
	
	public RalrinexException(RalrinexError e) {
		error = e;
	}
	
	public RalrinexError getError(){
		return error;
	}
	
	public int getErrorCode(){
		if (error != null)
			return error.getStatusCode();
		else
			return 401;
	}
	
	public String getErrorMessage(){
		if (error != null)
			return error.getMessage();
		else
			return INTERNAL_ERROR_EXCEPTION;
	}

}
