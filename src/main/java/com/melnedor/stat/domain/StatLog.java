/*
 * Root log type that access and client logs extend, giving a string id.
 */
package com.melnedor.stat.domain;

/**
 * 统计日志,目前包括访问日志和客户端日志
 */
public interface StatLog {

    String getId();

}
