/*
 * Drives the accounts-receivable offset workflow for receipt vouchers across five web actions that
 * share per-user MemoryBuffers keyed "FrmAROffsetWork" and "FrmAROffsetWork.detail". execute lists
 * effective, not-yet-offset receipts and links each row to detail. detail shows one receipt's
 * lines and totals, and stores the receipt's total and available amount in the detail buffer.
 * selectCR reads those amounts to list reconciliation lines, and importCR posts the ticked lines.
 * deleteBody removes a line and workFinish closes the offset; a one-shot "msg" value in either
 * buffer carries each outcome to the page redirected to.
 */
package site.obvoro.finance.ar.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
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
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.core.SsrBlock;
import cn.cerc.ui.ssr.form.FormStringField;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UISpan;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.TBStatusEnum;
import site.obvoro.common.admin.options.corp.EnableAccBook;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.crm.CrmServices;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.crm.ui.CusField;
import site.obvoro.common.crm.ui.VipField;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.finance.entity.CurrencyHeadEntity;
import site.obvoro.common.pdm.bo.CustomGridPage;
import site.obvoro.common.pdm.bo.GridColumnsManager;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * Prototype scope gives each request its own form instance, so per-request page state is not
 * shared between users.
 */
@Scope("prototype")
@Component
@Permission({"acc.ar.manage"})
@Webform(module = "FrmARManage", name = "收款单冲账作业", group = MenuGroupEnum.日常操作)
@LastModified(main = "王明", name = "王明", date = "2024-04-03")
public class FrmAROffsetWork extends CustomForm {
    // Injected helper; it is used only by detail to find the default currency, whose decimal
    // places fill the hidden Point2_ field.
    @Autowired
    public CurrencyRate currencyRate;

    // Builds the search page, queries the finance service for matching receipts, derives the
    // offset amounts per row, and renders the grid, the totals strip and any pending message.
    @Override
    public IPage execute() throws WorkingException, ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("收款单冲账作业");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("查询已生效未冲账完成并且勾选冲抵账款的收款单，点击收款单号进入详情，进行冲账作业并标识冲账完成");

