/*
 * Adds a "reject by report" choice to a workflow approval page. The plugin clones the entity type
 * to add an unsaved field with the choices "all" and "part", builds the matching labels and radio
 * group at runtime inside the custom parameter panel, and supplies control instances when the
 * framework asks for those keys. When the overall decision contains "reject", a remote
 * WorkFlowBizService call decides which panels show. Clicking either label opens a modal confirm
 * form, and closing that form refreshes the label text. Before submit, the plugin checks the audit
 * type, the reject mode and any unfinished reject processes, then saves the reject info. State is
 * shared through page caches: the bill and model id keys, the isOpenRejectOpinion flag, and the
 * parent page's saveRejectInfo object.
 */
package kd.bos.ext.fi.eb;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.RadioGroupEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.entity.commonfield.RadioField;
import kd.bos.metadata.entity.commonfield.RadioGroupField;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;
import kd.bos.workflow.taskcenter.plugin.validate.BeforeSubmitCustomEventArgs;

/**
 * 新版工作流审批页面插件，支持按表驳回
 */
public class RejectOnReportPagePlugin extends AbstractWorkflowPlugin {
    private static final Log log = LogFactory.getLog(RejectOnReportPagePlugin.class);
    /**
     * 自定义审批参数区域的Flex面板，动态创建的控件添加到此面板中
     */
    private static final String CUSTOM_PARAM_FLEX_PANEL = "customeparamflexpanel";
    /**
     * Radio控件，单选按钮，用来选择全部报表驳回还是按表驳回
     */
    private static final String RADIO_GROUP = "epm_radiogroup";
    /**
     * Flex面板，驳回方式
     */
    private static final String FLEX_REJECT_TYPE = "epm_flex_reject_type";
    /**
     * 文本控件，驳回方式
     */
    private static final String LABEL_REJECT_TYPE = "epm_label_reject_type";
    /**
     * Flex面板，驳回方式单选按钮
     */
    private static final String FLEX_RADIO_GROUP = "epm_flex_radiogroup";
    /**
     * 文本控件，录入驳回意见
     */
    private static final String LABEL_REPORT_OPINION = "epm_label_report_opinion";
    /**
     * 文本控件，选择驳回的报表
     */
    private static final String LABEL_REPORT = "epm_label_report";
    /**
     * Flex面板，录入驳回意见
     */
    private static final String FLEX_REPORT_OPINION = "epm_flex_report_opinion";
    /**
     * Flex面板，按表驳回时展开，露出驳回的报表选择控件
     */
    private static final String FLEX_REPORT = "epm_flex_report";
    /**
     * Callback id for the report-selection form; closedCallBack matches on it to refresh the
     * rejected-report count shown on LABEL_REPORT.
     */
    private static final String REJECT_CALLBACK = "epm_reject_callback";
    /**
     * Callback id for the opinion-entry form; closedCallBack matches on it to count the opinions
     * kept in the parent page's saveRejectInfo.
     */
    private static final String OPINION_CALLBACK = "epm_opinion_callback";

    /**
     * Only delegates to the base class; the custom controls are built at runtime in
     * createFlexPanelAp instead.
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
    }

    /**
     * 克隆主实体类型，动态添加驳回方式单选字段（不存库）<p>
     *
     * @param e 参数事件参数：GetEntityTypeEventArgs
     */
    public void getEntityType(final GetEntityTypeEventArgs e) {
        try {
            // The field is added to a clone, so the original entity type is left unchanged; only
            // the copy handed back through setNewEntityType carries RADIO_GROUP.
            MainEntityType newEntityType = (MainEntityType) e.getOriginalEntityType().clone();
            ComboProp comboProp = new ComboProp();
            comboProp.setName(RADIO_GROUP);
            // The stored values "all" and "part" must match the RadioGroupField items in
            // createFlexPanelAp and the strings compared in propertyChanged and customEvent.
            List<ValueMapItem> items = new ArrayList<>(2);
            items.add(new ValueMapItem("", "all", new LocaleString(ResManager.loadKDString("全部报表驳回", "RejectOnReportPagePlugin_0", "bos-ext-fi", new Object[0]))));
            items.add(new ValueMapItem("", "part", new LocaleString(ResManager.loadKDString("按表驳回", "RejectOnReportPagePlugin_1", "bos-ext-fi", new Object[0]))));
            comboProp.setComboItems(items);
            // Ignored by the database, so the chosen reject mode lives only in the page model and
            // is never saved with the bill.
            comboProp.setDbIgnore(true);
            newEntityType.addProperty(comboProp);
            // 设置更新后的自定义实体
            e.setNewEntityType(newEntityType);
        } catch (CloneNotSupportedException ex) {
            // Clone failure is rethrown unchecked, so the page fails to load rather than running
            // without the reject-mode field.
            throw new RuntimeException(ex);
        }
    }

