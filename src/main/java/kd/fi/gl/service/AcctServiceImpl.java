/*
 * Reads two formula JSON files from the classpath and returns their raw text as two string values
 * in one JSON object, under formula_def_list and formula_catalog_list. Each stream is closed in
 * its own finally block, so a failed read still releases it.
 */
package kd.fi.gl.service;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

import org.apache.commons.io.IOUtils;

/**
 * 公式定义相关服务实现类
 */
public class AcctServiceImpl implements AcctService {

	@Override
	public String getFormulaDef() throws ParseException, IOException {
		InputStream formula_def_list = null;
		String formula_def = "";
		InputStream formula_catalog_list = null;
		String formula_catalog = "";

		try {
			formula_def_list = this.getClass().getClassLoader().getResourceAsStream("resources/glformula/rpt_formulas_list.json");
			// A missing resource leaves the text empty instead of throwing.
			if (null != formula_def_list) {
				formula_def = IOUtils.toString(formula_def_list);
			}
		} finally {
			if (null != formula_def_list) {
				formula_def_list.close();
			}
		}

		try {
			formula_catalog_list = this.getClass().getClassLoader().getResourceAsStream("resources/glformula/rpt_formulas_catalog_list.json");
			if (null != formula_catalog_list) {
				formula_catalog = IOUtils.toString(formula_catalog_list);
			}
		} finally {
			if (null != formula_catalog_list) {
				formula_catalog_list.close();
			}
		}

		Map<String, String> configMap = new HashMap<>();
		// Both texts must be non-empty. If either file is missing or empty, the result is an empty
		// JSON object, never a partial one.
		if(StringUtils.isNotEmpty(formula_def) && StringUtils.isNotEmpty(formula_catalog)){
			configMap.put("formula_catalog_list", formula_catalog);
			configMap.put("formula_def_list", formula_def);
		}

		return JSONUtils.toString(configMap);
	}
}
