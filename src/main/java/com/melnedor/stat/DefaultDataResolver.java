/*
 * Builds log records for the statistics layer from a servlet request and response.
 * resolveBeforeAccessLog and resolveAfterAccessLog both delegate to resolveAccessLog. It copies
 * connection, request and response details and attaches header, cookie and parameter child rows
 * keyed to the log's random id. The two public methods differ only in the type flag and the times
 * they stamp. resolveClientLog instead reads browser-supplied values from named request
 * parameters, parsing numbers and epoch-millisecond dates leniently. Free-text values pass through
 * limitLen, and the session user comes from the session attribute named by userSessionName.
 */
package com.melnedor.stat;

import com.melnedor.lang.RequestUtils;
import com.melnedor.stat.domain.AccessCookie;
import com.melnedor.stat.domain.AccessHeader;
import com.melnedor.stat.domain.AccessLogImpl;
import com.melnedor.stat.domain.AccessParam;
import com.melnedor.stat.domain.AfterAccessLog;
import com.melnedor.stat.domain.BeforeAccessLog;
import com.melnedor.stat.domain.ClientLog;
import com.melnedor.stat.domain.ClientLogImpl;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

public class DefaultDataResolver implements DataResolver {

	public static final String DEFAULT_USER_SESSION_NAME = "USER_SESSION_KEY";

	private String userSessionName = DEFAULT_USER_SESSION_NAME;
	
	
	
	public String getUserSessionName() {
		return userSessionName;
	}

	public void setUserSessionName(String userSessionName) {
		// Null restores the default key instead of leaving the field null, so resolveSessionUser
		// always has an attribute name to look up.
		if (userSessionName == null) {
			this.userSessionName = DEFAULT_USER_SESSION_NAME;
		} else {
			this.userSessionName = userSessionName;
		}
	}

	public BeforeAccessLog resolveBeforeAccessLog(Date startTime, HttpServletRequest request,
			HttpServletResponse response) {
		// Type flag 0 marks a before record; its log time and start time are both the request
		// start.
		AccessLogImpl log = resolveAccessLog(request, response, true);
		log.setLogTime(startTime);
		log.setStartTime(startTime);
		return log;
	}

	public AfterAccessLog resolveAfterAccessLog(String seqid, Date startTime, Date endTime, HttpServletRequest request,
			HttpServletResponse response) {
		AccessLogImpl log = resolveAccessLog(request, response, false);
		// seqid is the id of the matching before record, which links the pair of records.
		log.setSeqid(seqid);
		log.setLogTime(endTime);
		log.setStartTime(startTime);
		log.setEndTime(endTime);
		// Duration is end minus start in milliseconds; for example, ends 1500 ms apart give 1500.
		log.setProLong(endTime.getTime() - startTime.getTime());
		return log;
	}

	public ClientLog resolveClientLog(short type, HttpServletRequest request, HttpServletResponse response) {
		ClientLogImpl log = new ClientLogImpl(type);
		// The id is a random UUID with its dashes removed, which leaves 32 hex characters.
		log.setId(UUID.randomUUID().toString().replace("-", ""));
		log.setLogTime(new Date());
		// The seqid, device and page fields come straight from request parameters sent by the
		// client; missing ones stay null.
		log.setSeqid(request.getParameter("seqid"));
		log.setSessionId(request.getSession().getId());
		log.setUser(resolveSessionUser(request));
		// Unparseable or absent numbers become null rather than failing the whole record.
		log.setLongitude(getDoubleParam(request, "longitude"));
		log.setLatitude(getDoubleParam(request, "latitude"));
		log.setCip(RequestUtils.getClientIp(request));
		log.setCmac(request.getParameter("cmac"));
		log.setImsi(request.getParameter("imsi"));
		log.setPhone(request.getParameter("phone"));
		log.setScreenWidth(getIntegerParam(request, "screenWidth"));
		log.setScreenHeight(getIntegerParam(request, "screenHeight"));
		log.setCurPage(limitLen(request.getParameter("curPage")));
		log.setRefPage(limitLen(request.getParameter("refPage")));
		log.setLocal(request.getParameter("local"));
		log.setOs(request.getParameter("os"));
		log.setStartTime(getDateParam(request, "startTime"));
		log.setEndTime(getDateParam(request, "endTime"));
		// Stay time is computed only when both client timestamps parsed; for example,
		// startTime=1000 and endTime=4000 give 3000 ms. Otherwise it is 0.
		if (log.getStartTime() != null && log.getEndTime() != null) {
			log.setStayTime(log.getEndTime().getTime() - log.getStartTime().getTime());
		} else {
			log.setStayTime(0L);
		}
		return log;
	}