    /**
     * Pass-through override; default values for the custom field are set later in
     * afterCreateNewData.
     */
    @Override
    public void createNewData(final BizDataEventArgs e) {
        super.createNewData(e);
    }

    @Override
    public void beforeBindData(final EventObject e) {
        super.beforeBindData(e);
    }

    /**
     * 为动态创建的控件提供控件实例<p>
     *
     * @param e 参数事件参数：OnGetControlArgs
     */
    @Override
    public void onGetControl(final OnGetControlArgs e) {
        super.onGetControl(e);
        // These keys must match the ids and keys given in createFlexPanelAp; keys not matched here
        // are left to the base class.
        String key = e.getKey();
        if (LABEL_REPORT.equals(key)) {
            // 选择报表文本
            Label label = new Label();
            label.setKey(key);
            label.setView(this.getView());
            label.setModel(this.getModel());
            // Registering this plugin as the click listener is what routes label clicks into
            // click(); the label is also marked clickable in createFlexPanelAp.
            label.addClickListener(this);
            e.setControl(label);
        } else if (RADIO_GROUP.equals(key)) {
            // 单选按钮
            RadioGroupEdit radioGroupEdit = new RadioGroupEdit();
            radioGroupEdit.setKey(key);
            radioGroupEdit.setView(this.getView());
            radioGroupEdit.setModel(this.getModel());
            e.setControl(radioGroupEdit);
        } else if (LABEL_REPORT_OPINION.equals(key)) {
            // 录入驳回意见
            Label label = new Label();
            label.setKey(key);
            label.setView(this.getView());
            label.setModel(this.getModel());
            label.addClickListener(this);
            e.setControl(label);
        }
    }

    /**
     * 设置驳回方式默认值，隐藏报表相关面板并创建自定义控件<p>
     *
     * @param e 参数事件参数：EventObject
     */
    @Override
    public void afterCreateNewData(final EventObject e) {
        super.afterCreateNewData(e);

        // Starts in whole-report mode, matching the default value set on the RadioGroupField, so a
        // reject submitted without touching the radio is not blocked.
        getModel().setValue(RADIO_GROUP, "all");
        // The report and opinion panels stay hidden until a reject decision is picked;
        // propertyChanged turns them back on.
        this.getView().setVisible(false, FLEX_REPORT, FLEX_REPORT_OPINION, "flexpanelap6");
        this.getPageCache().put("isNewApprovePage", "true");
        // Builds the custom controls only after the model default is set, so the radio group binds
        // to a model that already holds "all".
        createFlexPanelAp();
        log.info("RejectOnReportPagePlugin#afterCreateNewData executed");
    }

