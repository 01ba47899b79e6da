package kd.fi.gl.service;

import java.util.List;
import java.util.Map;

/**
 * 总账账簿服务
 */
public interface GLAccountBookService {

    /**
     * 账簿在该年度期间是否已结账
     * @param org 组织编码
     * @param bookType 账簿类型编码，空为主账簿
     * @param year 年度，如 2024
     * @param period 期间，如 3 或 12T
     */
    boolean isAccountBookClose(String org, String bookType, String year, String period);

    /**
     * @return 组织编码 -> 是否已结账
     */
    Map<String, Boolean> isAccountBookCloseBatch(List<String> orgs, String bookType, String year, String period);
}
