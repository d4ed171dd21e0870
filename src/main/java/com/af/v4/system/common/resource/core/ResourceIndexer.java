/*
 * Reads a classpath resource fully as UTF-8 text and fails with a message naming the resource
 * type, alias and path when the resource is absent.
 */
package com.af.v4.system.common.resource.core;

import com.af.v4.system.common.plugins.io.IOTools;
import com.af.v4.system.common.resource.enums.ResourceType;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 资源索引
 */
public class ResourceIndexer {

    /**
     * 读取类路径下资源的源文本，不存在时抛出异常
     */
    public static String getString(ResourceType type, String alias, String path) {
        // The holder lets the lambda hand its text back, because locals captured by a lambda must
        // be effectively final.
        AtomicReference<String> source = new AtomicReference<>();
        IOTools.getStream(path, stream -> {
            try {
                source.set(new String(stream.readAllBytes(), StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        // The value stays null only when IOTools skipped the callback because the resource does
        // not exist; an empty file gives "" and passes.
        if (source.get() == null) {
            throw new RuntimeException("未找到" + type + "资源【" + alias + "】：" + path);
        }
        return source.get();
    }
}