	protected AccessLogImpl resolveAccessLog(HttpServletRequest request, HttpServletResponse response, boolean isBefore) {
		AccessLogImpl log = new AccessLogImpl(isBefore ? (short) 0 : (short) 1);
		log.setId(UUID.randomUUID().toString().replace("-", ""));
		// getSession() creates a session when the request has none, so the record always carries a
		// session id.
		log.setSessionId(request.getSession().getId());
		log.setSessionUser(resolveSessionUser(request));
		log.setScheme(request.getScheme());
		log.setServerName(request.getServerName());
		log.setServerPort(request.getServerPort());
		log.setUri(request.getRequestURI());
		// The query string may be null; limitLen passes null through unchanged.
		log.setQueryString(limitLen(request.getQueryString()));
		log.setContextPath(request.getContextPath());
		log.setMethod(request.getMethod());
		log.setSip(request.getLocalAddr());
		log.setShost(request.getLocalName());
		log.setSport(request.getLocalPort());
		log.setCip(request.getRemoteAddr());
		log.setChost(request.getRemoteHost());
		log.setCport(request.getRemotePort());
		log.setProtocol(request.getProtocol());
		log.setAuthType(request.getAuthType());
		log.setRemoteUser(request.getRemoteUser());
		Principal principal = request.getUserPrincipal();
		if(principal != null) {
			log.setPrincipal(principal.getName());
		}
		log.setReqEncoding(request.getCharacterEncoding());
		log.setReqContentType(request.getContentType());
		log.setReqContentLength((long) request.getContentLength());
		// Locales are joined in the request's preference order with a trailing comma, for example
		// "en_US,fr,".
		StringBuffer reqLocales = new StringBuffer();
		Enumeration<Locale> locales = request.getLocales();
		while (locales.hasMoreElements()) {
			reqLocales.append(locales.nextElement()).append(",");
		}
		log.setReqLocales(reqLocales.toString());
		// The child rows embed the parent id, so these calls must run after setId.
		log.setReqHeaders(resolveRequestHeader(request, log.getId()));
		log.setReqCookies(resolveRequestCookie(request, log.getId()));
		log.setReqParams(resolveRequestParam(request, log.getId()));

		log.setRespEncoding(response.getCharacterEncoding());
		log.setRespContentType(response.getContentType());
		log.setRespStatus(response.getStatus());
		log.setRespLocale(response.getLocale().toString());
		log.setRespHeaders(resolveResponseHeader(response, log.getId()));

		return log;
	}

	/**
	 * Returns the attribute's toString(), or null when nothing is stored under the configured key.
	 */
	protected String resolveSessionUser(HttpServletRequest request) {
		Object user = request.getSession().getAttribute(getUserSessionName());
		if (user == null)
			return null;
		else
			return user.toString();
	}

	protected List<AccessHeader> resolveRequestHeader(HttpServletRequest request, String lid) {
		Enumeration<String> names = request.getHeaderNames();
		if (names != null) {
			int i = 0;
			List<AccessHeader> headers = new ArrayList<AccessHeader>();
			while (names.hasMoreElements()) {
				String name = names.nextElement();
				Enumeration<String> vals = request.getHeaders(name);
				while (vals.hasMoreElements()) {
					// A child id is the parent id plus a zero-padded four-digit hex counter: the
					// first value gets suffix 0000 and the 27th gets 001a. Each value of a
					// multi-valued header gets its own row, and type 0 marks a request header.
					String id = lid + StringUtils.leftPad(Integer.toHexString(i++), 4, '0');
					headers.add(new AccessHeader(id, lid, (short) 0, name, limitLen(vals.nextElement())));
				}
			}
			return headers;
		} else {
			// A null enumeration yields an immutable empty list.
			return Collections.<AccessHeader> emptyList();
		}
	}

