package kd.fi.gl.service.voucher;

import java.util.Map;

/**
 * 凭证导出开放API
 */
public interface VoucherExportApiService {

    /**
     * 导出凭证为CSV临时文件
     * @return {datafile: {url, filename}}
     */
    Map<String, Object> exportVoucherCsv(Map<String, Object> patchParams, Map<String, Object> queryParams);
}
