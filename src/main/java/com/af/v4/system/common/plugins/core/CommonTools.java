/*
 * Holds a static helper for inclusive random integers.
 */
package com.af.v4.system.common.plugins.core;

import java.util.concurrent.ThreadLocalRandom;

/**
 * 通用工具
 */
public class CommonTools {

    /**
     * 获取min到max之间的随机整数，包含两端
     */
    public static int getRandomNumber(int min, int max) {
        // max + 1 makes the upper end inclusive: min 1, max 6 draws from 1 to 6; min greater than
        // max makes nextInt throw.
        return ThreadLocalRandom.current().nextInt(min, max + 1);
    }
}
