// Stand-in for the host platform: org views.
package kd.bos.servicehelper.org.model;

/**
 * The platform's enum has more views.
 */
public enum OrgViewTypeEnum {
    IS_ACCOUNTING("accounting");

    private final String viewType;

    OrgViewTypeEnum(String viewType) {
        this.viewType = viewType;
    }

    public String getViewType() {
        return viewType;
    }
}
