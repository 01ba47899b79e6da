/*
 * Implements the voucher operations API on the gl_voucher entity. Add and update first pass the
 * request data through VoucherAPISavePlugin.preHandleRequestData, which is looked up by
 * reflection. Add then saves through the web API save helper. Update delegates to
 * VoucherUpdateService using a stored API configuration set to partial update. Submit, audit,
 * post, check, uncheck and antipost all go through executeOp. executeOp collects voucher ids from
 * every list in the body and runs the named operation on them.
 */
package kd.fi.gl.service.api.voucher;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.open.v3.common.http.RestApiResponse;
import kd.bos.open.v3.core.util.OperationHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.gl.service.api.RestFullApiUtil;
import kd.fi.gl.service.voucher.VoucherOpApiService;
import kd.fi.gl.util.DateUtils;

public class VoucherOpApiServiceImpl implements VoucherOpApiService {

	@Override
	public Map<String, Object> addVoucher(Map<String, Object> params, Object requestBody) {
		// Only null is rejected here; the cast on the next line expects the body to be a list of
		// voucher maps.
		validateParams(requestBody);
		List<Map<String, Object>> requestBodyList = (List<Map<String, Object>>) requestBody;
		// Preprocessing receives the same list that is saved next, so any in-place changes it
		// makes are what gets saved.
		prepareCommonassist("preHandleRequestData", requestBodyList);
		OperationResult operationResult =
				OperationHelper.executeSaveByWebApi("gl", "gl_voucher", requestBodyList,
						buildOpParameter(params), true);
		OperationHelper.check(operationResult);
		Map<String, Object> result = new HashMap<>(2);
		result.put("create_time", new Date());
		// Returns the primary keys of the vouchers that saved, next to the time this response was
		// built.
		result.put("id", operationResult.getSuccessPkIds());
		return result;
	}

	@Override
	public Map<String, Object> updateVoucher(Map<String, Object> pathParams, Map<String, Object> params,
			Map<String, Object> requestBody) {
		validateParams(requestBody);
		Map<String, Object> bodyMap = requestBody;
		List<Map<String, Object>> requestBodyList = new ArrayList<>(1);
		// The list holds the same map object as requestBody, so changes made by preprocessing are
		// also visible to the update call below.
		requestBodyList.add(bodyMap);
		// This writes into the caller's params map and copies the body's id into the parameters
		// that VoucherUpdateService receives.
		params.put("id", requestBody.get("id"));
		prepareCommonassist("preHandleRequestData", requestBodyList);
		DynamicObject apiConfigData =
				RestFullApiUtil.getApiDynamicObject("RGL000004", "83bfebc8000017ac");
		// The configuration object is changed in memory only to select the partial-update
		// operation before the service is built from it.
		apiConfigData.set("operation_number", "part_update");
		VoucherUpdateService voucherUpdateService = new VoucherUpdateService(apiConfigData);
		RestApiResponse<Object> response =
				voucherUpdateService.innerHandle(params, new HashMap<>(1), requestBody,
						new HashMap<>(1));
		return (Map<String, Object>) response.getBody();
	}

	@Override
	public Map<String, Object> submitVoucher(Map<String, Object> requestBody) {
		validateParams(requestBody);
		// Each of these entry points differs only in the operation key passed to executeOp:
		// submit, audit, post, vouchercheck, voucheruncheck or antipost.
		return executeOp(requestBody, "submit");
	}

	@Override
	public Map<String, Object> auditVoucher(Map<String, Object> requestBody) {
		validateParams(requestBody);
		return executeOp(requestBody, "audit");
	}

	@Override
	public Map<String, Object> postVoucher(Map<String, Object> requestBody) {
		validateParams(requestBody);
		return executeOp(requestBody, "post");
	}

	@Override
	public Map<String, Object> checkVoucher(Map<String, Object> requestBody) {
		validateParams(requestBody);
		return executeOp(requestBody, "vouchercheck");
	}

	@Override
	public Map<String, Object> uncheckVoucher(Map<String, Object> requestBody) {
		validateParams(requestBody);
		return executeOp(requestBody, "voucheruncheck");
	}

	@Override
	public Map<String, Object> antiPostVoucher(Map<String, Object> requestBody) {
		validateParams(requestBody);
		return executeOp(requestBody, "antipost");
	}

	private void validateParams(Object requestBody) {
		if (requestBody == null) {
			throw new KDBizException("requestBody is null.");
		}
	}

	/**
	 * Uses the same reflective lookup as the list reader: a new instance, then the first public
	 * method with the given name. It returns null when no name matches, and every failure becomes
	 * a KDBizException with a fixed message.
	 */
	private static Object prepareCommonassist(String methodName, Object... params) {
		Object result = null;
		try {
			Class<?> clazz = Class.forName("kd.fi.gl.formplugin.voucher.VoucherAPISavePlugin");
			Object obj = clazz.newInstance();
			Method[] methods = clazz.getMethods();
			for (Method method : methods) {
				if (Objects.equals(method.getName(), methodName)) {
					result = method.invoke(obj, params);
					break;
				}
			}
		} catch (Exception e) {
			throw new KDBizException("VoucherAPISavePlugin invoke failed.");
		}
		return result;
	}

	/**
	 * Stringifies every parameter value and maps null to an empty string, so {a: 1, b: null}
	 * becomes {a: "1", b: ""}.
	 */
	private Map<String, String> buildOpParameter(Map<String, Object> params) {
		Map<String, String> opParameters = new HashMap<>(1);
		for (Map.Entry<String, Object> param : params.entrySet()) {
			Object value = param.getValue();
			opParameters.put(param.getKey(), value == null ? "" : value.toString());
		}
		return opParameters;
	}

	/**
	 * Keys are ignored: every List value is merged and non-list values are skipped. For example,
	 * {ids: [1, 2], more: [2, 3], flag: "x"} gives {1, 2, 3}. The element type is not checked
	 * here.
	 */
	protected Set<Long> parseVoucherIds(Map<String, Object> requestBody) {
		// 从请求的requestBody参数中提取出voucherIds
		Set<Long> result = new HashSet<>(requestBody.size());
		for (Map.Entry<String, Object> entry : requestBody.entrySet()) {
			if (entry.getValue() instanceof List) {
				result.addAll((List<Long>) entry.getValue());
			}
		}
		return result;
	}

	Map<String, Object> executeOp(Map<String, Object> requestBody, String operationKey) {
		Map<String, Object> result = new HashMap<>(2);
		result.put("create_time", new Date());
		result.put("modifytime", DateUtils.formatString(new Date(), "yyyy-MM-dd HH:mm:ss"));
		Set<Long> voucherIds = parseVoucherIds(requestBody);
		// When no ids are found, no operation runs and the result holds only the two timestamps,
		// without an id entry.
		if (!CollectionUtils.isEmpty(voucherIds)) {
			OperateOption operateOption = OperateOption.create();
			OperationResult opResult = OperationServiceHelper.executeOperate(operationKey, "gl_voucher",
					voucherIds.toArray(), operateOption);
			OperationHelper.check(opResult);
			result.put("id", opResult.getSuccessPkIds());
		}
		return result;
	}

}
