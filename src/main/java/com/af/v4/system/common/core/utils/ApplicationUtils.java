/*
 * Spring bean that turns the active Spring profiles into an EnvType.
 */
package com.af.v4.system.common.core.utils;

import com.af.v4.system.common.core.enums.EnvType;

import java.util.Locale;

import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * 应用工具
 */
@Component
public class ApplicationUtils {

    private final Environment environment;

    public ApplicationUtils(Environment environment) {
        this.environment = environment;
    }

    /**
     * 获取当前运行环境，未指定时为开发环境
     */
    public EnvType getEnvType() {
        String[] profiles = environment.getActiveProfiles();
        // Only the first active profile counts, upper-cased with the root locale, so "prod" gives
        // PROD; a profile with no matching constant, such as "local", makes valueOf throw
        // IllegalArgumentException.
        return profiles.length == 0 ? EnvType.DEV : EnvType.valueOf(profiles[0].toUpperCase(Locale.ROOT));
    }
}
