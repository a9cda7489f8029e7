/*
 * Always hands out one shared system user, whose ID and name are both system, because this service
 * has no login.
 */
package com.weldanex.common.context;

/**
 * 当前用户；本服务没有登录，操作人为系统用户
 */
public final class UserContextHolder {

    private static final UserContext SYSTEM = new UserContext("system", "system");

    private UserContextHolder() {
    }

    public static UserContext getContext() {
        return SYSTEM;
    }
}
