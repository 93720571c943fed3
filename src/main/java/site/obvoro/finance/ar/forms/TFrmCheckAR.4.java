package site.obvoro.finance.ar.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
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
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;

@Webform(module = "FrmARManage", name = "应收账款汇总表", group = MenuGroupEnum.日常操作)
@Permission("acc.ar.manage")
@Component
@Scope("prototype")
@LastModified(main = "王五", name = "赵六", date = "2024-04-17")
public class TFrmCheckAR extends CustomForm {

    public IPage showDetailByYear() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmCheckAR", "应收账款汇总表");
        header.setPageTitle("应收账款汇总表月明细");
        // The currency comes from the parent summary page's buffer, not this page's buffer. It is
        // empty if that page never stored one.
        String currency = "";
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCheckAR")) {
            currency = jspPage.getValue(buff, "Currency_");
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCheckAR.showDetailByYear")) {
            jspPage.addScriptFile("js/base/product/TWebGatherProducts-2.js");
            jspPage.addScriptCode((html) -> {
                html.println("trPosition();");
                html.println("cleanZero();");
            });
            // cusCode and tb are read from this page's buffer, so they are expected to have been
            // stored by the summary page before navigation.
            String cusCode = jspPage.getValue(buff, "cusCode");
            BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
            // Falls back to showing the code itself when no customer short name is found.
            String cusName = cl.getOrDefault(CusInfoEntity::getShortName_, cusCode);
            // 查询窗口
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TFrmCheckAR.showDetailByYear");
            StringField fdYMFrom = new StringField(search, "起始年月", "YMFrom");
            // Only the yyyyMM form is accepted, for example 202404. FastDate parses this value
            // later when the total-row date range is built.
            fdYMFrom.setPattern("\\d{4}\\d{2}");
            fdYMFrom.setPlaceholder("yyyyMM");
            fdYMFrom.setDialog(DialogConfig.showYMDialog());
            fdYMFrom.setRequired(true);
            // Both ends default to the current month. A value from the buffer or the request
            // replaces this when readAll runs.
            search.current().setValue(fdYMFrom.getField(), new FastDate().getYearMonth());
            StringField fdYMTo = new StringField(search, "截止年月", "YMTo");
            fdYMTo.setPattern("\\d{4}\\d{2}");
            fdYMTo.setPlaceholder("yyyyMM");
            fdYMTo.setDialog(DialogConfig.showYMDialog());
            fdYMTo.setRequired(true);
            search.current().setValue(fdYMTo.getField(), new FastDate().getYearMonth());
            StringField fdCusCode = new StringField(search, "客户简称", "name");
            fdCusCode.setReadonly(true);
            search.current().setValue(fdCusCode.getField(), cusName);
            // The name is saved back to the buffer so the read-only field survives a resubmit.
            buff.setValue(fdCusCode.getField(), cusName);
            StringField fdJanuaryAmount = new StringField(search, "年初余额", "januaryAmount");
            fdJanuaryAmount.setReadonly(true);
            fdJanuaryAmount.setValue(jspPage.getValue(buff, "januaryAmount"));
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            // 查询条件
            search.readAll();
            DataRow head = new DataRow();
            head.setValue("ObjCode_", cusCode);
            head.setValue("YMFrom_", fdYMFrom.getString());
            head.setValue("YMTo_", fdYMTo.getString());
            head.setValue("TB_", buff.getString("tb"));
            head.setValue("Currency_", currency);
            ServiceSign svr = FinanceServices.TAppTranAR.getARDetailByYear.callLocal(this, head);
            // On service failure the page shows only the message. No grid and no toolbar are
            // rendered, and the showDetail buffer is left as it was.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // The totals are computed before "合计" is written, so the sum covers only the monthly
            // rows returned by the service. The same sum also feeds the toolbar figures below.
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("InitAmount_", "AddAmount_", "BackAmount_", "AdjAmount_", "ActualAmount_", "TaxAmount_")
                    .run(true);
            dataOut.setValue("YM_", "合计");
            // Rewinds to the first month so the grid or chunk renders from the top. Without it,
            // rendering would start on the total row.
            dataOut.first();
            if (getClient().isPhone()) {

                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();

                // 块1
                var block1 = new VuiBlock310101(chunk);
                block1.slot0(chunkStyle.getIt());
                block1.slot1(chunkStyle.getRowString2("年月", "YM_"));
                block1.slot2(chunkStyle2.getCustomString("", "opera", () -> {
                    // This lambda runs per record while the chunk renders, reading the current
                    // record of dataOut. The total row gets no per-month link because its YM_ is
                    // not a year-month.
                    if ("合计".equals(dataOut.getString("YM_"))) {
                        return "";
                    } else {
                        UrlRecord url = new UrlRecord();
                        url.setSite("TFrmCheckAR.showDetail");
                        url.putParam("cusCode", cusCode);
                        url.putParam("ym", dataOut.getString("YM_"));
                        return String.format("<a href=\"%s\">明细</a>", url.getUrl());
                    }
                }));

                // 合计行的明细链接
                UrlRecord url = new UrlRecord();
                url.setSite("TFrmCheckAR.showDetail");
                url.putParam("dateFrom", new FastDate(fdYMFrom.getString()).toMonthBof().getDate());
                url.putParam("dateTo", new FastDate(fdYMTo.getString()).toMonthEof().getDate());
                url.putParam("cusCode", cusCode);

                // 块2
                var block2 = new VuiBlock3201(chunk);
                // The -2 argument is passed to getDouble for per-month figures. The total-row
                // links use the plain getDouble.
                block2.slot0(chunkStyle2.getCustomString("期初余额", "InitAmount_", () -> "" + dataOut.getDouble("InitAmount_", -2))); // 期初金额
                block2.slot1(chunkStyle2.getCustomString("本期销售", "AddAmount_", () -> {
                    if ("合计".equals(dataOut.getString("YM_"))) {
                        return String.format("<a href=\"%s\">%s</a>", url.getUrl(), dataOut.getDouble("AddAmount_"));
                    } else {
                        return "" + dataOut.getDouble("AddAmount_", -2); // 本期销售
                    }
                }));
                block2.slot2(chunkStyle2.getCustomString("本期退货", "BackAmount_", () -> {
                    if ("合计".equals(dataOut.getString("YM_"))) {
                        return String.format("<a href=\"%s\">%s</a>", url.getUrl(), dataOut.getDouble("BackAmount_"));
                    } else {
                        return "" + dataOut.getDouble("BackAmount_", -2); // 本期退货
                    }
                }));

                // 块3
                var block3 = new VuiBlock3201(chunk);
                block3.slot0(chunkStyle2.getCustomString("本期收款", "ActualAmount_", () -> { // ActualAmount_本期收款
                    if ("合计".equals(dataOut.getString("YM_"))) {
                        return String.format("<a href=\"%s\">%s</a>", url.getUrl(), dataOut.getDouble("ActualAmount_"));
                    } else {
                        return "" + dataOut.getDouble("ActualAmount_", -2);
                    }
                }));
                block3.slot1(chunkStyle2.getCustomString("销项税", "TaxAmount_", () -> "" + dataOut.getDouble("TaxAmount_", -2))); // 销项税
                block3.slot2(chunkStyle2.getCustomString("本期应收", "BillAmount_", () -> { // 本期应收
                    // On the total row, BillAmount_ is shown without a link. Note that BillAmount_
                    // and EndAmount_ are not in the summed field list, so the total row only
                    // carries whatever run(true) leaves there.
                    if ("合计".equals(dataOut.getString("YM_"))) {
                        return "" + dataOut.getDouble("BillAmount_", -2);
                    } else {
                        UrlRecord url2 = new UrlRecord();
                        url2.setSite("FrmTranCRBill.showCRDetail");
                        url2.putParam("cusCode", cusCode);
                        url2.putParam("ym", dataOut.getString("YM_"));
                        url2.putParam("currency", dataOut.getString("Currency_"));
                        return String.format("<a href=\"%s\">%s</a>", url2.getUrl(), dataOut.getDouble("BillAmount_"));
                    }
                }));

                var block4 = new VuiBlock2201(chunk);
                block4.slot0(chunkStyle2.getCustomString("本期调整", "AdjAmount_", () -> { // 本期调整
                    if ("合计".equals(dataOut.getString("YM_"))) {
                        return String.format("<a href=\"%s\">%s</a>", url.getUrl(), dataOut.getDouble("AdjAmount_"));
                    } else {
                        return "" + dataOut.getDouble("AdjAmount_", -2);
                    }
                }));
                block4.slot1(chunkStyle2.getCustomString("期末余额", "EndAmount_", () -> "" + dataOut.getDouble("EndAmount_", -2))); // 期末余额
                // Gives the adjustment slot one part and the end balance two parts of the row
                // width.
                block4.ratio(1, 2);

            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                StringField col1 = new StringField(grid, "年月", "YM_", 6);
                col1.setAlign("center");
                new DoubleField(grid, "期初余额", "InitAmount_", 4);
                DoubleField col3 = new DoubleField(grid, "本期销售", "AddAmount_", 4);
                // Only the total row gets a URL. Per-month cells of this column stay plain
                // numbers, and the same builder is reused by the returns, adjustment and receipt
                // columns.
                col3.createUrl((record, url) -> {
                    if ("合计".equals(record.getString("YM_"))) {
                        url.setSite("TFrmCheckAR.showDetail");
                        url.putParam("dateFrom", new FastDate(fdYMFrom.getString()).toMonthBof().getDate());
                        url.putParam("dateTo", new FastDate(fdYMTo.getString()).toMonthEof().getDate());
                        url.putParam("cusCode", cusCode);
                    }
                });
                DoubleField col7 = new DoubleField(grid, "本期退货", "BackAmount_", 4);
                col7.createUrl(col3.getBuildUrl());
                DoubleField col5 = new DoubleField(grid, "本期调整", "AdjAmount_", 4);
                col5.createUrl(col3.getBuildUrl());
                DoubleField col4 = new DoubleField(grid, "本期收款", "ActualAmount_", 4); // 实际收款
                col4.createUrl(col3.getBuildUrl());
                new DoubleField(grid, "销项税", "TaxAmount_", 4); // 销项税
                DoubleField col9 = new DoubleField(grid, "本期应收", "BillAmount_", 4); // 本期应收
                col9.createUrl((record, url) -> {
                    // The opposite of the sales column: per-month rows link to the bill detail for
                    // that month and currency, and the total row has no link.
                    if (!"合计".equals(record.getString("YM_"))) {
                        url.setSite("FrmTranCRBill.showCRDetail");
                        url.putParam("cusCode", cusCode);
                        url.putParam("ym", record.getString("YM_"));
                        url.putParam("currency", record.getString("Currency_"));
                    }
                });
                new DoubleField(grid, "期末余额", "EndAmount_", 4);
                OperaField opera = new OperaField(grid);
                opera.setShortName("");
                // The operation label is set per record inside the URL builder. It is blank on the
                // total row, so no "明细" link appears there.
                opera.createUrl((record, url) -> {
                    if ("合计".equals(record.getString("YM_"))) {
                        opera.setValue("");
                    } else {
                        url.setSite("TFrmCheckAR.showDetail");
                        url.putParam("cusCode", cusCode);
                        url.putParam("ym", record.getString("YM_"));
                        opera.setValue("明细");
                    }
                });
            }
            // 表格下方工具栏
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine("用于查询客户的应收账款汇总表分月信息。");

            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption("数据合计");
            new StrongItem(section2).setName("销售合计").setValue(sum.getDouble("AddAmount_"));
            new StrongItem(section2).setName("退货合计").setValue(sum.getDouble("BackAmount_"));
            new StrongItem(section2).setName("收款合计").setValue(sum.getDouble("ActualAmount_"));
            new StrongItem(section2).setName("调整合计").setValue(sum.getDouble("AdjAmount_"));
            new StrongItem(section2).setName("销项税合计").setValue(sum.getDouble("TaxAmount_"));
        }
        // Clears the per-user buffer of the detail page, so a drill-down opened from here starts
        // without the filters left by an earlier visit. The links built above pass dateFrom,
        // dateTo, ym and cusCode explicitly.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCheckAR.showDetail")) {
            buff.clear();
        }
        return jspPage;
    }

}