    /**
     * 描述：监听指定控件的click事件<p>
     * @param evt 参数事件参数：EventObject 监听事件
     *      <br/>
     * 说明：新版工作流审批页，按表驳回 <br/>
     *      <p><br/>
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Only the two clickable labels lead to a form; clicks from any other control fall through
        // to the base handling.
        String key = ((Control) evt.getSource()).getKey();

        if (LABEL_REPORT.equals(key)) {
            Map<String, Object> customMap = new HashMap<>(16);
            // 关联的审批单据id
            customMap.put("relateApproveBills", SerializationUtils.toJsonString(Collections.singletonList(getApproveBillId())));
            // The alternative "3" is also the key of alterRelateInvisibleMap below, so the child
            // form hides btn_reject and mustreject while showing that alternative.
            customMap.put("defaultAlternative", "3");
            List<String> invisibleObjects = new ArrayList<>(4);
            invisibleObjects.add("auditpasspanel");
            // These panels are hidden in the child form in both branches; only the per-alternative
            // list differs.
            invisibleObjects.add("flexpanelap");
            invisibleObjects.add("opinionpanel");
            Map<String, List<String>> alterRelateInvisibleMap = new HashMap<>(1);
            List<String> reportObjects = new ArrayList<>(16);
            reportObjects.add("btn_reject");
            reportObjects.add("mustreject");
            alterRelateInvisibleMap.put("3", reportObjects);
            // 子页面需隐藏的控件
            customMap.put("invisible_object", SerializationUtils.toJsonString(invisibleObjects));
            customMap.put("alterRelateInvisible", SerializationUtils.toJsonString(alterRelateInvisibleMap));
            // The model id, reject node and current opinion text are passed so the child form
            // works with the same context as this page.
            customMap.put("modelId", getModelId());
            customMap.put("rejectNode", getRejectNode());
            customMap.put("rejectOpinion", getRejectOpinion());
            customMap.put("isFromAuditPage", "true");
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setAppId("eb");
            showParameter.setFormId("eb_approveopconfirm");
            showParameter.setCaption(ResManager.loadKDString("驳回部分报表", "RejectOnReportPagePlugin_2", "bos-ext-fi", new Object[0]));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // 子页面关闭后在closedCallBack中处理
            showParameter.setCustomParams(customMap);
            // The callback id tells closedCallBack to recount rejected reports once the modal
            // closes.
            showParameter.setCloseCallBack(new CloseCallBack(this, REJECT_CALLBACK));
            this.getView().showForm(showParameter);
        } else if (LABEL_REPORT_OPINION.equals(key)) {
            Map<String, Object> customMap = new HashMap<>(16);
            // 关联的审批单据id
            customMap.put("relateApproveBills", SerializationUtils.toJsonString(Collections.singletonList(getApproveBillId())));
            // The alternative "0" pairs with the map key "0" below, which hides the reject node,
            // status, tip and reject button in the child form.
            customMap.put("defaultAlternative", "0");
            List<String> invisibleObjects = new ArrayList<>(4);
            invisibleObjects.add("auditpasspanel");
            invisibleObjects.add("flexpanelap");
            invisibleObjects.add("opinionpanel");
            Map<String, List<String>> alterRelateInvisibleMap = new HashMap<>(1);
            List<String> opinionObjects = new ArrayList<>(16);
            opinionObjects.add("rejectnode");
            opinionObjects.add("status");
            opinionObjects.add("tip");
            opinionObjects.add("btn_reject");
            alterRelateInvisibleMap.put("0", opinionObjects);
            // 子页面需隐藏的控件
            customMap.put("invisible_object", SerializationUtils.toJsonString(invisibleObjects));
            customMap.put("alterRelateInvisible", SerializationUtils.toJsonString(alterRelateInvisibleMap));
            customMap.put("modelId", getModelId());
            customMap.put("rejectNode", getRejectNode());
            customMap.put("rejectOpinion", getRejectOpinion());
            customMap.put("isFromAuditPage", "true");
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("eb_approveopconfirm");
            showParameter.setCaption(ResManager.loadKDString("录入驳回信息", "RejectOnReportPagePlugin_3", "bos-ext-fi", new Object[0]));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // 子页面关闭后在closedCallBack中处理
            showParameter.setCustomParams(customMap);
            // The callback id tells closedCallBack to recount entered opinions once the modal
            // closes.
            showParameter.setCloseCallBack(new CloseCallBack(this, OPINION_CALLBACK));
            this.getView().showForm(showParameter);
        }
    }

    /**
     * 描述：对子界面关闭回调的监听<p>
     * @param evt 页面关闭回调参数事件参数：ClosedCallBackEvent
     *      <br/>
     * 说明：根据回调标识更新已驳回报表数量或已录入意见数量
     *      <p><br/>
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        Object returnData = evt.getReturnData();
        // When the child form returns nothing, neither label is updated.
        if (returnData == null) {
            return;
        }
        // actionId 是打开子界面时传入的回调标识
        String actionId = evt.getActionId();
        if (REJECT_CALLBACK.equals(actionId)) {
            // 查询已点击了驳回的报表数量
            int rejectRptCounts = countRejectRptIds(getApproveBillId());
            Label reportLabel = (Label) this.getView().getControl(LABEL_REPORT);
            reportLabel.setText(ResManager.loadResFormat("已驳回%1张报表", "RejectOnReportPagePlugin_4", "bos-ext-fi", new Object[]{rejectRptCounts}));
        } else if (OPINION_CALLBACK.equals(actionId)) {
            // 从父页面缓存的saveRejectInfo中读取rejectopinion，统计意见条数
            int opinionCounts = 0;
            // The opinions are read from the parent view's cache, two JSON levels deep:
            // saveRejectInfo is a map whose "rejectopinion" entry is itself a JSON map string. For
            // example {"rejectopinion":"{\"r1\":\"a\",\"r2\":\"b\"}"} gives 2. A missing parent,
            // an empty string or a missing entry at any level leaves the count at 0.
            if (this.getView().getParentView() != null) {
                String saveRejectInfo = this.getView().getParentView().getPageCache().getBigObject("saveRejectInfo");
                if (StringUtils.isNotEmpty(saveRejectInfo)) {
                    Map<String, String> savedInfos = SerializationUtils.fromJsonString(saveRejectInfo, HashMap.class);
                    if (savedInfos != null) {
                        String rejectOpinions = savedInfos.get("rejectopinion");
                        if (StringUtils.isNotEmpty(rejectOpinions)) {
                            Map<String, String> rejectOpinionMap = SerializationUtils.fromJsonString(rejectOpinions, HashMap.class);
                            opinionCounts = rejectOpinionMap.size();
                        }
                    }
                }
            }
            Label reportOpinionLabel = (Label) this.getView().getControl(LABEL_REPORT_OPINION);
            reportOpinionLabel.setText(ResManager.loadResFormat("已录入%1条意见", "RejectOnReportPagePlugin_9", "bos-ext-fi", new Object[]{opinionCounts}));
        }
    }

    /**
     * 描述：在界面数据包发生改变时触发<p>
     *
     * @param e 参数事件参数：PropertyChangedArgs
     *          <br/>
     *          说明：根据综合意见和驳回方式控制自定义控件的可见性 <br/>
     *          <p><br/>
     */
    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        super.propertyChanged(e);

