/*
 * Immutable outcome of a blocking call. The hasError flag, not a null check on either value, tells
 * which of result or error the caller should read.
 */
package com.ralrinex.org;

/**
 * Outcome of a blocking call: either a result or an error.
 */
public class RalrinexResult<T> {
	private final boolean hasError;
	private final T result;
	private final RalrinexError error;

	public RalrinexResult(boolean hasError, T result, RalrinexError error) {
		this.hasError = hasError;
		this.result = result;
		this.error = error;
	}

	public boolean hasError() {
		return hasError;
	}

	public T getResult() {
		return result;
	}

	public RalrinexError getErrorResult() {
		return error;
	}
}
