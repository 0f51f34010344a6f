/*
 * Immutable record of one HTTP header of a logged exchange, set wholly by the constructor; lid
 * holds the id of the owning access log, so one log's request and response headers share it.
 */
package com.melnedor.stat.domain;

/**
 * HTTP头信息, type 0 is a request header and 1 a response header
 */
public class AccessHeader {

	private final String id;
	private final String lid;
	private final short type;
	private final String name;
	private final String value;

	public AccessHeader(String id, String lid, short type, String name, String value) {
		this.id = id;
		this.lid = lid;
		this.type = type;
		this.name = name;
		this.value = value;
	}

	public String getId() {
		return id;
	}

	public String getLid() {
		return lid;
	}

	public short getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

}
