/* Stand-in of the host platform: non-null while the host serves an open-API call. */
package kd.bos.openapi.service.context;

public class ServiceApiContext {

    private static ServiceApiContext context;

    public static ServiceApiContext getContext() {
        return context;
    }

    public static void setContext(ServiceApiContext context) {
        ServiceApiContext.context = context;
    }
}
