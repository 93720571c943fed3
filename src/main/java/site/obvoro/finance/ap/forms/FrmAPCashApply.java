/*
 * Serves the payment application bill (付款申请单) for paying suppliers or staff: a searchable list,
 * two-step creation, an edit page with status and sign-off handling, and turning an effective bill
 * into a payment bill. Creation runs append → appendSave, and when an amount is entered continues
 * through selectCP → appendFromCP so reconciliation lines can be picked. The steps share state in
 * the per-user MemoryBuffer keyed "FrmAPCashApply.append" (formData, tbNo, Amount_). The edit
 * actions appendBody, deleteBody, saveData and sourceToAP read the bill number from the
 * "FrmAPCashApply.modify" buffer. Each page shows a one-time "msg" from its buffer, then clears
 * it. Saving, loading and status changes go through FinanceServices.SvrAPCashApply calls.
 */
package site.obvoro.finance.ap.forms;

import cn.cerc.db.core.DataCell;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.OperatorData;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.SecurityPolice;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.fields.TextAreaField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;
import cn.cerc.ui.ssr.core.SsrBlock;
import cn.cerc.ui.ssr.form.FormStringField;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIImage;
import cn.cerc.ui.vcl.UISpan;
import cn.cerc.ui.vcl.UIText;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.fileupload.FileUploadException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.StdCommon;
import site.obvoro.common.TBStatusEnum;
import site.obvoro.common.admin.options.corp.EnableAccBook;
import site.obvoro.common.admin.options.corp.EnableWorkFlowSign;
import site.obvoro.common.admin.options.user.TranAutoSave;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.PaidProjectEntity;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.core.other.FrmUploadFile;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.finance.entity.APCashApplyBEntity;
import site.obvoro.common.finance.entity.APCashApplyHEntity;
import site.obvoro.common.finance.entity.CurrencyHeadEntity;
import site.obvoro.common.oa.workflow.WorkflowConfig;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.pdm.bo.CustomGridPage;
import site.obvoro.common.pdm.bo.GridColumnsManager;
import site.obvoro.common.scm.ScmServices;
import site.obvoro.common.scm.bo.SupNotFindException;
import site.obvoro.common.scm.entity.SupInfoEntity;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.NumBadgeItem;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.TBNoFieldNew;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UINoData;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.finance.plugins.FrmThreeMergeWay_Execute;

/**
 * 付欠款登记
 */
@Webform(module = "FrmCashManage", name = "付款申请单", group = MenuGroupEnum.日常操作)
@Permission("acc.ap.manage")
@Component
@Scope("prototype")
@LastModified(main = "王明", name = "赵强", date = "2024-04-25")
public class FrmAPCashApply extends CustomForm {

    /**
     * Injected by Spring. appendSave uses it for the default currency when none is posted, and
     * modify uses it to look up the decimal places of that default currency.
     */
    @Autowired
    public CurrencyRate currencyRate;

