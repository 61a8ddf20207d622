/*
 * Drives the approval-page plugin through the host's calls on an in-memory form and data store,
 * checking what it shows, opens and saves. Before each test, open() gives the child view a parent,
 * registers the workflow service, seeds the page cache with bill 7 and model 5, and fills the
 * approval message and next-node fields. It then calls getEntityType and afterCreateNewData in the
 * host's order. Tests then feed propertyChanged through change(), click labels to open the confirm
 * form, return through closedCallBack, submit through customEvent and close through beforeClosed.
 * Saved models, bills and opinions share the static BusinessDataServiceHelper store, which open()
 * clears.
 */
package kd.bos.ext.fi.eb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import epm.eb.WorkFlowBizService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.RadioGroupEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.workflow.taskcenter.plugin.validate.BeforeSubmitCustomEventArgs;

class RejectOnReportPagePluginTest {

    /**
     * Next-node text; it is expected verbatim as the node of a saved opinion, and rewritten as the
     * rejectNode parameter with the part after "_and_" moved ahead of a '#' and the names joined
     * by underscores.
     */
    private static final String NODE = "张三、李四、_and_UserTask2";
    private static final String MODE = "epm_radiogroup";
    private static final String REPORT = "epm_label_report";
    private static final String OPINION = "epm_label_report_opinion";

    /**
     * Reject info saved by the confirm form sits under saveRejectInfo in this parent's page cache,
     * which the plugin reads on close and clears in beforeClosed.
     */
    private final FormView parent = new FormView(null);
    private final FormView view = new FormView(parent);
    private final RejectOnReportPagePlugin plugin = new RejectOnReportPagePlugin();
    /**
     * getEntityType must put a new type into typeArgs and leave this one untouched.
     */
    private final MainEntityType pageType = new MainEntityType("wf_approvalpage");
    private final GetEntityTypeEventArgs typeArgs = new GetEntityTypeEventArgs(pageType);

    /** Opens the approval page of bill 7 of model 5, as the host does. */
    @BeforeEach
    void open() {
        // The store is static, so without clearing, bills and opinions saved by one test would
        // still be pending or counted in the next.
        BusinessDataServiceHelper.clear();
        DispatchServiceHelper.register("WorkFlowBizService", new WorkFlowBizService());
        view.addPlugin(plugin);
        // Ids are cached as strings; the plugin is expected to hand them on as longs (7L as
        // approvebill, 5L as modelId).
        view.getPageCache().put("EPM_APPROVEBILL_KEY", "7");
        view.getPageCache().put("EPM_MODEL_KEY", "5");
        view.getModel().setValue("msg_approval", new OrmLocaleValue("请补充依据"));
        view.getModel().setValue("textfield_nextnodevalue", NODE);
        // getEntityType must run before afterCreateNewData, which sets the mode value on the combo
        // the first call adds.
        plugin.getEntityType(typeArgs);
        plugin.afterCreateNewData(new EventObject(view));
    }

    @Test
    void getEntityTypeAddsNotStoredModeComboToAClone() {
        // The combo must live on a clone, must not be stored (dbIgnore), and must offer "all"
        // before "part".
        ComboProp mode = (ComboProp) typeArgs.getNewEntityType().getProperty(MODE);
        assertNotSame(pageType, typeArgs.getNewEntityType());
        assertNull(pageType.getProperty(MODE));
        assertTrue(mode.isDbIgnore());
        assertEquals(Arrays.asList("all", "part"), mode.getComboItems().stream().map(ValueMapItem::getValue).collect(Collectors.toList()));
    }

