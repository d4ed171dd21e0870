/*
 * Reads module.xml at the classpath root into an ordered map from module name to all of that
 * module's attributes, rereading the file on every call.
 */
package com.af.v4.system.common.resource.mapper;

import com.af.v4.system.common.plugins.io.IOTools;

import java.util.LinkedHashMap;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.springframework.stereotype.Component;

/**
 * 模块映射，读取类路径根下的module.xml
 */
@Component
public class ModuleMapper {

    /**
     * 按文件顺序获取各模块名及其属性，没有module.xml时为空
     */
    public Map<String, Map<String, String>> getMap() {
        // LinkedHashMap keeps modules in file order, and that order decides which module wins for
        // a repeated alias in the mappers.
        Map<String, Map<String, String>> map = new LinkedHashMap<>();
        IOTools.getStream("module.xml", stream -> {
            for (Element module : AbstractResourceMapper.read(stream).elements("module")) {
                Map<String, String> attributes = new LinkedHashMap<>();
                for (Attribute attribute : module.attributes()) {
                    attributes.put(attribute.getName(), attribute.getValue());
                }
                // The name attribute also stays in the attribute map; a repeated name replaces the
                // earlier attributes but keeps the first position.
                map.put(module.attributeValue("name"), attributes);
            }
        });
        return map;
    }
}
