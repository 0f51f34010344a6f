/*
 * Mutable bean for everything recorded about one HTTP request; the same class serves as both the
 * before log and the after log, told apart only by the type fixed at construction. A caller builds
 * it with a type, fills it through the setters and hands it on, and nothing here checks which
 * fields were set, so any may stay null, zero or false. In the stored rows the after log's seqid
 * holds the before log's id, which joins the pair; the before log has no pro_long and no response
 * headers, while the after log has both. The four lists hold child records whose lid is this log's
 * id.
 */
package com.melnedor.stat.domain;

import java.util.Date;
import java.util.List;

/**
 * 访问日志, type 0 is the before log and 1 the after log
 */
public class AccessLogImpl implements BeforeAccessLog, AfterAccessLog {

	/**
	 * Final and without a setter, so an instance keeps the role it was built with.
	 */
	private final short type;
	private String id;
	private Date logTime;
	/**
	 * On an after log this holds the before log's id, as the filter tests assert, linking the two
	 * rows of one request.
	 */
	private String seqid;
	private String sessionId;
	private String sessionUser;
	private String scheme;
	private String serverName;
	private int serverPort;
	private String uri;
	private String queryString;
	private String contextPath;
	private String method;
	private String sip;
	private String shost;
	private int sport;
	private String cip;
	private String chost;
	private int cport;
	private String protocol;
	private String authType;
	private String remoteUser;
	private String principal;
	private String reqEncoding;
	private String reqContentType;
	/**
	 * Boxed, so it can hold null where a primitive would have to hold a number.
	 */
	private Long reqContentLength;
	private String reqLocales;
	private String respEncoding;
	private String respContentType;
	private int respStatus;
	private String respLocale;
	private Date startTime;
	private Date endTime;
	/**
	 * Stored as null for the before log and as a non-negative number for the after log; boxed to
	 * allow that null.
	 */
	private Long proLong;
	/**
	 * The four child lists are kept as given, not copied, and the getters return the same list, so
	 * a caller's later change to a list shows in the log.
	 */
	private List<AccessHeader> reqHeaders;
	private List<AccessParam> reqParams;
	private List<AccessCookie> reqCookies;
	private List<AccessHeader> respHeaders;

	/**
	 * The only way to set type; every other field starts null, zero or false until its setter
	 * runs.
	 */
	public AccessLogImpl(short type) {
		this.type = type;
	}

	public short getType() {
		return type;
	}

	/**
	 * getId and the four list getters are marked as interface methods; child records use this id
	 * as their lid.
	 */
	@Override
	public String getId() {
		return id;
	}

	/**
	 * Child records take this value as their lid, so it needs to be set before they are built, as
	 * the persistence test does.
	 */
	public void setId(String id) {
		this.id = id;
	}

	public Date getLogTime() {
		return logTime;
	}

	public void setLogTime(Date logTime) {
		this.logTime = logTime;
	}

	public String getSeqid() {
		return seqid;
	}

	public void setSeqid(String seqid) {
		this.seqid = seqid;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getSessionUser() {
		return sessionUser;
	}

	public void setSessionUser(String sessionUser) {
		this.sessionUser = sessionUser;
	}

	public String getScheme() {
		return scheme;
	}

	public void setScheme(String scheme) {
		this.scheme = scheme;
	}

	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public int getServerPort() {
		return serverPort;
	}

	public void setServerPort(int serverPort) {
		this.serverPort = serverPort;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public String getQueryString() {
		return queryString;
	}

	public void setQueryString(String queryString) {
		this.queryString = queryString;
	}

	public String getContextPath() {
		return contextPath;
	}

	public void setContextPath(String contextPath) {
		this.contextPath = contextPath;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public String getSip() {
		return sip;
	}

	public void setSip(String sip) {
		this.sip = sip;
	}

	public String getShost() {
		return shost;
	}

	public void setShost(String shost) {
		this.shost = shost;
	}

	public int getSport() {
		return sport;
	}

	public void setSport(int sport) {
		this.sport = sport;
	}

	public String getCip() {
		return cip;
	}

	public void setCip(String cip) {
		this.cip = cip;
	}

	public String getChost() {
		return chost;
	}

	public void setChost(String chost) {
		this.chost = chost;
	}

	public int getCport() {
		return cport;
	}

	public void setCport(int cport) {
		this.cport = cport;
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public String getAuthType() {
		return authType;
	}

	public void setAuthType(String authType) {
		this.authType = authType;
	}

	public String getRemoteUser() {
		return remoteUser;
	}

	public void setRemoteUser(String remoteUser) {
		this.remoteUser = remoteUser;
	}

	public String getPrincipal() {
		return principal;
	}

	public void setPrincipal(String principal) {
		this.principal = principal;
	}

	public String getReqEncoding() {
		return reqEncoding;
	}

	public void setReqEncoding(String reqEncoding) {
		this.reqEncoding = reqEncoding;
	}

	public String getReqContentType() {
		return reqContentType;
	}

	public void setReqContentType(String reqContentType) {
		this.reqContentType = reqContentType;
	}

	public Long getReqContentLength() {
		return reqContentLength;
	}

	public void setReqContentLength(Long reqContentLength) {
		this.reqContentLength = reqContentLength;
	}

	public String getReqLocales() {
		return reqLocales;
	}

	public void setReqLocales(String reqLocales) {
		this.reqLocales = reqLocales;
	}

	public String getRespEncoding() {
		return respEncoding;
	}

	public void setRespEncoding(String respEncoding) {
		this.respEncoding = respEncoding;
	}

	public String getRespContentType() {
		return respContentType;
	}

	public void setRespContentType(String respContentType) {
		this.respContentType = respContentType;
	}

	public int getRespStatus() {
		return respStatus;
	}

	public void setRespStatus(int respStatus) {
		this.respStatus = respStatus;
	}

	public String getRespLocale() {
		return respLocale;
	}

	public void setRespLocale(String respLocale) {
		this.respLocale = respLocale;
	}

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	public Long getProLong() {
		return proLong;
	}

	/**
	 * Left unset for the before log, which is why its stored pro_long is null.
	 */
	public void setProLong(Long proLong) {
		this.proLong = proLong;
	}

	@Override
	public List<AccessHeader> getReqHeaders() {
		return reqHeaders;
	}

	public void setReqHeaders(List<AccessHeader> reqHeaders) {
		this.reqHeaders = reqHeaders;
	}

	@Override
	public List<AccessParam> getReqParams() {
		return reqParams;
	}

	public void setReqParams(List<AccessParam> reqParams) {
		this.reqParams = reqParams;
	}

	@Override
	public List<AccessCookie> getReqCookies() {
		return reqCookies;
	}

	public void setReqCookies(List<AccessCookie> reqCookies) {
		this.reqCookies = reqCookies;
	}

	@Override
	public List<AccessHeader> getRespHeaders() {
		return respHeaders;
	}

	/**
	 * On the after log this holds the header the chain set; the before log has none.
	 */
	public void setRespHeaders(List<AccessHeader> respHeaders) {
		this.respHeaders = respHeaders;
	}
}
