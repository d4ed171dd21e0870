/*
 * Applies the shared mapper to each module's logic.xml and its logic elements.
 */
package com.af.v4.system.common.resource.mapper;

import org.springframework.stereotype.Component;

/**
 * Logic映射，读取各模块下的logic.xml
 */
@Component
public class LogicMapper extends AbstractResourceMapper {

    public LogicMapper(ModuleMapper moduleMapper) {
        super(moduleMapper, "logic");
    }
}