    @Test
    @SuppressWarnings("unchecked")
    void afterCreateNewDataSetsAllHidesReportPanelsAddsPanelsAndControlsAreHandedOut() {
        assertEquals("all", view.getModel().getValue(MODE));
        assertEquals(Arrays.asList(false, false, false), visible("epm_flex_report", "epm_flex_report_opinion", "flexpanelap6"));
        // Renders each added panel as key[item keys]; the radio panel holds the group and its two
        // options.
        List<String> panels = ((Container) view.getControl("customeparamflexpanel")).getControls().stream()
            .map(p -> p.get("key") + ((List<Map<String, Object>>) p.get("items")).stream().map(i -> i.get("key")).collect(Collectors.toList()).toString())
            .collect(Collectors.toList());
        assertEquals(Arrays.asList("epm_flex_reject_type[epm_label_reject_type]", "epm_flex_radiogroup[epm_radiogroup, all, part]",
            "epm_flex_report_opinion[epm_label_report_opinion]", "epm_flex_report[epm_label_report]"), panels);
        assertEquals(MODE, ((RadioGroupEdit) view.getControl(MODE)).getKey());
        // Clicking each returned label must show a new form, proving the plugin wires the controls
        // it hands out.
        for (String key : new String[] {REPORT, OPINION}) {
            FormShowParameter before = view.getShownForm();
            Label label = (Label) view.getControl(key);
            assertEquals(key, label.getKey());
            label.click();
            assertNotSame(before, view.getShownForm());
        }
    }

    @Test
    void propertyChangedShowsPanelsBySwitchesAndReportCountByMode() {
        // Opinion switch on, report switch off, and no rejected rows, so the count starts at zero.
        DynamicObject model = object("eb_model", "id", 5L, "rejectopinion", true, "rejectonreport", false);
        BusinessDataServiceHelper.save(model);
        List<DynamicObject> reports = bill(row(false, null, false), row(false, null, false));
        change("combo_decision", "reject");
        // With report rejection off, the reject-type label and mode radio panel are expected to
        // stay hidden while the opinion panel follows its switch.
        assertEquals(Arrays.asList(true, true, false, false),
            visible("customeparamflexpanel", "epm_flex_report_opinion", "epm_label_reject_type", "epm_flex_radiogroup"));
        change(MODE, "part");
        // Part mode swaps the opinion panel for the report panel; with no rejected rows the label
        // shows the selection prompt.
        assertEquals(Arrays.asList(true, false), visible("epm_flex_report", "epm_flex_report_opinion"));
        assertEquals("请选择报表", text(REPORT));
        // The row is changed in place in the stored bill, so the service's recount on the next
        // mode change sees one rejected report.
        reports.get(1).set("rejected", true);
        change(MODE, "part");
        assertEquals("已驳回1张报表", text(REPORT));
        // The switch cached at the reject decision, not the service's answer now, restores the opinion panel.
        model.set("rejectopinion", false);
        change(MODE, "all");
        // Back in all mode the report panel hides again.
        assertEquals(Arrays.asList(false, true), visible("epm_flex_report", "epm_flex_report_opinion"));
        change("combo_decision", "approve");
        assertFalse(view.isVisible("customeparamflexpanel"));
    }

    @Test
    void clickOpensConfirmFormModallyWithItsParametersAndCallback() {
        view.getControl(REPORT).click();
        FormShowParameter report = view.getShownForm();
        view.getControl(OPINION).click();
        FormShowParameter opinion = view.getShownForm();
        // Both forms share the params() values; only the default alternative and the controls
        // hidden for it differ, "3" for reports and "0" for opinions.
        assertEquals(params("3", "{\"3\":[\"btn_reject\",\"mustreject\"]}"), report.getCustomParams());
        assertEquals(params("0", "{\"0\":[\"rejectnode\",\"status\",\"tip\",\"btn_reject\"]}"), opinion.getCustomParams());
        for (FormShowParameter form : Arrays.asList(report, opinion)) {
            assertEquals("eb_approveopconfirm", form.getFormId());
            assertEquals(ShowType.Modal, form.getOpenStyle().getShowType());
        }
        // Distinct action ids are what let closedCallBack tell the two forms apart.
        assertNotEquals(report.getCloseCallBack().getActionId(), opinion.getCloseCallBack().getActionId());
    }

