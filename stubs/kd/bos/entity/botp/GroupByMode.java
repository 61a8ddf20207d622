// Stand-in for the host platform: the group-by mode of a conversion rule; 0 merges source rows.
package kd.bos.entity.botp;

public enum GroupByMode {
    Merge(0), NotMerge(1);

    private final int value;

    GroupByMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
