/*
 * Builds the payable payment offset workflow as a set of server-rendered pages. execute lists
 * effective payment documents whose offset is unfinished, with search filters and totals. detail
 * shows one payment's head, its offset lines and how much can still be offset. selectCP lists
 * reconciliation lines of the same supplier to pick from, importCP posts the picked lines,
 * deleteBody removes one line for a script caller, and workFinish closes the offset. State passes
 * between requests through two per-user memory buffers, "FrmAPOffsetWork" for the list and
 * "FrmAPOffsetWork.detail", which carries tbNo, the amounts and one-shot msg texts. detail must
 * therefore run before the other detail-level calls.
 */
package site.obvoro.finance.ap.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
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
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UISpan;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.TBStatusEnum;
import site.obvoro.common.admin.options.corp.EnableAccBook;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.crm.CrmServices;
import site.obvoro.common.crm.ui.CusField;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.finance.entity.CurrencyHeadEntity;
import site.obvoro.common.pdm.bo.CustomGridPage;
import site.obvoro.common.pdm.bo.GridColumnsManager;
import site.obvoro.common.scm.entity.SupInfoEntity;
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

@Webform(module = "FrmAPManage", name = "付款单冲账作业", group = MenuGroupEnum.日常操作)
@Permission("acc.ap.manage")
@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
@LastModified(main = "王明", name = "王明", date = "2024-04-03")
public class FrmAPOffsetWork extends CustomForm {
    /**
     * Injected rate helper, used only by detail to find the default currency whose decimal places
     * fill Point2_.
     */
    @Autowired
    public CurrencyRate currencyRate;

    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.setPageTitle("付款单冲账作业");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("查询已生效未冲账完成并且勾选冲抵账款的收款单，点击付款单号进入详情，进行冲账作业并标识冲账完成");
        // The list buffer keeps the search form's values between visits. It also receives the msg
        // texts that importCP and workFinish leave before redirecting here.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAPOffsetWork")) {
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trCheck();");
                html.print("trPosition();");
            });

            // Defaults used until the request supplies values: both dates are today and Status_ is
            // "-2". readAll below reads submitted values over them.
            DataRow dataRow = new DataRow();
            dataRow.setValue("TBDate_From", new FastDate());
            dataRow.setValue("TBDate_To", new FastDate());
            dataRow.setValue("Status_", "-2");

            // 表头
            VuiForm form = new VuiForm(jspPage.getContent());
            form.action("FrmAPOffsetWork");
            form.buffer(buff);
            form.dataRow(dataRow);
            form.strict(false);

            // On phones the optional filters start hidden and the plain template id is used. On
            // other clients they are selectable and the _pc template applies. The search-text and
            // date-range blocks get no display setting.
            int display = ViewDisplay.默认隐藏.ordinal();
            form.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                form.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            // 实例化样式
            SsrFormStyleDefault style = form.defaultStyle();
            form.addBlock(style.getSearchTextButton().field("SearchText_"));
            form.addBlock(style.getString("单据编号", "tbNo").autofocus(true)).display(display);
            // The date range is required, and each end must match four-digit year, two-digit month
            // and two-digit day separated by hyphens.
            form.addBlock(style.getDateRange("日期范围", "TBDate_From", "TBDate_To").patten("\\d{4}-\\d{2}-\\d{2}").required(true)).fixed(form);
            form.addBlock(style.getCodeName("供应商简称", "objCode", new String[]{DialogConfig.showSupDialog(), "true"})).display(display);
            form.addBlock(style.getCodeName("主责业务", "salesCode", new String[]{DialogConfig.showsalesmanDialog()})).display(display);
            form.addBlock(style.getCodeName("制单人员", "appUser", new String[]{DialogConfig.showUserDialog()})).display(display);
            form.addBlock(style.getString("账户名称", "bankName").dialog(new String[]{"showsaBankNameDialog"}).readonly(true)).display(display);
            form.addBlock(style.getString("金额范围", "OriAmount").placeholder("起始金额 ~ 截止金额")).display(display);
            form.loadConfig(this);
            form.readAll(getRequest(), "submit");

            DataRow searchCurrent = form.dataRow();
            String objCode = searchCurrent.getString("objCode");
            String bankName = searchCurrent.getString("bankName");
            String appUser = searchCurrent.getString("appUser");
            String salesCode = searchCurrent.getString("salesCode");
            String remark = searchCurrent.getString("remark");
            String isBE = searchCurrent.getString("isBE");
            String searchText = searchCurrent.getString("SearchText_");
            // 调用服务
            DataRow headIn = DataRow.of("Status_", TBStatusEnum.已生效, "OffsetStatus_", false,
                    "TBDate_From", searchCurrent.getFastDate("TBDate_From"), "TBDate_To", searchCurrent.getFastDate("TBDate_To"),
                    "TBNo_", searchCurrent.getString("tbNo"));
            headIn.setValue("isOffsetWork", true);
            // 金额区间
            String[] amount = searchCurrent.getString("OriAmount").trim().split("~");
            if (amount != null && amount.length > 1) {
                headIn.setValue("OriAmount_From", amount[0].trim());
                headIn.setValue("OriAmount_To", amount[1].trim());
            }

            // Optional filters are copied only when non-empty, so a blank field adds no condition.
            // Each one is renamed to the service's column name, for example appUser becomes
            // AppUser_.
            if (!"".equals(isBE))
                headIn.setValue("IsBE_", isBE);
            if (appUser != null && !"".equals(appUser))
                headIn.setValue("AppUser_", appUser);
            if (bankName != null && !"".equals(bankName))
                headIn.setValue("BankName_", bankName);
            if (objCode != null && !"".equals(objCode))
                headIn.setValue("ObjCode_", objCode);
            if (salesCode != null && !"".equals(salesCode))
                headIn.setValue("SalesCode_", salesCode);
            if (remark != null && !"".equals(remark))
                headIn.setValue("Remark_", remark);
            if (searchText != null && !"".equals(searchText))
                headIn.setValue("SearchText_", searchText);
            ServiceSign svr = FinanceServices.TAppTranAP.Search.callLocal(this, headIn);

            // On failure the page returns with the service message only: no list, no totals and no
            // stored msg.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            // 合计
            double totalBillAmount = 0, totalRemainAmount = 0;
            DataSet dataOut = svr.dataOut();
            // first() rewinds the cursor so that fetch visits every row from the start.
            dataOut.first();
            while (dataOut.fetch()) {
                double remainAmount = dataOut.getDouble("RemainAmount_");
                double billAmount = Utils.roundTo(dataOut.getDouble("OriAmount_") - remainAmount, -2);
                dataOut.setValue("BillAmount_", billAmount);
                totalBillAmount += billAmount;
                totalRemainAmount += remainAmount;
            }

            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.strict(false);
                chunk.dataSet(dataOut);

                // 实例化样式
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();

                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                block2.slot0(chunkStyle.getIt());
                // The URL lambda reads dataOut's current row, so it yields each record's own TBNo_
                // only while the chunk renders that record.
                block2.slot1(chunkStyle.getRowString2("付款单号", "TBNo_").url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmAPOffsetWork.detail");
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    return url.getUrl();
                }));


                VuiBlock1101 block = new VuiBlock1101(chunk);
                block.slot0(chunkStyle.getRowString2("供应商简称", "ObjName_").url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("CusInfo");

                    url.putParam("code", dataOut.getString("ObjCode_"));
                    url.setTarget("_blank");
                    return url.getUrl();
                }));

                //第三行
                VuiBlock3201 block21 = new VuiBlock3201(chunk);
                block21.slot0(chunkStyle.getString2("付款日期", "TBDate_"));
                block21.slot1(chunkStyle.getString2("账户名称", "BankName_"));
                block21.slot2(chunkStyle.getBoolean("冲账", "Offset_"));
                //第四行
                VuiBlock3201 block3 = new VuiBlock3201(chunk);
                block3.slot0(chunkStyle.getString2("已冲金额", "BillAmount_"));
                block3.slot1(chunkStyle.getString2("已冲金额", "BillAmount_"));
                block3.slot2(chunkStyle.getString2("金额", "OriAmount_"));
                //第五行
                VuiBlock1101 vuiBlock1101 = new VuiBlock1101(chunk);
                vuiBlock1101.slot0(chunkStyle.getRowString2("备注", "Remark_"));
            } else {
                // Non-phone layout: one master line per payment plus a second line that holds the
                // remark.
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                // 序
                ItField it = new ItField(grid);
                // 付款单号
                TBLinkField col1 = new TBLinkField(grid, "付款单号", "TBNo_");
                col1.setShortName("");
                // Each payment number links to detail with its tbNo, which detail then keeps in
                // the detail buffer.
                col1.createUrl((dataSet, url) -> {
                    url.setSite("FrmAPOffsetWork.detail");
                    url.putParam("tbNo", dataSet.getString("TBNo_"));
                });
                // 付款日期
                DateField col2 = new DateField(grid, "付款日期", "TBDate_");
                // 供应商简称
                CusField col3 = new CusField(grid, "供应商简称", "ObjCode_", "ObjName_");
                // 主责业务
                UserField col5 = new UserField(grid, "主责业务", "CusSalesCode", "CusSalesName");
                // 经手人
                UserField col6 = new UserField(grid, "经手人", "SalesCode_", "SalesName");
                // 账户名称
                StringField col7 = new StringField(grid, "账户名称", "BankName_", 6);
                // 原币金额
                DoubleField col14 = new DoubleField(grid, "原币金额", "Amount_", 4);
                // 金额
                DoubleField col13 = new DoubleField(grid, "金额", "OriAmount_", 4);
                // 已冲金额
                DoubleField col6_1 = new DoubleField(grid, "已冲金额", "BillAmount_", 4);
                // 可冲金额
                DoubleField col6_2 = new DoubleField(grid, "可冲金额", "RemainAmount_", 4);
                // 冲账
                BooleanField col6_3 = new BooleanField(grid, "冲账", "Offset_", 3);
                // 备注按钮
                OperaField col9 = new OperaField(grid);
                // The remark button toggles the record's second line by element id. For the third
                // record, recNo 3 gives displaySwitchID('tr3_1').
                col9.setWidth(3);
                col9.setField("opera2");
                col9.setValue("备注");
                col9.setName("备注");
                col9.setShortName("");
                col9.createUrl((row, url) -> {
                    url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", row.dataSet().recNo()));
                });
                // The second line has an empty blank cell and then Remark_. Its remark cell spans
                // as many columns as the master line has fields, so the remark takes the full row
                // width.
                StringField blank = new StringField(grid.getLine(1), "", "blank");
                StringField col02 = new StringField(grid.getLine(1), "备注", "Remark_", 2).setReadonly(true);
                grid.getLine(1).getCell(1).setColSpan(grid.getMasterLine().getFields().size());
                // 有备注时才显示备注行
                grid.setBeforeOutput(line -> {
                    line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                });

                // Only the sales owner, handler and original-currency amount columns are passed to
                // loadFromMongo, under the same page key that setCustomGrid uses.
                List<AbstractField> items = new ArrayList<>();
                items.add(col5);
                items.add(col6);
                items.add(col14);
                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                gcm.loadFromMongo("FrmAPOffsetWork", items, true);
            }

            // 合计金额
            double totalAmount = 0;
            dataOut.first();
            while (dataOut.fetch()) {
                totalAmount += svr.dataOut().getDouble("OriAmount_");
            }

            // The totals sheet shows the full amount, the already offset amount and the remaining
            // amount. The last two were summed in the first pass.
            UISheetLine line = new UISheetLine(toolbar);
            line.setCaption("数据合计");
            new StrongItem(line)
                    .setName("总金额")
                    .setValue(totalAmount);
            new StrongItem(line)
                    .setName("已冲金额")
                    .setValue(totalBillAmount);
            new StrongItem(line)
                    .setName("可冲金额")
                    .setValue(totalRemainAmount);

            // The grid-customization link is offered only off phone, because only that branch
            // builds the customizable grid.
            if (!getClient().isPhone()) {
                UISheetUrl urls = new UISheetUrl(toolbar);
                urls.addUrl().setName("表格自定义").setSite("FrmAPOffsetWork.setCustomGrid");
            }

            // A msg left by another request is shown once and then cleared in the buffer, so a
            // reload does not repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 冲账作业明细
    public IPage detail() throws WorkingException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addScriptFile("js/modifyDocument-7.js");
        jspPage.addScriptFile("js/arap/ap/FrmAPOffsetWork_detail.js");
        jspPage.addScriptCode(html -> {
            html.println("trPosition();");
        });

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmAPOffsetWork", "付款单冲账作业");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("点击导入冲账明细进行冲账。</br>完成作业后请点击冲帐完成。");

        UIFooter footer = jspPage.getFooter();
        boolean isEnableAccBook = EnableAccBook.isOn(this);
        // The detail buffer opened here is the same one that selectCP, importCP, deleteBody and
        // workFinish read tbNo and the amounts from.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAPOffsetWork.detail")) {
            String tbNo = jspPage.getValue(buff, "tbNo");

            ServiceSign svr = FinanceServices.TAppTranAP.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            // A failed download only sets the message; the rest of the page is still built from
            // whatever dataOut holds.
            if (svr.isFail())
                jspPage.setMessage(svr.dataOut().message());
            DataSet dataOut = svr.dataOut();

            // 表头
            UIFormHorizontal search = jspPage.createSearch(buff);
            new StringField(search, "付款单号", "TBNo_").setReadonly(true);
            new StringField(search, "单据状态", "Status_").setHidden(true);
            new CodeNameField(search, "供应商户简称", "ObjCode_").setNameField("ObjName_");
            new StringField(search, "付款摘要", "Subject_").setReadonly(true);
            new StringField(search, "付款日期", "TBDate_").setReadonly(true);
            new StringField(search, "应付日期", "DueDate_").setReadonly(true);
            new DoubleField(search, "总金额", "OriAmount_").setReadonly(true);
            // Currency fields appear only when the FrmCurrencyRate menu is enabled. Point1_ gets
            // the decimal places of the head's Currency_ and Point2_ those of the default
            // currency. Each falls back to 0 when no CurrencyHeadEntity is found.
            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                new StringField(search, "币别", "Currency_").setReadonly(true);
                new DoubleField(search, "汇率", "ExRate_").setReadonly(true);
                new DoubleField(search, "原币金额", "Amount_").setReadonly(true);
                new DoubleField(search, "原币小数位", "Point1_").setHidden(true);
                int point1 = EntityQuery.findOne(this, CurrencyHeadEntity.class, dataOut.head().getString("Currency_"))
                        .map(entity -> entity.getPoint_()).orElse(0);
                search.current().setValue("Point1_", point1);

                new DoubleField(search, "母币小数位", "Point2_").setHidden(true);
                int point2 = EntityQuery.findOne(this, CurrencyHeadEntity.class, currencyRate.getDefaultCurrency(this)).map(entity -> entity.getPoint_()).orElse(0);
                search.current().setValue("Point2_", point2);
            }
            new StringField(search, "账户名称", "BankName_").setReadonly(true);
            new StringField(search, "备注", "Remark_").setReadonly(true);
            // The accounting code field is shown only when EnableAccBook is on.
            if (isEnableAccBook) {
                new CodeNameField(search, "会计科目", "AccCode_").setNameField("AccName_");
            }
            new StringField(search, "管理编号", "ManageNo_").setReadonly(true);
            new CodeNameField(search, "经手人", "SalesCode_").setNameField("SellsName_");
            new UserField(search, "更新人员", "UpdateUser_", "UpdateName").setReadonly(true);
            new UserField(search, "建档人员", "AppUser_", "AppName").setReadonly(true);
            new UISpan(search.getBottom()).setCssClass("revoke");
            search.readAll();
            search.setRecord(dataOut.head());

            // 表体
            UIForm acForm = new UIForm(jspPage.getContent());
            acForm.setId("form2");
            DataGrid grid = new DataGrid(acForm);
            grid.setDataSet(dataOut);
            // 用于js删除自定义函数 "deleteAlter" 获取属性时用
            grid.setId("grid");
            // The large page size keeps all offset lines of one payment on a single page.
            grid.getPages().setPageSize(10000);
            // 序
            StringField it = new StringField(grid, "序", "It_", 2);
            it.setAlign("center");
            it.setShortName("");
            // 付款摘要
            StringField col1 = new StringField(grid, "付款摘要", "Subject_", 15);
            col1.setReadonly(true);
            // 付款金额
            DoubleField col2 = new DoubleField(grid, "付款金额", "Amount_", 5);
            col2.getEditor().setOnUpdate("onGridEdit()");
            col2.setReadonly(true);
            // 订单编号
            if (CusMenus.isOrderMenu(this, "FrmCheckOrderBill"))
                new StringField(grid, "订单编号", "ODNo_", 5);
            // 冲账单号
            StringField col4 = new StringField(grid, "冲账单号", "SrcNo_", 8);
            // 冲账金额
            DoubleField col5 = new DoubleField(grid, "冲账金额", "BillAmount_", 5);
            // 对账单号
            TBLinkField col9 = new TBLinkField(grid, "对账单号", "CPNo_", "CPIt_");
            // 户名
            StringField col6 = new StringField(grid, "户名", "BankAccount_", 4);
            // 银行账号
            StringField col7 = new StringField(grid, "银行账号", "BankNo_", 10);
            // 银行名称
            StringField col8 = new StringField(grid, "银行名称", "BankName_", 10);
            // 删除
            OperaField fdDelete = null;
            fdDelete = new OperaField(grid);
            fdDelete.setField("fdDelete")
                    .setValue("删除")
                    .setShortName("");
            // Only rows whose Amount_ is exactly 0 get the deleteAlter script target. Example: It_
            // 5 gives deleteAlter('FrmAPOffsetWork.deleteBody',5, '', totalCallBack). Other rows
            // get no URL site set.
            fdDelete.createUrl((dataSet, url) -> {
                if (dataSet.getDouble("Amount_") == 0) {
                    url.setSite(String.format("javascript:deleteAlter('FrmAPOffsetWork.deleteBody',%s, '', totalCallBack)", dataSet.getInt("It_")));
                }
            });

            StringField col10 = new StringField(grid, "结账单号", "CPNo_");
            StringField col11 = new StringField(grid, "结账单序", "CPIt_");

            // On phones the columns are regrouped into five lines per record. Other clients keep
            // the grid's single line.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col8).setTable(true);
                grid.addLine().addItem(col7, col9).setTable(true);
            }

            UISheetLine sheet = new UISheetLine(toolbar);
            sheet.setCaption("数据合计");
            // 应付账款
            String cusCode = dataOut.head().getString("ObjCode_");
            // Fetches the supplier's balance with the head's ObjCode_ as CusCode_. The sign of
            // ARAmount_ is flipped before display, so a returned -5000 shows as 5000.
            ServiceSign svr2 = CrmServices.TAppCusInfo.GetCusARAmount.callLocal(this, DataRow.of("CusCode_", cusCode));
            // Returning here skips the totals, the footer buttons and the buffer writes, so
            // selectCP would still see amounts from an earlier visit.
            if (svr2.isFail()) {
                jspPage.setMessage(svr2.dataOut().message());
                return jspPage;
            }
            double arAmount = -svr2.dataOut().head().getDouble("ARAmount_");
            UIComponent line5 = new UIComponent(sheet);
            new StrongItem(line5)
                    .setName("应付账款")
                    .setValue(arAmount)
                    .setId("arAmount");
            // 本单付款
            double totalAmount = dataOut.head().getDouble("OriAmount_");
            new StrongItem(sheet)
                    .setName("本单付款")
                    .setValue(totalAmount)
                    .setId("totalAmount");
            // 已冲金额
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("BillAmount_");
            sum.run();
            double billAmount = Utils.roundTo(sum.getDouble("BillAmount_"), -2);
            new StrongItem(sheet)
                    .setName("已冲金额")
                    .setValue(billAmount)
                    .setId("billAmount");
            // 可冲金额
            double avaiAmount = Utils.roundTo(totalAmount - billAmount, -2);
            new StrongItem(sheet)
                    .setName("可冲金额")
                    .setValue(avaiAmount)
                    .setId("noBillAmount");

            // 顶部请求按钮
            UISheetUrl urls = new UISheetUrl(toolbar);
            urls.addUrl()
                    .setName("付款单")
                    .setSite("TFrmPaidAP.modify")
                    .putParam("tbNo", tbNo)
                    .setTarget("_blank");

            // 存入缓存，用于重新查询对账单参数
            buff.setValue("totalAmount", totalAmount);
            buff.setValue("noBillAmount", avaiAmount);

            // 按钮
            UrlRecord url = new UrlRecord();
            url.setSite("FrmAPOffsetWork.selectCP")
                    .putParam("supCode", dataOut.head().getString("ObjCode_"))
                    .putParam("tbNo", dataOut.head().getString("TBNo_"));
            footer.addButton("导入冲账明细", url.getUrl());

            footer.addButton("冲账完成", "javascript: showWorkFinish('FrmAPOffsetWork.workFinish')");

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 选择应付对账明细
    public IPage selectCP() {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.setPageTitle("选择应付对账明细");

        UIToolbar toolBar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine("选择应付对账明细");

        UIFooter footer = jspPage.getFooter();
        // 用于全选
        footer.setCheckAllTargetId("checkBoxName");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAPOffsetWork.detail")) {
            jspPage.addScriptFile("js/arap/ap/TFrmPaidAP_append.js");
            jspPage.addScriptFile("js/FrmPaidAP.js");
            jspPage.addScriptCode(html -> html.println("trCheck();"));

            String tbNo = jspPage.getValue(buff, "tbNo");
            String supCode = jspPage.getValue(buff, "supCode");

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmAPOffsetWork.selectCP");
            new StringField(search, "供应商代码", "SupCode_").setHidden(true);
            // Each read-only value is written both into the form's current row and into the search
            // buffer. It therefore survives the search submit back to this page, and the Amount_
            // copy is what importCP later compares against.
            search.current().setValue("SupCode_", supCode);
            search.getBuffer().setValue("SupCode_", supCode);
            BatchCache<SupInfoEntity> cl = EntityQuery.findBatch(this, SupInfoEntity.class);
            // Falls back to supCode itself when the cache has no short name for it.
            String supName = cl.getOrDefault(SupInfoEntity::getShortName_, supCode);
            new StringField(search, "付款客户", "SupName_").setReadonly(true);
            search.current().setValue("SupName_", supName);
            search.getBuffer().setValue("SupName_", supName);
            new StringField(search, "付款金额", "totalAmount").setReadonly(true);
            search.current().setValue("totalAmount", jspPage.getValue(buff, "totalAmount"));
            search.getBuffer().setValue("totalAmount", jspPage.getValue(buff, "totalAmount"));
            new StringField(search, "可冲金额", "Amount_").setReadonly(true);
            search.current().setValue("Amount_", jspPage.getValue(buff, "noBillAmount"));
            search.getBuffer().setValue("Amount_", jspPage.getValue(buff, "noBillAmount"));


            UIForm form1 = new UIForm(jspPage.getContent());
            form1.setAction("FrmAPOffsetWork.importCP");
            form1.setId("form2");
            // This hidden tbNo goes out with the post, but importCP takes the payment number from
            // the detail buffer instead.
            form1.addHidden("tbNo", tbNo);
            // 起始日期
            DateField fdDateFrom = new DateField(search, "起始日期", "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            // The default range runs from toMonthBof() of today up to today, unless readAll brings
            // other dates.
            search.current().setValue(fdDateFrom.getField(), new FastDate().toMonthBof());

            // 截止日期
            DateField fdDateTo = new DateField(search, "截止日期", "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new FastDate());

            new StringField(search, "对账单号", "TBNo_");
            new StringField(search, "冲账单号", "SrcNo_");
            new StringField(search, "查询条件", "SearchText_");
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();
            // isAPOffset is set after readAll, so the request cannot override it before the
            // service call.
            search.current().setValue("isAPOffset", true);
            ServiceSign svr = FinanceServices.TAppTranAP.selectCP.callLocal(this, search.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            // Sums Amount_ of the rows the service already marks Check_. Example: rows of 100
            // (checked), 50 (unchecked) and 30 (checked) give 130, shown as the footer's initial
            // summary.
            double checkAmout = dataOut.records().stream().filter(row -> {
                return row.getBoolean("Check_");
            }).mapToDouble(row -> {
                return row.getDouble("Amount_");
            }).sum();

            // 表体
            DataGrid grid = jspPage.createGrid(form1, dataOut);
            ItField it = new ItField(grid);

            // 选择
            AbstractField select = new StringField(grid, "选择", "checkbox", 2).setAlign("center").setShortName("");
            select.createText((dataSet, html) -> {
                // Each checkbox value joins TBNo_, It_ and Amount_ with backticks, for example
                // "A`2`150". importCP splits on the backtick and relies on exactly this order.
                html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s`%s`%s\" ",
                        dataSet.getString("TBNo_"), dataSet.getString("It_"), dataSet.getString("Amount_"));
                if (dataSet.getBoolean("Check_")) {
                    html.print("checked=checked");
                }
                html.print("/>");
            });

            // 对账单号
            TBLinkField col1 = new TBLinkField(grid, "对账单号", "TBNo_", "It_");
            col1.setShortName("");
            // 单据日期
            DateField col6 = new DateField(grid, "单据日期", "TBDate_");
            // 预估付款日
            DateField col2 = new DateField(grid, "预估付款日", "DueDate_");
            // 摘要
            StringField col5 = new StringField(grid, "摘要", "Subject_", 10);
            // 冲账单号
            TBLinkField col3 = new TBLinkField(grid, "冲账单号", "SrcNo_");
            // 冲账金额
            DoubleField col4 = new DoubleField(grid, "冲账金额", "Amount_");
            // Amount_ is wrapped in an element with role amount and formatted with "#.##". A value
            // of 150 prints as "150", and fractions keep at most two digits.
            col4.createText((dataSet, html) -> html.println("<i role='amount'>%s</i>", Utils.formatFloat("#.##", dataSet.getDouble("Amount_"))));
            // 备注
            StringField col7 = new StringField(grid, "备注", "Remark_", 8);

            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, select, col1);
                grid.addLine().addItem(col6, col2).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5);
                grid.addLine().addItem(col7);
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                // 清除缓存
                buff.setValue("msg", "");
            }

            footer.addButton("智能选择", "javascript: showSummary()");
            footer.addButton("导入", "javascript:appendAP('form2')");
            if (this.getClient().isPhone())
                new UISpan(footer).setText("<br/><i style='padding-left: 1rem'></i>");
            new UISpan(footer).setText("总金额：<i id='summary'>%s</i>", Utils.formatFloat("#.##", checkAmout));
        }
        return jspPage;
    }

    // 导入
    public IPage importCP() {
        try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAPOffsetWork");
            MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAPOffsetWork.detail")) {
            // 接收form表单请求数据
            String[] items = getRequest().getParameterValues("checkBoxName");
            DataSet dataCP = new DataSet();
            if (items != null && items.length > 0) {
                // 校验输入金额
                double total = 0;
                // Each posted value must carry three backtick-separated parts. The first two
                // become TBNo_ and It_ of a new line, and the third is added to the total,
                // counting as 0.0 when it does not parse.
                for (String item : items) {
                    dataCP.append();
                    dataCP.setValue("TBNo_", item.split("`")[0]);
                    dataCP.setValue("It_", item.split("`")[1]);
                    total += Utils.strToDoubleDef(item.split("`")[2], 0.0);
                }
                // Example: checked amounts of 120.5 and 80 total 200.5. Against an Amount_ of 150
                // nothing is imported, and selectCP shows the message.
                if (Utils.roundTo(total, -2) > buff.getDouble("Amount_")) {
                    buff.setValue("msg", "冲账金额不允许大于付款金额");
                    return new RedirectPage(this, "FrmAPOffsetWork.selectCP");
                }
            }

            // 获取付款单号
            String tbNo = buff.getString("tbNo");
            // The tbNo check comes after the amount check. A missing payment number sends the user
            // back to the list with the message in the list buffer.
            if (Utils.isEmpty(tbNo)) {
                buff1.setValue("msg", "单号为空，请重新操作！");
                return new RedirectPage(this, "FrmAPOffsetWork");
            }

            if (!dataCP.eof()) {
                // The payment number travels as APNo_ on dataCP's head, while the lines carry
                // TBNo_ and It_ of the reconciliation lines.
                dataCP.head().setValue("APNo_", tbNo);
                ServiceSign svr = FinanceServices.TAppTranAP.offSetImportCP.callLocal(this, dataCP);
                if (svr.isFail()) {
                    buff.setValue("msg", svr.dataOut().message());
                    return new RedirectPage(this, "FrmAPOffsetWork.detail?tbNo=" + tbNo);
                }
                buff.setValue("formData", "");
                buff.setValue("msg", "导入成功！");
            }
            // With no lines checked, the service is not called and detail reopens without a
            // message.
            return new RedirectPage(this, "FrmAPOffsetWork.detail?tbNo=" + tbNo);
        }
    }

    // 删除
    public IPage deleteBody() throws DataValidateException, IOException {
        JspPageDialog jspPage = new JspPageDialog(this);
        ResultMessage rm = new ResultMessage();

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAPOffsetWork.detail")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            String it = getRequest().getParameter("it");
            // Stops with the cache message when no payment number is in the detail buffer, before
            // the service is called.
            DataValidateException.stopRun("缓存出错，找不到付款单号！", "".equals(tbNo));

            ServiceSign svr = FinanceServices.TAppTranAP.offSetDelete.callLocal(this, DataRow.of("APNo_", tbNo, "It_", it));
            if (svr.isFail())
                rm.setMessage(svr.dataOut().message());
            else
                rm.setMessage("删除成功！");
        }

        rm.setResult(true);
        getResponse()
                .getWriter()
                .print(rm);
        return null;
    }

    // 冲账完成
    public IPage workFinish() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAPOffsetWork");
                MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAPOffsetWork.detail")) {
            String tbNo = buff2.getString("tbNo");
            ServiceSign svr = FinanceServices.TAppTranAP.workFinish.callLocal(this, DataRow.of("APNo_", tbNo));
            if (svr.isFail()) {
                buff2.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "FrmAPOffsetWork.detail");
            }

            buff.setValue("msg", "冲账完成！");
            return new RedirectPage(this, "FrmAPOffsetWork");
        }
    }

    /**
     * 表格自定义: the columns of the list, kept under "FrmAPOffsetWork" where execute reads them.
     */
    public IPage setCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("FrmAPOffsetWork", "付款单冲账作业");
        page.setOwnerPage("FrmAPOffsetWork");
        page.setAction("FrmAPOffsetWork.setCustomGrid");
        page.call();
        return page;
    }

    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }

}
