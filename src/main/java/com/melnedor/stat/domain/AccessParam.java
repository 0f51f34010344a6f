/*
 * Immutable name and value of one request parameter, fixed by the constructor; lid is the id of
 * the access log it was recorded with.
 */
package com.melnedor.stat.domain;

/**
 * HTTP参数信息
 */
public class AccessParam {

	private final String id;
	private final String lid;
	private final String name;
	private final String value;

	public AccessParam(String id, String lid, String name, String value) {
		this.id = id;
		this.lid = lid;
		this.name = name;
		this.value = value;
	}

	public String getId() {
		return id;
	}

	public String getLid() {
		return lid;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

}