    // 查询表单
    @Override
    public IPage execute() throws Exception {
        // Builds the list page in this order: a search form with defaults, the submitted criteria
        // read over those defaults, the search service call, the result grid, the toolbar total
        // and the pending message. A failed search returns the page with only the form and the
        // error, so no grid or total is built.
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addScriptFile("js/arap/FrmApplyToARAP.js");
        jspPage.addScriptCode(html -> html.print("trCheck();")
                .print("trPosition();"));
        // Keyed "FrmAPCashApply", the same key modify's buff2 uses to leave a message when a bill
        // cannot be loaded; that message is shown and cleared at the end of this method.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAPCashApply")) {
            jspPage.addCssFile("css/FrmMyWorkFlow.css");
            // Defaults before any request values: both dates are today, the payment type is the
            // ordinal of PayTypeEnum.企业, and Status_ is -2, which the status dropdown below labels
            // 有效单据.
            DataRow dataRow = new DataRow();
            dataRow.setValue("dateFrom", new FastDate());
            dataRow.setValue("dateTo", new FastDate());
            dataRow.setValue("PayType_", APCashApplyHEntity.PayTypeEnum.企业.ordinal());
            dataRow.setValue("Status_", -2);

            VuiForm form = new VuiForm(jspPage.getContent());
            form.action("FrmAPCashApply");
            form.buffer(buff);
            form.dataRow(dataRow);
            form.strict(false);
            // On a phone the optional blocks use 默认隐藏 and the "_execute_search" template. Any
            // other client gets 选择显示 and the "_pc" template, so a layout saved on one kind of
            // device does not affect the other.
            int display = ViewDisplay.默认隐藏.ordinal();
            form.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                form.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault style = form.defaultStyle();

            // 第一行输入框 直接搜索
            form.addBlock(style
                    .getSearchTextButton()
                    .title("查询单号,银行,摘要,备注,付款单")
                    .field("SearchText_")
                    .autofocus(true));
            
            // 第二行 
            form.addBlock(style
                    .getString("单据编号", "TBNo_"))
                    .display(display);

            // The date range is required and checked against a yyyy-MM-dd pattern. Unlike the
            // surrounding blocks it gets no display setting and is fixed to the form instead.
            form.addBlock(style
                    .getDateRange("日期范围", "dateFrom", "dateTo")
                    .patten("\\d{4}-\\d{2}-\\d{2}")
                    .required(true))
                    .fixed(form);
            
            // 第三行
            FormStringField fdPayType = style.getString("付款类型", "PayType_");
            // Option keys are the enum ordinals as strings, so the service receives PayType_ as
            // "0", "1" and so on. Each label is the enum constant's name.
            for (APCashApplyHEntity.PayTypeEnum item : APCashApplyHEntity.PayTypeEnum.values())
                fdPayType.toMap(String.valueOf(item.ordinal()), item.name());
            form.addBlock(fdPayType).display(display);

            form.addBlock(style
                    .getCodeName("付款对象", "ObjCode_", "showAPObjDialog"))
                    .display(display);

            form.addBlock(style
                    .getCodeName("制单人员", "AppUser_", DialogConfig.showUserDialog()))
                    .display(display);
            
            // 第四行
            FormStringField fdStatus = style.getString("单据状态", "Status_")
                    .toMap("", "所有单据")
                    .toMap("-2", "有效单据");
            // The status map starts with "" (all bills) and "-2" (valid bills), then adds one
            // entry per TBStatusEnum ordinal. The search therefore gets either an empty string, -2
            // or a real status ordinal.
            for (TBStatusEnum status : TBStatusEnum.values())
                fdStatus.toMap(String.valueOf(status.ordinal()), status.name());
            form.addBlock(fdStatus).display(display);
            
            FormStringField fdAPStatus = style.getString("付款状态", "APStatus_")
                    .toMap("", "所有状态");
            for (APCashApplyBEntity.APApplyStatusEnum status : APCashApplyBEntity.APApplyStatusEnum.values())
                fdAPStatus.toMap(String.valueOf(status.ordinal()), status.name());
            form.addBlock(fdAPStatus).display(display);
            
            // 第五行
            form.addBlock(style
                    .getString("金额范围", "Amount_")
                    .placeholder("起始金额 ~ 截止金额"))
                    .display(display);

            // loadConfig and readAll run after every block is added, so saved settings and
            // submitted values apply to all fields. readAll runs last, so submitted criteria
            // replace the defaults placed in dataRow above.
            form.loadConfig(this);
            form.readAll(getRequest(), "submit");

            // 取出前端传进来的数据 查询条件
            DataRow headIn = form.dataRow();
            // The whole form row is passed as the search head, including the "" or "-2" status
            // markers. On failure the message comes from dataOut rather than from the sign itself.
            ServiceSign svr = FinanceServices.SvrAPCashApply.search.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            // 动态化定义表格
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            // 序号
            new ItField(grid);
            // Renders the bill number with a status marker from Status_ and links it to modify
            // with the bill number as tbNo. modify reads that parameter to load the bill.
            TBNoFieldNew col1 = new TBNoFieldNew(grid, "单据编号", "TBNo_", "Status_");
            col1.setShortName("");
            col1.createUrl((record, url) -> {
                    url.setSite("FrmAPCashApply.modify");
                    url.putParam("tbNo", record.getString("TBNo_"));
            });
            new DateField(grid, "申请日期", "TBDate_", 4);
            StringField col3 = new StringField(grid, "付款对象", "ObjName_", 4);
            col3.createText((record, html) -> {
                String objName = record.getString("ObjName_");
                String objCode = record.getString("ObjCode_");
                // PayType_ 0 links the payee to the supplier page by code; any other value links
                // it to the staff page.
                if (record.getInt("PayType_") == 0) 
                    html.println("<a href=\"SupInfo?code=%s\">%s</a>", objCode, objName);
                else 
                    html.println("<a href=\"FrmStaffMan.modify?code=%s\">%s</a>", objCode, objName);
            });
            new UserField(grid, "经手人", "SalesCode_", "SalesName");
            new DoubleField(grid, "金额", "Amount_", 4);
            new DateTimeField(grid, "更新时间","UpdateDate_", 7);
            new StringField(grid, "付款状态", "APStatus_", 4);
            new StringField(grid, "备注", "Remark_", 8);
            // 第二行显示签核进度
            AbstractGridLine line = grid.getLine(1);
            new StringField(line, "", "blank"); // 头部显示空列
            new StringField(line, "签核进度", "CheckRecord", 2).setReadonly(true);

            // 手机版点击详情后下划表格显示
            if (getClient().isPhone()) {
                // On a phone the grid renders through the "excute_grid" template. An empty result
                // shows the no-data component. Otherwise Status_ is displayed as an image tag
                // built from the row's status and flow user. For RA, RB, PA and PB rows,
                // FlowList_, Description_ and Reply_ are added as well, so the image can reflect
                // sign-off detail.
                SsrBlock template = new SsrBlock(this.getClass(), "excute_grid");
                if (svr.dataOut().eof()) {
                    new UINoData(jspPage.getContent());
                } else {
                    svr.dataOut().fields().get("Status_").onGetText(data -> {
                        DataRow source = data.source();
                        TBNoFieldNew.TBStatus status = new TBNoFieldNew.TBStatus(source.getInt("Status_"));
                        status.setFlowUser(source.getString("FlowUser_"));
                        if (TBType.RA.name().equals(source.getString("TB_")) ||
                                TBType.RB.name().equals(source.getString("TB_")) ||
                                TBType.PA.name().equals(source.getString("TB_")) ||
                                TBType.PB.name().equals(source.getString("TB_"))
                        ) {
                            status.setFlowList(source.getString("FlowList_"));
                            status.setDescription(source.getString("Description_"));
                            status.setReply(source.getString("Reply_"));
                        }
                        UIImage img = new UIImage();
                        img.setAlt(status.getName())
                                .setSrc(status.getImage())
                                .setCssProperty("title", status.getName());
                        return img.toString();
                    });
                }
                grid.setBlock(template);
            } else {
                // 有签核进度时才显示第二行
                grid.setBeforeOutput(gridLine -> gridLine.setVisible(!"".equals(gridLine.dataSet().getString("CheckRecord"))));
                line.getCell(1).setColSpan(grid.getMasterLine().getFields().size());
            }

            // 页面右侧显示菜单
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp helpSheet = new UISheetHelp(toolbar);
            helpSheet.addLine("用于登记付款给供应商的金额、原由等");

            UISheetUrl urlSheet = new UISheetUrl(toolbar);
            urlSheet.addUrl().setName("付款单").setSite("TFrmPaidAP");


            // 数据合计
            UISheetLine sumSheet = new UISheetLine(toolbar);
            sumSheet.setCaption("数据合计");
            // The toolbar total covers only the rows this search returned. Example: three rows of
            // 100, 250.5 and 49.5 give 400.
            double totalAmount = dataOut.records().stream()
                    .mapToDouble(ds -> ds.getDouble("Amount_"))
                    .sum();
            new StrongItem(sumSheet)
                    .setName("总金额")
                    .setValue(totalAmount);

            // 底部添加按钮
            UIFooter footer = jspPage.getFooter();
            footer.addButton("增加单据", "FrmAPCashApply.append");
            
            // 提示信息
            String msg = jspPage.getValue(buff, "msg");
            // The list buffer's "msg" is shown once and then blanked, so a refresh does not repeat
            // it.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    public IPage append() throws SupNotFindException, WorkingException, ServiceExecuteException {
        // Renders the first creation step. The form posts to appendSave, and 下一步 first runs the
        // client-side verifyFiled check on the form with id "append". The help lines tell the user
        // that an entered amount leads on to picking detail lines.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        UIFooter footer = jspPage.getFooter();
        header.setPageTitle("付款申请单建立");

        var toolbar = jspPage.getToolBar(this);
        // 新增单据 帮助说明
        var section0 = new UISheetHelp(toolbar);
        section0.addLine("账户名称、供应商名称、付款摘要不允许为空！");
        section0.addLine("若输入申请金额，则点击下一步时将跳转应付明细页面选择明细，具体金额则以选择的明细合计！");

        var section1 = new UISheetUrl(toolbar);
        section1
                .addUrl()
                .setName("摘要管理")
                .setSite("TWebPaidProject.select").putParam("type", TBType.AP.name())
                .setTarget("_blank");

        // Read once before the buffer opens. It decides below whether the account subject field is
        // added.
        boolean isEnableAccBook = EnableAccBook.isOn(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAPCashApply.append")) {
            jspPage.addScriptFile("js/arap/ap/FrmAPCashApply_append.js");
            jspPage.addScriptFunction(html -> html.println("var keyBoard = new KeyBoard('oriAmount');"));

            // An optional "code" parameter preselects the supplier. Its name comes from
            // TAppSupInfo.Download, whose getDataOutElseThrow throws when the lookup fails, so an
            // unknown code stops the page instead of leaving the name blank.
            String code = getRequest().getParameter("code");

            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setId("append");
            search.setAction("FrmAPCashApply.appendSave");
            footer.addButton("下一步", String.format("javascript:verifyFiled('%s','save')", search.getId()));

            DataRow init = search.current();
            CodeNameField fdCode = new CodeNameField(search, "供应商名称", "objCode");
            fdCode.setNameField("objName")
                    .setDialog("clickShowSupDialog");
            fdCode.setShowStar(true)
                    .setPlaceholder("请选择供应商");
            fdCode.setRequired(true)
                    .setReadonly(true);
            if (!Utils.isEmpty(code)) {
                String name = ScmServices.TAppSupInfo.Download
                        .callLocal(this, DataRow.of("Code_", code))
                        .getDataOutElseThrow().getString("Name_");
                search.current().setValue("objCode", code);
                search.current().setValue("objName", name);
            }
            StringField fdsubject = new StringField(search, "付款摘要", "subject");
            fdsubject.setShowStar(true)
                    .setPlaceholder("请输入付款摘要");
            fdsubject.setDialog("showARAPSubjectDialog", TBType.AP.name());
            // Prefills the payment subject with the name of the PaidProjectEntity enabled for AP
            // and marked default, if one is found. Otherwise the field stays empty.
            var open = EntityOne.open(this, PaidProjectEntity.class,
                    (SqlWhere where) -> where.eq("EnableAP_", true).eq("IsDefault_", true));
            if (open.isPresent()) {
                search.current().setValue("subject", open.get().getName_());
            }
            // The amount field takes focus and calls payAmountModify on each input. The on-screen
            // keyboard declared earlier is bound to this same "oriAmount" id.
            AbstractField fdOriAmount = new StringField(search, "申请金额", "oriAmount").setAutofocus(true);
            fdOriAmount.setOninput("payAmountModify(this)");

            DateField fdTbDate = new DateField(search, "申请日期", "tbDate");
            fdTbDate.setPattern("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}");
            // Both the application date and the due date default to today's date string, held in a
            // local variable that shadows the FastDate class name.
            var FastDate = new FastDate();
            init.setValue(fdTbDate.getField(), FastDate.toString());
            // APAmount_ is read-only and starts at 0. getAppendData returns the supplier's payable
            // under the same key.
            DoubleField fdAPAmount = new DoubleField(search, "应付账款", "APAmount_");
            fdAPAmount.setReadonly(true);
            search.current().setValue("APAmount_", 0);
            DateField fdDueDate = new DateField(search, "应付日期", "dueDate");
            fdDueDate.setPattern("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}");
            FastDate = new FastDate();
            init.setValue(fdDueDate.getField(), FastDate.toString());

            // Currency and rate fields appear only when the FrmCurrencyRate menu is ordered. The
            // rate starts at 0, and appendSave falls back to a rate of 1 when the posted rate is
            // empty.
            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                AbstractField fdCurrency = new StringField(search, "币别", "Currency_");
                fdCurrency.setReadonly(true);

                DoubleField fdExRate = new DoubleField(search, "汇率", "ExRate_");
                fdExRate.setReadonly(true);
                search.current().setValue(fdExRate.getField(), 0);
            }

            // The handler defaults to the logged-in user's code and name and is read-only in this
            // form.
            CodeNameField fdSalesCode = new CodeNameField(search, "经手人", "salesCode");
            fdSalesCode.setNameField("salesName");
            fdSalesCode.setDialog(DialogConfig.showUserDialog());
            init.setValue(fdSalesCode.getField(), getUserCode());
            init.setValue(fdSalesCode.getNameField(), getSession().getUserName());
            fdSalesCode.setReadonly(true);
            // The account subject picker appears only when EnableAccBook is on.
            if (isEnableAccBook) {
                CodeNameField fdAccCode = new CodeNameField(search, "会计科目", "accCode");
                fdAccCode.setNameField("accountName");
                fdAccCode.setDialog("showAccountEditDialog");
                fdAccCode.setReadonly(true);
            }

            new TextAreaField(search, "备注", "remark");

            // readAll comes after all fields are created, so posted or buffered values override
            // the defaults set above.
            search.readAll();

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    public IPage appendSave() throws SupNotFindException, WorkingException, DataValidateException {
        // Reads each posted field. The dates fall back to today and an empty amount to "0", so the
        // later numeric test always has a string to parse.
        String tbDate = getRequest().getParameter("tbDate");
        String dueDate = getRequest().getParameter("dueDate");
        if (tbDate == null || "".equals(tbDate)) {
            tbDate = new FastDate().getDate();
        }
        if (dueDate == null || "".equals(dueDate)) {
           dueDate = new FastDate().getDate();
        }
        String objCode = getRequest().getParameter("objCode");
        String objName = getRequest().getParameter("objName");
        String oriAmount = getRequest().getParameter("oriAmount");
        if (Utils.isEmpty(oriAmount))
            oriAmount = "0";
        String salesCode = getRequest().getParameter("salesCode");
        String subject = getRequest().getParameter("subject");
        String remark = getRequest().getParameter("remark");
        String currency = getRequest().getParameter("Currency_");
        String exRate = getRequest().getParameter("ExRate_");

        // Uses the "FrmAPCashApply.append" buffer, the same one selectCP and appendFromCP read
        // formData and tbNo from.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAPCashApply.append")) {

            // Builds a one-row DataSet. Head fields are set only when the posted value is
            // non-empty. The amount and subject are also put on the single body row, which becomes
            // the bill's first line when it is saved directly.
            DataSet ds = new DataSet();
            ds.append();
            if (objCode == null || "".equals(objCode)) {
            } else {
                ds.head().setValue("ObjCode_", objCode);
            }
            if (objName == null || "".equals(objName)) {
            } else {
                ds.head().setValue("ObjName_", objName);
            }
            if (tbDate == null || "".equals(tbDate)) {
            } else {
                ds.head().setValue("TBDate_", tbDate);
            }
            if (dueDate == null || "".equals(dueDate)) {
            } else {
                ds.head().setValue("DueDate_", dueDate);
            }
            if (oriAmount == null || "".equals(oriAmount)) {
            } else {
                ds.head().setValue("OriAmount_", oriAmount);
                ds.setValue("Amount_", oriAmount);
            }
            // An empty handler falls back to the current user, matching the default shown in
            // append.
            if (salesCode == null || "".equals(salesCode)) {
                ds.head().setValue("SalesCode_", getUserCode());
            } else {
                ds.head().setValue("SalesCode_", salesCode);
            }
            if (subject == null || "".equals(subject)) {
            } else {
                ds.setValue("Subject_", subject);
                ds.head().setValue("Subject_", subject);
            }
            if (remark == null || "".equals(remark)) {
            } else {
                ds.head().setValue("Remark_", remark);
            }
            // Without a posted currency the company default from currencyRate is used; without a
            // rate, 1 is used. Example: a form without the currency menu posts neither, so the
            // head gets the default currency at rate 1.
            if (currency == null || "".equals(currency)) {
                ds.head().setValue("Currency_", currencyRate.getDefaultCurrency(this));
            } else {
                ds.head().setValue("Currency_", currency);
            }
            if (exRate == null || "".equals(exRate)) {
                ds.head().setValue("ExRate_", 1);
            } else {
                ds.head().setValue("ExRate_", exRate);
            }
            ds.head().setValue("Final_", 0);
            // 新增供应商付款账户信息
            SupInfoEntity SufInfo = EntityQuery.findOne(this, SupInfoEntity.class, objCode).orElseThrow(() -> new SupNotFindException(objCode));
            ds.head().setValue("SupAccountNo_", SufInfo.getSupAccountNo_());
            ds.head().setValue("SupAccountBank_", SufInfo.getSupAccountBank_());
            ds.head().setValue("SupPayeeName_", SufInfo.getName_());

            // 单独操作单据显示标准
            if (CusMenus.isOrderMenu(this, "FrmCheckOrderBill")) {
                // 删除金额为0的明细
                ds.first();
                for (; ds.fetch(); ) {
                    if (ds.getDouble("Amount_") == 0) {
                        ds.delete();
                    }
                }
            }
            // A non-zero amount goes to line selection. tbNo is blanked so selectCP and
            // appendFromCP treat this as a new bill, and the unsaved bill is parked as JSON in
            // formData. Example: "1500" redirects to selectCP, while "0" saves now and opens
            // modify with the new number. A failed save returns to append with the message.
            if (Double.valueOf(oriAmount).doubleValue() != 0) {
                buff.setValue("tbNo", "");
                buff.setValue("formData", ds.json());
                return new RedirectPage(this, "FrmAPCashApply.selectCP");
            } else {
                ServiceSign svr = FinanceServices.SvrAPCashApply.save.callLocal(this, ds);
                if (svr.isFail()) {
                    buff.setValue("msg", svr.message());
                    return new RedirectPage(this, "FrmAPCashApply.append");
                }
                String tbNo = svr.dataOut().head().getString("TBNo_");
                return new RedirectPage(this, "FrmAPCashApply.modify?tbNo=" + tbNo);
            }
        }
    }

