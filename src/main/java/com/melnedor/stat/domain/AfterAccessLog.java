package com.melnedor.stat.domain;

/**
 * 访问日志 访问之后产生的日志
 */
public interface AfterAccessLog extends AccessLog {

}
