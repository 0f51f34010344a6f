/*
 * Adds request headers, params and cookies, plus response headers, to a StatLog as lists.
 */
package com.melnedor.stat.domain;

import java.util.List;

public interface AccessLog extends StatLog{

    public List<AccessHeader> getReqHeaders();

    public List<AccessParam> getReqParams();

    public List<AccessCookie> getReqCookies();

    public List<AccessHeader> getRespHeaders();

}
