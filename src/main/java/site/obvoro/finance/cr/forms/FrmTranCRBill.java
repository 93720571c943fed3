package site.obvoro.finance.cr.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;
import cn.cerc.ui.ssr.core.SsrBlock;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.TBStatusEnum;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.other.IimportExcel;
import site.obvoro.common.crm.ui.CusField;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.finance.FinanceTools;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBNoFieldNew;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.utils.SsrTemplateUtils;
import site.obvoro.finance.ARAPSearchCondition;

@Webform(module = "FrmARManage", name = "应收对账单", group = MenuGroupEnum.选购菜单)
@Permission("acc.ar.manage")
@Component
@Scope("prototype")
@LastModified(main = "张三", name = "王五", date = "2024-04-18")
public class FrmTranCRBill extends CustomForm implements IimportExcel {

    @Autowired
    public CurrencyRate currencyRate;

    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);

        // 底部按钮
        UIFooter footer = jspPage.getFooter();
        footer.addButton("增加单据", "FrmTranCRBill.appendStep1");
        footer.addButton("导入对账单", "FrmTranCRBill.importExcel");

        // 边策栏信息
        UIToolbar toolbar = jspPage.getToolBar(this);

        // 边栏
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("应收对账单维护");

        // 业务模块
        UISheetUrl section2 = new UISheetUrl(toolbar);
        section2.addUrl().setSite("FrmTranCRBill.showCRDetail").setName("应收对账明细")
                .putParam("childCorpNo", "");
        section2.addUrl().setSite("FrmTranCRInvoice").setName("销项发票管理");
        section2.addUrl().setSite("FrmARSourceToCR").setName("应收对账作业");
        section2.addUrl().setSite("FrmTranCRBill.importExcel").setName("导入应收对账单");
        section2.addUrl().setSite("FrmCrBillType").setName("应收类型维护");

        // Plugins may append more links to the business-module list after the fixed ones.
        List<FrmTranCRBill_executeImpl> pluginsList = PluginsFactory.getPluginsList(this,
                FrmTranCRBill_executeImpl.class);
        pluginsList.forEach(plugins -> plugins.execute_addSheetUrl(section2));

        // The buffer is keyed by user and "FrmTranCRBill". It holds both the saved search
        // conditions and the one-shot "msg". try-with-resources closes it before the page is
        // returned.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCRBill");) {
            jspPage.addScriptCode(html -> html.println("trCheck();"));
            jspPage.addCssFile("css/FrmMyWorkFlow.css");

            // 获取查询单头条件
            DataRow headIn = new DataRow();
            // Defaults apply only when the request and the buffer supply nothing: both dates are
            // today and the status is "-2".
            headIn.setValue("TBDate_From", new FastDate());
            headIn.setValue("TBDate_To", new FastDate());
            headIn.setValue("Status_", "-2");

            int display;
            VuiForm form = new VuiForm(jspPage.getContent());
            form.action("FrmTranCRBill");
            form.buffer(buff);
            form.dataRow(headIn);
            form.strict(false);
            if (this.isPhone()) {
                // On phones the optional search blocks start hidden and a phone-specific template
                // is used. The date blocks keep their own display setting.
                display = ViewDisplay.默认隐藏.ordinal();
                form.templateId(this.getClass().getSimpleName() + "_execute_search");
            } else {
                display = ViewDisplay.选择显示.ordinal();
                form.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            // 单号查询搜索框
            SsrFormStyleDefault style = form.defaultStyle();
            form.addBlock(style.getSearchTextButton().field("SearchText_"));
            form.addBlock(style.getString("对账单号", "TBNo_").autofocus(true)).display(display);
            // 其他条件
            form.addBlock(style.getDate("起始日期", "TBDate_From").pattern("\\d{4}-\\d{2}-\\d{2}").required(true))
                    .display(ViewDisplay.选择显示.ordinal());
            form.addBlock(style.getDate("截止日期", "TBDate_To").pattern("\\d{4}-\\d{2}-\\d{2}").required(true))
                    .display(ViewDisplay.选择显示.ordinal());
            form.addBlock(style.getCodeName("客户简称", "CusCode_", new String[]{DialogConfig.showCusDialog()}))
                    .display(display);
            form.addBlock(style.getCodeName("主责业务", "SalesCode_", new String[]{DialogConfig.showsalesmanDialog()}))
                    .display(display);
            form.addBlock(style.getString("单据状态", "Status_").toMap(TBStatusEnum.statusMap)).display(display);

            // 抽出的其他搜索条件
            if (Application.containsBean(ARAPSearchCondition.class)) {
                ARAPSearchCondition fdSearch = Application.getBean(ARAPSearchCondition.class);
                if (fdSearch != null) {
                    fdSearch.appendSearch(form);
                }
            }

            form.loadConfig(this);
            // Request values are read only when "submit" is present. Otherwise the form falls back
            // to the buffered or default values.
            form.readAll(this.getRequest(), "submit");

            ServiceSign svr = FinanceServices.SvrTranCRBill.search.callLocal(this, form.dataRow());
            // On search failure only the message is shown, and no grid or totals are built.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();

            // ---------------- 数据表格-----------------------------
            UIForm crBillForm = new UIForm(jspPage.getContent());
            crBillForm.setId("crBill");

            // 使用自动生成表格
            DataGrid grid = jspPage.createGrid(crBillForm, dataOut);

            // The invoicing checkbox column and the 申请开票 button appear only when the status filter
            // is exactly the 已生效 ordinal as text and ServerConfig.isFplOriginal() is true. The
            // default filter "-2" never matches, so both stay hidden until the user picks that
            // status.
            boolean crBill = String.valueOf(TBStatusEnum.已生效.ordinal()).equals(headIn.getString("Status_"))
                    && ServerConfig.isFplOriginal();
            // 已生效单据可勾选后申请开票
            if (crBill) {
                // Each checkbox is named "tbNos" and carries the row's TBNo_. The "申请开票" button
                // submits form "crBill", so only rows ticked inside that form are sent.
                AbstractField checkColumn = new CustomField(grid, "选择", 2).setAlign("center").setShortName("");
                checkColumn.createText((ds, html) -> {
                    html.print("<input type=\"checkbox\" name=\"tbNos\" value=\"%s\"/>", ds.getString("TBNo_"));
                });
            }

            // 添加序号列
            new ItField(grid);
            // 添加带有链接的 TBNo 列
            TBNoFieldNew billNoField = new TBNoFieldNew(grid, "对账单号", "TBNo_", "Status_");
            billNoField.setShortName("").createUrl((record, urlLine) -> {
                urlLine.setSite("FrmTranCRBill.modify");
                urlLine.putParam("tbNo", record.getString("TBNo_"));
            });

            new DateField(grid, "对账日期", "TBDate_");
            new StringField(grid, "发票编号", "InvoiceNo_", 6);
            new CusField(grid, "客户简称", "CusCode_", "CusName_");
            new UserField(grid, "主责业务", "SalesCode_", "SalesName_");
            new DoubleField(grid, "本期应收", "Amount_");
            new DoubleField(grid, "冲账金额", "BillAmount_");
            new StringField(grid, "币别", "Currency_", 4);
            new DateField(grid, "预估收款日", "DueDate_");
            RadioField createTypeField = new RadioField(grid, "生成方式", "CreateType_", 4);
            createTypeField.add(FinanceTools.CreateType.values()).setAlign("center");

            // 申请开票
            if (crBill) {
                // The customer filter is URL-encoded so codes with special characters survive in
                // the query string of the invoicing request.
                String url = "FrmTranCRBill.applyForInvoicing?CusCode_="
                        + URLEncoder.encode(headIn.getString("CusCode_"), StandardCharsets.UTF_8);
                footer.addButton("申请开票", "javascript:submitForm('crBill','','" + url + "')");
            }

            // Line 1 and line 2 are sub-lines under each master row, holding the remark and the
            // sign-off progress respectively.
            AbstractGridLine line1 = grid.getLine(1);
            new StringField(line1, "", "blank");
            new StringField(line1, "备注", "Remark_");
            AbstractGridLine line2 = grid.getLine(2);
            new StringField(line2, "", "blank");
            new StringField(line2, "签核进度", "CheckRecord", 2).setReadonly(true);
            if (this.getClient().isPhone()) // 如果是手机
            {
                // Text formatters are attached only when there is data, because the phone template
                // renders Status_ and CreateType_ through them.
                if (!dataOut.eof()) {
                    dataOut.fields().get("Status_")
                            .onGetText(data -> SsrTemplateUtils.getTBNoFieldStatusNew(data.source()));
                    dataOut.fields().get("CreateType_")
                            .onGetText(data -> data.getEnum(FinanceTools.CreateType.class).name());
                }
                SsrBlock template = new SsrBlock(this.getClass(), "execute_grid");
                grid.setBlock(template);
            } else {
                // 根据是否有数据，设置备注列是否显示
                grid.setBeforeOutput(line -> {
                    // Grid lines are told apart by whether their field list mentions Remark_. Line
                    // 1 (备注) hides when the row has no remark. Every other line, including line 2
                    // (签核进度), hides when CheckRecord is empty.
                    if (line.getFields().toString().contains("Remark_")) {
                        line.setVisible(Utils.isNotEmpty(line.dataSet().getString("Remark_")));
                    } else {
                        line.setVisible(Utils.isNotEmpty(line.dataSet().getString("CheckRecord")));
                    }
                });
                // 合并单元格
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                line2.getCell(1).setColSpan(grid.getMasterLine().getFields().size());
            }
            // --------------  数据合计    -----------------------------
            UISheetLine section3 = new UISheetLine(toolbar);
            section3.setCaption("数据合计");

            // Totals cover only the rows returned by the current search, not all bills.
            double amount = dataOut.records().stream().mapToDouble(ds -> ds.getDouble("Amount_")).sum();
            double billAmount = dataOut.records().stream().mapToDouble(ds -> ds.getDouble("BillAmount_")).sum();
            new StrongItem(section3).setName("本期应收").setValue(amount);
            new StrongItem(section3).setName("冲账金额").setValue(billAmount);
            // The outstanding amount is rounded to two decimals, e.g. 1000.50 receivable minus
            // 200.25 offset gives 800.25. The two sums above are shown unrounded.
            new StrongItem(section3).setName("待冲金额").setValue(Utils.roundTo(amount - billAmount, -2));

            String msg = jspPage.getValue(buff, "msg");
            // The message is shown once and then cleared. It is written into this same
            // "FrmTranCRBill" buffer by appendHead when a redirect back here follows a failure.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Plugins implementing this interface receive section2 to add their own links.
     */
    public interface FrmTranCRBill_executeImpl extends PluginsImpl {
        void execute_addSheetUrl(UISheetUrl section);
    }

    /**
     * 选择客户
     *
     * @return 跳转到选择客户页面
     */
    public IPage appendStep1() {
        // Settings for the shared customer picker page. salesMode and isEntrust shape its list,
        // and selectTarget sends the chosen customer to appendHead.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectCusInfo")) {
            buff.setValue("salesMode", "-2");
            buff.setValue("isEntrust", true);
            buff.setValue("selectTarget", "FrmTranCRBill.appendHead");
            buff.setValue("proirPage", "FrmTranCRBill");
            buff.setValue("selectTitle", "选择客户");
        }
        return new RedirectPage(this, "SelectCusInfo");
    }

    /**
     * 增加一张对账单
     *
     * @return 跳转到对账单修改页面，失败时返回列表页
     */
    public IPage appendHead() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCRBill")) {
            // appendHead expects the chosen customer in the "code" parameter. An empty value
            // returns to the list with a message instead of creating a bill.
            String cusCode = this.getRequest().getParameter("code");
            if (Utils.isEmpty(cusCode)) {
                buff.setValue("msg", "客户代码不允许为空！");
                return new RedirectPage(this, "FrmTranCRBill");
            }
            // Creating the bill is delegated to the append service. Its failure message is kept in
            // the buffer so the list page can show it after the redirect.
            ServiceSign svr = FinanceServices.SvrTranCRBill.append.callLocal(this, DataRow.of("CusCode_", cusCode));
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "FrmTranCRBill");
            }
            // The new bill number from the service's head row opens the modify page directly.
            String tbNo = svr.dataOut().head().getString("TBNo_");
            return new RedirectPage(this, "FrmTranCRBill.modify").put("tbNo", tbNo);
        }
    }

}
