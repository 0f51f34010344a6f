/*
 * Mutable bean for one log posted by a client page, with a type fixed at construction and every
 * other field filled through setters. The filter tests post to /clientLogProcess/load and
 * /clientLogProcess/unload, find type 0 and 1 stored, and get each row's 32-character id back as
 * the response body. Numeric and time fields are boxed, so a value the client left out or sent
 * unreadable can stay null.
 */
package com.melnedor.stat.domain;

import java.util.Date;

/**
 * 客户端日志, type 0 is load and 1 unload
 */
public class ClientLogImpl implements ClientLog {

	/**
	 * Final with no setter: it keeps the value given to the constructor.
	 */
	private final short type;
	private String id;
	private Date logTime;
	private String seqid;
	private String sessionId;
	/**
	 * Holds the user found in the session; it is stored in the column user.
	 */
	private String user;
	/**
	 * A longitude parameter of "east" is stored as null, since it is not a number.
	 */
	private Double longitude;
	private Double latitude;
	private String cip;
	private String cmac;
	private String imsi;
	private String phone;
	/**
	 * A screenWidth parameter of "1024" is stored as the integer 1024.
	 */
	private Integer screenWidth;
	private Integer screenHeight;
	private String curPage;
	private String refPage;
	private String local;
	private String os;
	private Date startTime;
	private Date endTime;
	/**
	 * Worked case from the tests: startTime 5000 and endTime 12000 give a stored stay time of
	 * 7000, end minus start.
	 */
	private Long stayTime;

	public ClientLogImpl(short type) {
		this.type = type;
	}

	public short getType() {
		return type;
	}

	@Override
	public String getId() {
		return id;
	}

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

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public Double getLongitude() {
		return longitude;
	}

	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}

	public Double getLatitude() {
		return latitude;
	}

	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}

	public String getCip() {
		return cip;
	}

	public void setCip(String cip) {
		this.cip = cip;
	}

	public String getCmac() {
		return cmac;
	}

	public void setCmac(String cmac) {
		this.cmac = cmac;
	}

	public String getImsi() {
		return imsi;
	}

	public void setImsi(String imsi) {
		this.imsi = imsi;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public Integer getScreenWidth() {
		return screenWidth;
	}

	public void setScreenWidth(Integer screenWidth) {
		this.screenWidth = screenWidth;
	}

	public Integer getScreenHeight() {
		return screenHeight;
	}

	public void setScreenHeight(Integer screenHeight) {
		this.screenHeight = screenHeight;
	}

	public String getCurPage() {
		return curPage;
	}

	public void setCurPage(String curPage) {
		this.curPage = curPage;
	}

	public String getRefPage() {
		return refPage;
	}

	public void setRefPage(String refPage) {
		this.refPage = refPage;
	}

	public String getLocal() {
		return local;
	}

	public void setLocal(String local) {
		this.local = local;
	}

	public String getOs() {
		return os;
	}

	public void setOs(String os) {
		this.os = os;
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

	public Long getStayTime() {
		return stayTime;
	}

	public void setStayTime(Long stayTime) {
		this.stayTime = stayTime;
	}
}
