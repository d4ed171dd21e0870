/*
 * Opens classpath resources through the current thread's context class loader and hands each open
 * stream to a callback.
 */
package com.af.v4.system.common.plugins.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.function.Consumer;

/**
 * IO工具
 */
public class IOTools {

    /**
     * 打开类路径下的资源交给回调，用后关闭；资源不存在时不执行回调
     */
    public static void getStream(String path, Consumer<InputStream> consumer) {
        // The lookup uses the context class loader, so a caller that swaps it, as the startup test
        // does, changes which folders are searched.
        InputStream stream = Thread.currentThread().getContextClassLoader().getResourceAsStream(path);
        if (stream == null) {
            return;
        }
        // The stream is closed even if the callback throws; the callback cannot throw a checked
        // IOException, so only close() can reach this catch.
        try (stream) {
            consumer.accept(stream);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
