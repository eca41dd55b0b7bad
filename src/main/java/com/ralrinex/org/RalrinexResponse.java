/*
 * Immutable pair of the HTTP status and the parsed content handed to RalrinexListener.onComplete;
 * toString prints the content's own toString.
 */
package com.ralrinex.org;

/**
 * The HTTP status and the parsed content of a successful asynchronous call.
 */
public class RalrinexResponse<T> {
	private final int status;
	private final T content;

	public RalrinexResponse(int status, T content) {
		this.status = status;
		this.content = content;
	}

	public int getStatus() {
		return status;
	}

	public T getContent() {
		return content;
	}

	@Override
	public String toString() {
		return "RalrinexResponse [status=" + status + ", content=" + content + "]";
	}
}
