/*
 * Run environments; ApplicationUtils maps the first active Spring profile, upper-cased, onto one
 * of them.
 */
package com.af.v4.system.common.core.enums;

/**
 * 运行环境
 */
public enum EnvType {
    DEV,
    TEST,
    PROD
}
