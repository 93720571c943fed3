package site.obvoro.finance.ap.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.TBStatusEnum;
import site.obvoro.common.admin.options.corp.EnablePFControlAP;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.core.other.IimportExcel;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.pdm.bo.GridColumnsManager;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBNoFieldNew;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.mvc.PageHelp;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.finance.ARAPSearchCondition;

@Webform(module = "FrmCashManage", name = "付款单", group = MenuGroupEnum.日常操作)
@Permission("acc.ap.manage")
@Component
@Scope("prototype")
@LastModified(main = "王小明", name = "王小明", date = "2024-04-28")
public class TFrmPaidAP extends CustomForm implements IimportExcel {
    @Autowired
    public CurrencyRate currencyRate;
    private Map<String, DataRow> items = new HashMap<>();

    @Override
    public IPage execute() throws ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        jspPage.addCssFile("css/FrmMyWorkFlow.css");
        header.setPageTitle("付款单");
        boolean enablePFControlAP = EnablePFControlAP.isOn(this);
        // When EnablePFControlAP is on, manual creation and both import entries are withheld. The
        // same flag also hides the newer import link further down.
        if (!enablePFControlAP) {
            jspPage.getFooter().addButton("增加单据", "TFrmPaidAP.append");
            jspPage.getFooter().addButton("导入付款单", "TFrmPaidAP.importExcel");
        }
        // Kanban devices get an explicit back button that steps the browser history back.
        if ("kanban".equals(this.getClient().getDevice())) {
            jspPage.getFooter().addButton("返回", "javascript:history.go(-1)");
        }
        // The buffer is keyed by user code and form name and closed when this block ends. It
        // carries search values and the one-time "msg" between requests.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAP")) {
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trCheck();");
                html.print("trPosition();");
            });

            DataRow current = new DataRow();
            current.setValue("TBDate_From", new FastDate());
            current.setValue("TBDate_To", new FastDate());
            // Status_ starts at "-2". The choices offered for it come from TBStatusEnum.statusMap.
            current.setValue("Status_", "-2");

            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("TFrmPaidAP");
            search.buffer(buff);
            search.dataRow(current);
            search.strict(false);
            // On phones the optional search fields start hidden and the mobile template is used.
            // Other devices let the user choose which fields to show and use the _pc template.
            int display =ViewDisplay.默认隐藏.ordinal();
            search.templateId(getClass().getSimpleName() + "_execute_search");
            if (!this.isPhone()) {
                display =ViewDisplay.选择显示.ordinal();
                search.templateId(getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getSearchTextButton().field("SearchText_").autofocus(true));
            search.addBlock(style.getString("单据编号", "TBNo_")).display(display);
            // The date range is the only required, always-fixed search field, and each date must
            // match yyyy-MM-dd.
            search.addBlock(style.getDateRange("单据日期", "TBDate_From", "TBDate_To").patten("\\d{4}-\\d{2}-\\d{2}").required(true)).fixed(search);
            search.addBlock(style.getString("付款对象", "SuperSearchText_").placeholder("查询付款对象")).display(display);
            search.addBlock(style.getCodeName("制单人员", "AppUser_", new String[]{DialogConfig.showUserDialog()})).display(display);
            search.addBlock(style.getString("账户名称", "BankName_").dialog(new String[]{"showsaBankNameDialog"})).display(display);
            search.addBlock(style.getString("单据状态", "Status_").toMap(TBStatusEnum.statusMap)).display(display);
            search.addBlock(style.getString("金额范围", "OriAmount").placeholder("起始金额 ~ 截止金额")).display(display);

            //增加过滤
            if (Application.containsBean(ARAPSearchCondition.class)) {
                ARAPSearchCondition fdSearch =  Application.getBean(ARAPSearchCondition.class);
                if (fdSearch != null) {
                    fdSearch.appendSearch(search);
                }
            }
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // Search values are copied into a separate row so that adding
            // OriAmount_From/OriAmount_To leaves the form's own data row unchanged.
            DataRow headIn = new DataRow();
            headIn.copyValues(search.dataRow());
            // The amount range is typed as "start ~ end". For example, "100 ~ 500" splits into
            // "100 " and " 500", which are trimmed to 100 and 500. Input without "~" yields one
            // element, so no bounds are set.
            String[] amount = headIn.getString("OriAmount").trim().split("~");

            if (amount != null && amount.length > 1) {
                headIn.setValue("OriAmount_From", amount[0].trim());
                headIn.setValue("OriAmount_To", amount[1].trim());
            }
            // If the search service fails, only the message is shown, and no list, totals or
            // export links are built.
            ServiceSign svr = FinanceServices.TAppTranAP.Search.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // Phones get a card layout per record, while other devices get the table grid.
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);

                SsrBlockStyleDefault style1 = chunk.defaultStyle();
                SsrChunkStyleCommon style2 = new SsrChunkStyleCommon();

                VuiBlock2101 block11 = new VuiBlock2101(chunk);
                block11.slot0(style1.getIt());
                block11.slot1(style2.getNewTBNo(dataOut, "", "TBNo_", "Status_", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmPaidAP.modify");
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    return url.getUrl();
                }));

                VuiBlock1101 block2 = new VuiBlock1101(chunk);
                block2.slot0(style1.getRowString2("付款对象", "ObjName_").url(() -> {
                    UrlRecord url = new UrlRecord();
                    // PayType_ 0 links to the supplier page. Any other value links to the staff
                    // page, using the same ObjCode_.
                    if (dataOut.getInt("PayType_") == 0) {
                        url.setSite("SupInfo");
                        url.putParam("code", dataOut.getString("ObjCode_"));
                    } else {
                        url.setSite("FrmStaffMan.modify");
                        url.putParam("code", dataOut.getString("ObjCode_"));
                    }
                    return url.getUrl();
                }));

                VuiBlock3201 block3 = new VuiBlock3201(chunk);
                block3.slot0(style2.getCustomString("付款日期", "TBDate_", () -> String.valueOf(dataOut.getFastDate("TBDate_"))));
                block3.slot1(style1.getString2("经手人", "SalesName").url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("UserInfo");
                    url.putParam("code", dataOut.getString("SalesCode_"));
                    return url.getUrl();
                }));
                block3.slot2(style1.getString2("账户名称", "BankName_"));

                VuiBlock3201 block4 = new VuiBlock3201(chunk);
                block4.slot0(style1.getNumber("金额", "Amount_"));
                block4.slot1(style1.getNumber("印数", "PrintTimes_"));
                block4.slot2(style1.getBoolean("冲账", "Offset_"));

                VuiBlock1101 block5 = new VuiBlock1101(chunk);
                block5.slot0(style1.getRowString2("备注", "Remark_"));
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                ItField col0 = new ItField(grid);
                TBNoFieldNew col1 = new TBNoFieldNew(grid, "付款单号", "TBNo_", "Status_");
                col1.setShortName("");
                col1.createUrl((record, url) -> {
                    url.setSite("TFrmPaidAP.modify");
                    url.putParam("tbNo", record.getString("TBNo_"));
                });
                DateField col2 = new DateField(grid, "付款日期", "TBDate_");
                StringField col3 = new StringField(grid, "付款对象", "ObjName_", 4);
                col3.createText((record, html) -> {
                    // Both the link text and the code placed in the href go through escapeHtml
                    // before being printed raw into the page.
                    String objName = escapeHtml(record.getString("ObjName_"));
                    String objCodeUrl = escapeHtml(record.getString("ObjCode_"));
                    // Same rule as the phone layout: PayType_ 0 goes to the supplier page,
                    // anything else to the staff page.
                    if (record.getInt("PayType_") == 0) {
                        html.println("<a href=\"SupInfo?code=%s\" target=\"_blank\">%s</a>", objCodeUrl, objName);
                    } else {
                        html.println("<a href=\"FrmStaffMan.modify?code=%s\"target=\"_blank\">%s</a>", objCodeUrl, objName);
                    }
                });
                UserField col5 = new UserField(grid, "经手人", "SalesCode_", "SalesName");
                StringField col6 = new StringField(grid, "账户名称", "BankName_", 6);
                DoubleField col7 = new DoubleField(grid, "金额", "OriAmount_", 4);
                DoubleField col9 = new DoubleField(grid, "印数", "PrintTimes_", 3);
                BooleanField col10 = new BooleanField(grid, "冲账", "Offset_", 3);


                DateTimeField col11 = new DateTimeField(grid, "更新时间", "UpdateDate_", 7);
                StringField col12 = new StringField(grid, "备注", "Remark_", 8);

                AbstractGridLine line1 = grid.getLine(1);
                StringField col13 = new StringField(line1, "", "blank");
                StringField col14 = new StringField(line1, "签核进度", "CheckRecord", 2);
                col14.setReadonly(true);

                List<AbstractField> items = new ArrayList<>();
                items.add(col11);
                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                // Saved column settings are applied to the grid. The last argument tells the
                // manager whether any data rows exist.
                gcm.loadFromMongo("TFrmPaidAP", items, grid.dataSet().size() > 0);
                grid.setBeforeOutput(line -> {
                    // The second grid line holds the sign-off progress. It is shown only when the
                    // row's CheckRecord is non-empty.
                    line.setVisible(!"".equals(line.dataSet().getString("CheckRecord")));
                });
                // The progress cell spans as many columns as the master line has fields, so it
                // runs the full row width under each record.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size());
            }

            //工具栏
            UIToolbar toolbar = jspPage.getToolBar(this);
            PageHelp.get(toolbar, "TFrmPaidAP");
            //数据合计
            double totalAmount = 0;
            // Adds OriAmount_ across every returned row for the toolbar total. An empty result
            // gives 0.
            for (dataOut.first(); dataOut.fetch(); ) {
                totalAmount += svr.dataOut().getDouble("OriAmount_");
            }

            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption("数据合计");
            new StrongItem(section2).setName("总金额").setValue(totalAmount);
            if (!getClient().isPhone()) {
                UISheetUrl section = new UISheetUrl(toolbar);
                section.addUrl().setName("表格自定义").setSite("TFrmPaidAP.setExecuteCustomGrid");
                // The purchase-order reconciliation link appears only when the FrmCheckOrderBill
                // menu is ordered for this account.
                if (CusMenus.isOrderMenu(this, "FrmCheckOrderBill")) {
                    section.addUrl().setName("按采购订单对账").setSite("TFrmPaidAP.checkDAToAPBill");
                }
                if (!enablePFControlAP) {
                    section.addUrl().setName("导入付款单(新)").setSite("TFrmPaidAP.importExcel2");
                }
                section.addUrl().setName("摘要管理").setSite("TWebPaidProject.select").putParam("type", TBType.AP.name()).setTarget("_blank");
            }

            //导出文件
            UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
            UrlRecord url1 = section3.addUrl();
            url1.setName("导出文件(旧)");
            url1.setSite("TFrmPaidAP.export");
            // Both export links carry the service id and export key of this search, so the export
            // works from the same query result.
            url1.putParam("service", svr.id());
            url1.putParam("exportKey", svr.getExportKey());
            UrlRecord url2 = section3.addUrl();
            url2.setName("导出文件(新)");
            url2.setSite("TFrmPaidAP.exportTranDetail");
            url2.putParam("service", svr.id());
            url2.putParam("exportKey", svr.getExportKey());

            // A pending message is shown once and then cleared in the buffer, so it does not
            // reappear on the next load.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Queues the export under this form's name rather than building the file within this request.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmPaidAP", "TFrmPaidAP.export");
    }

    public IPage exportTranDetail() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmPaidAP", "TFrmPaidAP.exportTranDetail");
    }

    /**
     * Turns null into an empty string and escapes the five HTML-significant characters, so names
     * and codes cannot break the links built for the 付款对象 column. For example, A&B<1> becomes
     * A&amp;B&lt;1&gt;.
     */
    private static String escapeHtml(String text) {
        if (text == null)
            return "";
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
            case '&' -> sb.append("&amp;");
            case '<' -> sb.append("&lt;");
            case '>' -> sb.append("&gt;");
            case '"' -> sb.append("&quot;");
            case '\'' -> sb.append("&#39;");
            default -> sb.append(c);
            }
        }
        return sb.toString();
    }

}
