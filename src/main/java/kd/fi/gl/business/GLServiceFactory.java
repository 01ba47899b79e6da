/*
 * The module's own service registry: each service interface maps to its implementation, which is
 * created once on first use. The module's code asks by interface; the host asks by the interface's
 * simple name.
 */
package kd.fi.gl.business;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.fi.gl.business.service.cf.CashFlowOriginalCurrencyServiceImpl;
import kd.fi.gl.business.service.voucher.VoucherBizDateServiceImpl;
import kd.fi.gl.interfaces.service.cf.ICashFlowOriginalCurrencyService;
import kd.fi.gl.interfaces.service.voucher.IVoucherBizDateService;
import kd.fi.gl.service.AccountIdsByBalanceService;
import kd.fi.gl.service.AccountIdsByBalanceServiceImpl;
import kd.fi.gl.service.AcctService;
import kd.fi.gl.service.AcctServiceImpl;
import kd.fi.gl.service.AssgrpService;
import kd.fi.gl.service.AssgrpServiceImpl;
import kd.fi.gl.service.BalanceService;
import kd.fi.gl.service.CommonAssistService;
import kd.fi.gl.service.CommonAssistServiceImpl;
import kd.fi.gl.service.GLAccountBookService;
import kd.fi.gl.service.GLAccountBookServiceImpl;
import kd.fi.gl.service.GLSysParamQueryService;
import kd.fi.gl.service.GLSysParamQueryServiceImpl;
import kd.fi.gl.service.ReClassBalanceService;
import kd.fi.gl.service.ReClassBalanceServiceImpl;
import kd.fi.gl.service.VoucherIntegrationService;
import kd.fi.gl.service.VoucherIntegrationServiceImpl;
import kd.fi.gl.service.api.balance.BalanceQueryApiServiceImpl;
import kd.fi.gl.service.api.balance.BalanceQueryServiceImpl;
import kd.fi.gl.service.api.voucher.VoucherExportApiServiceImpl;
import kd.fi.gl.service.api.voucher.VoucherOpApiServiceImpl;
import kd.fi.gl.service.api.voucher.VoucherQueryApiServiceImpl;
import kd.fi.gl.service.balance.BalanceQueryApiService;
import kd.fi.gl.service.voucher.VoucherExportApiService;
import kd.fi.gl.service.voucher.VoucherOpApiService;
import kd.fi.gl.service.voucher.VoucherQueryApiService;
import kd.fi.gl.voucher.service.IVoucherSynRelationService;
import kd.fi.gl.voucher.service.VoucherSynRelationServiceImpl;

/**
 * 总账服务工厂
 */
public class GLServiceFactory {

    /**
     * Interface-to-implementation table, filled only in the static block. LinkedHashMap keeps
     * registration order, which is the order getService(String) scans when matching simple names.
     */
    private static final Map<Class<?>, Class<?>> SERVICE_IMPLS = new LinkedHashMap<>();

    /**
     * Created instances are keyed by the interface, not the implementation class, so each
     * interface gets its own instance. ConcurrentHashMap lets threads share the map without
     * outside locking.
     */
    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    static {
        // Each implementation needs an accessible no-argument constructor, because getService
        // creates it reflectively; a class without one fails only when it is first requested, with
        // IllegalStateException.
        SERVICE_IMPLS.put(AccountIdsByBalanceService.class, AccountIdsByBalanceServiceImpl.class);
        SERVICE_IMPLS.put(AcctService.class, AcctServiceImpl.class);
        SERVICE_IMPLS.put(AssgrpService.class, AssgrpServiceImpl.class);
        SERVICE_IMPLS.put(BalanceQueryApiService.class, BalanceQueryApiServiceImpl.class);
        SERVICE_IMPLS.put(BalanceService.class, BalanceQueryServiceImpl.class);
        SERVICE_IMPLS.put(CommonAssistService.class, CommonAssistServiceImpl.class);
        SERVICE_IMPLS.put(GLAccountBookService.class, GLAccountBookServiceImpl.class);
        SERVICE_IMPLS.put(GLSysParamQueryService.class, GLSysParamQueryServiceImpl.class);
        SERVICE_IMPLS.put(ReClassBalanceService.class, ReClassBalanceServiceImpl.class);
        SERVICE_IMPLS.put(ICashFlowOriginalCurrencyService.class, CashFlowOriginalCurrencyServiceImpl.class);
        SERVICE_IMPLS.put(IVoucherBizDateService.class, VoucherBizDateServiceImpl.class);
        SERVICE_IMPLS.put(IVoucherSynRelationService.class, VoucherSynRelationServiceImpl.class);
        SERVICE_IMPLS.put(VoucherIntegrationService.class, VoucherIntegrationServiceImpl.class);
        SERVICE_IMPLS.put(VoucherExportApiService.class, VoucherExportApiServiceImpl.class);
        SERVICE_IMPLS.put(VoucherOpApiService.class, VoucherOpApiServiceImpl.class);
        SERVICE_IMPLS.put(VoucherQueryApiService.class, VoucherQueryApiServiceImpl.class);
    }

    /**
     * 按接口取服务
     */
    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> serviceClass) {
        // Lookup uses the exact Class key, so asking with an implementation class or a
        // subinterface finds no entry.
        Class<?> implClass = SERVICE_IMPLS.get(serviceClass);
        if (implClass == null) {
            throw new IllegalArgumentException("No GL service registered for " + serviceClass.getName());
        }
        // computeIfAbsent on a ConcurrentHashMap runs the factory at most once per key, so
        // concurrent first calls get the same instance. The unchecked cast relies on each
        // registered implementation implementing its interface.
        return (T) SERVICES.computeIfAbsent(serviceClass, key -> {
            try {
                return implClass.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                // Covers a missing, inaccessible or throwing constructor; the exception leaves no
                // entry in SERVICES, so a later call tries to create the instance again.
                throw new IllegalStateException("Cannot create GL service " + implClass.getName(), e);
            }
        });
    }

    /**
     * 按接口简名取服务（供平台调用）
     */
    public static Object getService(String serviceName) {
        // Linear scan over registered interfaces where the first simple-name match wins, e.g.
        // "AcctService" returns the same instance as getService(AcctService.class).
        for (Class<?> serviceClass : SERVICE_IMPLS.keySet()) {
            if (serviceClass.getSimpleName().equals(serviceName)) {
                return getService(serviceClass);
            }
        }
        // Unlike AcctServiceFactory, an unknown name raises IllegalArgumentException instead of
        // returning null.
        throw new IllegalArgumentException("No GL service named " + serviceName);
    }
}
