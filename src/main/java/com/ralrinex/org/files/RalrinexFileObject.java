/*
 * Holds one file or folder entry as plain mutable fields: its type (the lowercase enum name,
 * "folder" or "file"), path, size and last-modified time.
 */
package com.ralrinex.org.files;

import java.util.Locale;

public class RalrinexFileObject {

	public enum RalrinexFileType {
		FOLDER, FILE
	}

	private final static String FILE = "file";
	private final static String FOLDER = "folder";

	private final static String TAG = "RalrinexFileObject";

	private String type;
	private String path;
	private long size;
	private long lastModified;

	/**
	 * The no-argument form starts as a folder with an empty path, and both size and lastModified
	 * set to -1.
	 */
	public RalrinexFileObject() {
		this.type = FOLDER;
		this.path = "";
		this.size = -1;
		this.lastModified = -1;
	}

	/**
	 * The int size widens to long. lastModified is not set here, so it stays at the field default
	 * 0.
	 */
	public RalrinexFileObject(RalrinexFileType type, String path, int size) {
		// Locale.ENGLISH keeps the lowercase result the same on any device locale. Under a Turkish
		// locale, "FILE" would otherwise become a dotless-i form.
		this.type = type.name().toLowerCase(Locale.ENGLISH);
		this.path = path;
		this.size = size;
	}

	public void setType(RalrinexFileType type) {
		this.type = type.name().toLowerCase(Locale.ENGLISH);
	}

	public String getType() {
		return this.type;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getPath() {
		return this.path;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public long getSize() {
		return this.size;
	}

	public void setLastModified(long time) {
		this.lastModified = time;
	}

	public long getLastModified() {
		return this.lastModified;
	}
}
