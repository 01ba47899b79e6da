// Stand-in for the open API's data-service factory.
package kd.bos.openapi.common.spi;

public class OpenApiDataServiceFactory {

    private static final OpenApiDataService SERVICE = new OpenApiDataService();

    public static OpenApiDataService getOpenApiDataService() {
        return SERVICE;
    }
}
