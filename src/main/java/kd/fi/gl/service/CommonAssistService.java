package kd.fi.gl.service;

import java.util.List;
import java.util.Map;

/**
 * 公共维度查询服务
 */
public interface CommonAssistService {

    /**
     * 查询全部公共维度
     * @return 每个公共维度一项：commonAssistNumber 编码，commonAssistName 名称
     */
    List<Map<String, Object>> getCommonAssist();
}
