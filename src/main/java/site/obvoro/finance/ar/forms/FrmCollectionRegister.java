/*
 * Lists, creates and maintains collection-on-behalf registration records, driving a finance
 * service for search, append, download, modify and status changes, and CRM services for customer
 * and membership-card lookups. Adding a record is a chain of redirects: selectCus → SelectCusInfo
 * → appendStep2 → (SelectVipCard → appendStep3 when the shipping customer's sales mode is 1) →
 * SelectCusInfo → append → modify. The steps hand data to each other through per-user
 * MemoryBuffers keyed by user code plus a name (".append", ".modify", ".searchVipInfo",
 * "SelectCusInfo", "SelectVipCard"), and each selector page is told where to go next through its
 * "selectTarget" value. Result messages are parked in a buffer under "msg" before a redirect and
 * shown and blanked by the page that is loaded next.
 */
package site.obvoro.finance.ar.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.crm.CrmServices;
import site.obvoro.common.crm.bo.CusInfoRecord;
import site.obvoro.common.crm.ui.CusField;
import site.obvoro.common.crm.ui.VipField;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.mvc.PageHelp;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.finance.accounting.entity.CollectionRegisterEntity.FastCreateType;
import site.obvoro.finance.accounting.entity.CollectionRegisterEntity.FastRegisterStatusEnum;

/**
 * Web form class for the collection register; being a prototype-scoped Spring component, each
 * lookup of the bean yields a new instance, so no per-request state is kept in fields and all
 * state crossing requests goes through the MemoryBuffers.
 */
@Webform(module = "FrmARManage", name = "代收款登记表", group = MenuGroupEnum.日常操作)
@Permission(value = "acc.ar.manage")
@Component
@Scope("prototype")
@LastModified(main = "王五", name = "赵六", date = "2024-03-26")
public class FrmCollectionRegister extends CustomForm {