        String key = e.getProperty().getName();
        // Only the first entry of the change set is read; the property name selects the branch.
        Object newValue = e.getChangeSet()[0].getNewValue();
        if ("combo_decision".equals(key)) {
            String value = (String) newValue;
            // Any decision value containing the substring "reject" counts as a reject decision.
            if (value.contains("reject")) {
                // 综合意见选择驳回
                boolean isOpenRejectOpinion = isOpenRejectOpinion();
                // The flag is cached as "true" or "false" so the RADIO_GROUP branch can restore
                // opinion-panel visibility without another service call.
                this.getPageCache().put("isOpenRejectOpinion", isOpenRejectOpinion ? "true" : "false");
                boolean isOpenRejectOnReport = isOpenRejectOnReport();
                log.info("RejectOnReportPagePlugin#propertyChanged isOpenRejectOpinion={}, isOpenRejectOnReport={}", isOpenRejectOpinion, isOpenRejectOnReport);
                // The outer panel is shown first; the lines below then show or hide its inner
                // parts.
                this.getView().setVisible(true, CUSTOM_PARAM_FLEX_PANEL);
                if (isOpenRejectOpinion) {
                    this.getView().setVisible(true, FLEX_REPORT_OPINION);
                } else {
                    this.getView().setVisible(false, FLEX_REPORT_OPINION);
                }
                // With per-report rejection off, the label and radio group are hidden, but the
                // model value stays "all" from afterCreateNewData.
                if (isOpenRejectOnReport) {
                    this.getView().setVisible(true, LABEL_REJECT_TYPE, FLEX_RADIO_GROUP);
                } else {
                    this.getView().setVisible(false, LABEL_REJECT_TYPE, FLEX_RADIO_GROUP);
                }
            } else {
                // 综合意见选择其它，隐藏
                this.getView().setVisible(false, CUSTOM_PARAM_FLEX_PANEL);
            }
        } else if (RADIO_GROUP.equals(key)) {
            String value = (String) newValue;
            // In "part" mode the report panel replaces the opinion panel, and the label shows the
            // current count. A count of 0 shows the same prompt text the label starts with in
            // createFlexPanelAp.
            if ("part".equals(value)) {
                // 按表驳回
                this.getView().setVisible(true, FLEX_REPORT);
                this.getView().setVisible(false, FLEX_REPORT_OPINION);
                // 查询已点击了驳回的报表数量
                int rejectRptCounts = countRejectRptIds(getApproveBillId());
                Label reportLabel = (Label) this.getView().getControl(LABEL_REPORT);
                if (rejectRptCounts == 0) {
                    reportLabel.setText(ResManager.loadKDString("请选择报表", "RejectOnReportPagePlugin_8", "bos-ext-fi", new Object[0]));
                } else {
                    reportLabel.setText(ResManager.loadResFormat("已驳回%1张报表", "RejectOnReportPagePlugin_4", "bos-ext-fi", new Object[]{rejectRptCounts}));
                }
            } else {
                // 全部报表驳回
                this.getView().setVisible(false, FLEX_REPORT);
                // Boolean.parseBoolean turns a missing cache entry into false, so the opinion
                // panel stays hidden if no reject decision has been made yet.
                boolean isOpenRejectOpinion = Boolean.parseBoolean(this.getPageCache().get("isOpenRejectOpinion"));
                this.getView().setVisible(isOpenRejectOpinion, FLEX_REPORT_OPINION);
            }
        }
    }

    /**
     * 描述：监听新版工作流审批页提交前事件<p>
     * @param e 参数事件参数：CustomEventArgs
     *      <br/>
     * 说明：新版工作流审批页，按表驳回
     *      <p><br/>
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        // Only the workflow pre-submit event is handled; other custom events only reach the base
        // class.
        if (e instanceof BeforeSubmitCustomEventArgs) {
            BeforeSubmitCustomEventArgs args = (BeforeSubmitCustomEventArgs) e;
            Map<String, Object> submitParams = args.getSubmitParams();
            // auditType：审核类型，只处理approve和reject
            Object auditType = submitParams.get("auditType");
            // A missing or unknown audit type cancels the submit; only "approve" and "reject" go
            // on to the checks below.
            if (auditType == null) {
                log.error("ReportRejectPagePlugin#customEvent auditType is null");
                args.setCancel(true);
                return;
            }
            if (!("approve".equals(auditType.toString())) && !("reject".equals(auditType.toString()))) {
                log.error("ReportRejectPagePlugin#customEvent auditType is {}", auditType.toString());
                args.setCancel(true);
                return;
            }
            log.info("ReportRejectPagePlugin#customEvent auditType={}", auditType);
            if ("reject".equals(auditType.toString())) {
                // While the radio still reads "part", every reject submit is cancelled with a tip;
                // the submit goes through only after the mode is switched back to "all".
                String rejectType = (String) getModel().getValue(RADIO_GROUP);
                if ("part".equals(rejectType)) {
                    args.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("请选择要驳回的报表。", "RejectOnReportPagePlugin_5", "bos-ext-fi", new Object[0]));
                    return;
                }
            }
            // 校验是否存在未处理完成的驳回报表（同意和驳回都校验）
            Long approveBillId = getApproveBillId();
            try {
                Set<String> notDealProcesses = (Set<String>) DispatchServiceHelper.invokeBizService("epm", "eb", "WorkFlowBizService",
                        "getNotDealProcesses", new Object[]{approveBillId, auditType.toString()});
                // Any unfinished process cancels the submit; the names are joined with CRLF into
                // the tip, so {"A","B"} becomes "A\r\nB".
                if (notDealProcesses.size() != 0) {
                    args.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("审核失败，当前单据存在如下未处理完成的驳回报表: \r\n%s", "ApprovalPagePlugin_0", "bos-ext-fi", new Object[]{String.join("\r\n", notDealProcesses)}));
                    return;
                }
            } catch (Exception ex) {
                log.error("ReportRejectPagePlugin#customEvent getNotDealProcesses error: {}", ex);
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("调用驳回校验服务失败，请联系管理员", "ApprovalPagePlugin_1", "bos-ext-fi", new Object[0]));
                return;
            }
            // Reached only after every check has passed; approvals stop here, while rejects
            // forward the saved reject info to the service.
            if ("reject".equals(auditType.toString())) {
                rejectAllReports(approveBillId);
            }
        }
    }

    /**
     * 创建Flex控件<p>
     * 说明：在自定义审批参数区域动态创建驳回方式、录入驳回意见和选择报表控件
     *      <p><br/>
     */
    private void createFlexPanelAp() {
        // Every control built below lands in this container, so the view must already hold
        // CUSTOM_PARAM_FLEX_PANEL when afterCreateNewData calls this method.
        Container container = (Container) this.getView().getControl(CUSTOM_PARAM_FLEX_PANEL);
        List<Map<String, Object>> items = new ArrayList<>(16);
        container.addControls(items);

        // ------------------驳回方式-开始------------------
        // 标签
        LabelAp rejectTypeLabelAp = new LabelAp();
        // The label id and key equal LABEL_REJECT_TYPE, which propertyChanged shows or hides
        // together with FLEX_RADIO_GROUP.
        rejectTypeLabelAp.setId(LABEL_REJECT_TYPE);
        rejectTypeLabelAp.setKey(LABEL_REJECT_TYPE);
        rejectTypeLabelAp.setName(new LocaleString(ResManager.loadKDString("驳回方式", "RejectOnReportPagePlugin_6", "bos-ext-fi", new Object[0])));
        // Flex面板
        FlexPanelAp rejectTypeFlexPanelAp = new FlexPanelAp();
        rejectTypeFlexPanelAp.setKey(FLEX_REJECT_TYPE);
        // Grow and shrink of 0 keep the panel at its content size within the flex row.
        rejectTypeFlexPanelAp.setGrow(0);
        rejectTypeFlexPanelAp.setShrink(0);
        rejectTypeFlexPanelAp.setDirection("row");
        rejectTypeFlexPanelAp.setAlignItems("center");
        rejectTypeFlexPanelAp.setForeColor("#000000");
        rejectTypeFlexPanelAp.getItems().add(rejectTypeLabelAp);
        items.add(rejectTypeFlexPanelAp.createControl());
        // ------------------驳回方式-结束------------------

        // ------------------单选按钮-开始------------------
        // Flex面板
        FlexPanelAp groupFlexPanelAp = new FlexPanelAp();
        groupFlexPanelAp.setKey(FLEX_RADIO_GROUP);
        groupFlexPanelAp.setGrow(0);
        groupFlexPanelAp.setShrink(0);
        groupFlexPanelAp.setDirection("row");
        groupFlexPanelAp.setAlignItems("center");
        // 单选按钮-分组
        RadioGroupField radioGroupField = new RadioGroupField();
        // The id and key equal RADIO_GROUP, so the field binds to the ComboProp added in
        // getEntityType and to the RadioGroupEdit supplied by onGetControl.
        radioGroupField.setId(RADIO_GROUP);
        radioGroupField.setKey(RADIO_GROUP);
        List<ComboItem> comboItemList = new ArrayList<>();
        // The item values "all" and "part" repeat those of the ValueMapItems in getEntityType; the
        // indexes 0 and 1 set their order.
        comboItemList.add(new ComboItem(0, new LocaleString(ResManager.loadKDString("全部报表驳回", "RejectOnReportPagePlugin_0", "bos-ext-fi", new Object[0])), "all"));
        comboItemList.add(new ComboItem(1, new LocaleString(ResManager.loadKDString("按表驳回", "RejectOnReportPagePlugin_1", "bos-ext-fi", new Object[0])), "part"));
        radioGroupField.setDefValue("all");
        radioGroupField.setItems(comboItemList);
        FieldAp groupFieldAp = new FieldAp();
        groupFieldAp.setId(RADIO_GROUP);
        groupFieldAp.setKey(RADIO_GROUP);
        groupFieldAp.setField(radioGroupField);
        groupFlexPanelAp.getItems().add(groupFieldAp);
        // 单选按钮-全部报表驳回
        RadioField allRadioField = new RadioField();
        allRadioField.setId("all");
        allRadioField.setKey("all");
        // Each RadioField joins the RADIO_GROUP group and carries exactly one item value, so
        // picking it writes that value into the group field.
        allRadioField.setGroup(RADIO_GROUP);
        allRadioField.setItems("all");
        FieldAp allFieldAp = new FieldAp();
        allFieldAp.setId("all");
        allFieldAp.setKey("all");
        allFieldAp.setName(new LocaleString(ResManager.loadKDString("全部报表驳回", "RejectOnReportPagePlugin_0", "bos-ext-fi", new Object[0])));
        // Both options fire update events, so switching back to "all" also reaches propertyChanged
        // and restores the opinion panel.
        allFieldAp.setFireUpdEvt(true);
        allFieldAp.setWidth(new LocaleString("100px"));
        allFieldAp.setField(allRadioField);
        groupFlexPanelAp.getItems().add(allFieldAp);
        // 单选按钮-按表驳回
        RadioField partRadioField = new RadioField();
        partRadioField.setId("part");
        partRadioField.setKey("part");
        partRadioField.setGroup(RADIO_GROUP);
        partRadioField.setItems("part");
        FieldAp partFieldAp = new FieldAp();
        partFieldAp.setId("part");
        partFieldAp.setKey("part");
        partFieldAp.setName(new LocaleString(ResManager.loadKDString("按表驳回", "RejectOnReportPagePlugin_1", "bos-ext-fi", new Object[0])));
        // fireUpdEvt是true才能在propertyChanged方法，获取到改变的值
        partFieldAp.setFireUpdEvt(true);
        partFieldAp.setField(partRadioField);
        partFieldAp.setWidth(new LocaleString("100px"));
        groupFlexPanelAp.getItems().add(partFieldAp);
        items.add(groupFlexPanelAp.createControl());
        // ------------------单选按钮-结束------------------

        // ------------------录入驳回意见-开始------------------
        // Flex面板
        FlexPanelAp reportOpinionFlexPanelAp = new FlexPanelAp();
        reportOpinionFlexPanelAp.setKey(FLEX_REPORT_OPINION);
        reportOpinionFlexPanelAp.setDirection("row");
        reportOpinionFlexPanelAp.setAlignItems("center");
        // 录入驳回意见文本
        LabelAp reportOpinionAp = new LabelAp();
        reportOpinionAp.setId(LABEL_REPORT_OPINION);
        reportOpinionAp.setKey(LABEL_REPORT_OPINION);
        reportOpinionAp.setName(new LocaleString(ResManager.loadKDString("录入驳回意见", "RejectOnReportPagePlugin_7", "bos-ext-fi", new Object[0])));
        reportOpinionAp.setForeColor("#0e5fd8");
        // Being clickable, together with the listener added in onGetControl, lets a click open the
        // opinion-entry form.
        reportOpinionAp.setClickable(true);
        reportOpinionFlexPanelAp.getItems().add(reportOpinionAp);
        items.add(reportOpinionFlexPanelAp.createControl());
        // ------------------录入驳回意见-结束------------------

        // ------------------选择驳回的报表-开始------------------
        // Flex面板
        FlexPanelAp reportFlexPanelAp = new FlexPanelAp();
        reportFlexPanelAp.setKey(FLEX_REPORT);
        reportFlexPanelAp.setDirection("row");
        reportFlexPanelAp.setAlignItems("center");
        // 选择驳回的报表文本
        LabelAp reportAp = new LabelAp();
        reportAp.setId(LABEL_REPORT);
        reportAp.setKey(LABEL_REPORT);
        // The initial text is the same prompt propertyChanged shows when no report has been
        // rejected yet.
        reportAp.setName(new LocaleString(ResManager.loadKDString("请选择报表", "RejectOnReportPagePlugin_8", "bos-ext-fi", new Object[0])));
        reportAp.setForeColor("#0e5fd8");
        reportAp.setClickable(true);
        reportFlexPanelAp.getItems().add(reportAp);
        items.add(reportFlexPanelAp.createControl());
        // ------------------选择驳回的报表-结束------------------
    }

    /**
     * 从页面缓存获取审批单据id，未设置时返回0<p>
     *      <p><br/>
     */
    private Long getApproveBillId() {
        // An empty cache entry yields 0. A value that is not numeric makes Long.parseLong throw
        // NumberFormatException.
        String businessKey = this.getView().getPageCache().get("EPM_APPROVEBILL_KEY");
        if (StringUtils.isEmpty(businessKey)) {
            return 0L;
        } else {
            return Long.parseLong(businessKey);
        }
    }

    /**
     * 从页面缓存获取当前模型ID，未设置时返回0<p>
     *      <p><br/>
     */
    private Long getModelId() {
        // Same rule as getApproveBillId, but for the EPM_MODEL_KEY cache entry; 0 when it is
        // empty.
        String modelIdKey = this.getView().getPageCache().get("EPM_MODEL_KEY");
        if (StringUtils.isEmpty(modelIdKey)) {
            return 0L;
        } else {
            return Long.parseLong(modelIdKey);
        }
    }

    /**
     * 获取当前驳回的节点<p>
     *      <p><br/>
     */
    private String getRejectNode() {
        // 形如"用户名、_and_节点id"
        String nodeValue = (String) getModel().getValue("textfield_nextnodevalue");
        if (StringUtils.isEmpty(nodeValue)) {
            return "";
        }
        // 拆分为[用户名、, 节点id]
        String[] nodeValueArr = nodeValue.split("_and_");
        if (nodeValueArr.length < 2) {
            return "";
        }
        // 由于后面还要与"#"进行拼接，所以将"、"替换为"_"，并去掉末尾分隔符
        String userStr =  nodeValueArr[0].trim().replaceAll("、", "_");
        String nodeId = nodeValueArr[1];
        if (StringUtils.isNotEmpty(userStr)) {
            // Dropping the last character removes the trailing separator left by the final "、".
            nodeId += "#" + userStr.substring(0, userStr.length() - 1);
        }
        return nodeId;
    }

    /**
     * 获取当前驳回意见<p>
     *      <p><br/>
     */
    private String getRejectOpinion() {
        OrmLocaleValue rejectOpinionValue = (OrmLocaleValue) getModel().getValue("msg_approval");
        // A null locale value is returned as an empty string, so the child form always receives a
        // string.
        return rejectOpinionValue.getLocaleValue() == null ? "" : rejectOpinionValue.getLocaleValue();
    }

    /**
     * 查询综合意见处是否开启驳回意见<p>
     *      <p><br/>
     */
    private boolean isOpenRejectOpinion() {
        // The default stays false when the service call fails, which keeps the opinion panel
        // hidden.
        boolean isOpenRejectOpinion = false;
        try {
            isOpenRejectOpinion = (boolean) DispatchServiceHelper.invokeBizService(
                    "epm",
                    "eb",
                    "WorkFlowBizService",
                    "isOpenRejectOpinion",
                    new Object[]{getModelId()});
        } catch (Exception ex) {
            log.error("RejectOnReportPagePlugin==>isOpenRejectOnReport error: ", ex.getMessage());
        }
        return isOpenRejectOpinion;
    }

    /**
     * 查询模型是否开启按表驳回<p>
     *      <p><br/>
     */
    private boolean isOpenRejectOnReport() {
        // The default stays false on failure, which hides the reject-type label and radio group in
        // propertyChanged.
        boolean isOpenRejectOnReport = false;
        try {
            isOpenRejectOnReport = (boolean) DispatchServiceHelper.invokeBizService(
                    "epm",
                    "eb",
                    "WorkFlowBizService",
                    "isOpenRejectOnReport",
                    new Object[]{getModelId()});
        } catch (Exception ex) {
            log.error("RejectOnReportPagePlugin==>isOpenRejectOnReport error: ", ex.getMessage());
        }
        return isOpenRejectOnReport;
    }

    /**
     * 查询已点击了驳回的报表数量<p>
     *      <p><br/>
     */
    private int countRejectRptIds(Long approveBillId) {
        int rejectRptCounts;
        try {
            rejectRptCounts = (int) DispatchServiceHelper.invokeBizService(
                    "epm",
                    "eb",
                    "WorkFlowBizService",
                    "countRejectRptIds",
                    new Object[]{approveBillId});
        } catch (Exception ex) {
            // A failed call counts as zero, so the label falls back to the prompt or "0 reports"
            // instead of raising an error.
            rejectRptCounts = 0;
            log.error("RejectOnReportPagePlugin==>countRejectRptIds error: ", ex.getMessage());
        }
        return rejectRptCounts;
    }

    /**
     * 驳回所有报表<p>
     *      <p><br/>
     */
    private void rejectAllReports(Long approveBillId) {
        // An empty string is sent when there is no parent view; otherwise the parent's cached
        // reject info is passed on as-is.
        String saveRejectInfo = "";
        IFormView parentView = getView().getParentView();
        if (parentView != null) {
            saveRejectInfo = parentView.getPageCache().getBigObject("saveRejectInfo");
        }
        // Unlike getRejectNode, the raw node value is sent without being split or reformatted.
        String nodeValue = (String) getModel().getValue("textfield_nextnodevalue");
        try {
            DispatchServiceHelper.invokeBizService(
                    "epm",
                    "eb",
                    "WorkFlowBizService",
                    "saveRejectOpinions",
                    new Object[]{approveBillId, saveRejectInfo, nodeValue});
        } catch (Exception ex) {
            // A failure is only logged; the submit was not cancelled by customEvent, so the
            // approval still proceeds.
            log.error("RejectOnReportPagePlugin==>rejectAllReports error: ", ex);
        }
    }
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        IFormView parentView = getView().getParentView();
        if (parentView != null) {
            // The parent's saveRejectInfo is removed when this page closes, so a later open of the
            // page does not count opinions left over from this one.
            parentView.getPageCache().removeBigObject("saveRejectInfo");
        }
    }
}