        // The buffer keeps the search form's values per user between requests and also holds the
        // "msg" that importCR and workFinish leave for this page; try-with-resources closes it
        // when the page is built.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAROffsetWork")) {
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trCheck();");
                html.print("trPosition();");
            });

            // Defaults used when nothing is buffered or submitted: both dates default to today, so
            // the first visit lists only today's receipts.
            DataRow dataRow = new DataRow();
            dataRow.setValue("TBDate_From", new FastDate());
            dataRow.setValue("TBDate_To", new FastDate());
            dataRow.setValue("Status_", -2);

            VuiForm form = new VuiForm(jspPage.getContent());
            form.action("FrmAROffsetWork");
            form.buffer(buff);
            form.dataRow(dataRow);
            // Non-strict mode lets the form read request fields that were not declared as blocks,
            // such as remark, which is read below but has no search block.
            form.strict(false);

            // On phones the optional search blocks start hidden and use the plain template; on PC
            // they can be toggled and a separate "_pc" template id is used.
            int display = ViewDisplay.默认隐藏.ordinal();
            form.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                form.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            SsrFormStyleDefault style = form.defaultStyle();
            form.addBlock(style.getSearchTextButton().field("SearchText_")); // 最上方的摘要搜索
            form.addBlock(style.getString("单据编号", "tbNo").autofocus(true)).display(display);
            // The date range is the only required, always-shown filter, and both values must match
            // yyyy-MM-dd.
            form.addBlock(style.getDateRange("日期", "TBDate_From", "TBDate_To").patten("\\d{4}-\\d{2}-\\d{2}").required(true)).fixed(form);
            form.addBlock(style.getCodeName("客户简称", "objCode", DialogConfig.showCusDialog(), "true")).display(display);
            form.addBlock(style.getCodeName("主责业务", "salesCode", DialogConfig.showsalesmanDialog())).display(display);
            form.addBlock(style.getCodeName("制单人员", "appUser", DialogConfig.showUserDialog())).display(display);
            form.addBlock(style.getCodeName("账户名称", "bankName", "showsaBankNameDialog")).display(display);
            FormStringField isBEField = style.getString("销售类别", "isBE");
            // The empty key means all categories, which is why an empty isBE is not sent to the
            // service below.
            isBEField.toMap("", "所有类别").toMap("false", "批发").toMap("true", "零售");
            form.addBlock(isBEField).display(display);
            form.addBlock(style.getString("金额范围", "OriAmount").placeholder("起始金额 ~ 截止金额")).display(display);
            form.loadConfig(this);
            // Overlays submitted (or buffered) values onto the default row; later reads of the
            // filters go through form.dataRow().
            form.readAll(getRequest(), "submit");

            // 查询服务
            DataRow searchCurrent = form.dataRow();

            String objCode = searchCurrent.getString("objCode");    //客户代码
            String bankName = searchCurrent.getString("bankName");  //账户名称
            String appUser = searchCurrent.getString("appUser");    //制单人员
            String salesCode = searchCurrent.getString("salesCode"); //主责业务

            String remark = searchCurrent.getString("remark");      // 备注

            String isBE = searchCurrent.getString("isBE");          //销售类别

            // These fixed conditions restrict the search to effective receipts whose offset is not
            // finished; the user's filters are added on top.
            DataRow headIn = DataRow.of("Status_", TBStatusEnum.已生效,   // 单据状态
                    "OffsetStatus_", false,                             // 冲账状态
                    "TBDate_From", searchCurrent.getFastDate("TBDate_From"),  //TBDate_From
                    "TBDate_To", searchCurrent.getFastDate("TBDate_To"), // TBDate_To
                    "TBNo_", searchCurrent.getString("tbNo"), // 单据编号
                    "SearchText_", searchCurrent.getString("SearchText_")); //摘要搜索

            // The flag marks the search as coming from the offset-work page for the service.
            headIn.setValue("isOffsetWork", true);

            // Java's split drops trailing empty parts, so "10~20" gives From 10 and To 20, "10~"
            // gives one part and sets no range, and "~10" gives From "" and To "10".
            String[] amount = searchCurrent.getString("OriAmount").trim().split("~"); //金额(可能会为空或只有单值：如：10~或~10)
            if (amount != null && amount.length > 1) {
                headIn.setValue("OriAmount_From", amount[0].trim());
                headIn.setValue("OriAmount_To", amount[1].trim());
            }

            if (!"".equals(isBE)) {
                headIn.setValue("IsBE_", isBE);// 销售类别，为空时不传
            }
            // Each optional filter is added only when non-empty, so the service receives the key
            // only for conditions the user actually set.
            if (appUser != null && !"".equals(appUser)) {
                headIn.setValue("AppUser_", appUser);
            }
            if (bankName != null && !"".equals(bankName)) {
                headIn.setValue("BankName_", bankName);
            }
            if (objCode != null && !"".equals(objCode)) {
                headIn.setValue("ObjCode_", objCode);
            }
            if (salesCode != null && !"".equals(salesCode)) {
                headIn.setValue("SalesCode_", salesCode);
            }
            if (remark != null && !"".equals(remark)) {
                headIn.setValue("Remark_", remark);
            }

            // On failure the page shows the service message and returns before any grid is built.
            ServiceSign svr = FinanceServices.TAppTranAR.Search.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            // 合计
            double totalBillAmount = 0;
            double totalRemainAmount = 0;
            DataSet dataOut = svr.dataOut();
            // Adds a derived BillAmount_ (offset so far) to each row: OriAmount_ 1000 and
            // RemainAmount_ 350.456 give 649.544, rounded to 649.54. The loop also totals both
            // amounts for the totals strip.
            for (dataOut.first(); dataOut.fetch(); ) {
                double remainAmount = dataOut.getDouble("RemainAmount_");
                double billAmount = Utils.roundTo(dataOut.getDouble("OriAmount_") - remainAmount, -2);
                dataOut.setValue("BillAmount_", billAmount);
                totalBillAmount = totalBillAmount + billAmount;
                totalRemainAmount = totalRemainAmount + remainAmount;
            }

            // The grid is bound to the same dataset, so it displays the BillAmount_ values
            // computed above.
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            new ItField(grid);
            // 单据编号
            TBLinkField col1 = new TBLinkField(grid, "收款单号", "TBNo_");
            col1.setShortName("");
            // Each receipt number links to the detail action with tbNo, which detail then reads
            // through its own buffer.
            col1.createUrl((record, url) -> {
                url.setSite("FrmAROffsetWork.detail");
                url.putParam("tbNo", record.getString("TBNo_"));
            });
            // 单据日期
            new DateField(grid, "收款日期", "TBDate_");
            // 客户代码/客户简称
            new CusField(grid, "客户简称", "ObjCode_", "ObjName_");
            // 会员代码/会员名称
            new VipField(grid, "会员简称", "CardNo_", "CardName_");

            // 主责业务
            UserField col5 = new UserField(grid, "主责业务", "CusSalesCode", "CusSalesName");
            // 经手人
            UserField col6 = new UserField(grid, "经手人", "SalesCode_", "SalesName");

            // 账号名称
            new StringField(grid, "账户名称", "BankName_", 6);
            // 原币金额->Amount_
            DoubleField col14 = new DoubleField(grid, "原币金额", "Amount_", 4);
            // 金额->OriAmount_
            new DoubleField(grid, "金额", "OriAmount_", 4);
            // 已冲金额
            new DoubleField(grid, "已冲金额", "BillAmount_", 4);
            // 可冲金额
            new DoubleField(grid, "可冲金额", "RemainAmount_", 4);
            // 印数
            new DoubleField(grid, "印数", "PrintTimes_", 3);
            // 冲账
            new BooleanField(grid, "冲账", "Offset_", 3);

            // 销售区域
            StringField col11 = new StringField(grid, "销售区域", "SalesArea_", 6);
            // 更新时间
            DateTimeField col12 = new DateTimeField(grid, "更新时间", "UpdateDate_", 7);

            // 管理编号
            StringField col13 = new StringField(grid, "管理编号", "ManageNo_", 6);

            // 备注
            OperaField opera2 = new OperaField(grid);
            // The column's link toggles a hidden second grid line (id tr<recNo>_1) that holds the
            // remark.
            opera2.setWidth(3);
            opera2.setField("opera2");
            opera2.setValue("备注");
            opera2.setName("备注");
            opera2.setShortName("");
            opera2.createUrl((record, url) -> url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo())));

            // The second grid line is an empty lead cell plus the read-only remark.
            new StringField(grid.getLine(1), "", "blank");
            new StringField(grid.getLine(1), "备注","Remark_",  2).setReadonly(true);
            // Makes the remark cell span as many columns as the master line has fields, so the
            // remark row runs across the grid.
            grid.getLine(1).getCell(1).setColSpan(grid.getMasterLine().getFields().size());

            // Phones render rows with an SSR template instead of the column layout, so the column
            // customisation below applies only on PC.
            if (getClient().isPhone()) {
                SsrBlock template = new SsrBlock(this.getClass(), "excute_grid");
                grid.setBlock(template);
            } else {
                // 备注行仅在有备注时显示，并加载自定义列
                grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));

                // These six columns are handed to the column manager, which loads the user's saved
                // layout for the "FrmAROffsetWork" key, the same owner page that setCustomGrid
                // configures.
                List<AbstractField> items = new ArrayList<>();
                items.add(col5);
                items.add(col6);
                items.add(col11);
                items.add(col12);
                items.add(col13);
                items.add(col14);

                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                gcm.loadFromMongo("FrmAROffsetWork", items, true);
            }

            // 数据合计
            double totalAmount = 0;
            // Re-walks the dataset to total OriAmount_; svr.dataOut() is the same dataset being
            // iterated.
            for (dataOut.first(); dataOut.fetch(); ) {
                totalAmount = totalAmount + svr.dataOut().getDouble("OriAmount_");
            }

            // The totals strip shows the grand total plus the offset and remaining sums from the
            // first loop.
            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption("数据合计");
            new StrongItem(section2).setName("总金额").setValue(totalAmount);
            new StrongItem(section2).setName("已冲金额").setValue(totalBillAmount);
            new StrongItem(section2).setName("可冲金额").setValue(totalRemainAmount);

            // The grid-customisation link appears only on PC, matching the PC-only column loading
            // above.
            if (!getClient().isPhone()) {
                UISheetUrl section3 = new UISheetUrl(toolbar);
                section3.addUrl().setName("表格自定义").setSite("FrmAROffsetWork.setCustomGrid");
            }

            // Shows a message left by another action once, then clears it so a reload does not
            // repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }


    /**
     * 表格自定义设置
     */
    public IPage setCustomGrid() {
        // Opens the shared grid-column editor; the owner page must match the key used by
        // loadFromMongo in execute for saved layouts to apply there.
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("FrmCashManage", "资金管理");
        page.addMenuPath("FrmAROffsetWork", "收款单冲账作业");
        page.setOwnerPage("FrmAROffsetWork");
        page.setAction("FrmAROffsetWork.setCustomGrid");
        page.call();
        return page;
    }

    // Loads one receipt by tbNo and shows its header read-only, its offset lines with delete
    // links, and live totals. It saves the receipt total and available amount to the detail buffer
    // for selectCR and adds footer buttons for importing lines and finishing.
    public IPage detail() throws WorkingException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addScriptFile("js/modifyDocument-7.js");
        jspPage.addScriptFile("js/arap/ar/FrmAROffsetWork_detail.js");
        jspPage.addScriptCode(html -> html.println("trPosition();"));

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmAROffsetWork", "收款单冲账作业");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("点击导入冲账明细进行冲账。</br>完成作业后请点击冲帐完成。");

        UIFooter footer = jspPage.getFooter();

        // Read once up front; it decides below whether the accounting-subject field is shown.
        boolean isEnableAccBook = EnableAccBook.isOn(this);
        // The detail buffer is shared with selectCR, importCR, deleteBody and workFinish, which
        // all read tbNo from it.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAROffsetWork.detail")) {
            // 获取前端传的tbNo参数
            String tbNo = jspPage.getValue(buff, "tbNo");

            // 查询收款单主表数据
            ServiceSign svr = FinanceServices.TAppTranAR.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            // A failed download only sets the message; rendering continues with whatever dataOut
            // holds.
            if (svr.isFail())
                jspPage.setMessage(svr.dataOut().message());

            // 显示收款单主表数据
            DataSet dataOut = svr.dataOut();
            UIFormHorizontal search = jspPage.createSearch(buff);
            // 收款单号
            new StringField(search, "收款单号", "TBNo_").setReadonly(true);
            // 单据状态
            new StringField(search, "单据状态", "Status_").setHidden(true);
            // 客户代码
            new CodeNameField(search, "客户简称", "ObjCode_").setNameField("ObjName_");
            // 会员代码
            new VipField(search, "会员简称", "CardNo_", "CardName_").setReadonly(true);

            // 收款摘要
            new StringField(search, "收款摘要", "Subject_").setReadonly(true);
            // 收款日期
            new StringField(search, "收款日期", "TBDate_").setReadonly(true);
            // 预估应收日期
            new StringField(search, "应收日期", "DueDate_").setReadonly(true);
            // 总金额
            new DoubleField(search, "总金额", "OriAmount_").setReadonly(true);
            // Currency fields appear only when the currency-rate menu is enabled for the account.
            // Point1_ and Point2_ are hidden fields carrying decimal places for the page scripts.
            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                // 币别
                new StringField(search, "币别", "Currency_").setReadonly(true);
                // 汇率
                new DoubleField(search, "汇率", "ExRate_").setReadonly(true);
                // 原币金额
                new DoubleField(search, "原币金额", "Amount_").setReadonly(true);
                // 原币小数位
                new DoubleField(search, "原币小数位", "Point1_").setHidden(true);
                // 获取币种对应的小数位
                int point1 = EntityQuery
                        .findOne(this, CurrencyHeadEntity.class, dataOut.head().getString("Currency_"))
                        .map(CurrencyHeadEntity::getPoint_)
                        .orElse(0);
                // Decimal places of the receipt's currency, or 0 when no currency record is found.
                search.current().setValue("Point1_", point1);
                // 母币小数位
                new DoubleField(search, "母币小数位", "Point2_").setHidden(true);
                // Decimal places of the default currency, looked up the same way with the same 0
                // fallback.
                int point2 = EntityQuery
                        .findOne(this, CurrencyHeadEntity.class, currencyRate.getDefaultCurrency(this))
                        .map(CurrencyHeadEntity::getPoint_)
                        .orElse(0);
                search.current().setValue("Point2_", point2);
            }
            // 账号名称
            new StringField(search, "账户名称", "BankName_").setReadonly(true);
            // 备注
            new StringField(search, "备注", "Remark_").setReadonly(true);


            // 会计科目
            if (isEnableAccBook) {
                // Shown only when account books are enabled, per the flag read before the buffer
                // was opened.
                new CodeNameField(search, "会计科目", "AccCode_").setNameField("AccName_");
            }

            // 销售类别
            new OptionField(search, "销售类别", "IsBE_").put("false", "批发").put("true", "零售").setReadonly(true);

            // 管理编号
            new StringField(search, "管理编号", "ManageNo_").setReadonly(true);

            // 经手人
            new CodeNameField(search, "经手人", "SalesCode_").setNameField("SellsName_");
            // 更新人员
            new UserField(search, "更新人员", "UpdateUser_", "UpdateName").setReadonly(true);
            // 建档人员
            new UserField(search, "建档人员", "AppUser_", "AppName").setReadonly(true);

            // 撤销标识
            new UISpan(search.getBottom()).setCssClass("revoke");

            // Reading the request first and then calling setRecord(dataOut.head()) means the
            // header always displays the loaded receipt's values, not submitted ones.
            search.readAll();
            //给表赋值
            search.setRecord(dataOut.head());

            // 创建form表单
            UIForm acForm = new UIForm(jspPage.getContent());
            // The id "form2" and the grid id "grid" are what the page's script files look up.
            acForm.setId("form2");
            // 显示收款单明细数据 Grid
            DataGrid grid = new DataGrid(acForm);
            grid.setDataSet(dataOut);
            grid.setId("grid");
            // A page size of 10000 effectively shows all offset lines on one page, so the totals
            // and scripts see every row.
            grid.getPages().setPageSize(10000);

            //序
            StringField it = new StringField(grid, "序", "It_", 2);
            it.setAlign("center");
            it.setShortName("");
            //收款摘要
            StringField col1 = new StringField(grid, "收款摘要", "Subject_", 15);
            col1.setReadonly(true);
            // 收款金额
            DoubleField col2 = new DoubleField(grid, "收款金额", "Amount_", 5);
            // Edits to the amount call onGridEdit() in the page script, though the column is also
            // set read-only.
            col2.getEditor().setOnUpdate("onGridEdit()");
            col2.setReadonly(true);

            // The order-number column appears only when the check-order menu is enabled.
            if (CusMenus.isOrderMenu(this, "FrmCheckOrderBill")) {
                // 订单
                new StringField(grid, "订单编号", "ODNo_", 5);
            }

            // 冲账单号
            StringField col4 = new StringField(grid, "冲账单号", "SrcNo_", 8);
            // 冲账金额
            DoubleField col5 = new DoubleField(grid, "冲账金额", "BillAmount_", 5);
            // 对账单号
            TBLinkField col9 = new TBLinkField(grid, "对账单号", "CRNo_", "CRIt_");
            // 户名
            StringField col6 = new StringField(grid, "户名", "BankAccount_", 4);
            // 银行账号
            StringField col7 = new StringField(grid, "银行账号", "BankNo_", 10);
            // 银行名称
            StringField col8 = new StringField(grid, "银行名称", "BankName_", 10);
            // 删除按钮(需传参给javascript)
            OperaField fdDelete = null;
            // The delete link is built per row in the lambda below; rows without a link show no
            // delete action.
            fdDelete = new OperaField(grid);
            fdDelete.setField("fdDelete").setValue("删除").setShortName("");
            fdDelete.createUrl((record, deleteUrl) -> {
                // Only lines with a zero Amount_ get a delete link, which posts the line's It_ to
                // deleteBody and then calls totalCallBack in the page script.
                if (record.getDouble("Amount_") == 0) {
                    deleteUrl.setSite(String.format("javascript:deleteAlter('FrmAROffsetWork.deleteBody',%s, '', totalCallBack)", record.getInt("It_")));
                }
            });

            // 结账单号、结账单序
            new StringField(grid, "结账单号", "CRNo_");
            new StringField(grid, "结账单序", "CRIt_");

            // On phones the fields are regrouped into stacked lines, with the paired ones laid out
            // as small tables.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col8).setTable(true);
                grid.addLine().addItem(col7, col9).setTable(true);
            }

            // 数据合计
            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption("数据合计");
            // The customer's receivable balance comes from the CRM service; a failure stops
            // rendering here with the message.
            String cusCode = dataOut.head().getString("ObjCode_");
            ServiceSign cusSvr = CrmServices.TAppCusInfo.GetCusARAmount.callLocal(this, DataRow.of("CusCode_", cusCode));
            if (cusSvr.isFail()) {
                jspPage.setMessage(cusSvr.dataOut().message());
                return jspPage;
            }
            // The balance is shown with its sign flipped: a service value of -500 is displayed as
            // 500.
            double arAmount = -cusSvr.dataOut().head().getDouble("ARAmount_");

            UIComponent arLine = new UIComponent(section2);
            new StrongItem(arLine).setName("应收账款").setValue(arAmount).setId("arAmount");
            // The receipt total is the header's OriAmount_; the element ids let the page script
            // refresh these figures.
            double totalAmount = dataOut.head().getDouble("OriAmount_");
            new StrongItem(section2).setName("本单收款").setValue(totalAmount).setId("totalAmount");

            // Sums BillAmount_ over all lines, and available equals total minus offset: 1000 minus
            // 649.54 gives 350.46, each rounded to cents.
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("BillAmount_");
            sum.run();
            double billAmount = Utils.roundTo(sum.getDouble("BillAmount_"), -2);
            new StrongItem(section2).setName("已冲金额").setValue(billAmount).setId("billAmount");
            double avaiAmount = Utils.roundTo(totalAmount - billAmount, -2);
            new StrongItem(section2).setName("可冲金额").setValue(avaiAmount).setId("noBillAmount");

            UISheetUrl section = new UISheetUrl(toolbar);
            section.addUrl().setName("收款单").setSite("TFrmPaidAR.modify")
                    .putParam("tbNo", tbNo).setTarget("_blank");

            // 供选择对账明细页面使用
            buff.setValue("totalAmount", totalAmount);
            buff.setValue("noBillAmount", avaiAmount);

            // 导入冲账明细按钮
            UrlRecord url = new UrlRecord();
            // The import button passes the customer code and receipt number so selectCR can filter
            // lines and the import form can carry tbNo.
            url.setSite("FrmAROffsetWork.selectCR")
                    .putParam("cusCode", dataOut.head().getString("ObjCode_"))
                    .putParam("tbNo", dataOut.head().getString("TBNo_"));

            footer.addButton("导入冲账明细", url.getUrl());
            // Finishing goes through a script confirm helper that targets workFinish.
            footer.addButton("冲账完成", "javascript: showWorkFinish('FrmAROffsetWork.workFinish')");

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    // Lists the customer's receivable reconciliation lines in a date range with checkboxes. Ticked
    // lines post to importCR, and the footer shows the running total of lines the service already
    // marks as checked.
    public IPage selectCR() {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.setPageTitle("选择应收对账明细");

        UIToolbar toolBar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine("选择应收对账明细");

        UIFooter footer = jspPage.getFooter();
        // The footer select-all toggles every checkbox with id checkBoxName, the id each row's
        // checkbox uses.
        footer.setCheckAllTargetId("checkBoxName");
        // Uses the detail buffer key so tbNo, cusCode and the amounts saved by detail are
        // available here.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAROffsetWork.detail")) {
            jspPage.addScriptFile("js/arap/ar/TFrmPaidAR_append.js");
            jspPage.addScriptFile("js/FrmPaidAP.js");
            jspPage.addScriptCode(html -> html.println("trCheck();"));

            String tbNo = jspPage.getValue(buff, "tbNo");
            String cusCode = jspPage.getValue(buff, "cusCode");

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmAROffsetWork.selectCR");

            // 客户代码
            new StringField(search, "客户代码", "CusCode_").setHidden(true);
            // The customer code is written to both the current row and the search buffer so it
            // survives later searches on this page.
            search.current().setValue("CusCode_", cusCode);
            search.getBuffer().setValue("CusCode_", cusCode);

            BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
            // Falls back to the customer code when no short name is found.
            String cusName = cl.getOrDefault(CusInfoEntity::getShortName_, cusCode);
            // 客户简称
            new StringField(search, "收款客户", "CusName_").setReadonly(true);
            search.current().setValue("CusName_", cusName);
            search.getBuffer().setValue("CusName_", cusName);

            // 收款金额
            new StringField(search, "收款金额", "totalAmount").setReadonly(true);
            search.current().setValue("totalAmount", jspPage.getValue(buff, "totalAmount"));
            search.getBuffer().setValue("totalAmount", jspPage.getValue(buff, "totalAmount"));

            // 可冲金额
            new StringField(search, "可冲金额", "Amount_").setReadonly(true);
            // The available amount is kept under Amount_ in the search buffer; importCR compares
            // the ticked total against buff's Amount_.
            search.current().setValue("Amount_", jspPage.getValue(buff, "noBillAmount"));
            search.getBuffer().setValue("Amount_", jspPage.getValue(buff, "noBillAmount"));

            // 创建form表单
            UIForm form1 = new UIForm(jspPage.getContent());
            form1.setAction("FrmAROffsetWork.importCR");
            form1.setId("form2");
            // The import form carries tbNo as a hidden field, while importCR reads tbNo from the
            // detail buffer.
            form1.addHidden("tbNo", tbNo);

            // 起始日期
            DateField fdDateFrom = new DateField(search, "起始日期", "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            // Default range is the first day of the current month through today; search.readAll
            // below can overwrite both.
            search.current().setValue(fdDateFrom.getField(), new FastDate().toMonthBof());
            // 截至日期
            DateField fdDateTo = new DateField(search, "截止日期", "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new FastDate());

            // 对账单号
            new StringField(search, "对账单号", "TBNo_");

            //冲账单号
            new StringField(search, "冲账单号", "SrcNo_");
            // 查询条件
            new StringField(search, "查询条件", "SearchText_");
            new ButtonField(search.getButtons(), "查询", "submit", "search");

            // Submitted values are read into search.current(), and that whole row is the service's
            // input.
            search.readAll();
            // 查询应收对账明细
            ServiceSign svr = FinanceServices.TAppTranAR.selectCR.callLocal(this, search.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // 计算已选中冲账金额
            double checkAmout = dataOut.records().stream()
                    .filter(row -> row.getBoolean("Check_"))
                    .mapToDouble(row -> row.getDouble("Amount_"))
                    .sum();

            DataGrid grid = jspPage.createGrid(form1, dataOut);
            // 序号
            ItField it = new ItField(grid);
            // 选择
            AbstractField select = new StringField(grid, "选择", "checkbox", 2).setAlign("center").setShortName("");

            // Each checkbox value packs TBNo_, It_ and Amount_ separated by backticks, e.g.
            // "CR1`3`150.5", which importCR splits back apart.
            select.createText((record, html) -> {
                html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s`%s`%s\" ", record.getString("TBNo_"), record.getString("It_"), record.getString("Amount_"));
                if (record.getBoolean("Check_"))
                    html.print("checked=checked");
                html.print("/>");
            });

            // 对账单号
            TBLinkField col1 = new TBLinkField(grid, "对账单号", "TBNo_", "It_");
            col1.setShortName("");
            // 单据日期
            DateField col6 = new DateField(grid, "单据日期", "TBDate_");
            // 预估收款日
            DateField col2 = new DateField(grid, "预估收款日", "DueDate_");
            // 摘要
            StringField col5 = new StringField(grid, "摘要", "Subject_", 10);
            // 冲账单号
            TBLinkField col3 = new TBLinkField(grid, "冲账单号", "SrcNo_");
            // 冲账金额
            DoubleField col4 = new DoubleField(grid, "冲账金额", "Amount_");
            // The role attribute tags the formatted amount so the page script can find and add up
            // amounts.
            col4.createText((record, html) -> html.println("<i role='amount'>%s</i>", Utils.formatFloat("#.##", record.getDouble("Amount_"))));

            // 备注
            StringField col7 = new StringField(grid, "备注", "Remark_", 8);
            // The phone layout stacks selection, dates, offset fields, summary and remark on
            // separate lines.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, select, col1);
                grid.addLine().addItem(col6, col2).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5);
                grid.addLine().addItem(col7);
            }

            // One-shot message, for example the over-amount error importCR writes before
            // redirecting here.
            String msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            // 底部悬浮区
            footer.addButton("智能选择", "javascript: showSummary()");
            footer.addButton("导入", "javascript:appendAR('form2')");
            if (getClient().isPhone()) {
                new UISpan(footer).setText("<br/><i style='padding-left: 1rem'></i>");
            }
            // The initial footer total uses checkAmout formatted with #.##, e.g. 150.5 shows as
            // 150.5 and 12.345 as 12.35.
            new UISpan(footer).setText("总金额：<i id='summary'>%s</i>", Utils.formatFloat("#.##", checkAmout));
        }

        return jspPage;
    }

    // Receives the ticked checkbox values, rejects a selection whose total exceeds the available
    // amount, and posts the chosen lines to the offset-import service. It then redirects to detail
    // with a result message.
    public IPage importCR() {
        // Two buffers: the list buffer receives a message when tbNo is missing, and the detail
        // buffer gives tbNo and the limit and receives the other messages.
        try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAROffsetWork");
             MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAROffsetWork.detail")) {
            String[] items = getRequest().getParameterValues("checkBoxName");
            DataSet dataCR = new DataSet();
            // With no boxes ticked, dataCR stays empty and the service call below is skipped.
            if (items != null && items.length > 0) {
                // 选中的冲账金额合计
                double total = 0;
                // Each value "TBNo`It`Amount" becomes one row of TBNo_ and It_; an unparsable
                // amount counts as 0 in the total.
                for (String item : items) {
                    dataCR.append();
                    dataCR.setValue("TBNo_", item.split("`")[0]);
                    dataCR.setValue("It_", item.split("`")[1]);
                    total = total + Utils.strToDoubleDef(item.split("`")[2], 0.0);
                }
                // The total is rounded to cents before comparison, so 100.004 against a limit of
                // 100 passes while 100.01 is rejected and sends the user back to selectCR.
                if (Utils.roundTo(total, -2) > buff.getDouble("Amount_")) {
                    buff.setValue("msg", "冲账金额不允许大于收款金额");
                    return new RedirectPage(this, "FrmAROffsetWork.selectCR");
                }
            }

            // tbNo comes from the detail buffer, not the hidden form field; when it is empty the
            // user is sent back to the list with a message.
            String tbNo = buff.getString("tbNo");
            if (Utils.isEmpty(tbNo)) {
                buff1.setValue("msg", "单号为空，请重新操作！");
                return new RedirectPage(this, "FrmAROffsetWork");
            }

            if (!dataCR.eof()) {
                // The receipt number travels on the dataset head, and the rows carry the chosen
                // lines.
                dataCR.head().setValue("ARNo_", tbNo);
                ServiceSign svr = FinanceServices.TAppTranAR.offSetImportCR.callLocal(this, dataCR);
                if (svr.isFail()) {
                    buff.setValue("msg", svr.dataOut().message());
                    // The failure message goes to the detail buffer, which detail shows and
                    // clears.
                    return new RedirectPage(this, "FrmAROffsetWork.detail?tbNo=" + tbNo);
                }
                // Clears the stored form data and leaves a success message for detail.
                buff.setValue("formData", "");
                buff.setValue("msg", "导入成功！");
            }
            return new RedirectPage(this, "FrmAROffsetWork.detail?tbNo=" + tbNo);
        }
    }

    /**
     * 删除明细
     */
    public IPage deleteBody() throws DataValidateException, IOException {
        // Called by the detail page's script rather than navigated to; it writes a JSON-style
        // result directly and renders no page.
        JspPageDialog jspPage = new JspPageDialog(this);
        ResultMessage rm = new ResultMessage();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAROffsetWork.detail")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            // 从request获取的请求body传的序
            String it = getRequest().getParameter("it");

            // Stops with an exception when the buffer holds no receipt number, before any service
            // call.
            DataValidateException.stopRun("缓存出错，找不到收款单号！", "".equals(tbNo));

            // Deletes the single line identified by the receipt number and the It_ posted by the
            // page script.
            ServiceSign svr = FinanceServices.TAppTranAR.offSetDelete.callLocal(this, DataRow.of("ARNo_", tbNo, "It_", it));
            if (svr.isFail()) {
                rm.setMessage(svr.dataOut().message());
            } else {
                rm.setMessage("删除成功！");
            }
        }
        // result is always true; success or failure is told only by the message text that the
        // script shows.
        rm.setResult(true);
        getResponse().getWriter().print(rm);
        // Returning null means the framework renders nothing further after the written response.
        return null;
    }

    // Marks the buffered receipt's offset as finished; failure returns to detail with the message,
    // and success returns to the list with a confirmation in the list buffer.
    public IPage workFinish() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAROffsetWork");
             MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAROffsetWork.detail")) {
            String tbNo = buff2.getString("tbNo");
            ServiceSign svr = FinanceServices.TAppTranAR.workFinish.callLocal(this, DataRow.of("ARNo_", tbNo));
            if (svr.isFail()) {
                buff2.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "FrmAROffsetWork.detail");
            }
            buff.setValue("msg", "冲账完成！");
            return new RedirectPage(this, "FrmAROffsetWork");
        }
    }

    // Dispatches the requested function id through the base class's default handling.
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
