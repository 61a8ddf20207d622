// Small working replacement of the budget application's workflow service, reached through
// DispatchServiceHelper. Its data lives in the in-memory store: eb_model (rejectopinion, rejectonreport),
// eb_approvebill with its reportentry rows (report, rejected, process, dealt), and the eb_rejectopinion
// records that saveRejectOpinions writes.
package epm.eb;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class WorkFlowBizService {

    public boolean isOpenRejectOpinion(Long modelId) {
        DynamicObject model = BusinessDataServiceHelper.loadSingleFromCache(modelId, "eb_model", "rejectopinion");
        return model != null && model.getBoolean("rejectopinion");
    }

    public boolean isOpenRejectOnReport(Long modelId) {
        DynamicObject model = BusinessDataServiceHelper.loadSingleFromCache(modelId, "eb_model", "rejectonreport");
        return model != null && model.getBoolean("rejectonreport");
    }

    public int countRejectRptIds(Long approveBillId) {
        return (int) reports(approveBillId).stream().filter(row -> row.getBoolean("rejected")).count();
    }

    /** The processes of the bill's reports that are not dealt with yet. */
    public Set<String> getNotDealProcesses(Long approveBillId, String auditType) {
        Set<String> processes = new LinkedHashSet<>();
        reports(approveBillId).stream().filter(row -> row.getString("process") != null && !row.getBoolean("dealt"))
            .forEach(row -> processes.add(row.getString("process")));
        return processes;
    }

    public void saveRejectOpinions(Long approveBillId, String saveRejectInfo, String nodeValue) {
        DynamicObject opinion = new DynamicObject(EntityMetadataCache.getDataEntityType("eb_rejectopinion"));
        opinion.set("approvebill", approveBillId);
        opinion.set("rejectinfo", saveRejectInfo);
        opinion.set("node", nodeValue);
        BusinessDataServiceHelper.save(opinion);
    }

    private DynamicObjectCollection reports(Long approveBillId) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        Arrays.stream(BusinessDataServiceHelper.load("eb_approvebill", "reportentry",
            new QFilter("id", "=", approveBillId).toArray())).forEach(bill -> rows.addAll(bill.getDynamicObjectCollection("reportentry")));
        return rows;
    }
}
