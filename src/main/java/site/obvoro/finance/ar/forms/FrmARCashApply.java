/*
 * Serves the web pages and form posts for accounts-receivable payment request documents: a
 * searchable list, a creation wizard, picking reconciliation detail lines, editing body lines,
 * status changes and turning an effective document into a receipt. Most methods build their output
 * from the result of a FinanceServices, CrmServices or PdmServices call, with a few direct entity
 * lookups for customers, currencies and default subjects. Requests share state through per-user
 * MemoryBuffer entries named after the class plus a suffix, mainly "msg", "tbNo" and "formData".
 * The wizard runs append, appendSave, then optionally selectCR and createAR, and ends on modify,
 * whose buffered document number appendBody, deleteBody, saveData and sourceToAR read back.
 */
package site.obvoro.finance.ar.forms;

import cn.cerc.db.core.DataCell;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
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
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UISpan;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.TBStatusEnum;
import site.obvoro.common.admin.options.corp.EnableAccBook;
import site.obvoro.common.admin.options.user.TranAutoSave;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.PaidProjectEntity;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.crm.CrmServices;
import site.obvoro.common.crm.bo.CusNotFindException;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.crm.ui.CusField;
import site.obvoro.common.crm.ui.VipField;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.finance.entity.CurrencyHeadEntity;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.pdm.bo.CustomGridPage;
import site.obvoro.common.pdm.bo.GridColumnsManager;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.TBNoFieldNew;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.finance.entity.ARCashApplyBEntity;

/**
 * Registered as a page of module FrmARManage behind the acc.ar.manage permission. Prototype scope
 * means the container builds a new instance on each lookup; the only field is the injected
 * currencyRate, so request data never lives in fields and is passed between calls through
 * MemoryBuffer instead.
 */
@Webform(module = "FrmARManage", name = "请款单", group = MenuGroupEnum.日常操作)
@Permission("acc.ar.manage")
@Component
@Scope("prototype")
@LastModified(name = "李明", date = "2024-04-01")
public class FrmARCashApply extends CustomForm {

    /**
     * Supplies the default currency code: appendSave uses it when no Currency_ is posted, and
     * modify uses it to look up the decimal places of the home currency.
     */
    @Autowired
    public CurrencyRate currencyRate;

