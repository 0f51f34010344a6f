/*
 * Immutable record of one cookie sent with a logged request: every field is final, set once by the
 * constructor, and only getters follow. It keeps the attributes a javax.servlet.http.Cookie
 * carries, plus its own id and lid, which in the stored rows matches the id of the access log the
 * cookie was recorded with.
 */
package com.melnedor.stat.domain;

/**
 * HTTP COOKIE信息
 */
public class AccessCookie {

	private final String id;
	private final String lid;
	private final String domain;
	private final String path;
	private final String name;
	private final String value;
	private final int maxAge;
	private final boolean secure;
	private final String comment;
	private final int version;

	public AccessCookie(String id, String lid, String domain, String path, String name, String value, int maxAge,
			boolean secure, String comment, int version) {
		this.id = id;
		this.lid = lid;
		this.domain = domain;
		this.path = path;
		this.name = name;
		this.value = value;
		this.maxAge = maxAge;
		this.secure = secure;
		this.comment = comment;
		this.version = version;
	}

	public String getId() {
		return id;
	}

	public String getLid() {
		return lid;
	}

	public String getDomain() {
		return domain;
	}

	public String getPath() {
		return path;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public int getMaxAge() {
		return maxAge;
	}

	public boolean isSecure() {
		return secure;
	}

	public String getComment() {
		return comment;
	}

	public int getVersion() {
		return version;
	}

}