    @Test
    void closedCallBackShowsRejectedReportsOrSavedOpinionsByCallback() {
        // Two of three rows are rejected and three opinions are cached, so the two labels must
        // show different counts.
        bill(row(true, null, false), row(true, null, false), row(false, null, false));
        parent.getPageCache().putBigObject("saveRejectInfo", rejectInfo("偏高", "缺附件", "重填"));
        view.getControl(REPORT).click();
        String reportCallback = view.getShownForm().getCloseCallBack().getActionId();
        view.getControl(OPINION).click();
        String opinionCallback = view.getShownForm().getCloseCallBack().getActionId();
        plugin.closedCallBack(new ClosedCallBackEvent(reportCallback, null));
        plugin.closedCallBack(new ClosedCallBackEvent(opinionCallback, null));
        // A null return value means the form was closed without confirming; neither label may
        // change.
        assertEquals(Arrays.asList(null, null), Arrays.asList(text(REPORT), text(OPINION)));
        plugin.closedCallBack(new ClosedCallBackEvent(reportCallback, "ok"));
        assertEquals(Arrays.asList("已驳回2张报表", null), Arrays.asList(text(REPORT), text(OPINION)));
        plugin.closedCallBack(new ClosedCallBackEvent(opinionCallback, "ok"));
        // The opinion count is the number of entries inside the cached rejectopinion map: RPT-0,
        // RPT-1 and RPT-2 give 3.
        assertEquals(Arrays.asList("已驳回2张报表", "已录入3条意见"), Arrays.asList(text(REPORT), text(OPINION)));
    }

    @Test
    void submitWithoutOrWithAnotherAuditTypeIsCancelled() {
        // A submit map with no auditType key, or any type other than approve or reject, is
        // cancelled.
        assertTrue(submit(null).isCancel());
        assertTrue(submit("save").isCancel());
    }

    @Test
    void rejectInPartModeIsCancelledWithThePrompt() {
        change(MODE, "part");
        // The part-mode check applies only to reject; no bill is stored here, so nothing is
        // pending for approve.
        assertFalse(submit("approve").isCancel());
        assertTrue(submit("reject").isCancel());
        assertEquals("请选择要驳回的报表。", view.getTip());
        assertEquals(0, savedOpinions().length);
    }

    @Test
    void submitWithProcessesNotDealtWithIsCancelledListingThem() {
        // P-2 is dealt with and drops out; P-3 is listed although its row isn't rejected, because
        // the service filters only on a set process that is not dealt with.
        bill(row(true, "P-1", false), row(true, "P-2", true), row(false, "P-3", false));
        assertTrue(submit("reject").isCancel());
        // Processes follow row order, each after "\r\n".
        assertEquals("审核失败，当前单据存在如下未处理完成的驳回报表: \r\nP-1\r\nP-3", view.getTip());
        assertEquals(0, savedOpinions().length);
    }

    @Test
    void submitWithAFailingServiceIsCancelledWithTheMessage() {
        // Registered after open(), so only the submit check meets the failure; the exception must
        // become a cancel with a fixed message, not escape.
        DispatchServiceHelper.register("WorkFlowBizService", new FailingService());
        assertTrue(submit("reject").isCancel());
        assertEquals("调用驳回校验服务失败，请联系管理员", view.getTip());
        assertEquals(0, savedOpinions().length);
    }

    @Test
    void submitsWithNothingPendingGoThroughAndRejectInAllModeSavesOpinions() {
        // The only process is dealt with, so nothing is pending for either decision.
        bill(row(true, "P-1", true));
        String info = rejectInfo("偏高");
        parent.getPageCache().putBigObject("saveRejectInfo", info);
        assertFalse(submit("approve").isCancel());
        assertEquals(0, savedOpinions().length);
        assertFalse(submit("reject").isCancel());
        DynamicObject[] saved = savedOpinions();
        assertEquals(1, saved.length);
        // The cached info string is saved as is, not parsed, together with the bill id and the raw
        // next-node text.
        assertEquals(Arrays.asList(7L, info, NODE), Arrays.asList(saved[0].get("approvebill"), saved[0].get("rejectinfo"), saved[0].get("node")));
        assertNull(view.getTip());
    }

    @Test
    void beforeClosedRemovesSavedRejectInfoFromParent() {
        parent.getPageCache().putBigObject("saveRejectInfo", rejectInfo("偏高"));
        plugin.beforeClosed(new BeforeClosedEvent());
        assertNull(parent.getPageCache().getBigObject("saveRejectInfo"));
    }

