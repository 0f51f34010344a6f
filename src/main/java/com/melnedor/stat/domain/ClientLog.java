/*
 * Client log type with short codes: 0 for load, 1 for unload.
 */
package com.melnedor.stat.domain;

/**
 * 客户端日志
 */
public interface ClientLog extends StatLog{

    //load unload
    short TYPE_LOAD = 0;
    short TYPE_UNLOAD = 1;

}
