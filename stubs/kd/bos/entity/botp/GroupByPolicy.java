// Stand-in for the host platform: how a conversion rule groups source rows.
package kd.bos.entity.botp;

public class GroupByPolicy {

    private GroupByMode groupByMode = GroupByMode.NotMerge;
    /** Whether source entry rows are merged into one target row. */
    private boolean mergeEntry;

    public GroupByMode getGroupByMode() {
        return groupByMode;
    }

    public void setGroupByMode(GroupByMode groupByMode) {
        this.groupByMode = groupByMode;
    }

    public boolean isMergeEntry() {
        return mergeEntry;
    }

    public void setMergeEntry(boolean mergeEntry) {
        this.mergeEntry = mergeEntry;
    }
}
