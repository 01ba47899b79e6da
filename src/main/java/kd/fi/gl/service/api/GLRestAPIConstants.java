package kd.fi.gl.service.api;

/**
 * 总账域REST API常量定义类
 * 包含应用ID和各API操作的编码
 */
public class GLRestAPIConstants {
    
    /**
     * 应用标识
     */
    public static final String APP_GL = "gl";
    
    /**
     * 应用ID
     */
    public static final String APPID = "83bfebc8000017ac";
    
    /**
     * 查询凭证列表API
     */
    public static final String QUERY_VOUCHER_LIST = "RGL000001";
    
    /**
     * 查询单张凭证API
     */
    public static final String QUERY_VOUCHER_DETAIL = "RGL000002";
    
    /**
     * 新增总账凭证API
     */
    public static final String ADD_VOUCHER = "RGL000003";
    
    /**
     * 修改总账凭证API
     */
    public static final String UPDATE_VOUCHER = "RGL000004";
    
    /**
     * 总账凭证的提交操作API
     */
    public static final String SUBMIT_VOUCHER = "RGL000005";
    
    /**
     * 总账凭证的审核操作API
     */
    public static final String AUDIT_VOUCHER = "RGL000006";
    
    /**
     * 凭证的记账操作API
     */
    public static final String POST_VOUCHER = "RGL000007";
    
    /**
     * 余额录入，往来核算的余额初始化API
     */
    public static final String ADD_CONTACT_BALANCE_INIT = "RGL000008";
    
    /**
     * 余额录入，科目余额的余额初始化API
     */
    public static final String UPDATE_ACCOUNT_BALANCE_INIT = "RGL000009";

    
    /**
     * 总账凭证的复核操作API
     */
    public static final String REVIEW_VOUCHER = "RGL000010";

    /**
     * 查询余额API
     */
    public static final String QUERY_BALANCE = "RGL000011";

    /**
     * 总账凭证的反审核操作API
     */
    public static final String UNAUDIT_VOUCHER = "RGL000012";

    /**
     * 总账凭证的反提交操作API
     */
    public static final String UNCHECK_VOUCHER = "RGL000013";

     /**
     * 总账凭证的反记账操作API
     */
    public static final String ANTIPOST_VOUCHER = "RGL000014";

    /**
     * 总账凭证的删除操作API
     */
    public static final String DELETE_VOUCHER = "RGL000015";

    /**
     * 科目余额初始化的删除API
     */
    public static final String DELETE_ACCOUNT_BALANCE_INIT = "RGL000016";
}
