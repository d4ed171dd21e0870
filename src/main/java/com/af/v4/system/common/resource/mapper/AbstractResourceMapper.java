/*
 * Builds an alias-to-resource table on the first lookup, reading one XML mapping file per module
 * in the order ModuleMapper lists them. Each module's folder/resourceName.xml is opened, and each
 * child element named after the resource adds an alias with a path relative to that folder.
 * Subclasses supply only the resource name.
 */
package com.af.v4.system.common.resource.mapper;

import com.af.v4.system.common.plugins.io.IOTools;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * 资源映射，读取各模块下的映射文件（如logic.xml），按别名找到资源
 */
public abstract class AbstractResourceMapper {

    private final ModuleMapper moduleMapper;
    /**
     * 资源名，既是映射文件名，也是其中的元素名
     */
    private final String resourceName;
    /**
     * Null until the first getValue call, and never reloaded afterwards.
     */
    private Map<String, CommonResource<String>> map;

    protected AbstractResourceMapper(ModuleMapper moduleMapper, String resourceName) {
        this.moduleMapper = moduleMapper;
        this.resourceName = resourceName;
    }

    /**
     * 按别名获取资源，未配置路径时路径为null
     */
    public CommonResource<String> getValue(String alias) {
        if (map == null) {
            map = load();
        }
        // An unknown alias yields a new resource with a null path instead of null, the same result
        // as an alias listed without a path.
        return map.getOrDefault(alias, new CommonResource<>(alias, null));
    }

    private Map<String, CommonResource<String>> load() {
        Map<String, CommonResource<String>> result = new HashMap<>();
        moduleMapper.getMap().forEach((module, attributes) -> {
            String modulePath = attributes.get("path");
            // A module "order" with path "biz" gives folder biz/order; without a path attribute
            // the folder is just "order".
            String folder = modulePath == null ? module : modulePath + "/" + module;
            // A module that has no such mapping file is skipped, since IOTools runs the callback
            // only for a resource that exists.
            IOTools.getStream(folder + "/" + resourceName + ".xml", stream -> {
                for (Element it : read(stream).elements(resourceName)) {
                    String path = it.attributeValue("path");
                    String alias = it.attributeValue("alias");
                    // Path "logic/orderGone.logic" in module biz/order becomes
                    // biz/order/logic/orderGone.logic; a repeated alias, even in a later module,
                    // overwrites the earlier entry.
                    result.put(alias, new CommonResource<>(alias, path == null ? null : folder + "/" + path));
                }
            });
        });
        return result;
    }

    /**
     * Package-private so that ModuleMapper shares it; DocumentException is rethrown unchecked
     * because the callers run inside Consumer lambdas.
     */
    static Element read(InputStream stream) {
        try {
            return new SAXReader().read(stream).getRootElement();
        } catch (DocumentException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 资源，别名及其源文件路径
     */
    public static class CommonResource<T> {

        private final String alias;
        private final T path;

        public CommonResource(String alias, T path) {
            this.alias = alias;
            this.path = path;
        }

        /**
         * 获取别名
         */
        public String getAlias() {
            return alias;
        }

        /**
         * 获取源文件在类路径下的位置
         */
        public T getPath() {
            return path;
        }
    }
}
