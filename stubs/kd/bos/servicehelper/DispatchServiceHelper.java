// Stand-in for the host platform: calls a method by name on the service object registered for a service name.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DispatchServiceHelper {

    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    /** Registers the service object that answers for a service name; the host's part calls it. */
    public static void register(String serviceName, Object service) {
        SERVICES.put(serviceName, service);
    }

    /**
     * appId and cloudId are ignored here and the service is found by its name alone, unlike the
     * platform, which routes by cloud and app.
     */
    public static Object invokeBizService(String appId, String cloudId, String serviceName, String methodName,
                                          Object... params) throws Exception {
        Object service = SERVICES.get(serviceName);
        if (service == null) {
            throw new IllegalStateException("No service registered: " + serviceName);
        }
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == params.length) {
                try {
                    return method.invoke(service, params);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
                }
            }
        }
        throw new NoSuchMethodException(serviceName + "." + methodName);
    }
}
