// Stand-in for the host platform: names an application's parameters for an org.
package kd.bos.entity.param;

public class AppParam {

    private final String appId;
    private final Long orgId;

    public AppParam(String appId, Long orgId) {
        this.appId = appId;
        this.orgId = orgId;
    }

    public String getAppId() {
        return appId;
    }

    public Long getOrgId() {
        return orgId;
    }

    /** Parameters are kept by app, org and key only, so the org view is not kept. */
    public void setViewType(String viewType) {
    }
}
