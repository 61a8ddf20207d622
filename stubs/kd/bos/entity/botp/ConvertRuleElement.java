// Stand-in for the host platform: a conversion rule, here only its grouping policy.
package kd.bos.entity.botp;

public class ConvertRuleElement {

    private final GroupByPolicy groupByPolicy = new GroupByPolicy();

    public GroupByPolicy getGroupByPolicy() {
        return groupByPolicy;
    }
}