    /**
     * Search page: builds the filter form, queries the register service with it, and renders the
     * result grid, with a second line per row for the remark.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolBar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine("代收款登记表");
        section.addLine("生成方式为自动时，无法更新其状态");
        section.addLine("只有已审核状态才能进行作废操作，作废状态和已审核状态可以进行撤销操作将状态更新为待审核状态");

        // 添加底部按钮
        UIFooter footer = jspPage.getFooter();
        // Starts the add flow; the actual record is created only at the end of the redirect chain
        // in append.
        footer.addButton("增加", "FrmCollectionRegister.selectCus");
        // 增加设定搜索条件的用户窗体缓存，只保留最后一次查询内容
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), FrmCollectionRegister.class.getSimpleName())) {
            // 声明表单
            DataRow dataRow = new DataRow();
            // Both ends of the date range start as today, so a first visit with nothing submitted
            // searches a single day.
            dataRow.setValue("TBDate_From", new FastDate());
            dataRow.setValue("TBDate_To", new FastDate());
            VuiForm form = new VuiForm(jspPage.getContent());
            // 声明 Form
            form.action(FrmCollectionRegister.class.getSimpleName());
            form.buffer(buff);
            form.dataRow(dataRow);
            form.strict(false);
            // On phones the optional filters start hidden; on other clients they are selectable
            // and a PC template is used, so both display and templateId must be switched together.
            int display = ViewDisplay.默认隐藏.ordinal();
            form.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                form.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault style = form.defaultStyle();
            form.addBlock(style.getSearchTextButton().field("SearchText_"));
            form.addBlock(style.getDateRange("日期", "TBDate_From", "TBDate_To")
                    .patten("\\d{4}-\\d{2}-\\d{2}")).fixed(form);
            form.addBlock(style.getCodeName("发货客户", "CusCode_", new String[] { DialogConfig.showCusDialog() }))
                    .display(display);
            form.addBlock(style.getCodeName("代收客户", "FastCusCode_", new String[] { DialogConfig.showCusDialog() }))
                    .display(display);
            form.addBlock(style.getString("业务单号", "TBNo_").autofocus(true)).display(display);
            form.addBlock(style.getNumber("状态", "Status_").toList(FastRegisterStatusEnum.values())).option("_addAll",
                    "1").display(display);
            form.addBlock(style.getNumber("生成方式", "CreateType_").toList(FastCreateType.values())).option("_addAll",
                    "1").display(display);
            // Configuration is loaded and the request read only after all blocks exist, so every
            // field declared above is filled from the request or buffer before form.dataRow() is
            // sent to the service.
            form.loadConfig(this);
            form.readAll(getRequest(), "submit");

            // 根据Form查询条件取得数据
            ServiceSign svr = FinanceServices.SvrCollectionRegister.search.callLocal(this, form.dataRow());
            // On failure the page returns early with the service message and no grid is built.
            if (svr.isFail())
                return jspPage.setMessage(svr.dataOut().message());
            DataSet dataOut = svr.dataOut();

            // 开始做单据数据显示
            UIForm acForm = new UIForm(jspPage.getContent());
            acForm.setId("form2");
            acForm.setAction("FrmCollectionRegister");
            DataGrid grid = jspPage.createGrid(acForm, dataOut);
            // 自动分配栏位
            ItField it = new ItField(grid);
            TBLinkField col1 = new TBLinkField(grid, "业务单号", "TBNo_");
            DateField col2 = new DateField(grid, "代收日期", "TBDate_", 4);
            CusField col4 = new CusField(grid, "发货客户", "CusCode_", "CusName_");
            CusField col5 = new CusField(grid, "代收客户", "FastCusCode_", "FastCusName_");
            StringField col6 = new StringField(grid, "金额", "Amount_", 4);
            StringField col7 = new StringField(grid, "手续费", "HandlingFee_", 4);
            RadioField col8 = new RadioField(grid, "状态", "Status_", 4);
            col8.add(FastRegisterStatusEnum.values());
            RadioField col9 = new RadioField(grid, "生成方式", "CreateType_", 4);
            col9.add(FastCreateType.values());
            TBLinkField col10 = new TBLinkField(grid, "应收增加", "RANo_");
            TBLinkField col11 = new TBLinkField(grid, "应收减少", "RBNo_");
            OperaField opera = new OperaField(grid);
            // Each row links to modify with the record's UID_, which is how the edit page finds
            // its record.
            opera.setValue("内容").setShortName("").createUrl((record, url) -> {
                url.setSite("FrmCollectionRegister.modify");
                url.putParam("uid", record.getString("UID_"));
            });
            AbstractGridLine line = grid.getLine(1);
            new StringField(line, "", "_blank");
            StringField col12 = new StringField(line, "备注", "Remark_", 4);
            // The remark cell spans every master-line column but the first, which holds the blank
            // cell; with the twelve fields declared above (it, nine data columns, two link columns
            // and the operation column), it spans 11 columns.
            line.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
            // Phones get a stacked layout instead of one wide row: number and document link on
            // top, then pairs of fields as small tables.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(new AbstractField[] { it, col1 });
                grid.addLine().addItem(new AbstractField[] { col2 }).setTable(true);
                grid.addLine().addItem(new AbstractField[] { col4, col5 }).setTable(true);
                grid.addLine().addItem(new AbstractField[] { col6, col7 }).setTable(true);
                grid.addLine().addItem(new AbstractField[] { col8, col9 }).setTable(true);
                grid.addLine().addItem(new AbstractField[] { col10, col11 }).setTable(true);
                grid.addLine().addItem(new AbstractField[] { col12 }).setTable(true);
            }
            // Shows a message left in this form's buffer by an earlier request once, then blanks
            // it so a reload does not repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Step 1 of adding: clears the ".append" buffer so a customer or card number from an earlier,
     * unfinished add cannot leak into this one, then configures the shared SelectCusInfo picker to
     * choose the shipping customer and return to appendStep2.
     */
    public IPage selectCus() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[] { getUserCode(), FrmCollectionRegister.class.getSimpleName() + ".append" })) {
            buff.clear();
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[] { getUserCode(), "SelectCusInfo" })) {
            // The picker values written here are read by the SelectCusInfo page; "-2" is the
            // sales-mode filter handed to it for this first step, where step 2 passes "0" or "1".
            buff.setValue("salesMode", "-2");
            buff.setValue("selectTitle", "第1步:选择发货客户");
            buff.setValue("proirPage", "FrmCollectionRegister");
            buff.setValue("selectTarget", "FrmCollectionRegister.appendStep2");
        }
        return new RedirectPage(this, "SelectCusInfo");
    }

    /**
     * Step 2: records the chosen shipping customer in the ".append" buffer, then branches on its
     * sales mode to either the membership-card picker or the collection-customer picker.
     */
    public IPage appendStep2() throws DataValidateException, WorkingException {
        JspPageDialog jspPage = new JspPageDialog(this);
        String cusCode = getRequest().getParameter("code");
        // The picker passes its selection in the "code" parameter; a missing one means the page
        // was opened directly, not from the picker.
        if (cusCode == null || "".equals(cusCode))
            throw new DataValidateException("错误的调用方式，客户代码不允许为空！");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[] { getUserCode(), FrmCollectionRegister.class.getSimpleName() + ".append" })) {
            buff.setValue("cusCode", cusCode);
            ServiceSign callLocal = CrmServices.TAppCusInfo.Download.callLocal(this,
                    DataRow.of("Code_", cusCode));
            if (callLocal.isFail())
                throw new WorkingException(callLocal.dataOut().message());
            DataSet cusData = callLocal.dataOut();
            // The lookup is by exact code, so anything other than one row means the customer is
            // missing; the dialog page then shows the message instead of redirecting.
            if (cusData.size() != 1) {
                jspPage.setMessage(String.format("找不到客户【%s】的资料，请确认是否存在！", cusCode));
                return jspPage;
            }
            int salesMode = cusData.getInt("SalesMode_");
            buff.setValue("salesMode", salesMode);
            // Sales mode 1 customers need a member card first, so the flow detours through
            // SelectVipCard and returns to appendStep3; other modes skip straight to choosing the
            // collection customer.
            if (salesMode == 1) {
                // 加载selectVipCard页面
                try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm,
                        new String[] { getUserCode(), "SelectVipCard" })) {
                    buff2.setValue("cusCode", cusCode);
                    buff2.setValue("selectTitle", "第2步:选择零售会员");
                    buff2.setValue("proirPage", "FrmCollectionRegister.selectCus");
                    buff2.setValue("selectTarget", "FrmCollectionRegister.appendStep3");
                    return new RedirectPage(this, "SelectVipCard");
                }
            } else {
                try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm,
                        new String[] { getUserCode(), "SelectCusInfo" })) {
                    // "payForFast" set to "1" is handed to the picker for choosing the collecting
                    // customer, and the target append finishes the add.
                    buff2.setValue("salesMode", "0");
                    buff2.setValue("payForFast", "1");
                    buff2.setValue("selectTitle", "第2步:选择代收客户");
                    buff2.setValue("proirPage", "FrmCollectionRegister.selectCus");
                    buff2.setValue("selectTarget", "FrmCollectionRegister.append");
                    return new RedirectPage(this, "SelectCusInfo");
                }
            }
        }
    }

    /**
     * Step 3, only reached on the member path: stores the chosen card number beside the customer
     * code already in the ".append" buffer, then opens the collection-customer picker with sales
     * mode "1".
     */
    public IPage appendStep3() throws DataValidateException {
        String cardNo = getRequest().getParameter("cardNo");
        if (cardNo == null || "".equals(cardNo))
            throw new DataValidateException("错误的调用方式，会员卡号不允许为空！");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[] { getUserCode(), FrmCollectionRegister.class.getSimpleName() + ".append" })) {
            buff.setValue("cardNo", cardNo);
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[] { getUserCode(), "SelectCusInfo" })) {
            buff.setValue("salesMode", "1");
            buff.setValue("payForFast", "1");
            buff.setValue("selectTitle", "第2步:选择代收客户");
            buff.setValue("proirPage", "FrmCollectionRegister");
            buff.setValue("selectTarget", "FrmCollectionRegister.append");
            return new RedirectPage(this, "SelectCusInfo");
        }
    }

    /**
     * Final step: combines the shipping customer and card number kept in the ".append" buffer with
     * the collecting customer from the request and asks the service to create the record. On the
     * non-member path cardNo is never written after selectCus cleared the buffer, so the card
     * value passed is whatever the buffer returns for an unset key.
     */
    public IPage append() throws ServiceExecuteException, DataValidateException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[] { getUserCode(), FrmCollectionRegister.class.getSimpleName() + ".append" })) {
            try (MemoryBuffer buff_selectFast = new MemoryBuffer(BufferType.getUserForm,
                    new String[] { getUserCode(), "FrmCollectionRegister.selectFast" })) {
                try (MemoryBuffer buff_selectCusInfo = new MemoryBuffer(BufferType.getUserForm,
                        new String[] { getUserCode(), "SelectCusInfo" })) {
                    // 调用服务 SvrCollectionRegister.append 执行新增操作
                    String fastCode = getRequest().getParameter("code");
                    if (Utils.isEmpty(fastCode))
                        throw new DataValidateException("错误的调用方式！");
                    String cusCode = buff.getString("cusCode");
                    String cardNo = buff.getString("cardNo");
                    DataRow headIn = DataRow.of("CusCode_", cusCode, "CardNo_", cardNo, "FastCusCode_", fastCode);
                    ServiceSign svr = FinanceServices.SvrCollectionRegister.append.callLocal(this, headIn);
                    // On failure the message is parked under "msg" in the
                    // "FrmCollectionRegister.selectFast" buffer and the user is sent back to the
                    // picker to choose again.
                    if (svr.isFail()) {
                        buff_selectFast.setValue("msg", svr.message());
                        return new RedirectPage(this, "SelectCusInfo");
                    }
                    // The picker state is cleared only on success, then the new record's UID_ is
                    // passed to modify so the user lands on the record just created.
                    buff_selectCusInfo.clear();
                    return new RedirectPage(this, "FrmCollectionRegister.modify")
                            .put("uid", svr.dataOut().getString("UID_"));
                }
            }
        }
    }

    /**
     * Edit and status page for one record. The UID comes from the request or the ".modify" buffer
     * through getValue, which is how the redirects back to "modify" find the same record. Saving
     * is allowed only for a pending, manually created record. Audit and void are shown for pending
     * manual records only; revoke is shown for audited manual records only.
     */
    public IPage modify() throws ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);
        // 标题栏
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmCollectionRegister", "代收款登记表");
        header.setPageTitle("修改");

        UIToolbar toolBar = jspPage.getToolBar();
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine("代收款登记修改页面");
        section.addLine("生成方式为自动或者状态为已审核、已作废时，无法进行修改操作");
        section.addLine("撤销按钮是将状态更改为待审核状态");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[] { getUserCode(), FrmCollectionRegister.class.getSimpleName() + ".modify" })) {
            String uid = jspPage.getValue(buff, "uid");

            UIFormVertical form = jspPage.createForm();
            form.setAction(FrmCollectionRegister.class.getSimpleName() + ".modify");
            form.setId("modify");

            UIFooter footer = jspPage.getFooter();
            DataRow headOut = FinanceServices.SvrCollectionRegister.download
                    .callLocal(this, DataRow.of("UID_", uid)).getHeadOutElseThrow();
            // 如果生成方式为自动方式或者生成状态为已审核时，不允许操作按钮
            FastRegisterStatusEnum status = headOut.getEnum("Status_", FastRegisterStatusEnum.class);
            FastCreateType createType = headOut.getEnum("CreateType_", FastCreateType.class);
            boolean isModify = status == FastRegisterStatusEnum.待审核 && createType == FastCreateType.手动;

            // When the record cannot be edited, inputs are also locked in the browser: inputs
            // become read-only, selects and checkboxes disabled, and the images inside form spans
            // are removed.
            jspPage.addScriptCode(html -> {
                if (!isModify) {
                    html.print("$(\"form input\").attr(\"readonly\", true);");
                    html.print("$(\"form select\").attr(\"disabled\", true);");
                    html.print("$(\"[type='checkbox']\").attr(\"disabled\", true);");
                    html.print("$(\"form span img\").remove();");
                }
            });

            // Each footer button submits the same form with a different action name;
            // form.readAll() below returns that name, which picks the branch that runs.
            if (isModify)
                footer.addButton("保存", String.format("javascript:submitForm('%s','modify')", form.getId()));
            // Audit and void are offered only for pending, manually generated records, the same
            // condition as Save.
            if (status == FastRegisterStatusEnum.待审核 && createType == FastCreateType.手动) {
                footer.addButton("审核", String.format("javascript:submitForm('%s','audit')", form.getId()));
                footer.addButton("作废", String.format("javascript:submitForm('%s','disable')", form.getId()));
            }
            if (status == FastRegisterStatusEnum.已审核 && createType == FastCreateType.手动) {
                footer.addButton("撤销", String.format("javascript:submitForm('%s','reAudit')", form.getId()));
            }

            form.setRecord(headOut);

            new StringField(form, "业务单号", "TBNo_").setReadonly(true);

            DateField fdDateTo = new DateField(form, "代收日期", "TBDate_");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setReadonly(true);

            CodeNameField fdObjCode = new CodeNameField(form, "发货客户", "CusCode_");
            fdObjCode.setPlaceholder("请点击获取客户").setReadonly(true);
            fdObjCode.setDialog(DialogConfig.showCusDialog(), "true");
            // A record carrying a card number was made on the member path; the customer dialog is
            // closed and a card field whose caption links to searchVipInfo is shown so the member
            // can be changed.
            if (headOut.hasValue("CardNo_")) {
                fdObjCode.getDialog().close();
                VipField fdCardNo = new VipField(form, "<a href=\"FrmCollectionRegister.searchVipInfo\">变更会员</a>",
                        "CardNo_", "CardName_");
                fdCardNo.setReadonly(true);
            }

            CodeNameField fdFastCode = new CodeNameField(form, "代收客户", "FastCusCode_");
            fdFastCode.setPlaceholder("请点击获取客户").setReadonly(true);
            fdFastCode.setDialog("showFastCorpDialog");

            new StringField(form, "金额", "Amount_").setReadonly(!isModify);
            new StringField(form, "手续费", "HandlingFee_").setReadonly(!isModify);
            // The raw enum codes are kept as hidden fields so they go back with the form, while
            // the visible status and creation-type fields print the enum names built from those
            // codes.
            new StringField(form, "", "Status_").setHidden(true);
            StringField fdStatus = new StringField(form, "状态", "StatusName");
            fdStatus.setReadonly(true);
            fdStatus.createText((record, html) -> {
                html.print(record.getEnum("Status_", FastRegisterStatusEnum.class).name());
            });
            new StringField(form, "", "CreateType_").setHidden(true);
            StringField fdCreateType = new StringField(form, "生成方式", "CreateTypeName");
            fdCreateType.setReadonly(true);
            fdCreateType.createText((record, html) -> {
                html.print(record.getEnum("CreateType_", FastCreateType.class).name());
            });
            new StringField(form, "应收增加", "RANo_", 5).setReadonly(true);
            new StringField(form, "应收减少", "RBNo_", 5).setReadonly(true);
            new StringField(form, "备注", "Remark_", 4).setReadonly(!isModify);
            // 处理数据
            String submit = form.readAll();
            if (!Utils.isEmpty(submit)) {
                if ("audit".equals(submit)) {
                    // The zero check uses the stored amount, not the submitted one, so an unsaved
                    // new amount does not count; save first, then audit.
                    if (headOut.getDouble("Amount_") == 0) {
                        buff.setValue("msg", "审核失败，代收金额不允许为零！");
                        // Each status action ends by redirecting to modify with its result in the
                        // ".modify" buffer, so the page reloads the record and shows the new
                        // status and matching buttons; failures stay on the current page with the
                        // service message.
                        return new RedirectPage(this, FrmCollectionRegister.class.getSimpleName() + ".modify");
                    }

                    ServiceSign svr = FinanceServices.SvrCollectionRegister.auditStatus
                            .callLocal(this, DataRow.of("uid", uid));
                    if (svr.isFail())
                        return jspPage.setMessage(svr.dataOut().message());
                    buff.setValue("msg", "操作成功,当前状态为已审核");
                    return new RedirectPage(this, FrmCollectionRegister.class.getSimpleName() + ".modify");
                } else if ("reAudit".equals(submit)) {
                    ServiceSign svr = FinanceServices.SvrCollectionRegister.reAuditStatus
                            .callLocal(this, DataRow.of("uid", uid));
                    if (svr.isFail())
                        return jspPage.setMessage(svr.dataOut().message());
                    buff.setValue("msg", "操作成功,当前状态为待审核");
                    return new RedirectPage(this, FrmCollectionRegister.class.getSimpleName() + ".modify");
                } else if ("disable".equals(submit)) {
                    ServiceSign svr = FinanceServices.SvrCollectionRegister.disableStatus
                            .callLocal(this, DataRow.of("uid", uid));
                    if (svr.isFail())
                        return jspPage.setMessage(svr.dataOut().message());
                    buff.setValue("msg", "操作成功,当前状态为已作废");
                    return new RedirectPage(this, FrmCollectionRegister.class.getSimpleName() + ".modify");
                } else if ("modify".equals(submit)) {
                    // Saving sends the whole current form record, and the page is rendered in this
                    // same request with a success message rather than redirecting.
                    ServiceSign svrModify = FinanceServices.SvrCollectionRegister.modify
                            .callLocal(this, form.current());
                    if (svrModify.isFail())
                        return jspPage.setMessage(svrModify.dataOut().message());
                    jspPage.setMessage("修改成功！");
                }
            }
            // Picks up a message left by a redirecting action or by setCardNo, shows it once and
            // blanks it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Member-card picker for an existing record: lists cards matching the search form and links
     * each row to setCardNo. It needs the record UID kept in the ".modify" buffer and stops with a
     * message if none is found.
     */
    public IPage searchVipInfo() throws WorkingException {
        UICustomPage jspPage = new UICustomPage(this);
        // 标题栏
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("选择会员卡号");
        // 底部按钮
        UIFooter footer = jspPage.getFooter();
        footer.addButton("会员管理", "TFrmCusInfo1");
        footer.addButton("增加会员（默认零售）", "TFrmVipCard.appendDef");

        try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm,
                new String[] { getUserCode(), FrmCollectionRegister.class.getSimpleName() + ".modify" })) {
            try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                    FrmCollectionRegister.class.getSimpleName() + ".searchVipInfo")) {
                String uid = jspPage.getValue(buff1, "uid");
                if ("".equals(uid)) {
                    jspPage.setMessage("缓存出错，找不到要修改的代收登记单！");
                    return jspPage;
                }
                // Clicking anywhere in a row follows that row's "选择" link; clicks on a link itself
                // stop propagating, so a link in the row works on its own instead of also
                // triggering the row handler.
                jspPage.addScriptCode(html -> {
                    html.print("clearNearHidden();");
                    html.print("trPosition();");
                    html.println("$('tr').click(function(e){");
                    html.println("if($(e.target).is('a')){");
	                html.println("  e.stopPropagation();");
            		html.println("  return;");
        		    html.println("}");
                    html.println("$(this).find('a').map(function(){");
                    html.println("    if($(this).text() == '选择'){");
                    html.println("      location.href = $(this).attr('href');");
                    html.println("    }");
                    html.println("  });");
                    html.println("});");
                });
                UIFormHorizontal search = jspPage.createSearch(buff2);
                search.setAction(FrmCollectionRegister.class.getSimpleName() + ".searchVipInfo");
                StringField fdSearchText = new StringField(search, "查询条件", "SearchText_");
                fdSearchText.setAutofocus(true);
                String cusCode_buff = jspPage.getValue(buff2, "cusCode");
                StringField fdCusCode = new StringField(search, "零售客户", "CusCode_");
                // A customer code found in the search buffer is moved into the customer filter and
                // the buffer is cleared, so it is applied only on this load.
                if (!"".equals(cusCode_buff)) {
                    buff2.clear();
                    search.current().setValue(fdCusCode.getField(), cusCode_buff);
                }
                OptionField fdStatus = new OptionField(search, "使用状态", "Status_");
                fdStatus.put("-2", "全部有效");
                fdStatus.put("0", "未使用");
                fdStatus.put("1", "已使用");
                OptionField fdLevel = new OptionField(search, "会员等级", "Level_");
                fdLevel.put("", "所有等级");
                fdLevel.put("0", "普通卡");
                fdLevel.put("1", "银卡");
                fdLevel.put("2", "金卡");
                fdLevel.put("3", "钻石卡");
                StringField fdMaxRecord = new StringField(search, "载入笔数", "MaxRecord_");
                // The row limit starts at 500 and the same value is the fallback when the field is
                // not a number.
                search.current().setValue(fdMaxRecord.getField(), 500);
                new ButtonField(search.getButtons(), "查询", "submit", "search");
                search.readAll();

                String searchText = fdSearchText.getString();
                String cusCode = fdCusCode.getString();
                // -2 is the "no level filter" value: with "所有等级" selected it is the result and
                // Level_ is left out of the query, while 0 to 3 filter by card level.
                int level = fdLevel.getInt(-2);
                DataRow dataIn = new DataRow();
                // Status always goes to the service, -2 meaning all valid cards; text and customer
                // filters are sent only when non-empty.
                dataIn.setValue("Status_", fdStatus.getInt(-2));
                dataIn.setValue("MaxRecord_", fdMaxRecord.getInt(500));
                if (!"".equals(searchText))
                    dataIn.setValue("SearchText_", searchText);
                if (!"".equals(cusCode))
                    dataIn.setValue("CusCode_", cusCode);
                if (level != -2)
                    dataIn.setValue("Level_", level);

                // 数据服务
                ServiceSign svr = CrmServices.TAppVipCard.Search.callLocal(this, dataIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                ItField it = new ItField(grid);
                CusField col1 = new CusField(grid, "客户简称", "CusCode_", "CusName_");
                VipField col2 = new VipField(grid, "会员名称", "Code_", "Name_");
                col2.setShortName("");
                StringField col3 = new StringField(grid, "手机", "Phone_", 6);
                RadioField col4 = new RadioField(grid, "等级", "Level_", 3);
                col4.add("普通卡", "银卡", "金卡", "钻石卡");
                DoubleField col7 = new DoubleField(grid, "打折率", "Discount_", 3);
                DoubleField col8 = new DoubleField(grid, "总积分", "Values_", 4);
                DoubleField col9 = new DoubleField(grid, "已用积分", "UseValues_", 4);
                OperaField opera = new OperaField(grid);
                opera.setShortName("");
                opera.setValue("选择");
                // Each row passes both the card number and the card's customer code, and setCardNo
                // writes both into the record.
                opera.createUrl((record, url) -> {
                    url.setSite("FrmCollectionRegister.setCardNo");
                    url.putParam("cardNo", record.getString("Code_"));
                    url.putParam("cusCode", record.getString("CusCode_"));
                });
                if (getClient().isPhone()) {
                    grid.addLine().addItem(new AbstractField[] { it, col2, opera });
                    grid.addLine().addItem(new AbstractField[] { col1, col3 }).setTable(true);
                    grid.addLine().addItem(new AbstractField[] { col4, col7 }).setTable(true);
                    grid.addLine().addItem(new AbstractField[] { col8, col9 }).setTable(true);
                }
                // 片段
                UIToolbar toolbar = jspPage.getToolBar(this);
                PageHelp.get(toolbar, "TFrmTranBE.searchVipInfo");

                UISheetUrl section2 = new UISheetUrl(toolbar);
                section2.setCaption("客户分组");

                // The side section lists up to ten customer groups from getCusList, each linking
                // to a member search filtered by that customer.
                for (CusInfoRecord cusInfo : getCusList()) {
                    UrlRecord url2 = section2.addUrl();
                    url2.setName(cusInfo.getShortName());
                    url2.setSite("TFrmP.searchVipInfo");
                    url2.putParam("cusCode", cusInfo.getCode());
                }
                // Shows a failure message left by setCardNo once, then blanks it.
                String msg = jspPage.getValue(buff2, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff2.setValue("msg", "");
                }
            }
            return jspPage;
        }
    }

    /**
     * Downloads at most 10 enabled customers with sales mode 1 and maps each to a record holding
     * only code and short name; a failed call throws instead of returning an empty list.
     */
    private List<CusInfoRecord> getCusList() throws WorkingException {
        List<CusInfoRecord> items = new ArrayList<>();

        ServiceSign callHand = CrmServices.TAppCusInfo.Download.callLocal(this,
                DataRow.of("SalesMode_", 1, "Disable_", false, "MaxRecord_", 10));
        if (callHand.isFail())
            throw new WorkingException(callHand.message());
        DataSet ds = callHand.dataOut();
        while (ds.fetch()) {
            CusInfoRecord item = new CusInfoRecord();
            item.setCode(ds.getString("Code_"));
            item.setShortName(ds.getString("ShortName_"));
            items.add(item);
        }
        return items;
    }

    @Description("保存会员信息到代收单")
    public IPage setCardNo() throws ServiceExecuteException {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm,
                new String[] { getUserCode(), FrmCollectionRegister.class.getSimpleName() + ".modify" })) {
            try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                    FrmCollectionRegister.class.getSimpleName() + ".searchVipInfo")) {
                String uid = jspPage.getValue(buff1, "uid");
                if ("".equals(uid)) {
                    buff2.setValue("msg", "缓存出错，找不到要修改的代收登记单！");
                    return new RedirectPage(this, FrmCollectionRegister.class.getSimpleName() + ".searchVipInfo");
                }

                DataRow headOut = FinanceServices.SvrCollectionRegister.download
                        .callLocal(this, DataRow.of("UID_", uid)).getHeadOutElseThrow();
                String cardNo = getRequest().getParameter("cardNo");
                String cusCode = getRequest().getParameter("cusCode");
                headOut.setValue("CardNo_", cardNo);
                headOut.setValue("CusCode_", cusCode);

                ServiceSign svr = FinanceServices.SvrCollectionRegister.modify.callLocal(this, headOut);
                if (svr.isFail()) {
                    buff2.setValue("msg", svr.message());
                    return new RedirectPage(this, FrmCollectionRegister.class.getSimpleName() + ".searchVipInfo");
                }
                buff1.setValue("msg", "会员信息修改成功，请您注意核查！");
                return new RedirectPage(this, FrmCollectionRegister.class.getSimpleName() + ".modify");
            }
        }
    }

    /**
     * Dispatch entry point; every function id is passed to the parent's callDefault unchanged.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
