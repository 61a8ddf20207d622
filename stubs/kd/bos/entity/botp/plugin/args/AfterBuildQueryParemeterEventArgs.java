// Stand-in for the host platform: the filters of the source query.
package kd.bos.entity.botp.plugin.args;

import java.util.List;

import kd.bos.orm.query.QFilter;

public class AfterBuildQueryParemeterEventArgs {

    private final List<QFilter> qFilters;

    public AfterBuildQueryParemeterEventArgs(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }
}
