// Stand-in for the open API's data service: system parameters are system properties.
package kd.bos.openapi.common.spi;

public class OpenApiDataService {

    public String getSysParameter(String key, String defaultValue) {
        return System.getProperty(key, defaultValue);
    }
}
