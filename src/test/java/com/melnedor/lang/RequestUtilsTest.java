/*
 * Checks the two request helpers on Spring mock requests: the context path "/app" is cut from the
 * path, and the client address comes from X-Forwarded-For when present.
 */
package com.melnedor.lang;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

public class RequestUtilsTest {

	@Test
	public void servletPathIsThePathWithoutTheContextPath() {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/app/clientLogProcess/load");
		request.setContextPath("/app");
		assertEquals("/clientLogProcess/load", RequestUtils.getServletPath(request));
	}

	@Test
	public void clientIpIsTheFirstForwardedAddressElseTheRemoteAddress() {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setRemoteAddr("proxy");
		assertEquals("proxy", RequestUtils.getClientIp(request));
		// With the header "client, proxy" its first entry, trimmed, wins over the remote address.
		request.addHeader("X-Forwarded-For", "client, proxy");
		assertEquals("client", RequestUtils.getClientIp(request));
	}

}
