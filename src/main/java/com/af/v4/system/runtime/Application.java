/*
 * Boots Spring with component scanning over all of com.af.v4.system, so beans such as the mappers
 * and LiuLiUtil are picked up.
 */
package com.af.v4.system.runtime;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * 启动类
 */
@SpringBootApplication(scanBasePackages = "com.af.v4.system")
public class Application {

    /**
     * 启动程序，启动时执行资源检查
     */
    public static void main(String[] args) {
        SpringApplication.run(Application.class, args);
    }
}
