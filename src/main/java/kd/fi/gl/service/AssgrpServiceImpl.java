/*
 * Hands assist group ids straight to FlexUtils, which maps each id to its values; no logic of its
 * own.
 */
package kd.fi.gl.service;

import java.util.Collection;
import java.util.Map;

import kd.fi.gl.util.FlexUtils;

/**
 * @see AssgrpService
 */
public class AssgrpServiceImpl implements AssgrpService {
	/**
	 * @see AssgrpService#parseAssgrp(Collection)
	 */
	@Override
	public Map<Long, Map<String, Object>> parseAssgrp(Collection<Long> assgrpIds) {
		return FlexUtils.assgrpIdsToValue(assgrpIds);
	}
}
