// Stand-in for the host platform: application parameters that the host's part sets, by app, org and key.
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.param.AppParam;

public class SystemParamServiceHelper {

    private static final Map<String, Object> PARAMS = new HashMap<>();

    public static void setAppParameter(String appId, Long orgId, String key, Object value) {
        PARAMS.put(appId + "/" + orgId + "/" + key, value);
    }

    public static Object loadAppParameterFromCache(AppParam appParam, String key) {
        return PARAMS.get(appParam.getAppId() + "/" + appParam.getOrgId() + "/" + key);
    }
}
