package site.obvoro.finance.ar.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.core.SsrBlock;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.web.util.HtmlUtils;
import site.obvoro.common.admin.options.corp.EnableMultiUnitQuotePriceCC;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.constant.FinanceConstant;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.pdm.bo.GridColumnsManager;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.plugins.Plugins;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.ui.style.SsrFormStyleExtends;
import site.obvoro.common.utils.SsrTemplateUtils;

@Webform(module = "FrmARManage", name = "应收账款汇总表", group = MenuGroupEnum.日常操作)
@Permission("acc.ar.manage")
@Component
@Scope("prototype")
@LastModified(main = "王小明", name = "赵大海", date = "2024-04-17")
public class TFrmCheckAR extends CustomForm {

    public IPage showTBDetail() throws ParseException {
        UICustomPage jspPage = new UICustomPage(this);
        // 标题
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("对账明细");

        // 工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("查询客户对账明细");

        // 页尾 底部按钮
        UIFooter footer = jspPage.getFooter();
        footer.addButton("保存", "javascript:updateData('TFrmCheckAR.saveRemarkB')");
        footer.addButton("已对账", "javascript:submitForm('form2', '2', 'TFrmCheckAR.changeBillStatus');");
        footer.addButton("未对账", "javascript:verifySumber0('TFrmCheckAR.changeBillStatus')");
        footer.setCheckAllTargetId("checkBoxName");
        footer.getOperation().getCheckAll().setOnclick("allClick(this)");

        // Runs before the main buffer block: stores the month bounds of the saved ymFrom/ymTo as
        // TBDate_From/TBDate_To, closing this buffer so the second one opened below starts from
        // them.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCheckAR.showTBDetail")) {
            buff.setValue("TBDate_From", new FastDate(jspPage.getValue(buff, "ymFrom")).toMonthBof().toFastDate());
            buff.setValue("TBDate_To", new FastDate(jspPage.getValue(buff, "ymTo")).toMonthEof().toFastDate());
        }

