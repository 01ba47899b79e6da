package kd.fi.gl.service;

import java.io.IOException;
import java.text.ParseException;

/**
 * 公式定义相关服务
 */
public interface AcctService {

    /**
     * 取总账报表公式的定义与目录
     * @return {"formula_def_list": 公式定义文本, "formula_catalog_list": 公式目录文本}
     */
    String getFormulaDef() throws ParseException, IOException;
}