    /** The budget application's service, its check of pending processes failing. */
    public static class FailingService extends WorkFlowBizService {
        /**
         * Only the pending-process check fails; the inherited switch and count methods still read
         * the store.
         */
        @Override
        public Set<String> getNotDealProcesses(Long approveBillId, String auditType) {
            throw new IllegalStateException("eb service down");
        }
    }

    /**
     * Pairs alternate name and value; an odd count throws at pairs[i + 1].
     */
    private static DynamicObject object(String type, Object... pairs) {
        DynamicObject object = new DynamicObject(EntityMetadataCache.getDataEntityType(type));
        for (int i = 0; i < pairs.length; i += 2) {
            object.set((String) pairs[i], pairs[i + 1]);
        }
        return object;
    }

    /**
     * A null process is skipped by the pending-process check whatever dealt says.
     */
    private static DynamicObject row(boolean rejected, String process, boolean dealt) {
        return object("eb_approvebill_reportentry", "rejected", rejected, "process", process, "dealt", dealt);
    }

    /** Stores approval bill 7 with these report rows. */
    private static List<DynamicObject> bill(DynamicObject... rows) {
        DynamicObject bill = object("eb_approvebill", "id", 7L);
        bill.getDynamicObjectCollection("reportentry").addAll(Arrays.asList(rows));
        BusinessDataServiceHelper.save(bill);
        // Returns the stored bill's own row collection so a test can flip rows in place after
        // saving.
        return bill.getDynamicObjectCollection("reportentry");
    }

    /** What the child page saves in the parent's cache: one opinion per report. */
    private static String rejectInfo(String... opinions) {
        // Insertion order gives keys RPT-0, RPT-1 and so on in argument order.
        Map<String, String> byReport = new LinkedHashMap<>();
        for (int i = 0; i < opinions.length; i++) {
            byReport.put("RPT-" + i, opinions[i]);
        }
        // Doubly encoded: the report-to-opinion map becomes a JSON string, which is then the value
        // of rejectopinion in an outer JSON object.
        return SerializationUtils.toJsonString(Collections.singletonMap("rejectopinion", SerializationUtils.toJsonString(byReport)));
    }

    private static DynamicObject[] savedOpinions() {
        // An empty filter array is passed so every opinion the service saved in this test is
        // expected back.
        return BusinessDataServiceHelper.load("eb_rejectopinion", "approvebill,rejectinfo,node", new QFilter[0]);
    }

    private static Map<String, Object> params(String alternative, String alterRelateInvisible) {
        Map<String, Object> params = new HashMap<>();
        // Expected values: "[7]" from the cached bill id, the rewritten NODE as rejectNode, and
        // the msg_approval text as rejectOpinion.
        params.put("relateApproveBills", "[7]");
        params.put("defaultAlternative", alternative);
        params.put("invisible_object", "[\"auditpasspanel\",\"flexpanelap\",\"opinionpanel\"]");
        params.put("alterRelateInvisible", alterRelateInvisible);
        params.put("modelId", 5L);
        params.put("rejectNode", "UserTask2#张三_李四");
        params.put("rejectOpinion", "请补充依据");
        params.put("isFromAuditPage", "true");
        return params;
    }

    private void change(String key, Object value) {
        // The model value is set before the event, as the host does, so the plugin finds the new
        // value both in the model and in the event.
        view.getModel().setValue(key, value);
        DynamicProperty property = new DynamicProperty();
        property.setName(key);
        plugin.propertyChanged(new PropertyChangedArgs(property, value));
    }

    private BeforeSubmitCustomEventArgs submit(String auditType) {
        Map<String, Object> submitParams = new HashMap<>();
        // A null type leaves the key out entirely rather than mapping it to null.
        if (auditType != null) {
            submitParams.put("auditType", auditType);
        }
        BeforeSubmitCustomEventArgs args = new BeforeSubmitCustomEventArgs(submitParams);
        plugin.customEvent(args);
        return args;
    }

    private String text(String key) {
        return ((Label) view.getControl(key)).getText();
    }

    private List<Boolean> visible(String... keys) {
        return Arrays.stream(keys).map(view::isVisible).collect(Collectors.toList());
    }
}
