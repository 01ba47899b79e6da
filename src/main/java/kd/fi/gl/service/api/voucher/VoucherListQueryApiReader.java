/*
 * Gives VoucherListQueryApi a typed front onto VoucherListQueryService, which is reached by
 * reflection. Each public method forwards the one stored VoucherListQueryParam to the service
 * method of the same purpose.
 */
package kd.fi.gl.service.api.voucher;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.fi.gl.util.voucher.VoucherListQueryParam;

public class VoucherListQueryApiReader {

	private final VoucherListQueryParam queryParam;

	VoucherListQueryApiReader(VoucherListQueryParam queryParam) {
		this.queryParam = queryParam;
	}

	public int getBillDataCount() {
		return invoke("getBillDataCount", queryParam);
	}
	
	public int getRealCount() {
		return invoke("getRealCount", queryParam);
	}

	public List<Map<String, Object>> fetchBatchData() {
		return invoke("getData", queryParam);
	}

	/**
	 * Loads the class by name and creates a fresh instance on every call. It invokes the first
	 * public method whose name matches and returns null if none does. Any failure is wrapped in a
	 * KDBizException with code VoucherListQueryService_001.
	 */
	private static <T> T invoke(String methodName, Object... params) {
		T result = null;
		try {
			Class<?> clazz = Class.forName("kd.fi.gl.formplugin.voucher.service.VoucherListQueryService");
			Object obj = clazz.newInstance();
			Method[] methods = clazz.getMethods();
			for (Method method : methods) {
				if (Objects.equals(method.getName(), methodName)) {
					result = (T) method.invoke(obj, params);
					break;
				}
			}
		} catch (Exception e) {
			throw new KDBizException(e,
					new ErrorCode("VoucherListQueryService_001", "VoucherListQueryService invoke failed."));
		}
		return result;
	}

}