        // Two buffers stay open for the whole page build: "TFrmCheckAR.showTBDetail" holds this
        // page's customer and month range, while "TFrmCheckAR" holds the currency and tb taken
        // from the summary page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCheckAR.showTBDetail")) {
            try (MemoryBuffer buffSearch = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCheckAR")) {
                jspPage.addScriptFile("js/modifyDocument-7.js");
                jspPage.addScriptFile("js/finance/TFrmCheckARAP_showTBDetail.js");
                jspPage.addCssFile("css/finance/TFrmCheckARAP_showTBDetail.css");
                jspPage.addScriptCode(html -> {
                    html.println("trCheck();");
                    html.println("trPosition();");
                    html.println("clearNearHidden();");
                    // Corp 224023 gets layout mode 1 in the page script and every other corp gets
                    // mode 2, matching the extra columns this corp gets in the grid below.
                    html.println("page_main(%s);", "224023".equals(getCorpNo()) ? 1 : 2);
                });

                String currency = jspPage.getValue(buffSearch, "Currency_");
                var cusCode = jspPage.getValue(buff, "cusCode");
                var ymFrom = jspPage.getValue(buff, "ymFrom");
                var ymTo = jspPage.getValue(buff, "ymTo");
                var tb = jspPage.getValue(buffSearch, "tb");

                // An empty month falls back to the current year-month and is written to both
                // buffers, so the page and the summary search agree. The keys differ in case
                // (ymFrom here, YMFrom in the search buffer), so both spellings must be kept.
                if ("".equals(ymFrom)) {
                    ymFrom = new Datetime().getYearMonth();
                    buff.setValue("ymFrom", ymFrom);
                    buffSearch.setValue("YMFrom", ymFrom);
                }
                if ("".equals(ymTo)) {
                    ymTo = new Datetime().getYearMonth();
                    buff.setValue("ymTo", ymTo);
                    buffSearch.setValue("YMTo", ymTo);
                }

                // 预设字段值
                DataRow dataRow = new DataRow();
                // The range covers whole months: TBDate_From is the first day of ymFrom and
                // TBDate_To is the last day of ymTo. For example, ymFrom 202403 and ymTo 202405
                // give March 1 to May 31.
                dataRow.setValue("TBDate_From", new Datetime(ymFrom).toMonthBof());
                dataRow.setValue("TBDate_To", new Datetime(ymTo).toMonthEof().toFastDate());
                dataRow.setValue("CusCode_", cusCode);// 当前客户代码
                dataRow.setValue("BillStatus_", jspPage.getValue(buff, "BillStatus_"));
                BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
                // When the customer code has no cached entity, the code itself is used as the
                // displayed short name.
                String cusName = cl.getOrDefault(CusInfoEntity::getShortName_, cusCode);
                dataRow.setValue("CusName_", cusName);
                dataRow.setValue("TB_", tb);
                dataRow.setValue("Currency_", currency);

                VuiForm search = new VuiForm(jspPage.getContent());
                search.action(this.getClass().getSimpleName() + ".showTBDetail");
                search.templateId(this.getClass().getSimpleName() + "_showTBDetail_search");
                // A phone uses the base template id; any other client replaces it with the "_pc"
                // variant. The later call wins.
                if (!this.isPhone()) {
                    search.templateId(this.getClass().getSimpleName() + "_showTBDetail_search_pc");
                }
                search.dataRow(dataRow);
                search.buffer(buff);

                // 插入对账状态页签
                SsrFormStyleDefault formStyleDefault = search.defaultStyle();
                // Tab keys are enum ordinals as strings, and the empty key means all statuses.
                // Reordering BillStatusEnum changes which tab filters which status.
                SsrBlock tabs = search.addBlock(new SsrFormStyleExtends().getTabs("BillStatus_"))
                        .toMap("", "全部")
                        .toMap("" + FinanceConstant.BillStatusEnum.未对账.ordinal(), FinanceConstant.BillStatusEnum.未对账.name())
                        .toMap("" + FinanceConstant.BillStatusEnum.对账中.ordinal(), FinanceConstant.BillStatusEnum.对账中.name())
                        .toMap("" + FinanceConstant.BillStatusEnum.已对账.ordinal(), FinanceConstant.BillStatusEnum.已对账.name());

                search.addBlock(formStyleDefault.getString("客户简称", "CusName_").readonly(true))
                        .display(ViewDisplay.强制显示.ordinal());
                buff.setValue("CusName_", cusName);
                // Only the 未对账 tab clears the date range and hides the date inputs and search
                // button, so that tab queries unreconciled items with no date limit.
                boolean billStatus = dataRow.hasValue("BillStatus_") && dataRow.getEnum("BillStatus_", FinanceConstant.BillStatusEnum.class) == FinanceConstant.BillStatusEnum.未对账;
                if (billStatus) {
                    dataRow.setValue("TBDate_From", "");
                    dataRow.setValue("TBDate_To", "");
                    tabs.option("_isShowSearchButton", "0");
                } else {
                    search.addBlock(formStyleDefault.getDate("起始时间", "TBDate_From").required(true))
                            .display(ViewDisplay.强制显示.ordinal());
                    search.addBlock(formStyleDefault.getDate("截止时间", "TBDate_To").required(true))
                            .display(ViewDisplay.强制显示.ordinal());
                }
                // readAll can overwrite dataRow values from the submitted request. That is why the
                // dates are read only afterwards.
                search.strict(false);
                search.loadConfig(this);
                search.readAll(getRequest(), "submit");

                // 预先读取需要查看的开始与结束时间信息用作客户名称附档
                String dateFrom = dataRow.getString("TBDate_From");
                String dateTo = dataRow.getString("TBDate_To");

                // 获取数据
                ServiceSign svr = FinanceServices.TAppCusBook.GetARDetailedHistory.callLocal(this, dataRow);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();
                // A non-empty result gets one extra blank row with zero amounts appended at the
                // end. The amount renderers show zero as an empty cell, so this row displays blank
                // amounts. SumRecord below also includes it, but its zeros do not change the
                // totals.
                if (!dataOut.eof()) {
                    dataOut.append();
                    dataOut.setValue("OriAmount_", 0);
                    dataOut.setValue("DaiAmount_", 0);
                }
                UIForm aform = new UIForm(jspPage.getContent());
                aform.setId("form2");
                DecimalFormat dl = new DecimalFormat("#,##0.00");
                if (getClient().isPhone()) {
                    VuiChunk chunk = new VuiChunk(aform);
                    chunk.dataSet(dataOut);
                    chunk.strict(false);
                    SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                    var chunkStyle2 = new SsrChunkStyleCommon();
                    {
                        VuiBlock2101 block = new VuiBlock2101(chunk);
                        block.slot0(chunkStyle.getIt());
                        block.slot1(chunkStyle.getRowString2("摘要", "Subject_"));
                    }
                    {
                        VuiBlock3201 block = new VuiBlock3201(chunk);
                        // The bill link gets "-It_" appended only when TBNo_ is non-empty, so rows
                        // with no bill number, such as the appended row, show no stray dash.
                        block.slot0(chunkStyle2.getCustomString("单据编号", "TBNo_", () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_") + (Utils.isEmpty(dataOut.getString("TBNo_")) ? "" : ("-" + dataOut.getString("It_")))));
                        block.slot2(chunkStyle.getString2("单据日期", "TBDate_"));
                    }
                    {
                        VuiBlock3201 block = new VuiBlock3201(chunk);
                        block.slot0(chunkStyle2.getCustomString("本期应收", "OriAmount_", () -> {
                            Double OriAmount_ = dataOut.getDouble("OriAmount_");
                            String value = dl.format(new BigDecimal(OriAmount_));
                            // Zero amounts render as an empty cell instead of 0.00. This applies
                            // to every amount column below.
                            return OriAmount_ == 0.0 ? "" : value;
                        }));
                        block.slot1(chunkStyle2.getCustomString("本期收款", "DaiAmount_", () -> {
                            Double DaiAmount_ = dataOut.getDouble("DaiAmount_");
                            String value = dl.format(new BigDecimal(DaiAmount_));
                            return DaiAmount_ == 0.0 ? "" : value;
                        }));
                        block.slot2(chunkStyle2.getCustomString("期末余额", "EndAmount_", () -> {
                            Double EndAmount_ = dataOut.getDouble("EndAmount_");
                            String value = dl.format(new BigDecimal(EndAmount_));
                            return EndAmount_ == 0.0 ? "" : value;
                        }));
                    }
                } else {
                    DataGrid grid = jspPage.createGrid(aform, dataOut);
                    AbstractField fdSelect = new StringField(grid, "选择", "select", 3).setAlign("center").setShortName("");
                    fdSelect.createText((row, html) -> {
                        // The checkbox value is "TBNo_`It_", using a backtick separator. The
                        // status-change scripts receive the selected lines in this form.
                        String input = "<input type='checkbox' name='checkBoxName' value='%s`%s' onclick='onRowClick(this)'/>";
                        html.print(input, row.getString("TBNo_"), row.getString("It_"));
                    });
                    new ItField(grid);
                    new DateField(grid, "单据日期", "TBDate_");
                    new TBLinkField(grid, "单据编号", "TBNo_");
                    new StringField(grid, "单序", "It_", 3);
                    var col4 = new StringField(grid, "管理编号", "ManageNo_", 6);
                    DescSpecField col6 = null;
                    StringField col7 = null;
                    // Corp 224023 gets its own internal name and spec columns, plus an English
                    // description/spec column. Other corps get the standard description/spec
                    // column keyed by PartCode_.
                    if ("224023".equals(getCorpNo())) {
                        col7 = new StringField(grid, "内部品名", "DescCusModel", 12);
                        col7.createText((row, html) -> {
                            var desc = row.getString("Desc_");
                            var cusModel = row.getString("cusModel_");

                            var url5 = new UrlRecord();
                            url5.setSite("PartInfo");
                            url5.putParam("code", row.getString("PartCode_"));
                            url5.setTarget("_blank");
                            url5.setName(desc);

                            if (!"".equals(cusModel)) {
                                // The customer model is HTML-escaped before it is wrapped in
                                // colour markup, and the link text is escaped as well. Only the
                                // fixed markup is emitted raw.
                                cusModel = String.format("<font style=\"color: #203346;\">%s</font>", HtmlUtils.htmlEscape(cusModel));
                            }
                            html.println("<a href=\"%s\" target=\"%s\">%s</a> %s", url5.getUrl(), url5.getTarget(), HtmlUtils.htmlEscape(url5.getName()), cusModel);
                        });

                        new StringField(grid, "内部规格", "Spec_", 7);

                        col6 = new DescSpecField(grid, "品名规格", "EnDescSpec_", "PartCode_");
                        col6.setDescField("EnDesc_");
                        col6.setSpecField("EnSpec_");
                    } else {
                        col6 = new DescSpecField(grid, "品名规格", "PartCode_");
                        col6.setShortName("");
                    }
                    new StringField(grid, "摘要", "Subject_", 12);
                    var col8 = new StringField(grid, "单位", "Unit_", 4);
                    var col9 = new DoubleField(grid, "数量", "Num_");
                    var col10 = new DoubleField(grid, "单价", "OriUP_");
                    var col11 = new DoubleField(grid, "本期应收", "OriAmount_", 5);
                    col11.createText((row, html) -> {
                        Double OriAmount_ = row.getDouble("OriAmount_");
                        String value = dl.format(new BigDecimal(OriAmount_));
                        html.print(OriAmount_ == 0.0 ? "" : value);
                    });
                    var col17 = new DoubleField(grid, "本期收款", "DaiAmount_", 5);
                    col17.createText((row, html) -> {
                        Double DaiAmount_ = row.getDouble("DaiAmount_");
                        String value = dl.format(new BigDecimal(DaiAmount_));
                        html.print(DaiAmount_ == 0.0 ? "" : value);
                    });

                    //包装信息部分
                    boolean multiQuote = EnableMultiUnitQuotePriceCC.isOn(this);
                    StringField col12 = new StringField(grid, "包装单位", "Unit1_", 3); // 物品的外部单位
                    col12.setAlign("center");
                    var col13 = new StringField(grid, "包装量", "Rate1_", 4);  // 外部单位包括的物品个数
                    var col14 = new StringField(grid, "件数", "Num1_", 4); // 物品的数量
                    var col15 = new StringField(grid, "包装单价", "BoxOriUP_", 4);   // 物品的外部单价
                    var col16 = new DoubleField(grid, "包装金额", "BoxOriAmount_", 4).setFormat("#,##0.00"); // 物品的外部金额
                    // Without multi-unit quoting, the packing columns are still created but given
                    // zero width. This keeps them in the column list passed to the column manager.
                    if (!multiQuote) {
                        col12.setWidth(0);
                        col13.setWidth(0);
                        col14.setWidth(0);
                        col15.setWidth(0);
                        col16.setWidth(0);
                    }

                    var col18 = new DoubleField(grid, "期末余额", "EndAmount_", 5);
                    col18.createText((row, html) -> {
                        Double EndAmount_ = row.getDouble("EndAmount_");
                        String value = dl.format(new BigDecimal(EndAmount_));
                        html.print(EndAmount_ == 0.0 ? "" : value);
                    });
                    var col19 = new DoubleField(grid, "已开票", "IVAmount_", 5);
                    col19.createText((row, html) -> {
                        Double IVAmount_ = row.getDouble("IVAmount_");
                        String value = dl.format(new BigDecimal(IVAmount_));
                        html.print(IVAmount_ == 0.0 ? "" : value);
                    });
                    var col20 = new DoubleField(grid, "累计未票", "NoIVAmount_", 5);
                    col20.createText((row, html) -> {
                        Double NoIVAmount_ = row.getDouble("NoIVAmount_");
                        String value = dl.format(new BigDecimal(NoIVAmount_));
                        html.print(NoIVAmount_ == 0.0 ? "" : value);
                    });
                    var col21 = new DoubleField(grid, "历史未票", "HistoryIVAmount_", 5);
                    col21.createText((row, html) -> {
                        Double HistoryIVAmount_ = row.getDouble("HistoryIVAmount_");
                        String value = dl.format(new BigDecimal(HistoryIVAmount_));
                        html.print(HistoryIVAmount_ == 0.0 ? "" : value);
                    });
                    var col22 = new StringField(grid, "开票状态", "IVStatus_", 4);
                    var col23 = new RadioField(grid, "对账状态", "BillStatus_", 4);
                    col23.add(FinanceConstant.BillStatusEnum.values());

                    StringField col24 = new StringField(grid, "凭证编号", "ToAccNo_", 4);
                    col24.createUrl((row, url5) -> {
                        url5.setSite("TFrmAccBook.modify");
                        // The voucher link opens line "-1" of the voucher whose number is in
                        // ToAccNo_.
                        url5.putParam("tbNo", String.format("%s-1", row.getString("ToAccNo_")));
                        url5.setTarget("TFrmAccBook.modify");
                    });
                    var col25 = new StringField(grid, "备注", "Remark_");
                    var col26 = new TBLinkField(grid, "订单编号", "OrdNo_");
                    // Corp 224023 has no remark toggle link and no second remark row; the editable
                    // remark appears only for other corps.
                    if (!"224023".equals(getCorpNo())) {
                        OperaField opera = new OperaField(grid);
                        opera.setValue("备注").setName("查看").setShortName("");
                        opera.createText((row, html) -> {
                            String url5 = String.format("<a href=\"javascript:displaySwitchID('tr%d_1')\">备注</a>", row.dataSet().recNo());
                            html.print(url5);
                        });
                        AbstractGridLine line1 = grid.getLine(1);
                        new StringField(line1, "", "_blank");
                        new StringField(line1, "备注", "Remark_", 2).setReadonly(ServerConfig.isFplOriginal());
                        // The remark cell spans every master-line column except the first
                        // placeholder, so adding or removing columns above changes this span
                        // automatically.
                        line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                    }
                    // Only these columns can be shown or hidden by the user through the grid
                    // column settings. Columns left out of this list, such as the amounts,
                    // OriAmount_, DaiAmount_, EndAmount_ and col14, are always governed by the
                    // code.
                    List<AbstractField> items = new ArrayList<>();
                    items.add(col4);
                    items.add(col6);
                    items.add(col8);
                    items.add(col9);
                    items.add(col10);

                    items.add(col12);
                    items.add(col13);
                    items.add(col15);
                    items.add(col16);
                    items.add(col19);
                    items.add(col20);
                    items.add(col21);
                    items.add(col22);
                    items.add(col23);
                    items.add(col24);
                    items.add(col25);
                    items.add(col26);

                    GridColumnsManager gcm = new GridColumnsManager(this, grid);
                    // The saved layout is keyed by this page name. The last argument tells the
                    // manager whether the result has any rows.
                    gcm.loadFromMongo("TFrmCheckAR.showTBDetail", items, grid.dataSet().size() > 0);

                    grid.setBeforeOutput(line -> {
                        // The remark sub-row is shown only for lines whose remark is non-empty.
                        line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                    });
                }
                SumRecord sum = new SumRecord(dataOut);
                // NoCRAmount_ is summed for the unreconciled total, although no grid column
                // displays it.
                sum.addField("OriAmount_", "DaiAmount_", "IVAmount_", "Num_", "NoCRAmount_");
                sum.run();

                UISheetLine section2 = new UISheetLine(toolbar);
                section2.setCaption("数据合计");
                new StrongItem(section2).setName("总数量").setValue(sum.getDouble("Num_"));
                new StrongItem(section2).setName("借方金额").setValue(sum.getDouble("OriAmount_"));
                new StrongItem(section2).setName("贷方金额").setValue(sum.getDouble("DaiAmount_"));
                new StrongItem(section2).setName("开票金额").setValue(sum.getDouble("IVAmount_"));

                new StrongItem(section2).setName("未对账金额").setValue(sum.getDouble("NoCRAmount_"));

                UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
                {
                    var url = section3.addUrl();
                    url.setName("导出到XLS(不含收款)").setSite("TFrmCheckAR.exportTBDetail");
                    // The export and print links pass the service id and export key instead of the
                    // search fields, so they reproduce the same query that produced this page.
                    url.putParam("service", svr.id());
                    url.putParam("exportKey", svr.getExportKey());
                }
                {
                    var url = section3.addUrl();
                    url.setName("导出到XLS(全部)").setSite("TFrmCheckAR.exportTBDetail");
                    url.putParam("service", svr.id());
                    url.putParam("exportKey", svr.getExportKey());
                    url.putParam("exportAll", "true");
                }
                Plugins.attachExport(this, section3, svr, "showTBDetail");

                UISheetUrl section4 = new UISheetUrl(toolbar);
                {
                    var url = section4.addUrl();
                    url.setName("打印明细").setSite("TFrmCheckAR.printTBDetailPDF");
                    url.putParam("cusCode", cusCode);
                    url.putParam("showManageNo", "true");
                    url.putParam("service", svr.id());
                    url.putParam("exportKey", svr.getExportKey());
                    url.setTarget("_blank");
                }
                {
                    var url = section4.addUrl();
                    url.setName("打印明细(无管理编号)").setSite("TFrmCheckAR.printTBDetailPDF");
                    url.putParam("cusCode", cusCode);
                    url.putParam("showManageNo", "false");
                    url.putParam("service", svr.id());
                    url.putParam("exportKey", svr.getExportKey());
                    url.setTarget("_blank");
                }
                Plugins.attachPrint(this, section4, svr, "showTBDetail");

                {
                    var url = section4.addUrl();
                    url.setName("表格自定义").setSite("TFrmCheckAR.setTBDetailCustomGrid");
                }

                {
                    var url = section4.addUrl();
                    url.setName("打印对账函").setSite("TFrmCheckAR.printCRDetailPDF");
                    url.setTarget("_blank");
                }
                {
                    String fileNo = String.format("CRDetailPDF_%s", cusCode);
                    // The attachment info has the form name_from_to with dashes removed, for
                    // example Acme_20240301_20240531. On the 未对账 tab both dates are empty, leaving
                    // only Acme__.
                    String info = String.format("%s_%s_%s", cusName, dateFrom
                            .replace("-", ""), dateTo.replace("-", ""));
                    section4.addUrl()
                            .setSite("TFrmCheckAR.uploadFile")
                            .setName("夹带附档")
                            .putParam("tbNo", fileNo)
                            .putParam("status", "0")
                            .putParam("info", info)
                            .setTarget("_blank");
                }

                String msg = jspPage.getValue(buff, "msg");
                // The message is shown once and then cleared from the buffer, so it does not
                // reappear on the next load.
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
            return jspPage;
        }
    }

}
