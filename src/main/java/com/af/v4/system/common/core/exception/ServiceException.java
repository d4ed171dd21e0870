/*
 * Unchecked business exception with only a message; the startup test expects it as the root cause
 * of a failed check.
 */
package com.af.v4.system.common.core.exception;

/**
 * 业务异常
 */
public class ServiceException extends RuntimeException {

    /**
     * 以错误信息构造
     */
    public ServiceException(String message) {
        super(message);
    }
}
