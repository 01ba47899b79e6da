package kd.fi.gl.service;

import java.util.Collection;
import java.util.Map;

/**
 * 核算维度组合解析服务
 */
public interface AssgrpService {

    /**
     * 解析核算维度组合
     * @param assgrpIds 维度组合ID
     * @return 维度组合ID -> (弹性域字段 -> 维度值)
     */
    Map<Long, Map<String, Object>> parseAssgrp(Collection<Long> assgrpIds);
}