    /**
     * List page. It fills a search row with defaults, lets the request override them, asks the
     * search service for matching documents and renders them as tap-friendly blocks on a phone or
     * as a data grid on a PC. The toolbar totals Amount_ over the result, the footer offers
     * creation and batch activation, and any message left in the list buffer is shown once.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addScriptCode(html -> {
            html.print("clearNearHidden();");
            html.print("trCheck();");
            html.print("trPosition();");
        });

        jspPage.addScriptFile("js/arap/ar/FrmARCashApply_append.js");

        // This buffer's key is the bare class name, the same key batchActionOrCancel and createRF
        // use, so a "msg" they store before redirecting here is shown by the block at the end of
        // this method.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                FrmARCashApply.class.getSimpleName())) {

            // 根据参数查询
            DataRow current = new DataRow();
            // Starting values for the search row, applied before search.readAll so that request
            // values can replace them; both ends of the date range start at today.
            current.setValue("dateFrom", new FastDate());
            current.setValue("dateTo", new FastDate());
            current.setValue("Status_", "-2");

            VuiForm search = new VuiForm(jspPage.getContent());
            search.action(FrmARCashApply.class.getSimpleName());
            search.buffer(buff);
            search.dataRow(current);

            // Optional search blocks start hidden on a phone and become user-selectable on a PC;
            // the date range is pinned with fixed(search) so it is shown either way. Phone and PC
            // also use different template ids, the PC one ending in "_pc".
            int display = ViewDisplay.默认隐藏.ordinal();

            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            search.strict(false);

            var style = (SsrFormStyleDefault) search.defaultStyle();
            search.addBlock(style.getSearchTextButton().field("SearchText_").autofocus(true));
            search.addBlock(style.getString("单据编号", "TBNo_")).display(display);
            // The date range is required and each end must match four digits, two digits and two
            // digits separated by hyphens.
            search.addBlock(style.getDateRange("单据日期", "dateFrom", "dateTo").patten("\\d{4}-\\d{2}-\\d{2}")
                    .required(true)).fixed(search);
            search.addBlock(style.getCodeName("客户简称", "ObjCode_", new String[]{DialogConfig.showCusDialog()}))
                    .display(display);
            search.addBlock(style.getCodeName("主责业务", "SalesCode_",
                    new String[]{DialogConfig.showsalesmanDialog()})).display(display);
            search.addBlock(style.getCodeName("制单人员", "AppUser_",
                    new String[]{DialogConfig.showUserDialog()})).display(display);
            search.addBlock(style.getString("账户名称", "BankName_")
                    .dialog(new String[]{"showsaBankNameDialog"})).display(display);
            search.addBlock(style.getString("单据状态", "Status_").toMap(TBStatusEnum.statusMap)).display(display);
            // Category filter values: empty string for all categories, "false" for wholesale,
            // "true" for retail. These match the boolean IsBE_ that appendSave stores, where a
            // sales mode of "0" becomes false.
            var isBE = style.getString("销售类别", "IsBE_");
            isBE.toMap("", "所有类别");
            isBE.toMap("false", "批发");
            isBE.toMap("true", "零售");
            search.addBlock(isBE).display(display);
            search.addBlock(style.getString("金额范围", "Amount_").placeholder("起始金额 ~ 截止金额"))
                    .display(display);

            // Config is loaded before the request is read; the row returned by search.dataRow()
            // after readAll is exactly what is posted to the search service below.
            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");

            ServiceSign svr = FinanceServices.SvrARCashApply.search.callLocal(this, search.dataRow());
            // On failure the page returns with only the search form and the service message,
            // without grid, toolbar or footer.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            UIForm form = new UIForm(jspPage.getContent());
            form.setId("form2");

            // Phone branch: one VuiChunk over dataOut, each record laid out as four two-slot rows
            // (number, date and customer, member and main salesman, handler and amount).
            if (getClient().isPhone()) {
                var chunk = new VuiChunk(form);
                chunk.dataSet(dataOut);
                chunk.strict(false);

                var blockStyle = (SsrBlockStyleDefault) chunk.defaultStyle();
                var chunkStyle = new SsrChunkStyleCommon();

                {
                    VuiBlock2101 block = new VuiBlock2101(chunk);
                    block.slot0(blockStyle.getIt());
                    // The URL supplier reads dataOut's current record when it is called, so each
                    // rendered row links to modify with its own TBNo_ as long as the chunk calls
                    // it while walking the records.
                    block.slot1(chunkStyle.getNewTBNo(dataOut, "", "TBNo_",
                            "Status_",
                            () -> {
                                UrlRecord url = new UrlRecord();
                                url.setSite("FrmARCashApply.modify");
                                url.putParam("tbNo", dataOut.getString("TBNo_"));
                                return url.getUrl();
                            }));
                }
                {
                    VuiBlock2101 block = new VuiBlock2101(chunk);
                    // The date is printed with String.valueOf of the FastDate, and the amount
                    // below with String.valueOf of the double, so no number format is applied on
                    // the phone.
                    block.slot0(chunkStyle.getCustomRowString("日期", "TBDate_",
                            () -> String.valueOf(dataOut.getFastDate("TBDate_"))));
                    block.slot1(blockStyle.getRowString2("客户简称", "ObjName_")
                            .url(() -> {
                                UrlRecord url = new UrlRecord();
                                url.setSite("CusInfo");
                                url.putParam("code", dataOut.getString("ObjCode_"));
                                return url.getUrl();
                            }));
                }
                {
                    VuiBlock2101 block = new VuiBlock2101(chunk);
                    block.slot0(blockStyle.getRowString2("会员简称", "CardName_")
                            .url(() -> {
                                UrlRecord url = new UrlRecord();
                                url.setSite("VipInfo");
                                url.putParam("code", dataOut.getString("CardNo_"));
                                return url.getUrl();
                            }));
                    block.slot1(blockStyle.getRowString2("主责业务", "CusSalesName")
                            .url(() -> {
                                UrlRecord url = new UrlRecord();
                                url.setSite("UserInfo");
                                url.putParam("code", dataOut.getString("CusSalesCode"));
                                return url.getUrl();
                            }));
                }
                {
                    VuiBlock2101 block = new VuiBlock2101(chunk);
                    block.slot0(blockStyle.getRowString2("经手人", "SalesName")
                            .url(() -> {
                                UrlRecord url = new UrlRecord();
                                url.setSite("UserInfo");
                                url.putParam("code", dataOut.getString("SalesCode_"));
                                return url.getUrl();
                            }));
                    block.slot1(chunkStyle.getCustomRowString("金额", "OriAmount_",
                            () -> String.valueOf(dataOut.getDouble("OriAmount_"))));
                }
            } else {
                DataGrid grid = jspPage.createGrid(form, dataOut);

                // Each row's checkbox is named checkBoxName and carries the document number; the
                // footer's batch button submits form2, and batchActionOrCancel reads the checked
                // numbers with getParameterValues("checkBoxName").
                StringField select = new StringField(grid, "选择", "checkbox", 2);
                select.setAlign("center").setShortName("").createText((record, html) -> {
                    html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s\"/>",
                            record.getString("TBNo_"));
                });

                new ItField(grid);
                // The number column links to modify with tbNo set to the row's TBNo_; Status_ is
                // handed to the column along with the number.
                TBNoFieldNew col1 = new TBNoFieldNew(grid, "单号", "TBNo_", "Status_");
                col1.setShortName("").createUrl((record, url) -> {
                    url.setSite("FrmARCashApply.modify");
                    url.putParam("tbNo", record.getString("TBNo_"));
                });
                new DateField(grid, "日期", "TBDate_");
                new CusField(grid, "客户简称", "ObjCode_", "ObjName_");
                new VipField(grid, "会员简称", "CardNo_", "CardName_");
                UserField col5 = new UserField(grid, "主责业务", "CusSalesCode", "CusSalesName");
                UserField col6 = new UserField(grid, "经手人", "SalesCode_", "SalesName");
                DoubleField amountCol = new DoubleField(grid, "原币金额", "Amount_", 4);
                new DoubleField(grid, "金额", "OriAmount_", 4);
                StringField salesAreaCol = new StringField(grid, "销售区域", "SalesArea_", 6);
                DateTimeField updateTimeCol = new DateTimeField(grid, "更新时间", "UpdateDate_", 7);

                // Remark toggle: the link runs displaySwitchID on the id built from the record
                // number, so the third record yields 'tr3_1', the second grid line of that row
                // defined just below.
                OperaField opera2 = new OperaField(grid);
                opera2.setWidth(3);
                opera2.setField("opera2").setValue("备注").setName("备注").setShortName("")
                        .createUrl((record, url) -> url
                                .setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo())));

                // Second grid line per record: an empty lead cell and a read-only remark. Cell 1
                // is stretched across as many columns as the master line has fields so the remark
                // spans the full width.
                new StringField(grid.getLine(1), "", "blank");
                new StringField(grid.getLine(1), "备注", "Remark_", 2).setReadonly(true);

                grid.getLine(1).getCell(1).setColSpan(grid.getMasterLine().getFields().size());
                // The second line is hidden for any record whose Remark_ is empty, so rows without
                // a remark take one line.
                grid.setBeforeOutput(
                        line -> line.setVisible(!Utils.isEmpty(line.dataSet().getString("Remark_"))));
                
                // These five columns are handed to GridColumnsManager, which loads the user's
                // column settings stored under the key "FrmARCashApply"; setCustomGrid edits
                // settings under that same owner key, so the two names must stay equal.
                List<AbstractField> items = new ArrayList<>();
                items.add(col5);
                items.add(col6);
                items.add(salesAreaCol);
                items.add(updateTimeCol);
                items.add(amountCol);
                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                gcm.loadFromMongo(FrmARCashApply.class.getSimpleName(), items, true);
            }

            // 工具栏
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp helpSheet = new UISheetHelp(toolbar);
            helpSheet.addLine("用于登记向客户请款的金额、原由等");
            UISheetUrl urlSheet = new UISheetUrl(toolbar);
            urlSheet.addUrl().setName("收款单").setSite("TFrmPaidAR");
            urlSheet.addUrl().setName("应收对账明细").setSite("FrmARCashApply.detailCR");
            urlSheet.addUrl().setName("未收款请款明细").setSite("FrmARCashApply.detailRF");
            if (!getClient().isPhone()) {
                urlSheet.addUrl().setName("表格自定义").setSite("FrmARCashApply.setCustomGrid");
            }

            UISheetLine sumSheet = new UISheetLine(toolbar);
            sumSheet.setCaption("数据合计");
            // The total sums Amount_ across every record the service returned, not only the rows
            // on the current grid page, and stays 0 when the result is empty.
            double totalAmount = 0d;
            for (DataRow ds : dataOut.records()) {
                totalAmount += ds.getDouble("Amount_");
            }
            new StrongItem(sumSheet).setName("总金额").setValue(totalAmount);
            // 底部栏
            UIFooter footer = jspPage.getFooter();
            // The batch button passes status '1' and the target method to a script;
            // batchActionOrCancel compares that value with the ordinal of TBStatusEnum.已生效 to pick
            // its success text.
            footer.addButton("增加单据", FrmARCashApply.class.getSimpleName() + ".append");
            footer.addButton("批量生效",
                    "javascript:batchUpdateStatusAll('form2','1','FrmARCashApply.batchActionOrCancel')");

            // One-shot message: show what an earlier redirect stored, then blank it so a reload
            // does not show it again. Every page method here repeats this pattern on its own
            // buffer.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * First step of the creation wizard. It renders an empty document head, pre-filled from a
     * customer when the request carries a code, and posts to appendSave. Its buffer, keyed with
     * the ".append" suffix, is shared with appendSave, selectCR and createAR.
     */
    public IPage append() throws CusNotFindException, WorkingException, ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);

        var header = jspPage.getHeader();
        var footer = jspPage.getFooter();
        header.setPageTitle("请款单建立");

        // 工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section0 = new UISheetHelp(toolbar);
        section0.addLine("账户名称、客户名称、请款摘要不允许为空！");
        // Help text for the two routes appendSave takes: with a request amount the next step moves
        // to the reconciliation detail picker, without one the document is saved straight away.
        section0.addLine("若输入请款金额，则点击下一步时将跳转应收明细页面选择明细，具体金额则以选择的明细合计！");
        UISheetUrl section1 = new UISheetUrl(toolbar);
        section1.addUrl().setName("摘要管理").setSite("TWebPaidProject.select").putParam("type", TBType.AR.name())
                .setTarget("_blank");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                FrmARCashApply.class.getSimpleName() + ".append")) {

            jspPage.addScriptFile("js/arap/ar/FrmARCashApply_append.js");
            jspPage.addScriptFunction(html -> html.println("var keyBoard = new KeyBoard('oriAmount');"));
            jspPage.addScriptCode(html -> html.println("page_main();"));

            // When called with a customer code the block near the end of this method fills in the
            // customer, sales mode, currency, exchange rate and receivable; without it the user
            // picks a customer through the dialog.
            String code = getRequest().getParameter("code");

            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setId("append");
            search.setAction(FrmARCashApply.class.getSimpleName() + ".appendSave");

            // The next-step button runs the verifyFiled script on the form with id "append", which
            // posts to appendSave.
            footer.addButton("下一步", String.format("javascript:verifyFiled('%s','save')", search.getId()));

            DataRow init = search.current();

            // 客户类型
            StringField fdSalesMode = new StringField(search, "客户类型", "salesMode");
            fdSalesMode.setReadonly(true);

            // 客户简称
            CodeNameField fdCusCode = new CodeNameField(search, "客户名称", "objCode");
            fdCusCode.setNameField("objName").setDialog("clickShowCusDialog");
            fdCusCode.setShowStar(true).setPlaceholder("请选择客戶");
            fdCusCode.setRequired(true).setReadonly(true);

            // 会员卡号
            CodeNameField fdCardNo = new CodeNameField(search, "会员简称", "cardNo");
            fdCardNo.setNameField("cardName").setDialog("showVipCardDialog");
            fdCardNo.setReadonly(true).setShowStar(true);

            // 请款摘要
            StringField fdsubject = new StringField(search, "请款摘要", "subject");
            fdsubject.setShowStar(true).setPlaceholder("请输入请款摘要");
            fdsubject.setDialog("showARAPSubjectDialog", new String[]{TBType.AR.name()});
            // 默认摘要
            EntityOne<PaidProjectEntity> open = EntityOne.open(this, PaidProjectEntity.class,
                    where -> where.eq("EnableAR_", true).eq("IsDefault_", true));
            if (open.isPresent()) {
                search.current().setValue("subject", open.get().getName_());
            }

            // 应收账款
            new DoubleField(search, "应收账款", "ARAmount_").setReadonly(true);
            // Receivable starts at 0 so the field shows a number before any customer is chosen.
            search.current().setValue("ARAmount_", 0);

            // 请款金额
            AbstractField fdOriAmount = new StringField(search, "请款金额", "oriAmount").setAutofocus(true);
            fdOriAmount.setOninput("payAmountModify(this)");

            // 请款日期
            DateField fdTbDate = new DateField(search, "请款日期", "tbDate");
            fdTbDate.setPattern("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}");
            // Both the request date and the due date start at today, the first as a FastDate, the
            // second as its string form.
            init.setValue(fdTbDate.getField(), new FastDate());

            // 应收日期
            DateField fdDueDate = new DateField(search, "应收日期", "dueDate");
            fdDueDate.setPattern("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}");
            init.setValue(fdDueDate.getField(), new FastDate().toString());

            // Currency and exchange rate fields appear only when CusMenus.isOrderMenu reports the
            // FrmCurrencyRate menu; the rate starts at 0 until a customer supplies one.
            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                // 外币币别
                StringField fdCurrency = new StringField(search, "币别", "Currency_");
                fdCurrency.setReadonly(true);

                // 汇率
                DoubleField fdExRate = new DoubleField(search, "汇率", "ExRate_");
                fdExRate.setReadonly(true);
                search.current().setValue(fdExRate.getField(), 0);
            }

            // 经手人
            CodeNameField fdSalesCode = new CodeNameField(search, "经手人", "salesCode");
            fdSalesCode.setNameField("salesName");
            fdSalesCode.setDialog(DialogConfig.showUserDialog());
            // The handler defaults to the logged-in user code and name and is read-only on this
            // page.
            init.setValue(fdSalesCode.getField(), getUserCode());
            init.setValue(fdSalesCode.getNameField(), getSession().getUserName());
            fdSalesCode.setReadonly(true);

            // 备注
            new StringField(search, "备注", "remark");

            // The accounting subject field is added only when the EnableAccBook option is on.
            if (EnableAccBook.isOn(this)) {
                CodeNameField fdAccCode = new CodeNameField(search, "会计科目", "accCode");
                fdAccCode.setNameField("accountName");
                fdAccCode.setDialog("showAccountEditDialog");
                fdAccCode.setReadonly(true);
            }

            // 实现从客户资料跳转到请款页面
            if (!Utils.isEmpty(code)) {
                // 执行客户下载服务
                DataRow headIn = new DataRow();
                headIn.setValue("Code_", code);
                // getDataOutElseThrow raises an exception when the download fails, so an unknown
                // code ends the page with an error instead of a message.
                DataSet cusDs = CrmServices.TAppCusInfo.Download.callLocal(this, headIn).getDataOutElseThrow();

                search.current().setValue("objCode", code);
                search.current().setValue("objName", cusDs.getString("ShortName_"));
                // 客户类型
                search.current().setValue("salesMode", cusDs.getInt("SalesMode_"));
                // 币别赋值
                search.current().setValue("Currency_", cusDs.getString("Currency_"));

                // The member card dialog receives the customer code as its argument.
                fdCardNo.setDialog(DialogConfig.showVipCardDialog(), new String[]{code});

                // 汇率
                Optional<CurrencyHeadEntity> ch = EntityQuery.findOne(this, CurrencyHeadEntity.class,
                        cusDs.getString("Currency_"));
                // Uses the NewRate_ of the customer's currency; when no currency head row is found
                // the rate falls back to 1.
                search.current().setValue("ExRate_", ch.map(CurrencyHeadEntity::getNewRate_).orElse(1d));

                // 应收账款
                headIn.clear();
                headIn.setValue("CusCode_", code);
                ServiceSign svrAR = CrmServices.TAppCusInfo.GetCusARAmount.callLocal(this, headIn);

                if (svrAR.isOk()) {
                    // The service's ARAmount_ is negated before display, so a value of -1200.5
                    // shows as 1200.5. Formatting with "0.##" drops trailing zeros, turning
                    // 1200.50 into 1200.5 and 1200.00 into 1200. The same value pre-fills the
                    // request amount, which sends appendSave down the detail-picking route; if the
                    // service fails both fields keep their defaults.
                    double arAMount = -svrAR.dataOut().head().getDouble("ARAmount_");
                    search.current().setValue("ARAmount_", Utils.formatFloat("0.##", arAMount));
                    search.current().setValue("oriAmount", Utils.formatFloat("0.##", arAMount));
                }
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * JSON endpoint for a chosen customer code and optional currency. It returns the receivable,
     * negated as on the append page, and result true; it also returns the customer name for a
     * fixed list of four corporations and the exchange rate when a currency is given and the
     * FrmCurrencyRate menu is present. An empty code returns result false with a message.
     */
    public IPage getAppendData() {
        JsonPage jspPage = new JsonPage(this);

        String cusCode = getRequest().getParameter("cusCode");
        String currency = getRequest().getParameter("currency");

        if (Utils.isEmpty(cusCode)) {
            return jspPage.setResultMessage(false, "客户代码不允许为空！");
        }
        // 根据entity获取客户信息
        CusInfoEntity entity = EntityQuery.findOne(this, CusInfoEntity.class, cusCode).orElse(null);

        // 仅以下帐套返回客户名称
        boolean isCustom;
        // Only these four fixed corporation numbers get "cusName" in the reply; for any other
        // corporation the key is absent.
        isCustom = "164003".equals(getCorpNo())
                || "194015".equals(getCorpNo())
                || "214009".equals(getCorpNo())
                || "214015".equals(getCorpNo());
        if (isCustom) {
            jspPage.put("cusName", entity.getName_());
        }

        // ExRate_ is added only when a currency is posted and the FrmCurrencyRate menu is present,
        // using 1 when that currency has no head row.
        if (!Utils.isEmpty(currency)) {
            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                // 汇率
                Optional<CurrencyHeadEntity> ch = EntityQuery.findOne(this, CurrencyHeadEntity.class, currency);
                jspPage.put("ExRate_", ch.map(CurrencyHeadEntity::getNewRate_).orElse(1d));
            }
        }

        // 应收账款
        ServiceSign svr = CrmServices.TAppCusInfo.GetCusARAmount.callLocal(this,
                DataRow.of("CusCode_", cusCode));

        // A failed receivable lookup turns the whole reply into result false with the service
        // message.
        if (svr.isFail()) {
            return jspPage.setResultMessage(false, svr.message());
        }

        jspPage.put("ARAmount_", -svr.dataOut().head().getDouble("ARAmount_"));
        return jspPage.put("result", true);
    }

    /**
     * Handles the post from append. It checks the two dates, builds the document head from the
     * request and then branches: with a request amount it parks the head as JSON in the ".append"
     * buffer and moves to selectCR without saving; without one it saves the head through the
     * service and opens modify on the new number. Date and service errors are stored as "msg" and
     * send the user back to append.
     */
    public IPage appendSave() throws CusNotFindException, WorkingException, DataValidateException {
        String objCode = getRequest().getParameter("objCode");
        String objName = getRequest().getParameter("objName");
        String cardNo = getRequest().getParameter("cardNo");
        String tbDate = getRequest().getParameter("tbDate");
        String dueDate = getRequest().getParameter("dueDate");
        String oriAmount = getRequest().getParameter("oriAmount");
        String subject = getRequest().getParameter("subject");
        String salesCode = getRequest().getParameter("salesCode");
        String remark = getRequest().getParameter("remark");
        String salesMode = getRequest().getParameter("salesMode");
        String currency = getRequest().getParameter("Currency_");
        String exRate = getRequest().getParameter("ExRate_");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                FrmARCashApply.class.getSimpleName() + ".append")) {

            // An empty request date becomes today; the regex then checks shape only (four, two and
            // two digits joined by hyphens), so a value written with slashes is rejected. The
            // rejected text is escaped before being placed in the message.
            if (tbDate == null || "".equals(tbDate)) {
                tbDate = new FastDate().toString();
            }
            if (!tbDate.matches("\\d{4}-\\d{2}-\\d{2}")) {
                buff.setValue("msg", String.format("您的单据日期 %s 格式输入有误，请您按照yyyy-MM-dd格式输入！", escapeHtml(tbDate)));
                return new RedirectPage(this, FrmARCashApply.class.getSimpleName() + ".append");
            }

            if (dueDate == null || "".equals(dueDate)) {
                dueDate = new FastDate().toString();
            }
            if (!dueDate.matches("\\d{4}-\\d{2}-\\d{2}")) {
                buff.setValue("msg", String.format("您的应收日期 %s 格式输入有误，请您按照yyyy-MM-dd格式输入！", escapeHtml(dueDate)));
                return new RedirectPage(this, FrmARCashApply.class.getSimpleName() + ".append");
            }

            DataSet ds = new DataSet();
            DataRow headIn = ds.head();
            // 1为零售，0为批发
            headIn.setValue("IsBE_", !"0".equals(salesMode));
            if (objCode != null && !"".equals(objCode)) {
                headIn.setValue("ObjCode_", objCode);
            }
            // 客户简称赋值
            if (objName != null && !"".equals(objName)) {
                headIn.setValue("ObjName_", objName);
            }
            if (cardNo != null && !"".equals(cardNo)) {
                headIn.setValue("CardNo_", cardNo);
            }
            if (tbDate != null && !"".equals(tbDate)) {
                headIn.setValue("TBDate_", tbDate);
            }
            if (dueDate != null && !"".equals(dueDate)) {
                headIn.setValue("DueDate_", dueDate);
            }
            // Without a posted handler the current user becomes SalesCode_.
            if (salesCode != null && !"".equals(salesCode)) {
                headIn.setValue("SalesCode_", salesCode);
            } else{
                headIn.setValue("SalesCode_", getUserCode());
            }

            // CostCorpNo_ is the corporation that the customer's own SalesCode_ belongs to, or,
            // when the customer has none, the corporation of the head's SalesCode_. The customer
            // must be found in the cache: orElseThrow raises NoSuchElementException otherwise,
            // before anything is saved.
            BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
            headIn.setValue("CostCorpNo_", ObvoroCommon.getBelongCorpCode(this,
                    cl.get(objCode).orElseThrow().getSalesCode_() != null
                            ? cl.get(objCode).orElseThrow().getSalesCode_()
                            : headIn.getString("SalesCode_")));
            if (remark != null && !"".equals(remark)) {
                headIn.setValue("Remark_", remark);
            }
            if (subject != null && !"".equals(subject)) {
                headIn.setValue("Subject_", subject);
            }
            // Missing currency falls back to the default currency from currencyRate, and a missing
            // exchange rate to 1.
            if (currency != null && !"".equals(currency)) {
                headIn.setValue("Currency_", currency);
            } else {
                headIn.setValue("Currency_", currencyRate.getDefaultCurrency(this));
            }
            if (exRate != null && !"".equals(exRate)) {
                headIn.setValue("ExRate_", exRate);
            } else {
                headIn.setValue("ExRate_", 1);
            }
            headIn.setValue("Final_", 0);
            // Detail route: "tbNo" is blanked so selectCR and createAR treat this as a new
            // document, the posted amount is kept as OriAmount_, and the whole DataSet is stored
            // as JSON in "formData" for createAR to save later.
            if (oriAmount != null && !"".equals(oriAmount)) {
                if (!"".equals(oriAmount)) {
                    buff.setValue("tbNo", "");
                    headIn.setValue("OriAmount_", oriAmount);
                    buff.setValue("formData", ds.json());
                    return new RedirectPage(this, FrmARCashApply.class.getSimpleName() + ".selectCR");
                }
            }

            // Direct route: the head is saved with no body lines and the service returns the new
            // document number in its head.
            ServiceSign svr = FinanceServices.SvrARCashApply.save.callLocal(this, ds);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, FrmARCashApply.class.getSimpleName() + ".append");
            }

            String tbNo = svr.dataOut().head().getString("TBNo_");
            return new RedirectPage(this, FrmARCashApply.class.getSimpleName() + ".modify?tbNo=" + tbNo);
        }
    }

    /**
     * Picks reconciliation detail lines for a request document. With an empty buffered tbNo it
     * serves the wizard, showing customer and amount from the parked "formData"; with a tbNo
     * (modify's import button passes one) it shows the saved document's values instead. Checked
     * rows post to createAR, and the footer total starts at the sum of rows the service
     * pre-checks.
     */
    public IPage selectCR() throws ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);

        var header = jspPage.getHeader();
        header.setPageTitle("选择应收对账明细");

        // 工具栏
        UIToolbar toolBar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine("选择应收对账明细");

        jspPage.addScriptFile("js/FrmPaidAP.js");

        // 底部栏
        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                FrmARCashApply.class.getSimpleName() + ".append")) {

            jspPage.addScriptCode(html -> html.println("trCheck();"));

            jspPage.addScriptFile("js/arap/ar/FrmARCashApply_append.js");
            // tbNo is read through jspPage.getValue on the ".append" buffer, which appendSave has
            // just blanked on the wizard route.
            String tbNo = jspPage.getValue(buff, "tbNo");
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction(FrmARCashApply.class.getSimpleName() + ".selectCR");

            // 客户
            DataSet data = new DataSet().setJson(buff.getString("formData"));
            StringField cusCodeHidden = new StringField(search, "客户代码", "CusCode_");
            cusCodeHidden.setHidden(true);
            search.current().setValue("CusCode_", data.head().getString("ObjCode_"));
            search.getBuffer().setValue("CusCode_", data.head().getString("ObjCode_"));

            StringField cusName = new StringField(search, "客户", "objName");
            cusName.setReadonly(true);
            search.current().setValue("objName", data.head().getString("ObjName_"));
            search.getBuffer().setValue("objName", data.head().getString("ObjName_"));

            // 金额
            StringField amount = new StringField(search, "金额", "Amount_");
            amount.setReadonly(true);
            search.current().setValue("Amount_", data.head().getDouble("OriAmount_"));
            search.getBuffer().setValue("Amount_", data.head().getDouble("OriAmount_"));

            // Existing document: header values are replaced with the downloaded ones, and
            // getHeadOutElseThrow raises an exception when the download fails. Both branches'
            // buttons run the same appendAR script on form2; only the label differs.
            if (!Utils.isEmpty(tbNo)) {
                // 工具栏修改
                header.addLeftMenu("FrmARCashApply", "请款单");
                header.addLeftMenu("FrmARCashApply.modify", "修改");

                DataRow row3 = FinanceServices.SvrARCashApply.download.callLocal(this,
                        DataRow.of("TBNo_", tbNo)).getHeadOutElseThrow();

                search.current().setValue("CusCode_", row3.getString("ObjCode_"));
                search.getBuffer().setValue("CusCode_", row3.getString("ObjCode_"));

                search.current().setValue("objName", row3.getString("ObjName_"));
                search.getBuffer().setValue("objName", row3.getString("ObjName_"));

                search.current().setValue("Amount_", row3.getDouble("OriAmount_"));
                search.getBuffer().setValue("Amount_", row3.getDouble("OriAmount_"));
                footer.addButton("保存", "javascript:appendAR('form2')");
            } else {
                // 底部按钮
                footer.addButton("下一步", "javascript:appendAR('form2')");
            }

            // Lines are listed up to this required date, which starts at today.
            DateField fdDateTo = new DateField(search, "截止日期", "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}").setRequired(true);
            search.current().setValue(fdDateTo.getField(), new FastDate());

            new StringField(search, "对账单号", "TBNo_");
            new StringField(search, "冲账单号", "SrcNo_");
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();
            // The flag is set after readAll so it is always part of the query, whatever the
            // request holds; detailCR calls the same selectCR service with isCRDetail instead.
            search.current().setValue("isARApply", true);

            ServiceSign svr = FinanceServices.TAppTranAR.selectCR.callLocal(this, search.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            // Only rows the service marks Check_ count, and those rows render pre-checked: rows of
            // 100 (checked), 50 (unchecked) and 25.5 (checked) give 125.5, shown as "125.5".
            double checkAmout = dataOut.records().stream().filter(row -> row.getBoolean("Check_"))
                    .mapToDouble(row -> row.getDouble("Amount_")).sum();

            UIForm form1 = new UIForm(jspPage.getContent());
            form1.setAction(FrmARCashApply.class.getSimpleName() + ".createAR");
            form1.setId("form2");
            // The hidden tbNo tells createAR whether to create a new document or import into an
            // existing one.
            form1.addHidden("tbNo", tbNo);

            DataGrid grid = jspPage.createGrid(form1, dataOut);

            ItField it = new ItField(grid);

            AbstractField select = new StringField(grid, "选择", "checkbox", 2).setAlign("center").setShortName("");
            select.createText((record, html) -> {
                // Checkbox value is number, line and amount joined by backticks, for example
                // CR001`3`250.0; createAR splits on the backtick in that same order, so the three
                // must stay in this order.
                html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s`%s`%s\" ",
                        record.getString("TBNo_"), record.getString("It_"), record.getString("Amount_"));
                if (record.getBoolean("Check_")) {
                    html.print("checked=checked");
                }
                html.print("/>");
            });

            TBLinkField col1 = new TBLinkField(grid, "对账单号", "TBNo_", "It_");
            col1.setShortName("");
            DateField col2 = new DateField(grid, "预估收款日", "DueDate_");
            StringField col5 = new StringField(grid, "摘要", "Subject_", 10);
            TBLinkField col3 = new TBLinkField(grid, "冲账单号", "SrcNo_");
            DoubleField col4 = new DoubleField(grid, "冲账金额", "Amount_");
            col4.createText((record, html) -> html.println("<i role='amount'>%s</i>",
                    Utils.formatFloat("#.##", record.getDouble("Amount_"))));

            // Up to 500 lines render on one grid page; only checkboxes present on the posted page
            // reach createAR.
            grid.getPages().setPageSize(500);

            // On a phone the grid is redrawn as four stacked lines per record, with the second and
            // third shown as tables.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, select, col1);
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5);
            }

            if (getClient().isPhone()) {
                new UISpan(footer).setText("<br/><i style='padding-left: 1rem'></i>");
            }
            new UISpan(footer).setText("总金额：<i id='summary'>%s</i>",
                    Utils.formatFloat("#.##", checkAmout));

            String msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * Completes the picker. It parses the checked lines, creates the document from the parked head
     * when no tbNo was posted, then imports the checked lines into it through importCR, and
     * finally opens modify. Service failures store "msg" and return to selectCR; the parked draft
     * is cleared only after a successful import.
     */
    public IPage createAR() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                FrmARCashApply.class.getSimpleName() + ".append")) {
            String formData = buff.getString("formData");
            DataSet data = new DataSet().setJson(formData);

            String[] items = getRequest().getParameterValues("checkBoxName");
            DataSet dataCR = new DataSet();
            if (items != null && items.length > 0) {
                // 获取选择的应收对账明细数据
                for (String item : items) {
                    // Each item is split on the backtick into number, line and amount, in the
                    // order selectCR wrote them.
                    dataCR.append();
                    dataCR.setValue("TBNo_", item.split("`")[0]);
                    dataCR.setValue("It_", item.split("`")[1]);
                    dataCR.setValue("Amount_", item.split("`")[2]);
                }
            }

            String tbNo = getRequest().getParameter("tbNo");
            // New document: the head is copied from the draft. When nothing was checked a single
            // body line is added with the draft's subject and amount, so an amount of 800 gives
            // one line worth 800; when lines were checked the head is saved alone and the lines
            // come from importCR.
            if (Utils.isEmpty(tbNo)) {
                DataSet dataSet = new DataSet();
                dataSet.head().copyValues(data.head());
                if (dataCR.eof()) {
                    dataSet.append().setValue("Subject_", dataSet.head().getString("Subject_"));
                    dataSet.setValue("Amount_", data.head().getDouble("OriAmount_"));
                }

                ServiceSign svr = FinanceServices.SvrARCashApply.save.callLocal(this, dataSet);
                if (svr.isFail()) {
                    buff.setValue("msg", svr.dataOut().message());
                    return new RedirectPage(this, FrmARCashApply.class.getSimpleName() + ".selectCR");
                }
                tbNo = svr.dataOut().head().getString("TBNo_");
            }

            // The import carries the document number on its head; with nothing checked this step
            // is skipped and an existing document is left as it was.
            if (!dataCR.eof()) {
                dataCR.head().setValue("TBNo_", tbNo);
                ServiceSign svr = FinanceServices.SvrARCashApply.importCR.callLocal(this, dataCR);
                if (svr.isFail()) {
                    buff.setValue("msg", svr.dataOut().message());
                    return new RedirectPage(this, FrmARCashApply.class.getSimpleName() + ".selectCR");
                }

                // 导入成功清空formData
                buff.setValue("formData", "");
            }

            return new RedirectPage(this, FrmARCashApply.class.getSimpleName() + ".modify?tbNo=" + tbNo);
        }
    }

    /**
     * Edit and view page for one document. A pressed status button is applied first, then the
     * document is downloaded and shown as head fields plus a grid of lines. Buttons, editability,
     * delete links and footer actions all depend on the status after that change. The ".modify"
     * buffer keeps tbNo for appendBody, deleteBody, saveData and sourceToAR.
     */
    public IPage modify() throws WorkingException, ServiceExecuteException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);

        var header = jspPage.getHeader();
        // 工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("请款单");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                FrmARCashApply.class.getSimpleName() + ".modify")) {
            // The number comes through jspPage.getValue on the ".modify" buffer; the later
            // handlers read "tbNo" straight from that buffer and stop or redirect when it is
            // empty.
            String tbNo = jspPage.getValue(buff, "tbNo");

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setCssClass("modify");
            search.setId("search");

            // All four buttons post under the name "status" with the target status ordinal as
            // data. Save is a plain button whose saveTran script sends the grid to saveData; void
            // runs the cancelAlter script first.
            var bt0 = new ButtonField(search.getButtons(), "保存", "status", "save");
            bt0.setType("button").setOnclick("saveTran('FrmARCashApply.saveData',this)");

            var bt1 = new ButtonField(search.getButtons(), "生效", "status", String.valueOf(TBStatusEnum.已生效.ordinal()));
            bt1.setOnclick("updateStatus()");

            var bt2 = new ButtonField(search.getButtons(), "作废", "status", String.valueOf(TBStatusEnum.已作废.ordinal()));
            bt2.setType("button").setOnclick("cancelAlter(this)");

            var bt3 = new ButtonField(search.getButtons(), "撤销", "status", String.valueOf(TBStatusEnum.未生效.ordinal()));
            bt3.setOnclick("updateStatus()");
            bt3.setCSSClass_phone("revoke");

            // readAll returns the pressed button, if any; its data is parsed back into the enum,
            // so pressing 生效 maps String.valueOf(TBStatusEnum.已生效.ordinal()) back to 已生效. The
            // change runs before the download so the page reflects the new status.
            ButtonField submit = search.readAll();
            if (submit != null) {
                TBStatusEnum updateStatus = TBStatusEnum.values()[Integer.parseInt(submit.getData())];
                ServiceSign svr = FinanceServices.SvrARCashApply.updateStatus.callLocal(this,
                        DataRow.of("Status_", updateStatus, "TBNo_", tbNo));

                if (svr.isFail()) {
                    jspPage.setMessage(String.format("单据%s失败，原因：%s", submit.getName(), svr.dataOut().message()));
                } else {
                    jspPage.setMessage(String.format("单据%s成功！", submit.getName()));
                }
            }

            // getDataOutElseThrow raises an exception when the document cannot be downloaded, so
            // the rest of the page never renders.
            DataSet dataOut = FinanceServices.SvrARCashApply.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo)).getDataOutElseThrow();

            StringField TBNo = new StringField(search, "单号", "TBNo_");
            TBNo.setReadonly(true);

            new StringField(search, "单据状态", "Status_").setHidden(true);

            // Hidden document kind fixed to TBType.RF.
            new StringField(search, "单别", "TB_").setValue(TBType.RF.name()).setHidden(true);

            // 客户简称
            CodeNameField fdCus = new CodeNameField(search, "客户简称", "ObjCode_").setNameField("ObjName_");
            // 会员简称
            VipField fdVip = new VipField(search, "会员简称", "CardNo_", "CardName_");

            fdCus.setDialog(DialogConfig.showCusDialog(), new String[]{"true"});
            fdVip.setReadonly(true);

            new StringField(search, "摘要", "Subject_");

            // 单据日期
            DateField tbDate = new DateField(search, "日期", "TBDate_");
            tbDate.setDialog(DialogConfig.showDateDialog()).setPlaceholder("yyyy-MM-dd")
                    .setPattern("\\d{4}-\\d{2}-\\d{2}");

            // 应收日期
            DateField dateField = new DateField(search, "应收日期", "DueDate_");
            dateField.setDialog(DialogConfig.showDateDialog()).setPlaceholder("yyyy-MM-dd")
                    .setPattern("\\d{4}-\\d{2}-\\d{2}");

            // 金额
            DoubleField fdOriAmount = new DoubleField(search, "总金额", "OriAmount_");
            fdOriAmount.setReadonly(true);

            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                // 币别
                StringField fdCurrency = new StringField(search, "币别", "Currency_");
                fdCurrency.setReadonly(true);
                // 汇率
                DoubleField fdExRate = new DoubleField(search, "汇率", "ExRate_");
                fdExRate.setReadonly(true);
                // 原币金额
                DoubleField fdAmount = new DoubleField(search, "原币金额", "Amount_");
                fdAmount.setReadonly(true);

                // Hidden decimal places for page scripts: Point1_ for the document's currency and
                // Point2_ for the default currency, each 0 when the currency has no head row.
                DoubleField fdPoint1 = new DoubleField(search, "原币小数位", "Point1_");
                fdPoint1.setHidden(true);
                DoubleField fdPoint2 = new DoubleField(search, "母币小数位", "Point2_");
                fdPoint2.setHidden(true);

                // 原币与母币小数位
                int point1 = EntityQuery.findOne(this, CurrencyHeadEntity.class,
                        dataOut.head().getString("Currency_"))
                        .map(CurrencyHeadEntity::getPoint_).orElse(0);
                search.current().setValue("Point1_", point1);

                int point2 = EntityQuery.findOne(this, CurrencyHeadEntity.class,
                        currencyRate.getDefaultCurrency(this))
                        .map(CurrencyHeadEntity::getPoint_).orElse(0);
                search.current().setValue("Point2_", point2);
            }

            new StringField(search, "备注", "Remark_");
            OptionField ev = new OptionField(search, "销售类别", "IsBE_");
            ev.put("false", "批发").put("true", "零售").setReadonly(true);

            // 经手人
            CodeNameField fdSellsCode = new CodeNameField(search, "经手人", "SalesCode_")
                    .setNameField("SellsName_");
            fdSellsCode.setDialog(DialogConfig.showUserDialog());

            // 更新人员与建档人员
            UserField fdUserField = new UserField(search, "更新人员", "UpdateUser_", "UpdateName");
            fdUserField.setReadonly(true);
            UserField fdAppUserField = new UserField(search, "建档人员", "AppUser_", "AppName");
            fdAppUserField.setReadonly(true);

            // 按单据状态移除按钮
            TBStatusEnum status = dataOut.head().getEnum("Status_", TBStatusEnum.class);
            if (status == TBStatusEnum.未生效) {
                header.setPageTitle("修改");
                search.getButtons().remove(bt3);
            } else {
                header.setPageTitle("内容");
                search.getButtons().remove(bt0);
                search.getButtons().remove(bt1);
                search.getButtons().remove(bt2);

                if (status == TBStatusEnum.已作废) {
                    search.getButtons().remove(bt3);
                }
            }

            // 获取默认银行账户数据
            String bankName = "";
            ServiceSign svr = PdmServices.TAppBankInfo.getDefBank.callLocal(this);
            if (svr.isOk()) {
                bankName = svr.dataOut().head().getString("Name_");
            }

            String name = bankName;

            jspPage.addScriptFile("js/layer/layer.js");
            jspPage.addScriptFile("js/arap/FrmApplyToARAP.js");
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/arap/ar/TFrmPaidAR_modify-1.js");
            // Besides page start-up calls, the script sets a variable named html to the markup of
            // the bank selection box: a note, a read-only bank field pre-set to the default bank
            // and a confirm button that calls submitFinish with FrmARCashApply.sourceToAR.
            jspPage.addScriptCode(html -> {
                html.println("trPosition();");
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
                html.println("page_main_RF('%s');", status.ordinal());

                String remark = "<p style='padding: 0 1rem 1rem 1rem;'>注：此处选择银行, 点击确认之后将生成收款单</p>";
                StringField input = new StringField(null, "账户名称", "bankName");
                input.setPlaceholder("请点击选择银行").setReadonly(true).setValue(name).setDialog("showsaBankNameDialog");
                String finish = "<div style='margin: 0.5em;'><p style='color:red;' id='checkMsg'></p><button onclick=\"submitFinish('FrmARCashApply.sourceToAR');\">确认</button></div>";
                html.println("html = `<div>%s%s%s</div>`;", remark, input.toString(), finish);
            });

            // Hidden add-line form; its subject and amount fields post to appendBody.
            jspPage.appendContent(html -> {
                html.println("<div id='append' style='display: none;'>");
                html.println("<form method='post' action='" + FrmARCashApply.class.getSimpleName() + ".appendBody'>");
                html.println("<div>摘要：<input type='text' id='subject' name='subject' required='required'></div>");
                html.println("<div>金额：<input type='text' name='amount' required='required'></div>");
                html.println("<div style='margin: 0.5em;'>");
                html.println("<button name='append'>添加</button>");
                html.println("</div>");
                html.println("</form>");
                html.println("</div>");
            });

            // 将数据库中的值赋予输入框
            search.current().copyValues(dataOut.head());

            UIForm acForm = new UIForm(jspPage.getContent());
            acForm.setId("deleteBody");
            acForm.setAction(FrmARCashApply.class.getSimpleName() + ".deleteBody");
            DataGrid grid = new DataGrid(acForm);
            grid.setDataSet(dataOut);
            grid.setId("grid");
            // Page size of 10000 keeps a document's lines on a single grid page.
            grid.getPages().setPageSize(10000);

            StringField it = new StringField(grid, "序", "It_", 2);
            StringField col1 = new StringField(grid, "摘要", "Subject_", 12);
            // Subject and amount are editable only while the document is 未生效.
            col1.setReadonly(status != TBStatusEnum.未生效);
            DoubleField col2 = new DoubleField(grid, "金额", "Amount_", 5);
            col2.getEditor().setOnUpdate("onGridEdit()");
            col2.setReadonly(status != TBStatusEnum.未生效);
            TBLinkField col3 = new TBLinkField(grid, "业务单号", "SrcNo_");
            TBLinkField col4 = new TBLinkField(grid, "对账单号", "CRNo_", "CRIt_");
            TBLinkField col5 = new TBLinkField(grid, "收款单号", "ARNo_");
            col5.setAlign("center");
            RadioField col6 = new RadioField(grid, "收款状态", "ARStatus_", 4);
            col6.setAlign("center");
            // Receipt status choices come from every value of
            // ARCashApplyBEntity.ARApplyStatusEnum.
            col6.add(ARCashApplyBEntity.ARApplyStatusEnum.values());
            StringField col7 = new StringField(grid, "户名", "BankAccount_", 4);
            StringField col8 = new StringField(grid, "银行账号", "BankNo_", 10);
            StringField col9 = new StringField(grid, "银行名称", "BankName_", 5);
            DateField col10 = new DateField(grid, "应收日期", "DueDate_", 4);
            OperaField fdDelete = null;

            // The delete column exists only for 未生效 documents, so fdDelete stays null otherwise;
            // the link passes the line's It_ to the deleteAlter script with the deleteBody target.
            if (status == TBStatusEnum.未生效) {
                fdDelete = new OperaField(grid);
                fdDelete.setField("fdDelete").setValue("删除").setShortName("").createUrl(
                        (record, url) -> url.setSite(String.format(
                                "javascript:deleteAlter('FrmARCashApply.deleteBody',%s,'',deleteCall)", record.getInt("It_"))));
            }

            // Phone cells are raw inputs tagged with a role and a data-amount_ attribute holding
            // the line number as JSON, for example {"It_":"2"}, read by onGridEdit_phone. The
            // subject is escaped because it sits inside a single-quoted attribute; the amount is
            // printed from a double.
            if (getClient().isPhone()) {
                // 摘要
                col1.createText((record, html) -> {
                    String inputs = "<input type='text' role='Subject_' value='%s' style='width: 12em' onclick='this.select()' data-amount_='%s' oninput='onGridEdit_phone(this)' />";
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("It_", record.getString("It_"));
                    html.println(inputs, escapeHtml(record.getString("Subject_")), new Gson().toJson(map));
                });

                // 金额
                col2.createText((record, html) -> {
                    String inputAmount = "<input type='text' role='Amount_' onclick='this.select()' value='%s' data-amount_='%s' oninput='onGridEdit_phone(this)' />";
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("It_", record.getString("It_"));
                    html.println(inputAmount, record.getDouble("Amount_"), new Gson().toJson(map));
                });

                // fdDelete is added to the first phone line only in the 未生效 case, where it was
                // created.
                if (status == TBStatusEnum.未生效) {
                    grid.addLine().addItem(it, col1, fdDelete);
                } else {
                    grid.addLine().addItem(it, col1);
                }
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8, col9).setTable(true);
                grid.addLine().addItem(col10).setTable(true);
            } else {
                // On a PC the bank columns are handed to GridColumnsManager under the key
                // "FrmARCashApply.modify", the same owner key setModifyCustomGrid edits.
                List<AbstractField> items = new ArrayList<>();
                items.add(col7);
                items.add(col8);
                items.add(col9);
                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                gcm.loadFromMongo(FrmARCashApply.class.getSimpleName() + ".modify", items, true);
            }

            // 查询工具栏
            UISheetUrl urlSheet = new UISheetUrl(toolbar);
            if (!getClient().isPhone()) {
                urlSheet.addUrl().setName("表格自定义").setSite("FrmARCashApply.setModifyCustomGrid");
            }

            // 数据合计
            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption("数据合计");
            // The total is the head's OriAmount_ as stored, not a sum of the lines; the ids
            // totalAmount and arAmount make both values reachable by id in the page.
            double totalAmount = dataOut.head().getDouble("OriAmount_");
            new StrongItem(section2).setName("总金额").setValue(totalAmount).setId("totalAmount");

            // 应收账款
            String cusCode = dataOut.head().getString("ObjCode_");
            // Receivable is negated as on the append page; getHeadOutElseThrow raises an exception
            // when the lookup fails, so a failing lookup stops the whole page.
            double arAmount = -CrmServices.TAppCusInfo.GetCusARAmount
                    .callLocal(this, DataRow.of("CusCode_", cusCode)).getHeadOutElseThrow()
                    .getDouble("ARAmount_");
            new StrongItem(section2).setName("应收账款").setValue(arAmount).setId("arAmount");

            UIFooter footer = jspPage.getFooter();
            // Only a 未生效 document can take added or imported lines; the import link opens selectCR
            // with the customer code and document number. Only a 已生效 document offers the receipt
            // button.
            if (status == TBStatusEnum.未生效) {
                footer.addButton("增加", "javascript:appendRF()");
                UrlRecord url = new UrlRecord();
                url.setSite("FrmARCashApply.selectCR").putParam("cusCode", dataOut.head().getString("ObjCode_"))
                        .putParam("tbNo", dataOut.head().getString("TBNo_"));
                footer.addButton("导入冲账明细", url.getUrl());
            }
            if (status == TBStatusEnum.已生效) {
                footer.addButton("生成收款单", "javascript:selectBank()");
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * Adds one line from the hidden add form: downloads the document, appends a row with the
     * posted subject and amount, and saves the whole set. An amount that does not parse becomes 0,
     * so "abc" adds a zero line. The result is stored as "msg" and modify is reopened.
     */
    public IPage appendBody() throws DataValidateException {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                FrmARCashApply.class.getSimpleName() + ".modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            // stopRun raises DataValidateException when the buffered number is empty.
            DataValidateException.stopRun("缓存出错，找不到请款单号！", "".equals(tbNo));

            ServiceSign svr = FinanceServices.SvrARCashApply.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, FrmARCashApply.class.getSimpleName() + ".modify?tbNo=" + tbNo);
            }

            DataSet dataOut = svr.dataOut().append();
            dataOut.setValue("Subject_", getRequest().getParameter("subject"));
            dataOut.setValue("Amount_", Utils.strToDoubleDef(getRequest().getParameter("amount"), 0d));
            svr = FinanceServices.SvrARCashApply.save.callLocal(this, dataOut);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", "新增成功！");
            }

            return new RedirectPage(this, FrmARCashApply.class.getSimpleName() + ".modify?tbNo=" + tbNo);
        }
    }

    /**
     * JSON endpoint for deleting one line: the line number comes from the "it" parameter and the
     * document number from the ".modify" buffer. The reply's result is set true only when the
     * service succeeds, otherwise its message carries the service message.
     */
    public IPage deleteBody() throws IOException, DataValidateException {
        JsonPage jsonPage = new JsonPage(this);
        ResultMessage rm = new ResultMessage();
        jsonPage.setData(rm);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                FrmARCashApply.class.getSimpleName() + ".modify")) {
            String tbNo = buff.getString("tbNo");
            DataValidateException.stopRun("缓存出错，找不到请款单号！", "".equals(tbNo));

            String it = getRequest().getParameter("it");

            ServiceSign svr1 = FinanceServices.SvrARCashApply.deleteBody.callLocal(this,
                    DataRow.of("It_", it, "TBNo_", tbNo));
            if (svr1.isFail()) {
                rm.setMessage(svr1.dataOut().message());
            } else {
                rm.setResult(true);
                rm.setMessage("删除成功！");
            }
            return jsonPage;
        }
    }

    /**
     * JSON endpoint behind the save button. The posted "data" DataSet holds the edited head and
     * lines; they are merged into a fresh download and the whole document is saved. Lines missing
     * from the post are left as downloaded, so removal goes through deleteBody.
     */
    public IPage saveData() throws IOException {
        JsonPage jsonPage = new JsonPage(this);
        ResultMessage rm = new ResultMessage();
        jsonPage.setData(rm);
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                FrmARCashApply.class.getSimpleName() + ".modify")) {
            String tbNo = buff.getString("tbNo");
            if ("".equals(tbNo)) {
                rm.setMessage("单号不能为空");
                return jsonPage;
            }

            ServiceSign svr1 = FinanceServices.SvrARCashApply.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                rm.setMessage(svr1.dataOut().message());
                return jsonPage;
            }
            DataSet dataOut = svr1.dataOut();
            dataOut.head().copyValues(dataSet.head());
            dataOut.head().setValue("Offset_",
                    dataSet.head().getBoolean("Offset_"));
            dataOut.head().setValue("CashCode_",
                    dataSet.head().getString("CashCode_"));
            // Only these nine fields are copied from each posted line, so ARStatus_, ARNo_ and
            // DueDate_ keep their downloaded values on existing lines.
            String[] define = new String[]{
                    "It_",
                    "Subject_",
                    "Amount_",
                    "BankAccount_",
                    "BankNo_",
                    "BankName_",
                    "CRNo_",
                    "CRIt_",
                    "SrcNo_"
            };
            dataSet.first();
            // Each posted line is matched by It_; when no downloaded line has that number a new
            // line is appended with status 待收款, Final_ false and the current corporation.
            while (dataSet.fetch()) {
                if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                    // 新增了条目
                    dataOut.append().setValue("ARStatus_", ARCashApplyBEntity.ARApplyStatusEnum.待收款)
                            .setValue("Final_", false);
                    dataOut.setValue("CorpNo_", getCorpNo());
                }
                // 对账单号格式为 单号-行号
                DataCell crNo = dataSet.current().bind("CRNo_");
                if (crNo.hasValue()) {
                    String[] split = crNo.getString().split("-");
                    dataSet.current().setValue(crNo.key(), split[0]);
                    dataSet.current().setValue("CRIt_", split[1]);
                }
                dataOut.copyRecord(dataSet.current(), define);
            }
            ServiceSign svr = FinanceServices.SvrARCashApply.save.callLocal(this, dataOut);
            if (svr.isFail()) {
                rm.setMessage(svr.dataOut().message());
            } else {
                rm.setResult(true);
                rm.setMessage("保存成功！");
            }
        }
        return jsonPage;
    }

    /**
     * Column customisation page for the list grid; its owner "FrmARCashApply" must equal the key
     * execute passes to loadFromMongo.
     */
    public IPage setCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("FrmCashManage", "资金管理");
        page.addMenuPath("FrmARCashApply", "请款单");
        page.setOwnerPage("FrmARCashApply");
        page.setAction("FrmARCashApply.setCustomGrid");
        page.call();
        return page;
    }

    /**
     * Column customisation page for the modify grid; its owner "FrmARCashApply.modify" must equal
     * the key modify passes to loadFromMongo.
     */
    public IPage setModifyCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("FrmARCashApply", "请款单");
        page.addMenuPath("FrmARCashApply.modify", "修改");
        page.setOwnerPage("FrmARCashApply.modify");
        page.setAction("FrmARCashApply.setModifyCustomGrid");
        page.call();
        return page;
    }

    /**
     * Turns an effective document into a receipt using the posted bank name. Failures store "msg"
     * in the ".modify" buffer and reopen modify without a tbNo parameter. On success the new
     * receipt number goes into the "TFrmPaidAR.modify" buffer as a message and that page opens on
     * it.
     */
    public IPage sourceToAR() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                FrmARCashApply.class.getSimpleName() + ".modify"); MemoryBuffer buff2 = new MemoryBuffer(
                        BufferType.getUserForm, getUserCode(), "TFrmPaidAR.modify")) {
            String tbNo = buff.getString("tbNo");
            if ("".equals(tbNo)) {
                buff.setValue("msg", "缓存出错，请重新进入单据！");
                return new RedirectPage(this, FrmARCashApply.class.getSimpleName() + ".modify");
            }

            String bankName = getRequest().getParameter("bankName");
            if (Utils.isEmpty(bankName)) {
                buff.setValue("msg", "请选择银行！");
                return new RedirectPage(this, FrmARCashApply.class.getSimpleName() + ".modify");
            }
            ServiceSign svr = FinanceServices.SvrARCashApply.sourceRFToAR.callLocal(this,
                    DataRow.of("TBNo_", tbNo, "BankName_", bankName));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, FrmARCashApply.class.getSimpleName() + ".modify");
            }
            String arNo = svr.dataOut().head().getString("TBNo_");
            buff2.setValue("msg", String.format("生成收款单：[%s]", arNo));
            return new RedirectPage(this, "TFrmPaidAR.modify").put("tbNo", arNo);
        }
    }

    /**
     * Reconciliation detail page across customers. Nothing is queried until the request carries
     * "submit" or "pageno", so the first visit shows only the search form. Checked rows post to
     * createARList together with a hidden subject field, and the toolbar totals every returned
     * row.
     */
    public IPage detailCR() {
        UICustomPage jspPage = new UICustomPage(this);

        var header = jspPage.getHeader();
        header.setPageTitle("应收对账明细");

        // 工具栏
        UIToolbar toolBar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine("查看应收对账明细");

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");
        // 底部栏
        footer.addButton("生成请款单", "javascript:selectAbstract()");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                FrmARCashApply.class.getSimpleName() + ".detailCR")) {
            jspPage.addScriptCode(html -> html.println("trCheck();"));

            jspPage.addScriptFile("js/arap/ar/FrmARCashApply_append.js");

            // Hidden subject picker: the search icon opens the subject dialog for AR targeting
            // newSubject, and the confirm button calls CRSubmit.
            jspPage.appendContent(html -> {
                html.println("<div id='selectAbstract' style='display: none;'>");
                html.println("<div>");
                html.println("摘　　要：<input id='newSubject' name='newSubject'");
                html.println("readonly='readonly' placeholder='点击选择摘要'/>");
                html.println("<span>");
                html.println("<a href=\"javascript:showARAPSubjectDialog('newSubject','AR')\">");
                html.println("<img src=\"%s\">", ImageConfig.SEARCH_ICON());
                html.println("</a>");
                html.println("</span>");
                html.println("</div>");
                html.println("<button onclick='CRSubmit()'>确认</button>");
                html.println("</div>");
            });

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction(FrmARCashApply.class.getSimpleName() + ".detailCR");

            CodeNameField fdCusCode = new CodeNameField(search, "客户查询", "CusCode_");
            fdCusCode.setDialog(DialogConfig.showCusDialog());

            DateField fdDateTo = new DateField(search, "截止日期", "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}").setRequired(true);
            search.current().setValue(fdDateTo.getField(), new FastDate());

            new StringField(search, "对账单号", "TBNo_");
            new StringField(search, "冲账单号", "SrcNo_");
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();

            String submit = getRequest().getParameter("submit");
            String pageno = getRequest().getParameter("pageno");
            // "pageno" counts as a query too, so paging through results keeps the list instead of
            // dropping back to the empty form.
            if (submit != null || pageno != null) {
                search.current().setValue("isCRDetail", true);
                ServiceSign svr = FinanceServices.TAppTranAR.selectCR.callLocal(this, search.current());
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();

                UIForm form1 = new UIForm(jspPage.getContent());
                form1.setAction(FrmARCashApply.class.getSimpleName() + ".createARList");
                form1.setId("form2");
                form1.addHidden("subject", "");

                DataGrid grid = jspPage.createGrid(form1, dataOut);
                grid.getPages().setPageSize(500);

                AbstractField select = new StringField(grid, "选择", "checkbox", 2).setAlign("center").setShortName("");
                // Checkbox value is customer, number and line joined by backticks, for example
                // C01`CR001`3, the order createARList splits in.
                select.createText((record, html) -> html.print(
                        "<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s`%s`%s\" />",
                        record.getString("CusCode_"), record.getString("TBNo_"), record.getString("It_")));

                ItField it = new ItField(grid);
                TBLinkField col1 = new TBLinkField(grid, "对账单号", "TBNo_", "It_");
                col1.setShortName("");
                CusField col2 = new CusField(grid, "客户简称", "CusCode_", "CusName_");
                DateField col3 = new DateField(grid, "预估收款日", "DueDate_");
                StringField col4 = new StringField(grid, "摘要", "Subject_", 10);
                TBLinkField col5 = new TBLinkField(grid, "冲账单号", "SrcNo_");
                DoubleField col6 = new DoubleField(grid, "冲账金额", "Amount_");
                col6.createText((record, html) -> {
                    html.println("<i role='amount'>%s</i>", Utils.formatFloat("#.##", record.getDouble("Amount_")));
                });

                if (getClient().isPhone()) {
                    grid.addLine().addItem(it, select, col1);
                    grid.addLine().addItem(col2, col3).setTable(true);
                    grid.addLine().addItem(col4, col5).setTable(true);
                    grid.addLine().addItem(col6);
                }

                // 总金额
                double checkAmout = dataOut.records().stream().mapToDouble(row -> row.getDouble("Amount_")).sum();

                // 数据合计
                UISheetLine section2 = new UISheetLine(toolBar);
                section2.setCaption("数据合计");
                new StrongItem(new UIComponent(section2)).setName("总金额").setValue(checkAmout);
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * Builds request documents from the checked detail lines in one service call. An empty
     * selection only stores a prompt. The service may return several documents; each number
     * becomes a link to modify opening in a new tab, so two documents give two links in the
     * message shown by detailCR.
     */
    public IPage createARList() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                FrmARCashApply.class.getSimpleName() + ".detailCR")) {
            String[] items = getRequest().getParameterValues("checkBoxName");
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请先选择需要生成请款单的明细！");
                return new RedirectPage(this, FrmARCashApply.class.getSimpleName() + ".detailCR");
            }

            DataSet dataCR = new DataSet();
            // One subject, taken from the hidden field, is sent on the head for all selected
            // lines.
            dataCR.head().setValue("Subject_", getRequest().getParameter("subject"));

            // items数据格式：客户代码`对账单号`行号
            for (String item : items) {
                String[] arr = item.split("`");
                dataCR.append();
                dataCR.setValue("CusCode_", arr[0]);
                dataCR.setValue("TBNo_", arr[1]);
                dataCR.setValue("It_", arr[2]);
            }

            ServiceSign svr = FinanceServices.SvrARCashApply.createARList.callLocal(this, dataCR);
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                StringBuffer msg = new StringBuffer("生成请款单成功，请款单号为：");
                DataSet dataOut = svr.dataOut();
                for (DataRow rs : dataOut) {
                    String tbNo = rs.getString("TBNo_");
                    msg.append(String.format("<a href=\"" + FrmARCashApply.class.getSimpleName()
                            + ".modify?tbNo=%s\" target=\"_blank\">%s</a> ", tbNo, tbNo));
                }
                buff.setValue("msg", msg.toString());
            }

            return new RedirectPage(this, FrmARCashApply.class.getSimpleName() + ".detailCR");
        }
    }

    /**
     * Lists request lines that are effective but not yet received. Unlike detailCR the searchRF
     * query runs on every visit, using the defaults when nothing is posted, and the toolbar totals
     * every returned row.
     */
    public IPage detailRF() {
        UICustomPage jspPage = new UICustomPage(this);

        var header = jspPage.getHeader();
        header.setPageTitle("未收款请款明细");

        // 工具栏
        UIToolbar toolBar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine("查看已经生效但未收款的请款单明细");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                FrmARCashApply.class.getSimpleName() + ".detailRF")) {

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction(FrmARCashApply.class.getSimpleName() + ".detailRF");

            CodeNameField fdCusCode = new CodeNameField(search, "客户查询", "CusCode_");
            fdCusCode.setDialog(DialogConfig.showCusDialog());

            DateField fdDateTo = new DateField(search, "截止日期", "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}").setRequired(true);
            search.current().setValue(fdDateTo.getField(), new FastDate());

            new StringField(search, "对账单号", "TBNo_");
            new StringField(search, "冲账单号", "SrcNo_");
            new StringField(search, "请款单号", "RFNo_");
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();

            ServiceSign svr = FinanceServices.TAppTranAR.searchRF.callLocal(this, search.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            grid.getPages().setPageSize(500);

            ItField it = new ItField(grid);
            TBLinkField col1 = new TBLinkField(grid, "请款单号", "RFNo_", "RFIt_");
            col1.setShortName("");
            TBLinkField col2 = new TBLinkField(grid, "对账单号", "TBNo_", "It_");
            col2.setShortName("");
            CusField col3 = new CusField(grid, "客户简称", "CusCode_", "CusName_");
            DateField col4 = new DateField(grid, "预估收款日", "DueDate_");
            StringField col5 = new StringField(grid, "摘要", "Subject_", 10);
            TBLinkField col6 = new TBLinkField(grid, "冲账单号", "SrcNo_");
            DoubleField col7 = new DoubleField(grid, "冲账金额", "Amount_");
            col7.createText((record, html) -> {
                html.println("<i role='amount'>%s</i>", Utils.formatFloat("#.##", record.getDouble("Amount_")));
            });

            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6);
            }

            // 总金额
            double checkAmout = dataOut.records().stream().mapToDouble(row -> row.getDouble("Amount_")).sum();
            // 数据合计
            UISheetLine section2 = new UISheetLine(toolBar);
            section2.setCaption("数据合计");
            new StrongItem(new UIComponent(section2)).setName("总金额").setValue(checkAmout);
        }

        return jspPage;
    }

    /**
     * Applies one status to every checked document through updateStatusAll and returns to the
     * list. The success text is chosen before the call: an opera value equal to the 已生效 ordinal
     * gives 生效成功, anything else gives 撤销成功. A failure replaces it with the service message.
     */
    public IPage batchActionOrCancel() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                FrmARCashApply.class.getSimpleName())) {
            String[] items = getRequest().getParameterValues("checkBoxName");
            String status = getRequest().getParameter("opera");

            if (items == null || items.length == 0) {
                buff.setValue("msg", "请选择记录，在执行此操作");
                return new RedirectPage(this, FrmARCashApply.class.getSimpleName());
            }

            DataSet dataSet = new DataSet();
            for (int i = 0; i < items.length; i++) {
                dataSet.append();
                dataSet.setValue("TBNo_", items[i]);
            }
            // The target status travels once on the head, while each body row carries one document
            // number.
            dataSet.head().setValue("status", status);

            String msg = String.valueOf(TBStatusEnum.已生效.ordinal()).equals(status) ? "生效成功" : "撤销成功";
            ServiceSign svr = FinanceServices.SvrARCashApply.updateStatusAll.callLocal(this, dataSet);
            if (svr.isFail()) {
                msg = svr.dataOut().message();
            }
            buff.setValue("msg", msg);
        }

        return new RedirectPage(this, FrmARCashApply.class.getSimpleName());
    }

    /**
     * Every action name is handed to the base class's default dispatcher.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }

    /**
     * Creates a request document for one customer through createRF and opens it in modify. An
     * empty code or a service failure stores "msg" in the list buffer and returns to the list.
     */
    public IPage createRF() {
        String cusCode = getRequest().getParameter("cusCode");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                FrmARCashApply.class.getSimpleName())) {

            if (Utils.isEmpty(cusCode)) {
                buff.setValue("msg", "客户代码不允许为空！");
                return new RedirectPage(this, FrmARCashApply.class.getSimpleName());
            }

            ServiceSign svr =
                    FinanceServices.SvrARCashApply.createRF.callLocal(this, DataRow.of("CusCode_", cusCode));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, FrmARCashApply.class.getSimpleName());
            }

            String tbNo = svr.dataOut().head().getString("TBNo_");
            return new RedirectPage(this, UrlRecord.builder("FrmARCashApply.modify").put("tbNo", tbNo).build().getUrl());
        }
    }

    /**
     * Escapes the five HTML-special characters; null comes back as null. The ampersand is replaced
     * first so the entities added afterwards are not escaped again: "a<b&c" becomes
     * "a&lt;b&amp;c".
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }
}
