package site.obvoro.finance.ar.forms;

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
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.FormStringField;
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
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.core.other.IimportExcel;
import site.obvoro.common.crm.ui.CusField;
import site.obvoro.common.crm.ui.VipField;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.pdm.bo.GridColumnsManager;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBNoFieldNew;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.mvc.PageHelp;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.finance.ARAPSearchCondition;

@Webform(module = "FrmCashManage", name = "收款单", group = MenuGroupEnum.日常操作)
@Permission("acc.ar.manage")
@Component
@Scope("prototype")
@LastModified(main = "陈晓东", name = "陈晓东", date = "2024-04-29")
public class TFrmPaidAR extends CustomForm implements IimportExcel{
    private Map<String, DataRow> items = new HashMap<>();

    @Autowired
    public CurrencyRate currencyRate;

    /**
     * 收款单
     */
    public IPage execute() throws WorkingException, ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("收款单");
        // 底部工具栏
        UIFooter footer = jspPage.getFooter();
        footer.addButton("增加单据", "TFrmPaidAR.append");
        footer.addButton("导入收款单", "TFrmPaidAR.importExcel");
        // The buffer is keyed by user and form name, so each user keeps their own saved search
        // values and pending message; try-with-resources closes it once the page is built.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), TFrmPaidAR.class.getSimpleName()})) {
            jspPage.addScriptCode(html ->{
               html.print("clearNearHidden();");
               html.print("trCheck();");
               html.print("trPosition();");
            });
            // 查询表单
            DataRow current = new DataRow();
            current.setValue("TBDate_From", new FastDate());
            current.setValue("TBDate_To", new FastDate());
            // The status filter starts at "-2", which is passed on to TBStatusEnum.statusMap for
            // the select list.
            current.setValue("Status_", "-2");
            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("TFrmPaidAR");
            search.buffer(buff);
            search.dataRow(current);
            // On phones the optional search fields start hidden; on PC they are shown by choice,
            // with a separate template id so both layouts keep their own saved settings.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            // Non-strict mode lets the form hold values for fields that are not declared as
            // blocks, such as the split amount bounds.
            search.strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            // 关键字查询
            search.addBlock(style.getSearchTextButton().field("SearchText_"));
            search.addBlock(style.getString("单据编号", "TBNo_").autofocus(true))
                    .display(display);
            search.addBlock(style.getDateRange("单据日期", "TBDate_From", "TBDate_To").patten("\\d{4}-\\d{2}-\\d{2}")
                    .required(true)).fixed(search);
            search.addBlock(style.getCodeName("客户简称", "ObjCode_", new String[]{DialogConfig.showCusDialog()}))
                    .display(display);
            search.addBlock(style.getCodeName("主责业务", "SalesCode_", new String[]{DialogConfig.showsalesmanDialog()}))
                    .display(display);
            search.addBlock(
                    style.getCodeName("制单人员", "AppUser_", new String[]{DialogConfig.showUserDialog()})).display(display);
            search.addBlock(style.getString("账户名称", "BankName_").dialog(new String[]{"showsaBankNameDialog"}))
                    .display(display);
            search.addBlock(
                    style.getString("单据状态", "Status_").toMap(TBStatusEnum.statusMap)
            ).display(display);
            search.addBlock(style.getString("备注", "Remark_")).display(display);
            FormStringField isBE = style.getString("销售类别", "IsBE_");
            isBE.toMap("", "所有类别");
            isBE.toMap("false", "批发");
            isBE.toMap("true", "零售");
            search.addBlock(isBE).display(display);
            search.addBlock(style.getString("金额范围", "OriAmount").placeholder("起始金额 ~ 截止金额")).display(display);
            // An ARAPSearchCondition bean is optional; when one is registered it adds its own
            // search fields before the saved config and request values are read.
            if (Application.containsBean(ARAPSearchCondition.class)) {
                ARAPSearchCondition fdSearch = Application.getBean(ARAPSearchCondition.class);
                if (fdSearch != null) {
                    fdSearch.appendSearch(search);
                }
            }
            search.loadConfig(this);
            // Request values override the defaults set above only when the form was submitted.
            search.readAll(getRequest(), "submit");
            DataRow headIn = new DataRow();
            // Copies the form values into a new row so the amount bounds can be added without
            // changing what the form shows.
            headIn.copyValues(search.dataRow());
            // The amount range is typed as "from ~ to"; only when both sides of the tilde are
            // present are OriAmount_From and OriAmount_To sent, so "100~500" yields 100 and 500,
            // while "100" or "100~" adds no bound.
            String[] amount = headIn.getString("OriAmount").trim().split("~");
            if(amount != null && amount.length > 1){
                headIn.setValue("OriAmount_From", amount[0].trim());
                headIn.setValue("OriAmount_To", amount[1].trim());
            }
            ServiceSign svr =  FinanceServices.TAppTranAR.Search.callLocal(this, headIn);
            // On a failed search the page ends here with only the message, so the toolbar, totals
            // and export links are not built.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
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
                    url.setSite("TFrmPaidAR.modify");
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    return url.getUrl();
                }));

                VuiBlock3201 block2 = new VuiBlock3201(chunk);
                block2.slot0(style2.getCustomString("收款日期", "TBDate_", () -> String.valueOf(dataOut.getFastDate("TBDate_"))));
                block2.slot1(style1.getString2("客户简称", "ObjName_").url(() -> {
                  UrlRecord url = new UrlRecord();
                  url.setSite("CusInfo");
                  url.putParam("code", dataOut.getString("ObjCode_"));
                  // On the phone card the url parameter comes from the row's simpleName column,
                  // while the PC grid passes this form's class name.
                  url.putParam("url", dataOut.getString("simpleName"));
                  return url.getUrl();
                }));
               block2.slot2(style1.getString2("会员简称", "CardName_").url(() -> {
                  UrlRecord url = new UrlRecord();
                  url.setSite("VipInfo");
                  url.putParam("code", dataOut.getString("CardNo_"));
                  return url.getUrl();
                }));
                
               VuiBlock3201 block3 = new VuiBlock3201(chunk);
               block3.slot0(style1.getString2("主责业务", "CusSalesName").url(() -> {
                  UrlRecord url = new UrlRecord();
                  url.setSite("UserInfo");
                  url.putParam("code", dataOut.getString("CusSalesCode"));
                  return url.getUrl();
                }));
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

                VuiBlock3201 block5 = new VuiBlock3201(chunk);
                block5.slot0(style1.getBoolean("冲账完成", "OffsetStatus_"));
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                ItField itColumn = new ItField(grid);
                TBNoFieldNew col1 = new TBNoFieldNew(grid, "收款单号", "TBNo_", "Status_");
                col1.setShortName("");
                col1.createUrl((record, url) -> {
                    url.setSite("TFrmPaidAR.modify");
                    url.putParam("tbNo", record.getString("TBNo_"));
                });
                DateField col2 = new DateField(grid, "收款日期", "TBDate_");
                CusField col3 = new CusField(grid, "客户简称", "ObjCode_", "ObjName_");
                col3.createUrl((record, url) -> {
                    url.setSite("CusInfo");
                    url.putParam("code", record.getString("ObjCode_"));
                    // Passes this form's class name so the customer page can link back here.
                    url.putParam("url", this.getClass().getSimpleName());
                 });
                VipField col4 = new VipField(grid, "会员简称", "CardNo_", "CardName_");
                UserField col5 = new UserField(grid, "主责业务", "CusSalesCode", "CusSalesName");
                UserField col6 = new UserField(grid, "经手人", "SalesCode_","SalesName");
                StringField col7 = new StringField(grid, "账户名称", "BankName_", 6);
                // 原币信息
                DoubleField col14 = new DoubleField(grid, "原币金额", "Amount_", 4);
                // 本币信息
                DoubleField col17 = new DoubleField(grid, "金额", "OriAmount_", 4);
                DoubleField col18 = new DoubleField(grid, "印数", "PrintTimes_", 3);
                BooleanField col9 = new BooleanField(grid, "冲账", "Offset_", 3);
                BooleanField col10 = new BooleanField(grid, "冲账完成", "OffsetStatus_", 3);
                StringField col11 = new StringField(grid, "销售区域", "SalesArea_", 6);
                DateTimeField col12 = new DateTimeField(grid, "更新时间", "UpdateDate_", 7);
                StringField col13 = new StringField(grid, "管理编号", "ManageNo_", 6);
                //包含备注信息
                OperaField opera2 = new OperaField(grid);
                opera2.setWidth(3);
                opera2.setField("opera2");
                opera2.setValue("备注");
                opera2.setName("备注");
                opera2.setShortName("");
                opera2.createUrl((record, url) ->{
                    // The toggle target uses the record number, so row ids follow the tr{recNo}_1
                    // pattern and must match how the grid names its second line.
                    url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo()));
                });
                // An empty leading cell in the second line keeps the remark under the data columns
                // rather than the check column.
                new StringField(grid.getLine(1), "", "blank");
                new StringField(grid.getLine(1), "备注", "Remark_", 2).setReadonly(true);
                // Stretches the remark cell across every master-line column so the second line
                // reads as one full-width row under the record.
                grid.getLine(1).getCell(1).setColSpan(grid.getMasterLine().getFields().size());
                grid.setBeforeOutput(line -> {
                    // Hides the remark line when Remark_ is empty, so only records with a remark
                    // get the extra row that the 备注 link toggles.
                    line.setVisible(!("".equals(line.dataSet().getString("Remark_"))));
                });
                List<AbstractField> items = new ArrayList<>();
                items.add(col5);
                items.add(col6);
                items.add(col11);
                items.add(col12);
                items.add(col13);
                items.add(col14);
                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                //针对DataGrid加载自定义列
                gcm.loadFromMongo(TFrmPaidAR.class.getSimpleName(), items, true);
            }

            // 工具栏
            UIToolbar toolbar = jspPage.getToolBar(this);
            PageHelp.get(toolbar, "TFrmPaidAR");

            // 数据合计
            double totalAmount = 0;
            // Rewinds before summing because the grid or chunk above may have left the cursor
            // elsewhere; with no rows fetch returns false at once and the total stays 0.
            dataOut.first();
            while (dataOut.fetch()){
                // Reads the row through svr.dataOut(), which is the same data set being fetched
                // here, so each loop step adds the current row's OriAmount_ (the column shown as
                // 金额 on the PC grid), not the Amount_ original-currency value.
                totalAmount += svr.dataOut().getDouble("OriAmount_");
            }
            UISheetLine section1 = new UISheetLine(toolbar);
            section1.setCaption("数据合计");
            new StrongItem(section1).setName("总金额").setValue(totalAmount);

            if (!getClient().isPhone()) {
                UISheetUrl section2 = new UISheetUrl(toolbar);
                section2.addUrl().setName("表格自定义").setSite("TFrmPaidAR.setCustomGrid");
                // The sales-order reconciliation link only appears when the FrmCheckOrderBill menu
                // is enabled for this account.
                if (CusMenus.isOrderMenu(this, "FrmCheckOrderBill")) {
                    section2.addUrl().setName("按销售订单对账").setSite("TFrmPaidAR.checkODToARBill");
                }
                section2.addUrl().setName("导入收款单(新)").setSite("TFrmPaidAR.importExcel2");
                section2.addUrl().setName("摘要管理").setSite("TWebPaidProject.select").putParam("type", TBType.AR.name())
                        .setTarget("_blank");
            }
            //导出
            UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
            UrlRecord url = section3.addUrl();
            url.setName("导出收款单");
            url.setSite("TFrmPaidAR.export");
            // Each export link carries the service id and export key of this search, so the export
            // repeats the same query and filters.
            url.putParam("service", svr.id());
            url.putParam("exportKey", svr.getExportKey());

            UrlRecord url2 = section3.addUrl();
            url2.setName("导出收款明细(旧)").setSite("TFrmPaidAR.exportDetail");
            url2.putParam("service", svr.id());
            url2.putParam("exportKey", svr.getExportKey());

            UrlRecord url3 = section3.addUrl();
            url3.setName("导出收款明细(新)").setSite("TFrmPaidAR.exportTranDetail");
            url3.putParam("service", svr.id());
            url3.putParam("exportKey", svr.getExportKey());

            // 弹出消息
            String msg = jspPage.getValue(buff, "msg");
            // A message left in the buffer by another action is shown once and then cleared, so it
            // does not reappear on refresh.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

}
