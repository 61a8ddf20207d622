/*
 * Checks a conversion rule's grouping so that a push down which merges source entry rows is
 * refused.
 */
package kd.bos.ext.fi.plugin.ArApConvert.helper;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.exception.KDBizException;

public class BOTPHelper {

    /**
     * Whether the rule merges source entry rows into one target row.
     */
    public static boolean ruleEntryMergePush(ConvertRuleElement rule) {
        return rule.getGroupByPolicy().isMergeEntry();
    }

    /**
     * Refuses a rule that merges source entry rows, by its group-by mode or its entry merge.
     */
    public static void checkGroupByModeStrategy(ConvertRuleElement rule) {
        // A group-by mode with value 0 or entry merge switched on throws; any other rule passes.
        if (rule.getGroupByPolicy().getGroupByMode().getValue() == 0 || ruleEntryMergePush(rule)) {
            throw new KDBizException(ResManager.loadKDString("转换规则的源单分录行策略不支持“合并”，请修改转换规则后再下推。",
                "BOTPHelper_0", "bos-ext-fi"));
        }
    }
}