    public IPage getAppendData() {
        // Answers a client request with JSON. supCode is required. ExRate_ is added only when a
        // currency is given and the currency menu is ordered; it is the currency's NewRate_, or
        // 1.0 when the currency is not found.
        JsonPage jspPage = new JsonPage(this);
        String supCode = getRequest().getParameter("supCode");
        String currency = getRequest().getParameter("currency");
        if (Utils.isEmpty(supCode)) {
            return jspPage.setResultMessage(false, "供应商代码不允许为空！");
        }
        if (!Utils.isEmpty(currency) && CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
            Optional<CurrencyHeadEntity> ch = EntityQuery.findOne(this, CurrencyHeadEntity.class, currency);
            jspPage.put("ExRate_", ch.map(CurrencyHeadEntity::getNewRate_).orElse(1.0D));
        }
        ServiceSign svr = ScmServices.TAppSupInfo.getSupAPAmount.callLocal(this, DataRow.of("SupCode_", supCode));
        if (svr.isFail()) {
            return jspPage.setResultMessage(false, svr.message());
        }
        // The service's APAmount_ is negated before it is returned. Example: -800 from the service
        // is shown as a payable of 800. modify applies the same sign flip.
        jspPage.put("APAmount_", -svr.dataOut().head().getDouble("APAmount_"));

        return jspPage.setResultMessage(true, "调用成功！");
    }

