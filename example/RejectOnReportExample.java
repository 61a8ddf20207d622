/*
 * Runs RejectOnReportPagePlugin as the approval page host would and prints what it does to the
 * page. A budget model with both reject switches on and an approval bill with three report rows
 * are saved, and their ids go into the page cache under EPM_APPROVEBILL_KEY and EPM_MODEL_KEY. The
 * helpers change fields, click labels, close child pages and submit, all on the shared static
 * VIEW, PARENT and PLUGIN. Every step depends on the state left by the one before, so the steps
 * must run in the order main gives.
 */
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import epm.eb.WorkFlowBizService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.fi.eb.RejectOnReportPagePlugin;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.workflow.taskcenter.plugin.validate.BeforeSubmitCustomEventArgs;

/** Does the approval page host's part for RejectOnReportPagePlugin and prints what the plug-in did. */
public class RejectOnReportExample {

    /**
     * VIEW's parent page; the child page writes its reject info into this page's cache under
     * saveRejectInfo, and the last line prints it after beforeClosed.
     */
    private static final FormView PARENT = new FormView(null);
    private static final FormView VIEW = new FormView(PARENT);
    private static final RejectOnReportPagePlugin PLUGIN = new RejectOnReportPagePlugin();

    public static void main(String[] args) {
        // The budget application's data: model 5, both switches on; approval bill 7, three reports.
        DispatchServiceHelper.register("WorkFlowBizService", new WorkFlowBizService());
        DynamicObject bill = object("eb_approvebill", "id", 7L);
        // Later steps set rejected, process and dealt on these same row objects.
        List<DynamicObject> reports = bill.getDynamicObjectCollection("reportentry");
        for (int i = 1; i <= 3; i++) {
            reports.add(object("eb_approvebill_reportentry", "report", "RPT-" + i));
        }
        BusinessDataServiceHelper.save(object("eb_model", "id", 5L, "rejectopinion", true, "rejectonreport", true), bill);

        // The approval page opens.
        VIEW.addPlugin(PLUGIN);
        // The ids are cached as text, as the host passes them.
        VIEW.getPageCache().put("EPM_APPROVEBILL_KEY", "7");
        VIEW.getPageCache().put("EPM_MODEL_KEY", "5");
        VIEW.getModel().setValue("msg_approval", new OrmLocaleValue("请补充依据"));
        // The next-node text, laid out as the page shows it.
        VIEW.getModel().setValue("textfield_nextnodevalue", "张三、李四、_and_UserTask2");
        GetEntityTypeEventArgs typeArgs = new GetEntityTypeEventArgs(EntityMetadataCache.getDataEntityType("wf_approvalpage"));
        // The entity type event comes before afterCreateNewData, as the host fires them.
        PLUGIN.getEntityType(typeArgs);
        PLUGIN.afterCreateNewData(new EventObject(VIEW));
        // Prints the radio group value and the four panels' visibility straight after opening.
        visibility("opened, mode " + VIEW.getModel().getValue("epm_radiogroup"));

        // The user acts.
        change("combo_decision", "reject");
        // Partial rejection; the label printed next shows the plug-in's text for the report
        // choice.
        change("epm_radiogroup", "part");
        System.out.println("report label: " + ((Label) VIEW.getControl("epm_label_report")).getText());
        // The child page marks the first two reports rejected before it closes.
        closeChild("epm_label_report", () -> {
            reports.get(0).set("rejected", true);
            reports.get(1).set("rejected", true);
        });
        submit("reject");
        // Whole rejection; the child page leaves a JSON opinion per report in the parent's cache.
        change("epm_radiogroup", "all");
        closeChild("epm_label_report_opinion", () -> PARENT.getPageCache().putBigObject("saveRejectInfo",
            SerializationUtils.toJsonString(Collections.singletonMap("rejectopinion", "{\"RPT-1\":\"偏高\",\"RPT-2\":\"缺附件\"}"))));
        submit("reject");
        // Lists each eb_rejectopinion saved for the submit, with its bill, reject info and node.
        for (DynamicObject saved : BusinessDataServiceHelper.load("eb_rejectopinion", "", new QFilter[0])) {
            System.out.println("  service got: bill " + saved.get("approvebill") + ", " + saved.get("rejectinfo") + ", " + saved.get("node"));
        }
        // Meanwhile a process on RPT-3 starts and is not yet dealt with.
        reports.get(2).set("process", "RPT-3 process");
        reports.get(2).set("dealt", false);
        // Submits an approval while RPT-3 has a process that is not yet dealt with.
        submit("approve");
        // Closing the page; the print that follows shows what remains in the parent's cache.
        PLUGIN.beforeClosed(new BeforeClosedEvent());
        System.out.println("closed, parent's saveRejectInfo: " + PARENT.getPageCache().getBigObject("saveRejectInfo"));
    }

    /**
     * Sets fields from alternating name and value arguments, like obj in the conversion example.
     */
    private static DynamicObject object(String type, Object... pairs) {
        DynamicObject object = new DynamicObject(EntityMetadataCache.getDataEntityType(type));
        for (int i = 0; i < pairs.length; i += 2) {
            object.set((String) pairs[i], pairs[i + 1]);
        }
        return object;
    }

    private static void change(String key, Object value) {
        // The model value is set first, so the plug-in reads the new value when it handles the
        // event; the property carries only the key as its name.
        VIEW.getModel().setValue(key, value);
        DynamicProperty property = new DynamicProperty();
        property.setName(key);
        PLUGIN.propertyChanged(new PropertyChangedArgs(property, value));
        visibility(key + " = " + value);
    }

    /** A click on the label; the child page does its part and closes with data. */
    private static void closeChild(String label, Runnable child) {
        // The click makes the plug-in show a form, which getShownForm then returns.
        VIEW.getControl(label).click();
        FormShowParameter form = VIEW.getShownForm();
        System.out.println("click " + label + ": shows " + form.getFormId() + " " + form.getOpenStyle().getShowType() + " "
            + form.getCaption() + ", callback " + form.getCloseCallBack().getActionId() + ", " + form.getCustomParams());
        child.run();
        // The callback carries the shown form's own action id, so the plug-in can tell which child
        // closed; "ok" is the returned data.
        PLUGIN.closedCallBack(new ClosedCallBackEvent(form.getCloseCallBack().getActionId(), "ok"));
        System.out.println("child closed: " + ((Label) VIEW.getControl(label)).getText());
    }

    private static void submit(String auditType) {
        // Counts the tips first so that only those added by this submit are printed.
        int tips = VIEW.getTips().size();
        // The plug-in reads auditType from the map and may cancel the submit through these args.
        BeforeSubmitCustomEventArgs args = new BeforeSubmitCustomEventArgs(Collections.singletonMap("auditType", auditType));
        PLUGIN.customEvent(args);
        System.out.println("submit " + auditType + ": cancel " + args.isCancel() + ", tips " + VIEW.getTips().subList(tips, VIEW.getTips().size()));
    }

    private static void visibility(String step) {
        System.out.println(step + ": visible " + Arrays.stream(new String[] {"customeparamflexpanel", "epm_flex_radiogroup",
            "epm_flex_report_opinion", "epm_flex_report"}).map(k -> k + " " + VIEW.isVisible(k)).collect(Collectors.joining(", ")));
    }
}
