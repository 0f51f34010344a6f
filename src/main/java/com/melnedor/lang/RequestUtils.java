package com.melnedor.lang;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.springframework.web.util.UrlPathHelper;

/**
 * 请求工具
 */
public abstract class RequestUtils {

	/**
	 * The path inside the web application, without the context path, whatever servlet it maps
	 * to: a request to "/app/clientLogProcess/load" under context "/app" gives
	 * "/clientLogProcess/load".
	 */
	public static String getServletPath(HttpServletRequest request) {
		return UrlPathHelper.defaultInstance.getPathWithinApplication(request);
	}

	/**
	 * The first address of X-Forwarded-For when a proxy sent one, else the remote address.
	 */
	public static String getClientIp(HttpServletRequest request) {
		String forwarded = request.getHeader("X-Forwarded-For");
		if (StringUtils.isNotBlank(forwarded)) {
			return StringUtils.substringBefore(forwarded, ",").trim();
		}
		return request.getRemoteAddr();
	}

}
