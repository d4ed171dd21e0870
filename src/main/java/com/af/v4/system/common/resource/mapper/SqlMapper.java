/*
 * Applies the shared mapper to each module's sql.xml and its sql elements.
 */
package com.af.v4.system.common.resource.mapper;

import org.springframework.stereotype.Component;

/**
 * Sql映射，读取各模块下的sql.xml
 */
@Component
public class SqlMapper extends AbstractResourceMapper {

    public SqlMapper(ModuleMapper moduleMapper) {
        super(moduleMapper, "sql");
    }
}