	protected List<AccessCookie> resolveRequestCookie(HttpServletRequest request, String lid) {
		Cookie[] reqCookies = request.getCookies();
		// A null or empty cookie array yields an empty list; the value and comment are truncated,
		// and the other cookie attributes are copied as they are.
		if (reqCookies != null && reqCookies.length > 0) {
			int i = 0;
			List<AccessCookie> cookies = new ArrayList<AccessCookie>();
			for (Cookie cookie : reqCookies) {
				String id = lid + StringUtils.leftPad(Integer.toHexString(i++), 4, '0');
				cookies.add(new AccessCookie(id, lid, cookie.getDomain(), cookie.getPath(), cookie.getName(),
						limitLen(cookie.getValue()), cookie.getMaxAge(), cookie.getSecure(), limitLen(cookie.getComment()), cookie.getVersion()));
			}
			return cookies;
		} else {
			return Collections.<AccessCookie> emptyList();
		}
	}

	protected List<AccessParam> resolveRequestParam(HttpServletRequest request, String lid) {
		Map<String, String[]> maps = request.getParameterMap();
		if (maps != null && !maps.isEmpty()) {
			int i = 0;
			List<AccessParam> params = new ArrayList<AccessParam>();
			for (Map.Entry<String, String[]> entry : maps.entrySet()) {
				String name = entry.getKey();
				// There is one row per value, so a parameter given twice produces two rows that
				// share the name.
				for (String val : entry.getValue()) {
					String id = lid + StringUtils.leftPad(Integer.toHexString(i++), 4, '0');
					params.add(new AccessParam(id, lid, name, limitLen(val)));
				}
			}
			return params;
		} else {
			return Collections.<AccessParam> emptyList();
		}
	}

	protected List<AccessHeader> resolveResponseHeader(HttpServletResponse response, String lid) {
		int i = 0;
		List<AccessHeader> headers = new ArrayList<AccessHeader>();
		for (String name : response.getHeaderNames()) {
			for (String val : response.getHeaders(name)) {
				// The counter is offset by 10000, whose hex form 2710 already has four digits.
				// Response header suffixes therefore run 2710, 2711 and so on, apart from request
				// header suffixes below that; type 1 marks a response header.
				String id = lid + StringUtils.leftPad(Integer.toHexString(10000 + i++), 4, '0');
				headers.add(new AccessHeader(id, lid, (short) 1, name, limitLen(val)));
			}
		}
		return headers;
	}

	/**
	 * A missing parameter (NullPointerException) and bad text (NumberFormatException) both land in
	 * the catch and return null.
	 */
	protected Double getDoubleParam(HttpServletRequest request, String name) {
		try {
			return Double.parseDouble(request.getParameter(name));
		} catch (Exception e) {
			return null;
		}
	}

	protected Integer getIntegerParam(HttpServletRequest request, String name) {
		try {
			return Integer.parseInt(request.getParameter(name));
		} catch (Exception e) {
			return null;
		}
	}
	
	protected Long getLongParam(HttpServletRequest request, String name) {
		try {
			return Long.parseLong(request.getParameter(name));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The parameter is read as epoch milliseconds, so 1500 becomes 1.5 seconds after the epoch;
	 * absent or non-numeric text gives null.
	 */
	protected Date getDateParam(HttpServletRequest request, String name) {
		Long val = getLongParam(request, name);
		if (val != null) {
			return new Date(val);
		} else {
			return null;
		}
	}

	/**
	 * Keeps at most the first 4000 characters; a null input gives null, and shorter strings are
	 * returned whole.
	 */
	protected String limitLen(String val) {
		return StringUtils.substring(val, 0, 4000);
	}

}
