/*
 * Loads every common assist record and returns each one as a map with two keys, commonAssistNumber
 * and commonAssistName, in list order.
 */
package kd.fi.gl.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.fi.bd.business.dao.BaseDataCommonDAO;
import kd.fi.bd.business.vo.comassist.CommonAssistProperty;

/**
 * @see CommonAssistService
 */
public class CommonAssistServiceImpl implements CommonAssistService {
	/**
	 * @see CommonAssistService#getCommonAssist()
	 */
	@Override
	public List<Map<String, Object>> getCommonAssist() {
		// The empty filter array puts no condition on the query, so every record is loaded.
		List<CommonAssistProperty> properties = BaseDataCommonDAO.load("bd_comassist", CommonAssistProperty.class, new QFilter[] {}, "id", -1);
		return properties.stream().map(property -> {
			Map<String, Object> map = new HashMap<>(8);
			map.put("commonAssistNumber", property.getNumber());
			map.put("commonAssistName", property.getName());
			return map;
		}).collect(Collectors.toList());
	}
	
}