    public IPage selectCP() throws Exception {
        // Lists reconciliation detail lines for the bill's supplier so they can be checked off and
        // submitted to appendFromCP. It serves both the new-bill flow (bill data from the buffered
        // formData) and an existing bill (header downloaded by tbNo).
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("选择应付对账明细");
        jspPage.addScriptFile("js/FrmPaidAP.js");

        var toolBar = jspPage.getToolBar(this);
        var section = new UISheetHelp(toolBar);
        section.addLine("选择应付对账明细");
        section.addLine("查询条件中可以按收款户名、备注查询");

        var footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton("智能选择", "javascript: showSummary()");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAPCashApply.append")) {
            // Client script: when a row's TB_ text contains "TC", checking or unchecking it
            // applies the same state and highlight to every row that shares its SrcNo_. Lines of
            // one offset document are therefore selected together.
            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
                html.print("$(\"input[type='checkbox']\").on(\"change\", function(e){\n" +
                        "    let TBValue = $(e.target).closest(\"tr\").find(\"td[role='TB_'] span\").text();\n" +
                        "    if(TBValue.indexOf(\"TC\") > -1) {\n" +
                        "        let checked = e.target.checked;\n" +
                        "        let tbNo = $(e.target).closest(\"tr\").find(\"td[role='SrcNo_'] span\").text();\n" +
                        "        $(\"tr\").each((index, tr)=>{\n" +
                        "            if($(tr).find(\"input[type='checkbox']\").length > 0 && ($(tr).find(\"td[role='SrcNo_'] span\").text() == tbNo) ){\n" +
                        "                $(tr).find(\"input[type='checkbox']\").prop(\"checked\", checked);\n" +
                        "                if(checked){\n" +
                        "                    $(tr).addClass(\"trColor\");\n" +
                        "                } else {\n" +
                        "                    $(tr).removeClass(\"trColor\");\n" +
                        "                }\n" +
                        "            }\n" +
                        "        })\n" +
                        "    }\n" +
                        "});\n");
            });

            // Empty in the new-bill flow because appendSave blanks it. It holds a number when a
            // bill already exists, as when modify's 导入冲账明细 link passes tbNo.
            String tbNo = jspPage.getValue(buff, "tbNo");

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmAPCashApply.selectCP");

            // Supplier code, supplier name and requested amount come from the head of the buffered
            // formData. Each value is written both to the current row and to the search buffer, so
            // it survives later submits of this search form.
            DataSet data = new DataSet().setJson(buff.getString("formData"));
            // 付款供应商代码
            new StringField(search, "供应商代码", "SupCode_").setHidden(true);
            search.current().setValue("SupCode_", data.head().getString("ObjCode_"));
            search.getBuffer().setValue("SupCode_", data.head().getString("ObjCode_"));
            // 付款供应商名称
            new StringField(search, "付款供应商", "objName").setReadonly(true);
            search.current().setValue("objName", data.head().getString("ObjName_"));
            search.getBuffer().setValue("objName", data.head().getString("ObjName_"));

            // 付款金额
            new StringField(search, "付款金额", "Amount_").setReadonly(true);
            search.current().setValue("Amount_", data.head().getDouble("OriAmount_"));
            search.getBuffer().setValue("Amount_", data.head().getDouble("OriAmount_"));

            // For an existing bill, the downloaded header replaces the formData values and
            // breadcrumbs back to the list and modify are added. A download failure throws. The
            // footer button reads 保存 here and 下一步 for a new bill; both submit form2.
            if (!Utils.isEmpty(tbNo)) {
                header.addLeftMenu("FrmAPCashApply", "付款申请单");
                header.addLeftMenu("FrmAPCashApply.modify", "修改");
                ServiceSign svr = FinanceServices.SvrAPCashApply.download.callLocal(this, DataRow.of("TBNo_", tbNo));
                DataRow head = svr.getHeadOutElseThrow();
                search.current().setValue("SupCode_", head.getString("ObjCode_"));
                search.getBuffer().setValue("SupCode_", head.getString("ObjCode_"));
                search.current().setValue("objName", head.getString("ObjName_"));
                search.getBuffer().setValue("objName", head.getString("ObjName_"));
                search.current().setValue("Amount_", head.getDouble("OriAmount_"));
                search.getBuffer().setValue("Amount_", head.getDouble("OriAmount_"));

                footer.addButton("保存", "javascript:submitForm('form2')");
            } else
                footer.addButton("下一步", "javascript:submitForm('form2')");

            // The detail search defaults to the last month up to today. Both dates are required
            // and checked against the yyyy-MM-dd pattern.
            DateField fdDateFrom = new DateField(search, "起始日期", "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            search.current().setValue(fdDateFrom.getField(), new FastDate().inc(Datetime.DateType.Month, -1)); // 设置默认值

            DateField fdDateTo = new DateField(search, "截止日期", "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new FastDate());

            new StringField(search, "收款户名", "SearchPayee_");
            new StringField(search, "应付单号", "TBNo_");
            new StringField(search, "冲账单号", "SrcNo_");
            new StringField(search, "查询条件", "SearchText_");
            new StringField(search, "载入笔数", "MaxRecord_");
            // Default load limit of 500 rows, the same as the grid's page size set below.
            search.current().setValue("MaxRecord_", 500);
            new ButtonField(search.getButtons(), "查询", "submit", "search");

            search.readAll();
            // isAPApply is set after readAll, so a submitted value can never turn it off before
            // the selectCP service call.
            search.current().setValue("isAPApply", true);

            // The service marks lines with Check_. The footer total sums Amount_ only over those
            // pre-checked rows. Example: checked rows of 300 and 200 plus an unchecked 50 show
            // 500.
            DataSet dataOut = FinanceServices.TAppTranAP.selectCP.callLocal(this, search.current()).getDataOutElseThrow();

            // 合计已勾选的金额
            double checkAmout = dataOut.records().stream().filter(row -> row.getBoolean("Check_"))
                    .mapToDouble(row -> row.getDouble("Amount_")).sum();

            UIForm form1 = new UIForm(jspPage.getContent());
            form1.setAction("FrmAPCashApply.appendFromCP");
            form1.setId("form2");
            // appendFromCP reads the bill number from the buffer, not from this hidden field.
            form1.addHidden("tbNo", tbNo);

            DataGrid grid = jspPage.createGrid(form1, dataOut);
            grid.getPages().setPageSize(500);

            // 序号
            var it = new ItField(grid);

            // 选择框
            var select = new StringField(grid, "选择", "checkbox", 2).setAlign("center").setShortName("");
            select.createText((record, html) -> {
                // Each checkbox value packs TBNo_, It_ and Amount_ separated by backticks, for
                // example "AP001`3`250.5". appendFromCP splits this format by position.
                html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s`%s`%s\" ", record.getString("TBNo_"), record.getString("It_"), record.getString("Amount_"));
                if (record.getBoolean("Check_"))
                    html.print("checked=checked");
                html.print("/>");
            });
            // 应付单号
            TBLinkField col1 = new TBLinkField(grid, "应付单号", "TBNo_", "It_");
            col1.setShortName("");
            // 到期日
            DateField col2 = new DateField(grid, "预估付款日", "DueDate_");

            // 摘要
            StringField col5 = new StringField(grid, "摘要", "Subject_", 10);

            // 冲账单号
            TBLinkField col3 = new TBLinkField(grid, "冲账单号", "SrcNo_");

            // 金额
            DoubleField col4 = new DoubleField(grid, "冲账金额", "Amount_");
            col4.createText((record, html) -> html.println("<i role='amount'>%s</i>", Utils.formatFloat("#.##", record.getDouble("Amount_"))));

            // 收款户名
            StringField col6 = new StringField(grid, "收款户名", "BankAccount_", 4);

            // 备注
            StringField col7 = new StringField(grid, "备注", "Remark_", 8);

            // The TB_ column stays in the grid because the checkbox script above looks up
            // td[role='TB_'] in each row.
            new StringField(grid, "单据类型", "TB_", 0);

            // 手机版
            if (getClient().isPhone()) {
                // 第一行
                var line1 = grid.addLine();
                line1.addItem(it, select, col1);

                // 第二行
                var line2 = grid.addLine();
                line2.addItem(col2, col6);
                line2.setTable(true);

                // 第三行
                var line3 = grid.addLine();
                line3.addItem(col3, col4);
                line3.setTable(true);

                // 第四行
                var line4 = grid.addLine();
                line4.addItem(col5);

                // 第五行
                var line5 = grid.addLine();
                line5.addItem(col7);
            }

            // 提示信息
            String msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            if (getClient().isPhone())
                new UISpan(footer).setText("<br/><i style='padding-left: 1rem'></i>");

            // 合计放在最后边
            new UISpan(footer)
                    .setText("总金额：<i id='summary'>%s</i>", Utils.formatFloat("#.##", checkAmout));
        }
        return jspPage;
    }

    public IPage appendFromCP() throws Exception {
        // Creates or extends the bill from the lines checked in selectCP, then opens modify. The
        // unsaved bill comes from formData in the append buffer.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAPCashApply.append")) {
            String formData = buff.getString("formData");

            DataSet data = new DataSet().setJson(formData);

            String[] items = getRequest().getParameterValues("checkBoxName");
            DataSet dataCP = new DataSet();

            if (items != null && items.length > 0) {
                for (String item : items) {
                    dataCP.append();
                    // Splits each checkbox value by position: 0 is the payable number, 1 the line
                    // number, 2 the amount. Example: "AP001`3`250.5" gives TBNo_ AP001, It_ 3,
                    // Amount_ 250.5.
                    dataCP.setValue("TBNo_", item.split("`")[0]);
                    dataCP.setValue("It_", item.split("`")[1]);
                    dataCP.setValue("Amount_", item.split("`")[2]);
                }
            }

            String tbNo = buff.getString("tbNo");
            // With no bill yet, a new one is saved from the parked head. If nothing was checked, a
            // single line carries the head subject and the buffered Amount_, which selectCP's
            // search form writes from OriAmount_. With lines checked, the bill is saved with no
            // body rows and importCP fills them.
            if (Utils.isEmpty(tbNo)) {
                DataSet dataSet = new DataSet();
                dataSet.head().copyValues(data.head());
                if (dataCP.eof()) {
                    dataSet.append().setValue("Subject_", dataSet.head().getString("Subject_"));
                    dataSet.setValue("Amount_", buff.getDouble("Amount_"));
                }
                ServiceSign svr = FinanceServices.SvrAPCashApply.save.callLocal(this, dataSet);
                if (svr.isFail()) {
                    buff.setValue("msg", svr.dataOut().message());
                    return new RedirectPage(this, "FrmAPCashApply.selectCP");
                }
                // Recording the new number in the buffer means a retry after a failed import skips
                // the save above. Without it, the user would get a second bill.
                tbNo = svr.dataOut().head().getString("TBNo_");
                buff.setValue("tbNo", tbNo);
                buff.setValue("done", "true");
            }
            // Imports the checked lines under the bill number carried in the head. formData is
            // blanked only after a successful import; on failure the user returns to selectCP with
            // the message.
            if (!dataCP.eof()) {
                dataCP.head().setValue("TBNo_", tbNo);
                ServiceSign svr = FinanceServices.SvrAPCashApply.importCP.callLocal(this, dataCP);
                if (svr.isFail()) {
                    buff.setValue("msg", svr.dataOut().message());
                    return new RedirectPage(this, "FrmAPCashApply.selectCP");
                }
                buff.setValue("formData", "");
            }
            return new RedirectPage(this, "FrmAPCashApply.modify?tbNo=" + tbNo);
        }
    }

    public IPage modify() throws WorkingException, ServiceExecuteException, DataValidateException {
        // Shows one bill for viewing or editing. It applies any status button submitted with the
        // form, reloads the bill, and then builds the fields, line grid, buttons, scripts and
        // sign-off controls that match the bill's current status.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        var toolbar = jspPage.getToolBar(this);

        var section1 = new UISheetHelp(toolbar);
        section1.addLine("付款申请单");

        // buff holds this page's tbNo and messages. buff2 is the list page's buffer, used only to
        // send a message back on a load failure, and is closed in the finally block.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAPCashApply.modify")) {

            // 列表页缓存，用于回传提示信息
            MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAPCashApply");
            try {
                // When the bill cannot be downloaded, the reason goes to the list page's buffer
                // and the user is redirected there.
                String tbNo = jspPage.getValue(buff, "tbNo");
                ServiceSign sign = FinanceServices.SvrAPCashApply.download.callLocal(this, DataRow.of("TBNo_", tbNo));
                if (sign.isFail()) {
                    buff2.setValue("msg", sign.message());
                    return new RedirectPage(this, "FrmAPCashApply");
                }
                DataRow headIn = sign.dataOut().head();

                // 判断结算对象是供应商还是员工
                int isSup = headIn.getInt("PayType_");
                String objCode = headIn.getString("ObjCode_");

                PassportRecord ps = new PassportRecord(this, "acc.ap.manage");

                UIFormHorizontal search = jspPage.createSearch(buff);
                search.setCssClass("modify");
                search.setId("search");
                jspPage.setSearchWaitingId(search.getId());

                // TB_ is fixed to PF for the client-side scripts; the field is hidden.
                new StringField(search, "单别", "TB_").setValue(TBType.PF.name()).setHidden(true);
                new StringField(search, "单据状态", "Status_").setHidden(true);
                new StringField(search, "单号", "TBNo_").setReadonly(true);

                if (isSup == 0) {
                    new CodeNameField(search, "供应商简称", "ObjCode_").setNameField("ObjName_").setDialog(DialogConfig.showSupDialog());
                } else {
                    new StringField(search, "员工简称", "ObjName_").setReadonly(true);
                }

                StringField fdsubject = new StringField(search, "摘要", "Subject_");
                fdsubject.setShowStar(true)
                        .setPlaceholder("请输入摘要");
                fdsubject.setDialog("showARAPSubjectDialog", TBType.AP.name());
                new DateField(search, "日期", "TBDate_"
                ).setDialog(DialogConfig.showDateDialog()).setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}");
                new DateField(search, "应付日期", "DueDate_"
                ).setDialog(DialogConfig.showDateDialog()).setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}");
                new DoubleField(search, "金额", "OriAmount_").setReadonly(true);

                // Under the currency menu, Point2_ holds the decimal places of the company default
                // currency, or 0 if that currency is missing. Point1_ is filled after the reload
                // with the bill currency's places.
                if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                    new StringField(search, "币别", "Currency_").setReadonly(true);
                    new DoubleField(search, "汇率", "ExRate_").setReadonly(true);
                    new DoubleField(search, "原币金额", "Amount_").setReadonly(true);
                    new DoubleField(search, "原币小数位", "Point1_").setHidden(true);
                    new DoubleField(search, "母币小数位", "Point2_").setHidden(true);
                    int point2 = EntityQuery.findOne(this, CurrencyHeadEntity.class, currencyRate.getDefaultCurrency(this)).map(CurrencyHeadEntity::getPoint_).orElse(0);
                    search.current().setValue("Point2_", point2);
                }

                new CodeNameField(search, "经手人", "SalesCode_").setNameField("SellsName_").setDialog(DialogConfig.showUserDialog());

                new StringField(search, "备注", "Remark_");
                if (isSup == 0) {
                    var col = new StringField(search, "供应商银行", "SupAccountBank_");
                    col.setReadonly(true);
                    col.setDialog("selectSupBank", objCode).getDialog().setInputId("SupAccountBank_,SupAccountNo_");
                } else {
                    var col = new StringField(search, "员工银行", "SupAccountBank_");
                    col.setReadonly(true);
                }
                new StringField(search, "银行帐号", "SupAccountNo_").setReadonly(true);
                new StringField(search, "户名", "SupPayeeName_").setReadonly(true);
                new UserField(search, "更新人员", "UpdateUser_", "UpdateName").setReadonly(true);
                new UserField(search, "建档人员", "AppUser_", "AppName").setReadonly(true);

                // Each status button carries a target status ordinal as its data. 撤销 carries 已送签
                // when the bill is currently 已送签 and 未生效 otherwise, so revoking a bill under
                // sign-off takes the updateFlowH_B path below.
                ButtonField bt0 = new ButtonField(search.getButtons(), "保存", "status", "save");
                bt0.setType("button").setOnclick("saveTran('FrmAPCashApply.saveData',this)");

                ButtonField bt1 = new ButtonField(search.getButtons(), "生效", "status", String.valueOf(TBStatusEnum.已生效.ordinal()));
                bt1.setOnclick("updateStatus()");

                ButtonField bt2 = new ButtonField(search.getButtons(), "作废", "status", String.valueOf(TBStatusEnum.已作废.ordinal()));
                bt2.setType("button").setOnclick("cancelAlter(this)");

                ButtonField bt3;
                if (headIn.getInt("Status_") == TBStatusEnum.已送签.ordinal()) {
                    bt3 = new ButtonField(search.getButtons(), "撤销", "status", String.valueOf(TBStatusEnum.已送签.ordinal()));
                } else {
                    bt3 = new ButtonField(search.getButtons(), "撤销", "status", String.valueOf(TBStatusEnum.未生效.ordinal()));
                }
                bt3.setOnclick("updateStatus()");
                bt3.setCSSClass_phone("revoke");

                // readAll returns the submitted button, or null when none was pressed. The 已送签
                // value calls updateFlowH_B; any other value calls updateStatus. When the result
                // carries WorkFlow_, the bill has gone into sign-off, and the page redirects to
                // itself with a stored message so it reloads in the new state.
                ButtonField submit = search.readAll();
                if (submit != null) {
                    int updateStatus = Integer.parseInt(submit.getData());
                    if (updateStatus == TBStatusEnum.已送签.ordinal()) {
                        ServiceSign svr = FinanceServices.SvrAPCashApply.updateFlowH_B.callLocal(this, DataRow.of("TBNo_", tbNo));
                        if (svr.isFail()) {
                            jspPage.setMessage(String.format("单据%s失败，原因%s", submit.getName(), svr.message()));
                        } else {
                            jspPage.setMessage(String.format("单据%s成功", submit.getName()));
                        }
                    } else {
                        ServiceSign svr = FinanceServices.SvrAPCashApply.updateStatus.callLocal(this, DataRow.of(
                                "Status_", updateStatus,
                                "TBNo_", tbNo));
                        if (svr.isFail()) {
                            jspPage.setMessage(String.format("单据%s失败，原因：%s", submit.getName(), svr.dataOut().message()));
                        } else {
                            DataRow headOut = svr.dataOut().head();

                            if (headOut.hasValue("WorkFlow_")) {
                                buff.setValue("msg", "单据送签成功！");
                                return new RedirectPage(this, "FrmAPCashApply.modify").put("tbNo", tbNo);
                            }
                            jspPage.setMessage(String.format("单据%s成功！", submit.getName()));
                            if (headOut.hasValue("msg_")) {
                                jspPage.showInfo(jspPage.getMessage().concat("<br/>").concat(headOut.getString("msg_")));
                            }
                            // Updates the already loaded header to the new status. The full reload
                            // below supplies the values the page actually shows.
                            headIn.setValue("Status_", updateStatus);
                        }
                    }
                }

                // The bill is downloaded a second time so the lines, status and totals reflect any
                // status change made above. A failure here throws.
                DataSet dataOut = FinanceServices.SvrAPCashApply.download.callLocal(this, DataRow.of("TBNo_", tbNo)).getDataOutElseThrow();

                if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                    Integer point1 = EntityQuery.findOne(this, CurrencyHeadEntity.class, dataOut.head().getString("Currency_")).map(CurrencyHeadEntity::getPoint_).orElse(0);
                    search.current().setValue("Point1_", point1);
                }

                // 根据单据状态调整标题与按钮
                int status = dataOut.head().getInt("Status_");
                // Editing buttons follow the status. 未生效 keeps 保存, 生效 and 作废 and drops 撤销. Any
                // other status drops those three, and 已作废 drops 撤销 as well, leaving no status
                // buttons.
                if (status == TBStatusEnum.未生效.ordinal()) {
                    header.setPageTitle("修改");
                    search.getButtons().remove(bt3);
                } else {
                    header.setPageTitle("内容");
                    search.getButtons().remove(bt0);
                    search.getButtons().remove(bt1);
                    search.getButtons().remove(bt2);
                    if (status == TBStatusEnum.已作废.ordinal())
                        search.getButtons().remove(bt3);
                }

                // 读取默认银行的名称
                String bankName = "";
                // Prefills the bank field in the payment-generation dialog with the default bank's
                // name. If the lookup fails the field stays empty.
                ServiceSign svr = PdmServices.TAppBankInfo.getDefBank.callLocal(this);
                if (svr.isOk()) {
                    bankName = svr.dataOut().head().getString("Name_");
                }

                jspPage.addScriptFile("js/arap/FrmApplyToARAP.js");
                jspPage.addScriptFile("js/modifyDocument-7.js");
                jspPage.addScriptFile("js/arap/ap/TFrmPaidAP_modify-1.js");

                String bName = bankName;
                // The client script gets the status and the auto-save interval, and receives an
                // html string holding the bank picker and a confirm button. That button submits to
                // sourceToAP with bankName.
                jspPage.addScriptCode(html -> {
                    html.println("page_main(%s);", status);
                    html.println("trPosition();");
                    html.println("initTran('%s');", TranAutoSave.getSecond(this));
                    String remark = "<p style='padding: 0 1rem 1rem 1rem;'>注：此处选择银行, 点击确认之后将生成付款单</p>";
                    // 脚本拼接 修改视图
                    var input = new StringField(null, "账户名称", "bankName").setPlaceholder("请点击选择银行").setReadonly(true).setValue(bName).setDialog("showsaBankNameDialog");
                    String finish = "<div style='margin: 0.5em;'><p style='color:red;' id='checkMsg'></p><button onclick=\"submitFinish('FrmAPCashApply.sourceToAP');\">确认</button></div>";
                    html.println(String.format("html = `<div>%s%s%s</div>`;", remark, input.toString(), finish));

                });

                // A hidden block with the sign-off remark input. Its confirm button submits to
                // check.
                jspPage.appendContent(html -> {
                    html.println("<div id='checkRemarkHtml' style='display: none;'>");
                    html.println("<div style='margin-top: 2em;'>");
                    html.println("签核备注：<input id='checkRemark' name='checkRemark'");
                    html.println("placeholder='在此输入签核备注' />");
                    html.println("</div>");
                    html.println("<div style='margin: 1.5em;'>");
                    html.println("<p style='color:red;' id='checkMsg'></p>");
                    html.println("<button onclick='submitCheck(\"FrmAPCashApply.check\")'>确认</button>");
                    html.println("</div>");
                    html.println("</div>");
                });
                // workFlowAltert can return its own page using this buffer. In that case it is
                // returned before the grid or footer is built.
                UICustomPage flowPage = ObvoroCommon.workFlowAltert(jspPage, buff);
                if (flowPage != null) {
                    return flowPage;
                }
                // Fills the header fields only now, after the status handling, so they show the
                // reloaded values.
                search.current().copyValues(dataOut.head());

                // 表单
                UIForm acForm = new UIForm(jspPage.getContent());
                acForm.setId("deleteBody");
                acForm.setAction("FrmAPCashApply.deleteBody");
                // For a bill under sign-off, the hidden fields carry the names check reads:
                // isAgree, flowRemark, flowIt and flowTBNo.
                if (status == TBStatusEnum.已送签.ordinal()) {
                    acForm.addHidden("isAgree", "");
                    acForm.addHidden("flowRemark", "");
                    acForm.addHidden("flowIt", "");
                    acForm.addHidden("flowTBNo", "");
                }

                // 表格
                DataGrid grid = new DataGrid(acForm);
                grid.setDataSet(dataOut);
                grid.setId("grid");
                // A page size of 10000 keeps every line on one page, so the whole bill can be
                // edited and saved together.
                grid.getPages().setPageSize(10000);

                //序号
                AbstractField it = new StringField(grid, "序", "It_", 2).setAlign("center");

                // Subject and amount cells are editable only while the bill is 未生效. Amount edits
                // call onGridEdit on the client.
                StringField col1 = new StringField(grid, "摘要", "Subject_", 12);
                col1.setReadonly(status != TBStatusEnum.未生效.ordinal());

                DoubleField col2 = new DoubleField(grid, "金额", "Amount_", 5);
                col2.getEditor().setOnUpdate("onGridEdit()");
                col2.setReadonly(status != TBStatusEnum.未生效.ordinal());

                AbstractField col3;
                // Under QF accounting the source number is plain text; otherwise it is a link to
                // the source document.
                if (StdCommon.isQFAccounting(this)) {
                    col3 = new StringField(grid, "业务单号", "SrcNo_", 6);
                } else {
                    col3 = new TBLinkField(grid, "业务单号", "SrcNo_");
                }
                col3.setAlign("center");

                TBLinkField col4 = new TBLinkField(grid, "对账单号", "CPNo_", "CPIt_");
                TBLinkField col8 = new TBLinkField(grid, "付款单号", "APNo_");
                col8.setAlign("center");
                RadioField col9 = new RadioField(grid, "付款状态", "APStatus_", 4);
                col9.setAlign("center");
                col9.add(APCashApplyBEntity.APApplyStatusEnum.values());
                StringField col5 = new StringField(grid, "户名", "BankAccount_", 4);
                StringField col6 = new StringField(grid, "银行账号", "BankNo_", 10);
                StringField col7 = new StringField(grid, "银行名称", "BankName_", 5);

                // Plugins add their columns after the fixed ones on every client. On a phone they
                // are also called again further down, after the third line.
                List<FrmAPCashApply_modifyImpl> pluginsList = PluginsFactory.getPluginsList(this, FrmAPCashApply_modifyImpl.class);
                pluginsList.forEach(plugins -> plugins.modify_addColumn(grid));

                OperaField fdDelete = null;
                // Delete links appear only on editable supplier bills; on the phone layout
                // fdDelete can be null, and the phone layout only passes it when it was created.
                if (status == TBStatusEnum.未生效.ordinal() && isSup == 0) {
                    fdDelete = new OperaField(grid);
                    fdDelete.setField("fdDelete").setValue("删除").setShortName("");
                    fdDelete.createUrl((record, url)
                            -> url.setSite(String.format("javascript:deleteAlter('FrmAPCashApply.deleteBody',%s)", record.getInt("It_"))));
                }

                // The remark toggle targets the element id "tr<recNo>_1", the second display row
                // of that record. Example: the third record toggles tr3_1.
                var opera2 = new OperaField(grid);
                opera2.setField("opera2").setShortName("");
                opera2.setValue("备注").setName("备注");
                opera2.createUrl((record, url) -> url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo())));

                // 备注行
                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "blank");
                var col12 = new StringField(line1, "备注", "Remark_", 2);
                // 状态为0时才可编辑
                col12.setReadonly(status != 0);
                // The remark cell spans one column fewer than the master line because the blank
                // cell before it takes one. Example: 12 master fields give a blank cell plus a
                // remark spanning 11.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

                if (getClient().isPhone()) {
                    // 第一行
                    if (fdDelete != null) {
                        grid.addLine().addItem(it, col4, fdDelete);
                    } else {
                        grid.addLine().addItem(it, col4);
                    }

                    // 第二行
                    grid.addLine().addItem(col2, col3).setTable(true);

                    // 第三行
                    grid.addLine().addItem(col8, col9);

                    // 增加插件字段
                    pluginsList.forEach(plugins -> plugins.modify_addIsPhoneColumn(grid));

                    // 第四行
                    grid.addLine().addItem(col1);

                } else {
                    // On a PC the three bank columns are handed to GridColumnsManager under the
                    // key "FrmAPCashApply.modify", the owner page setModifyCustomGrid edits. The
                    // user's saved column choices therefore apply here.
                    List<AbstractField> items = new ArrayList<>();
                    items.add(col5);
                    items.add(col6);
                    items.add(col7);

                    GridColumnsManager gcm = new GridColumnsManager(this, grid);
                    gcm.loadFromMongo("FrmAPCashApply.modify", items, true);

                    // The remark row is visible only for lines whose Remark_ is non-empty.
                    grid.setBeforeOutput(gridLine -> gridLine.setVisible(!"".equals(gridLine.dataSet().getString("Remark_"))));
                }

                // ExistWorkFlow_ decides whether the sign-off record link is offered and which
                // approval buttons appear below.
                boolean existWorkFlow = dataOut.head().getBoolean("ExistWorkFlow_");

                var urlSheet = new UISheetUrl(toolbar);
                if (!getClient().isPhone()) {
                    urlSheet.addUrl().setName("表格自定义").setSite("FrmAPCashApply.setModifyCustomGrid");
                }
                if (existWorkFlow) {
                    urlSheet.addUrl().setName("查看签核记录").setSite(String.format("javascript:showFlowRecordPF('%s')", tbNo));
                }

                var section2 = new UISheetLine(toolbar);
                section2.setCaption("数据合计");

                // The total is the header's OriAmount_, not a sum over the grid rows. The payable
                // is the supplier service value negated, as in getAppendData, and a failed lookup
                // throws.
                double totalAmount = dataOut.head().getDouble("OriAmount_");
                new StrongItem(section2)
                        .setName("总金额")
                        .setValue(totalAmount)
                        .setId("totalAmount");

                var supCode = dataOut.head().getString("ObjCode_");
                double apAmount = - ScmServices.TAppSupInfo.getSupAPAmount.callLocal(this, DataRow.of("SupCode_", supCode)).getHeadOutElseThrow().getDouble("APAmount_");
                new StrongItem(section2)
                        .setName("应付账款")
                        .setValue(apAmount)
                        .setId("apAmount");

                var footer = jspPage.getFooter();
                // Adding lines is offered only while 未生效. The import link opens selectCP with this
                // bill's tbNo, so selection adds lines to this bill instead of creating one.
                if (status == TBStatusEnum.未生效.ordinal()) {
                    footer.addButton("增加", String.format("javascript:appendPF('%s')", fdsubject.getField()));
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmAPCashApply.selectCP")
                            .putParam("supCode", dataOut.head().getString("SupCode_"))
                            .putParam("tbNo", dataOut.head().getString("TBNo_"));
                    if (isSup == 0) {
                        footer.addButton("导入冲账明细", url.getUrl());
                    }
                }

                // Only an effective bill offers payment generation. selectBank shows the bank
                // dialog built in the script above.
                if (status == TBStatusEnum.已生效.ordinal())
                    footer.addButton("生成付款单", "javascript:selectBank()");

                // 送签状态下的签核处理
                String flowIt = getRequest().getParameter("flowIt");
                // For a bill under sign-off, a user with the finish permission on a bill without a
                // workflow, or an admin with finish, gets direct 核准/拒签 buttons that pass "-1" as
                // the flow item. check treats "-1" as the direct path. Everyone else gets the
                // workflow buttons for the posted flowIt.
                if (status == TBStatusEnum.已送签.ordinal()) {
                    jspPage.addCssFile("css/FrmMyWorkFlow.css");
                    jspPage.addScriptFile("js/jSignature/jSignature.min.js");

                    if (!existWorkFlow) {
                        section1.addLine("没有启用单据多级签核，需拥有签核权限的人在此页面进行签核");
                    }

                    var data = new OperatorData("admin", true);
                    boolean adminFinish = SecurityPolice.check(this, data.setVersion(getSession().getVersion()).add("finish"));
                    if ((ps.isFinish() && !existWorkFlow) || adminFinish) {
                        footer.addButton("核准", String.format("javascript:agree('%s', '%s', '%s', %s, '%s', '%s')",
                                "-1", tbNo, "", false, "FrmAPCashApply.check", ""));
                        footer.addButton("拒签", String.format("javascript:disAgree('%s', '%s')", "-1", tbNo));
                    } else {
                        WorkflowConfig.addWorkflowButton(this, tbNo, flowIt, footer, acForm,
                                "FrmAPCashApply.check");
                    }
                }

                // 未作废的单据都可以上传附档
                if (status != TBStatusEnum.已作废.ordinal())
                    urlSheet
                            .addUrl(NumBadgeItem.get(jspPage, "夹带附档", "FrmAPCashApply.uploadFile", tbNo))
                            .putParam("status", String.valueOf(status));

                // 插入附档菜单插件
                var threePlugins = PluginsFactory.getPluginsList(this, FrmThreeMergeWay_Execute.class);
                // Attachment-menu plugins receive the supplier code and no fourth argument.
                threePlugins.forEach(item -> item.execute_attachMenu(this, urlSheet, dataOut.head().getString("ObjCode_"), null));

                // 消息提示
                String msg = jspPage.getValue(buff, "msg");
                if (!Utils.isEmpty(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            } finally {
                buff2.close();
            }
            return jspPage;
        }
    }

    public IPage setModifyCustomGrid() {
        // Opens the column customisation page for the modify grid. Its owner page matches the key
        // that modify's GridColumnsManager loads from.
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("FrmAPCashApply", "付款申请单");
        page.addMenuPath("FrmAPCashApply.modify", "修改");
        page.setOwnerPage("FrmAPCashApply.modify");
        page.setAction("FrmAPCashApply.setModifyCustomGrid");
        page.call();
        return page;
    }

    // 点击 增加
    public IPage appendBody() throws DataValidateException, WorkingException {
        // Adds one line to the bill named in the modify buffer and returns to modify. An empty
        // tbNo stops with a DataValidateException. The whole bill is downloaded, one row is
        // appended, and the full set is saved.
        JspPageDialog jspPage = new JspPageDialog(this);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAPCashApply.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            DataValidateException.stopRun("缓存出错，找不到申请单号！", "".equals(tbNo));

            ServiceSign svr = FinanceServices.SvrAPCashApply.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, String.format("FrmAPCashApply.modify?tbNo=%s", tbNo));
            }
            DataSet dataOut = svr.dataOut().append();
            // 增加摘要与金额
            dataOut.setValue("Subject_", getRequest().getParameter("subject"));
            // A missing or non-numeric amount becomes 0 instead of failing. Example: "abc" is
            // saved as 0.
            dataOut.setValue("Amount_", Utils.strToDoubleDef(getRequest().getParameter("amount"), 0));

            // The message, success or failure, goes to the modify buffer, so it appears after the
            // redirect.
            svr = FinanceServices.SvrAPCashApply.save.callLocal(this, dataOut);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", "新增成功！");
            }
            return new RedirectPage(this, String.format("FrmAPCashApply.modify?tbNo=%s", tbNo));
        }
    }

    public IPage deleteBody() throws IOException, DataValidateException {
        // Deletes the line numbered by the "it" parameter from the bill in the modify buffer. It
        // answers with a JSON result that is false unless the service succeeds.
        JsonPage jsonPage = new JsonPage(this);
        ResultMessage rm = new ResultMessage();
        jsonPage.setData(rm);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAPCashApply.modify")) {
            String tbNo = buff.getString("tbNo");
            DataValidateException.stopRun("缓存出错，找不到付款申请单号！", "".equals(tbNo));

            String it = getRequest().getParameter("it");
            ServiceSign svr = FinanceServices.SvrAPCashApply.deleteBody.callLocal(this, DataRow.of("It_", it, "TBNo_", tbNo));
            if (svr.isFail()) {
                rm.setMessage(svr.dataOut().message());
            } else {
                rm.setResult(true);
                rm.setMessage("删除成功！");
            }
        }
        return jsonPage;
    }

    // 点击保存后 保存单据
    public IPage saveData() throws IOException {
        // Saves grid edits posted as JSON in "data". The posted head is copied onto a freshly
        // downloaded bill, and each posted row overwrites only the listed fields of the line with
        // the same It_. Lines not posted keep their stored values.
        JsonPage jsonPage = new JsonPage(this);
        ResultMessage rm = new ResultMessage();
        jsonPage.setData(rm);

        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAPCashApply.modify")) {
            String tbNo = buff.getString("tbNo");
            if ("".equals(tbNo)) {
                rm.setMessage("单号不能为空");
                return jsonPage;
            }

            ServiceSign svr1 = FinanceServices.SvrAPCashApply.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                rm.setMessage(svr1.dataOut().message());
                return jsonPage;
            }
            DataSet dataOut = svr1.dataOut();
            dataOut.head().copyValues(dataSet.head());
            String[] defs = new String[]{"It_", "Subject_", "Amount_", "CPNo_", "CPIt_", "BankAccount_", "BankNo_", "BankName_", "SrcNo_", "Remark_"};
            dataSet.first();
            for (; dataSet.fetch(); ) {
                // 防止输入非法内容
                if (Utils.isNotNumeric(dataSet.getString("Amount_"))) {
                    rm.setMessage(String.format("序%s【付款申请金额】栏位必须填写数字，请检查是否有空格或其它字符！", dataSet.getInt("It_")));
                    return jsonPage;
                }

                // 判断 ID 在 dataOut 是否存在
                if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                    rm.setMessage(String.format("找不到序号为 %s 的记录", dataSet.getInt("It_")));
                    return jsonPage;
                }

                // A combined value such as "CP2301-5" is split on "-" into CPNo_ "CP2301" and
                // CPIt_ "5" before copying.
                DataCell cpNo = dataSet.current().bind("CPNo_");
                if (cpNo.hasValue()) {
                    // 获取 CPIt_
                    String[] split = cpNo.getString().split("-");
                    dataSet.current().setValue(cpNo.key(), split[0]);
                    dataSet.current().setValue("CPIt_", split[1]);
                }
                dataOut.copyRecord(dataSet.current(), defs);
            }

            // All checks pass before this single save of the full bill, so a rejected row leaves
            // the stored bill unchanged.
            ServiceSign svr = FinanceServices.SvrAPCashApply.save.callLocal(this, dataOut);
            if (svr.isFail()) {
                rm.setMessage(svr.dataOut().message());
                return jsonPage;
            }

            rm.setResult(true);
            rm.setMessage("保存成功！");
            return jsonPage;
        }
    }

    public IPage sourceToAP() {
        // Turns the bill into a payment bill through the chosen bank and opens it. The notice is
        // written to the payment page's buffer, "TFrmPaidAP.modify", so it shows on arrival.
        // Failures return to modify with the message in this page's buffer.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAPCashApply.modify")) {
            try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAP.modify")) {
                String tbNo = buff.getString("tbNo");
                if ("".equals(tbNo)) {
                    buff.setValue("msg", "缓存出错，请重新进入单据！");
                    return new RedirectPage(this, "FrmAPCashApply.modify");
                }
                String bankName = getRequest().getParameter("bankName");
                // The bank name comes from the dialog field built in modify's script and must not
                // be empty.
                if (Utils.isEmpty(bankName)) {
                    buff.setValue("msg", "请选择银行！");
                    return new RedirectPage(this, "FrmAPCashApply.modify");
                }
                ServiceSign svr = FinanceServices.SvrAPCashApply.sourcePFToAP.callLocal(this, DataRow.of("TBNo_", tbNo, "BankName_", bankName));
                if (svr.isFail()) {
                    buff.setValue("msg", svr.message());
                    return new RedirectPage(this, "FrmAPCashApply.modify");
                }
                String arNo = svr.dataOut().head().getString("TBNo_");
                buff2.setValue("msg", String.format("生成付款单：[%s]", arNo));
                return new RedirectPage(this, "TFrmPaidAP.modify").put("tbNo", arNo);
            }
        }
    }

    public IPage check() {
        // Handles a sign-off decision posted from modify. isAgree "0" is a rejection, and a
        // rejection needs a remark. Every error returns to modify with the same tbNo and flowIt,
        // so the sign-off controls come back.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAPCashApply.modify")) {
            String remark = getRequest().getParameter("flowRemark");
            String isAgree = getRequest().getParameter("isAgree");
            String tbNo = getRequest().getParameter("flowTBNo");
            String it = getRequest().getParameter("flowIt");
            // 不同意时备注必填
            if ("0".equals(isAgree) && (remark == null || "".equals(remark))) {
                buff.setValue("msg", "请输入拒签备注！");
                return new RedirectPage(this, String.format("FrmAPCashApply.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }

            boolean agree;

            // 如果不是工作流
            if ("-1".equals(it)) {
                agree = !"0".equals(isAgree);
                ServiceSign svr = FinanceServices.SvrAPCashApply.updateStatus.callLocal(this, DataRow.of("Status_", agree ? TBStatusEnum.已生效 : TBStatusEnum.未生效,
                        "HasAgree_", true,
                        "TBNo_", tbNo,
                        "Remark_", remark));

                if (svr.isFail()) {
                    buff.setValue("msg", svr.message());
                    return new RedirectPage(this, String.format("FrmAPCashApply.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }

                buff.setValue("msg", "签核处理完成！");
                return new RedirectPage(this, "FrmAPCashApply.modify?tbNo=" + tbNo);
            }
            // For the workflow path, the row holds the bill and flow item. The head carries the
            // decision, the remark and the bill type taken as the first two characters of tbNo,
            // for example "PF" from "PF0001".
            DataSet dataIn = new DataSet();
            dataIn.append().setValue("TBNo_", tbNo).setValue("It_", it);
            DataRow headIn = dataIn.head().setValue("IsAgree_", !"0".equals(isAgree))
                    .setValue("CheckRemark_", remark)
                    .setValue("TB_", tbNo.substring(0, 2));
            // With signatures enabled, reuse needs a day count and an approval with isAgree
            // exactly "1" needs a signature. All four values are passed to the workflow check.
            if (EnableWorkFlowSign.isOn(this)) {
                String expirationTime = getRequest().getParameter("expirationTime");
                String isReuse = getRequest().getParameter("isReuse");
                String sign = getRequest().getParameter("Signature_");
                String choose = getRequest().getParameter("choose");
                // 重复使用签名时须填写使用天数，同意时须签名
                if ("true".equals(isReuse) && Utils.isEmpty(expirationTime)) {
                    buff.setValue("msg", "勾选重复使用签名，使用天数不能为空！");
                    return new RedirectPage(this, String.format("FrmAPCashApply.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }
                if ("1".equals(isAgree) && Utils.isEmpty(sign)) {
                    buff.setValue("msg", "签名不允许为空！");
                    return new RedirectPage(this, String.format("FrmAPCashApply.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }
                headIn.setValue("expiration_time_", expirationTime);
                headIn.setValue("isReuse", isReuse);
                headIn.setValue("sign_", sign);
                headIn.setValue("choose", choose);
            }

            ServiceSign svr = TradeServices.SvrMyWorkFlow.check.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, String.format("FrmAPCashApply.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }

            // Sets the work_flow_ flag in the modify buffer before returning there.
            buff.setValue("work_flow_", true);
            return new RedirectPage(this, "FrmAPCashApply.modify?tbNo=" + tbNo);
        }
    }

    // 该方法调用流程日志
    public IPage showFlowRecord() {
        // Renders the sign-off record for the TBNo parameter with the page header hidden by
        // script. A missing number or a failed lookup returns the page with only a message.
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addScriptCode(html -> html.print("$('header').hide();"));
        String tbNo = getRequest().getParameter("TBNo");
        if (Utils.isEmpty(tbNo)) {
            jspPage.setMessage("调用错误，必须传入付款申请单号！");
            return jspPage;
        }

        ServiceSign svr = FinanceServices.SvrAPCashApply.download.callLocal(this, DataRow.of("TBNo_", tbNo));
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }
        int status = svr.dataOut().head().getInt("Status_");

        ServiceSign svr1 = TradeServices.SvrMyWorkFlow.getSendList.callLocal(this, DataRow.of("TBNo_", tbNo));
        if (svr1.isFail()) {
            jspPage.setMessage(svr1.message());
            return jspPage;
        }
        DataSet dataOut = svr1.dataOut();

        var section = new UISheetLine(jspPage.getContent());
        section.setCaption("");

        var line1 = new UIComponent(section);
        new UIText(line1).setText("<b>签核流程</b>：");
        var line2 = new UIComponent(section);
        new UIText(line2).setText(dataOut.getString("launch"));
        new UIText(line2).setText(dataOut.getString("check"));
        new UIText(line2).setText("<hr>");

        var line3 = new UIComponent(section);

        // Status 2 shows the copy-to list still waiting; other states show it as sent only when a
        // list is set, counting names split on "&emsp;".
        if (status == 2) {
            UIDiv title = new UIDiv(line3);
            title.setCssStyle("display: flex;justify-content: space-between;");

            UIDiv titleLeft = new UIDiv(title);
            titleLeft.setText(String.format("<img src=%s style=\"height: 1.75em;margin-top: 0.2em;\" alt=\"\" />", ImageConfig.signStatus_pending2())).
                    setCssStyle("display: flex;align-items: flex-start;");

            UIDiv titleRight = new UIDiv(title);
            titleRight.setCssStyle("display: flex;flex: 1;flex-direction: column;");
            UIDiv rightText = new UIDiv(titleRight);

            new UISpan(rightText).setText("<b>抄送人</b>(签核结束后消息通知)");

            UIDiv rightNotice = new UIDiv(titleRight);
            new UISpan(rightNotice).setText(dataOut.getString("notice")).setCssStyle("color: #999999");
        } else if (!Utils.isEmpty(dataOut.getString("notice")) && !"未设置".equals(dataOut.getString("notice"))) {
            // Example: a notice of "A&emsp;B&emsp;C" splits into 3 names, shown as 已抄送3人.
            int size = dataOut.getString("notice").split("&emsp;").length;
            UIDiv title = new UIDiv(line3);
            title.setCssStyle("display: flex;justify-content: space-between;");

            UIDiv titleLeft = new UIDiv(title);
            titleLeft.setText(String.format("<img src=%s style=\"height: 1.75em;margin-top: 0.2em;\" alt=\"\" />", ImageConfig.signStatus_audited())).
                    setCssStyle("display: flex;align-items: flex-start;");

            UIDiv titleRight = new UIDiv(title);
            titleRight.setCssStyle("display: flex;flex: 1;flex-direction: column;");

            UIDiv rightText = new UIDiv(titleRight);
            new UISpan(rightText).setText(String.format("抄送人员：(已抄送%s人)", size))
                    .setCssStyle("display: flex;align-items: center;");

            UIDiv rightNotice = new UIDiv(titleRight);
            new UISpan(rightNotice).setText(dataOut.getString("notice")).setCssStyle("color: #999999");
        }
        return jspPage;
    }

    public IPage uploadFile() throws Exception {
        // Delegates the attachment page to FrmUploadFile under this form's id, with breadcrumbs
        // back to the list and the modify page.
        FrmUploadFile build = Application.getBean(this, FrmUploadFile.class);
        build.addMenuPath("FrmAPCashApply", "付款申请单");
        build.addMenuPath("FrmAPCashApply.modify", "修改付款申请单");
        build.setFormId("FrmAPCashApply");
        return build.execute();
    }

    // 上传文件
    public IPage upload() throws IOException, FileUploadException {
        // Uploads go to FrmUploadFile with the same form id as uploadFile, so files stay attached
        // to this form's bills.
        FrmUploadFile build = Application.getBean(this, FrmUploadFile.class);
        build.setFormId("FrmAPCashApply");
        return build.upload();
    }

    // 删除文件
    public IPage deleteFile() {
        // Deletion goes to FrmUploadFile under the same form id as upload.
        FrmUploadFile build = Application.getBean(this, FrmUploadFile.class);
        build.setFormId("FrmAPCashApply");
        return build.deleteFile();
    }

    @Override
    public String _call(String funcId) throws Exception {
        // Routes every function id through the base class's default dispatch.
        return super.callDefault(funcId);
    }

    /**
     * 付款申请单修改页表格列扩展插件
     */
    public interface FrmAPCashApply_modifyImpl extends PluginsImpl {

        /**
         * Called by modify on every client after the fixed line columns, to add extra columns to
         * the bill's grid.
         */
        void modify_addColumn(DataGrid grid);

        /**
         * Called by modify only on a phone, after the first three display lines and before the
         * subject line, to place plugin fields in the phone layout.
         */
        void modify_addIsPhoneColumn(DataGrid grid);

    }
}
