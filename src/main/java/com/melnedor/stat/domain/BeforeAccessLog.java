package com.melnedor.stat.domain;

/**
 * 访问之前的日志
 */
public interface BeforeAccessLog extends AccessLog {

}
