// Stand-in for the finance base-data module's service registry: each service interface maps to
// its stand-in implementation, created once.
package kd.fi.bd.business;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.fi.bd.business.service.account.AccountQueryServiceImpl;
import kd.fi.bd.business.service.comassist.CommonAssistServiceImpl;
import kd.fi.bd.interfaces.service.IAccountQueryService;
import kd.fi.bd.interfaces.service.account.IAccountQueryFacadeService;
import kd.fi.bd.interfaces.service.comassist.ICommonAssistService;

public class BDGLServiceFactory {

    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    static {
        AccountQueryServiceImpl accountQueryService = new AccountQueryServiceImpl();
        SERVICES.put(IAccountQueryService.class, accountQueryService);
        SERVICES.put(IAccountQueryFacadeService.class, accountQueryService);
        SERVICES.put(ICommonAssistService.class, new CommonAssistServiceImpl());
    }

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> serviceClass) {
        T service = (T) SERVICES.get(serviceClass);
        if (service == null) {
            throw new IllegalArgumentException("No base-data service registered for " + serviceClass.getName());
        }
        return service;
    }
}
