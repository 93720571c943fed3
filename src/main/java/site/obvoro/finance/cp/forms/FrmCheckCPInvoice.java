/*
 * Builds a per-supplier summary report of input invoices over a year-month range, plus three
 * drill-down pages for the amounts behind it. execute seeds a search form with the current
 * year-month at both ends and reads the submitted values into that form's DataRow. It passes the
 * row to the summary service and renders the rows as phone chunks or a desktop grid. It then
 * totals the four amount columns into the toolbar. The desktop grid links each amount column to
 * addDetail, finishDetail or endDetail with ymFrom, ymTo and supCode. Each detail page reads those
 * values back, turns the months into a first-day to last-day date range, calls its own service,
 * renders the rows and totals the amounts.
 */
package site.obvoro.finance.cp.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.core.AlginEnum;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.SsrGridStyleDefault;
import cn.cerc.ui.ssr.grid.VuiGrid;
import cn.cerc.ui.vcl.UIUrl;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.scm.entity.SupInfoEntity;
import site.obvoro.common.style.SsrGridStyleCommon;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.utils.SsrTemplateUtils;

/**
 * The page is registered under the FrmAPManage module in the management-report menu group, and
 * users need the acc.ap.manage permission to open it. Prototype scope makes the Spring container
 * create a new instance on each lookup instead of sharing one singleton across requests.
 */
@Webform(module = "FrmAPManage", name = "进项发票汇总表", group = MenuGroupEnum.管理报表)
@Component
@Scope("prototype")
@Permission("acc.ap.manage")
@LastModified(main = "张三", name = "王五", date = "2024-03-26")
public class FrmCheckCPInvoice extends CustomForm {

    /**
     * Entry page of the report. The search form, the service call, the result view and the toolbar
     * totals all share one DataRow, current, which carries the effective search values from the
     * form to the service and into the drill-down links.
     */
    public IPage execute() throws Exception {
        var jspPage = new UICustomPage(this);
        var toolbar = jspPage.getToolBar(this);
        var help = new UISheetHelp(toolbar);
        // The help text says the report totals, per supplier: the amount still to be invoiced from
        // last month, the input added this period, the amount invoiced this period, and the amount
        // still not invoiced.
        help.addLine("用于统计上月待开发票，本期增加进项，本期已开发票，本期未开合计的金额。");

        // The memory buffer is keyed by the current user's code and the given name, and it is
        // attached to the search form below. The try-with-resources block closes it once the page
        // has been built, including on the early return after a service failure.
        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAR")) {
            DataRow current = new DataRow();
            // Both ends of the range default to the current year-month, so a first visit with no
            // submitted values queries a single month. These defaults must be set before readAll
            // so that submitted values can replace them.
            current.setValue("YMFrom", new FastDate().getYearMonth());
            current.setValue("YMTo", new FastDate().getYearMonth());

            // 构建搜索框
            var search = new VuiForm(jspPage.getContent());
            search.action("FrmCheckCPInvoice");
            search.buffer(buff);
            search.dataRow(current);

            // On phones the supplier field starts hidden with the phone template. On desktops it
            // switches to selectable display with the PC template, so the same form can render
            // differently by client.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!this.isPhone()) {
                // 电脑端使用专用模板，并允许选择显示供应商选项
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            search.strict(false);
            SsrFormStyleDefault formStyle = search.defaultStyle();

            search.addBlock(formStyle.getSearchTextButton().field("searchText_").autofocus(true));
            // Both year-month fields are required and must match six digits, four for the year and
            // two for the month. The detail pages later parse this same format through FastDate
            // when building their date ranges.
            search.addBlock(formStyle.getString("起始年月", "YMFrom").dialog(DialogConfig.showYMDialog()).patten("\\d{4}\\d{2}").required(true)).fixed(search);
            search.addBlock(formStyle.getString("截止年月", "YMTo").dialog(DialogConfig.showYMDialog()).patten("\\d{4}\\d{2}").required(true)).fixed(search);
            // 供应商选项在手机端默认隐藏
            search.addBlock(formStyle.getCodeName("供应商名称", "sup_code_", DialogConfig.showSupDialog())).display(display);
            // Blocks are added first, then the saved configuration is loaded, and only then is the
            // request read. readAll runs against the finished set of fields bound to current, so
            // the service call below sees the submitted range rather than the defaults.
            search.loadConfig(this);

            search.readAll(getRequest(), "submit");
            // The service receives current as its input. On failure the page shows the service
            // message and returns at once, without a result view, the recalculation link or
            // totals.
            var svr = FinanceServices.SvrCheckCPInvoiceBase.search.callLocal(this, current);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // 取出查询框中的值
            String ymFrom = current.getString("YMFrom");
            String ymTo = current.getString("YMTo");
            // Phones get a stacked card layout with three blocks per row, and desktops get a grid.
            // Both views bind the same dataOut and the same field names, so a field renamed in the
            // service must be changed in both branches.
            if (this.getClient().isPhone()) {
                var chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                var block1 = new VuiBlock310101(chunk);
                block1.slot0(blockStyle.getIt());
                // The URL supplier is a lambda called while each row renders, and it reads
                // obj_code_ from dataOut's current row. Each supplier name therefore links to the
                // SupInfo page for that row's supplier, not the first one.
                block1.slot1(blockStyle.getRowString2("厂商简称", "ShortName_").url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("SupInfo");
                    url.putParam("code", dataOut.getString("obj_code_"));
                    return url.getUrl();
                }));

                var block2 = new VuiBlock3201(chunk);
                block2.slot0(blockStyle.getNumber("上月待开金额", "init_amount_"));
                block2.slot1(blockStyle.getNumber("本期增加金额", "add_amount_"));
                // On phones the invoiced and still-open amounts use string slots, while the
                // opening and added amounts use number slots.
                block2.slot2(blockStyle.getString2("本期已开金额", "finish_amount_"));

                var block3 = new VuiBlock3201(chunk);
                block3.slot0(blockStyle.getString2("本期未开金额", "end_amount_"));
            } else {
                var grid = new VuiGrid(jspPage.getContent());
                // The grid template id is the class simple name joined straight to execute_grid,
                // and grid.loadConfig below applies any saved column setup under it.
                grid.templateId(this.getClass().getSimpleName() + "execute_grid");
                grid.dataSet(dataOut);
                SsrGridStyleDefault gridStyle = grid.defaultStyle();
                grid.addBlock(gridStyle.getIt());
                grid.addBlock(gridStyle.getString("厂商简称", "ShortName_", 4).url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("SupInfo");
                    url.putParam("code", dataOut.getString("obj_code_"));
                    return url.getUrl();
                }));
                // Amount columns are right-aligned. The opening amount has no drill-down link,
                // while the other three each open a matching detail page.
                grid.addBlock(gridStyle.getDouble("上月待开金额", "init_amount_").align(AlginEnum.right));
                // This link opens addDetail with the same ymFrom/ymTo and this row's obj_code_ as
                // supCode. addDetail reads these three parameter names by name, so both sides must
                // change together.
                grid.addBlock(gridStyle.getDouble("本期增加金额", "add_amount_").align(AlginEnum.right)
                        .url(() -> {
                            UrlRecord url = new UrlRecord();
                            url.setSite("FrmCheckCPInvoice.addDetail");
                            url.putParam("ymFrom", ymFrom);
                            url.putParam("ymTo", ymTo);
                            url.putParam("supCode", dataOut.getString("obj_code_"));
                            return url.getUrl();
                        }));
                // The invoiced column drills into finishDetail with the same three parameters, so
                // it lists the invoice batches behind this amount.
                grid.addBlock(gridStyle.getDouble("本期已开金额", "finish_amount_").align(AlginEnum.right)
                        .url(() -> {
                            UrlRecord url = new UrlRecord();
                            url.setSite("FrmCheckCPInvoice.finishDetail");
                            url.putParam("ymFrom", ymFrom);
                            url.putParam("ymTo", ymTo);
                            url.putParam("supCode", dataOut.getString("obj_code_"));
                            return url.getUrl();
                        }));
                // The still-open column drills into endDetail, which lists the reconciliation rows
                // with their invoiced and not-invoiced parts.
                grid.addBlock(gridStyle.getDouble("本期未开金额", "end_amount_").align(AlginEnum.right)
                        .url(() -> {
                            UrlRecord url = new UrlRecord();
                            url.setSite("FrmCheckCPInvoice.endDetail");
                            url.putParam("ymFrom", ymFrom);
                            url.putParam("ymTo", ymTo);
                            url.putParam("supCode", dataOut.getString("obj_code_"));
                            return url.getUrl();
                        }));
                grid.loadConfig(this);
            }

            // ============================ 批量功能按钮 ============================
            var section2 = new UISheetUrl(toolbar);
            // A toolbar link to a recalculation page for this summary. It is added only when the
            // service call succeeded.
            section2.addUrl().setName("回算进项发票汇总表").setSite("TWebSysDataCheck.calCPIV");


            // ============================ 数据合计 ============================
            SumRecord sr = new SumRecord(dataOut);
            sr.addField("init_amount_", "add_amount_", "finish_amount_", "end_amount_").run();

            var section1 = new UISheetLine(toolbar);
            section1.setCaption("数据合计");
            new StrongItem(section1).setName("待开金额").setValue(sr.getDouble("init_amount_"));
            new StrongItem(section1).setName("增加金额").setValue(sr.getDouble("add_amount_"));
            new StrongItem(section1).setName("已开金额").setValue(sr.getDouble("finish_amount_"));
            new StrongItem(section1).setName("未开金额").setValue(sr.getDouble("end_amount_"));
        }
        return jspPage;

    }

    /**
     * Drill-down for the amount added this period. It lists the reconciliation bills for one
     * supplier within the date range passed from the summary.
     */
    public IPage addDetail() {
        UICustomPage jspPage = new UICustomPage(this);
        var toolbar = jspPage.getToolBar(this);

        // Each detail page uses its own buffer name, so the three drill-downs keep separate saved
        // values per user.
        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCheckCPInvoice.addDetail")) {

            // The three values arrive as link parameters from execute's grid and are read through
            // jspPage.getValue together with this page's buffer.
            String ymFrom = jspPage.getValue(buff, "ymFrom");
            String ymTo = jspPage.getValue(buff, "ymTo");
            String supCode = jspPage.getValue(buff, "supCode");
            var supBatch = EntityQuery.findBatch(this, SupInfoEntity.class);
            DataRow current = new DataRow();
            // Year-months become a full date range. For example, a from-month and a to-month two
            // months apart produce the first day of the from-month through the last day of the
            // to-month. toMonthEof is converted back to a FastDate so both ends hold the same date
            // type.
            current.setValue("TBDate_From", new FastDate(ymFrom).toMonthBof());
            current.setValue("TBDate_To", new FastDate(ymTo).toMonthEof().toFastDate());
            current.setValue("sup_code_", supCode);
            // The supplier code travels with a display name taken from the supplier entity's short
            // name. getOrDefault receives supCode both as the lookup key and as the fallback.
            current.setValue("sup_code__name", supBatch.getOrDefault(d -> d.getShortName_(), supCode));

            // ============================ 查询框 ============================
            var search = new VuiForm(jspPage.getContent());
            search.action("FrmCheckCPInvoice.addDetail");
            search.buffer(buff);
            search.dataRow(current);

            search.templateId(FrmCheckCPInvoice.class.getSimpleName() + "_addDetail");
            search.strict(false);
            var formStyle = search.defaultStyle();
            search.addBlock(formStyle.getSubmitButton());
            // Unlike the summary page, the user edits whole dates here. The pattern requires
            // yyyy-MM-dd, and both ends are required.
            search.addBlock(formStyle.getDate("起始日期", "TBDate_From").pattern("\\d{4}-\\d{2}-\\d{2}").placeholder("yyyy-MM-dd").required(true)).fixed(search);
            search.addBlock(formStyle.getDate("截止日期", "TBDate_To").pattern("\\d{4}-\\d{2}-\\d{2}").placeholder("yyyy-MM-dd").required(true)).fixed(search);

            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // The service gets current after readAll, so edited dates replace the range derived
            // from the link.
            var svr = FinanceServices.SvrCheckCPInvoiceBase.addDetail.callLocal(this, current);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            if (this.getClient().isPhone()) {
                var chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                var block1 = new VuiBlock310101(chunk);
                block1.slot0(blockStyle.getIt());
                // Each bill number opens that reconciliation bill's modify page, using the current
                // row's TBNo_.
                block1.slot1(blockStyle.getString2("对账单号", "TBNo_").url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmTranCPBill.modify");
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    return url.getUrl();
                }));

                var block2 = new VuiBlock3201(chunk);
                block2.slot0(blockStyle.getString2("单据日期", "TBDate_"));
                block2.slot1(blockStyle.getNumber("对账金额", "Amount_"));
                // The source document link is built from the row's document type in SrcTB_.
                // TBLinkField.buildUrl picks the target page for that type, and the row's SrcNo_
                // is then added as tbNo.
                block2.slot2(blockStyle.getString2("业务单号", "SrcNo_").url(() -> {
                    UIUrl url = new UIUrl();
                    TBLinkField.buildUrl(url, TBType.of(dataOut.getString("SrcTB_")));
                    url.putParam("tbNo", dataOut.getString("SrcNo_"));
                    return url.getHref();
                }));

            } else {
                var grid = new VuiGrid(jspPage.getContent());
                // All three detail pages use the same grid template id, so a saved column setup
                // under it is applied wherever loadConfig finds matching fields.
                grid.templateId(this.getClass().getSimpleName() + "detail_grid");
                grid.dataSet(dataOut);
                SsrGridStyleDefault gridStyle = grid.defaultStyle();
                grid.addBlock(gridStyle.getIt());
                grid.addBlock(gridStyle.getString("对账单号", "TBNo_", 6).url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmTranCPBill.modify");
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    return url.getUrl();
                }));
                grid.addBlock(gridStyle.getDate("单据日期", "TBDate_"));
                grid.addBlock(gridStyle.getString("业务单号", "SrcNo_", 6).url(() -> {
                    UIUrl url = new UIUrl();
                    TBLinkField.buildUrl(url, TBType.of(dataOut.getString("SrcTB_")));
                    url.putParam("tbNo", dataOut.getString("SrcNo_"));
                    return url.getHref();
                }));
                grid.addBlock(gridStyle.getDouble("对账金额", "Amount_").align(AlginEnum.right));
                grid.loadConfig(this);
            }

            // ============================ 数据合计 ============================
            SumRecord sr = new SumRecord(dataOut);
            sr.addField("Amount_").run();
            var section1 = new UISheetLine(toolbar);
            section1.setCaption("数据合计");
            new StrongItem(section1).setName("对账金额").setValue(sr.getDouble("Amount_"));
        }
        return jspPage;

    }

    /**
     * Drill-down for the amount invoiced this period. It lists the invoice batches for one
     * supplier within the date range from the summary, and its setup steps match addDetail.
     */
    public IPage finishDetail() {
        UICustomPage jspPage = new UICustomPage(this);
        var toolbar = jspPage.getToolBar(this);

        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCheckCPInvoice.finishDetail")) {

            String ymFrom = jspPage.getValue(buff, "ymFrom");
            String ymTo = jspPage.getValue(buff, "ymTo");
            String supCode = jspPage.getValue(buff, "supCode");
            var supBatch = EntityQuery.findBatch(this, SupInfoEntity.class);
            DataRow current = new DataRow();
            current.setValue("TBDate_From", new FastDate(ymFrom).toMonthBof());
            current.setValue("TBDate_To", new FastDate(ymTo).toMonthEof().toFastDate());
            current.setValue("sup_code_", supCode);
            current.setValue("sup_code__name", supBatch.getOrDefault(d -> d.getShortName_(), supCode));

            // ============================ 查询框 ============================
            var search = new VuiForm(jspPage.getContent());
            search.action("FrmCheckCPInvoice.finishDetail");
            search.buffer(buff);
            search.dataRow(current);

            search.templateId(FrmCheckCPInvoice.class.getSimpleName() + "_finishDetail");
            search.strict(false);
            var formStyle = search.defaultStyle();
            search.addBlock(formStyle.getSubmitButton());
            search.addBlock(formStyle.getDate("起始日期", "TBDate_From").pattern("\\d{4}-\\d{2}-\\d{2}").placeholder("yyyy-MM-dd").required(true)).fixed(search);
            search.addBlock(formStyle.getDate("截止日期", "TBDate_To").pattern("\\d{4}-\\d{2}-\\d{2}").placeholder("yyyy-MM-dd").required(true)).fixed(search);

            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            var svr = FinanceServices.SvrCheckCPInvoiceBase.finishDetail.callLocal(this, current);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                // The common chunk style supplies a custom string cell that renders its content
                // from a supplier, instead of using a URL lambda like the other columns.
                SsrChunkStyleCommon chunkStyleCommon = new SsrChunkStyleCommon();
                var block1 = new VuiBlock310101(chunk);
                block1.slot0(blockStyle.getIt());
                // Here TBNo_ is an invoice batch number and opens the invoice modify page. CRNo_
                // below is the reconciliation bill behind it and opens the bill page.
                block1.slot1(blockStyle.getString2("发票批号", "TBNo_").url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmTranCPInvoice.modify");
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    return url.getUrl();
                }));

                var block2 = new VuiBlock3201(chunk);
                block2.slot0(blockStyle.getString2("单据日期", "TBDate_"));
                block2.slot1(blockStyle.getNumber("发票金额", "Amount_"));
                block2.slot2(blockStyle.getString2("对账单号", "CRNo_").url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmTranCPBill.modify");
                    url.putParam("tbNo", dataOut.getString("CRNo_"));
                    return url.getUrl();
                }));

                var block3 = new VuiBlock3201(chunk);
                // The source document cell is rendered by SsrTemplateUtils.getTBlinkField from
                // dataOut's current row, read at render time so each row shows its own SrcNo_
                // link.
                block3.slot1(chunkStyleCommon.getCustomString("业务单号", "SrcNo_", () -> {
                    return SsrTemplateUtils.getTBlinkField(dataOut.current(), "SrcNo_");
                }));

            } else {
                var grid = new VuiGrid(jspPage.getContent());
                grid.templateId(this.getClass().getSimpleName() + "detail_grid");
                grid.dataSet(dataOut);
                SsrGridStyleDefault gridStyle = grid.defaultStyle();
                SsrGridStyleCommon gridStyleCommon = new SsrGridStyleCommon();
                grid.addBlock(gridStyle.getIt());
                grid.addBlock(gridStyle.getString("发票批号", "TBNo_", 6).url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmTranCPInvoice.modify");
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    return url.getUrl();
                }));
                grid.addBlock(gridStyle.getDate("单据日期", "TBDate_"));
                grid.addBlock(gridStyle.getString("对账单号", "CRNo_", 6).url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmTranCPBill.modify");
                    url.putParam("tbNo", dataOut.getString("CRNo_"));
                    return url.getUrl();
                }));
                // The desktop grid uses the same helper as the phone view for SrcNo_, with a width
                // of 6 like the other number columns.
                grid.addBlock(gridStyleCommon.getCustomString("业务单号", "SrcNo_", () -> {
                    return SsrTemplateUtils.getTBlinkField(dataOut.current(), "SrcNo_");
                }, 6));

                grid.addBlock(gridStyle.getDouble("发票金额", "Amount_").align(AlginEnum.right));
                grid.loadConfig(this);
            }

            // ============================ 数据合计 ============================
            SumRecord sr = new SumRecord(dataOut);
            sr.addField("Amount_").run();
            var section1 = new UISheetLine(toolbar);
            section1.setCaption("数据合计");
            new StrongItem(section1).setName("发票金额").setValue(sr.getDouble("Amount_"));
        }
        return jspPage;
    }

    /**
     * Drill-down for the amount not yet invoiced. It lists the reconciliation bills with their
     * tax, invoiced and not-invoiced parts for one supplier within the date range from the
     * summary.
     */
    public IPage endDetail() {
        UICustomPage jspPage = new UICustomPage(this);
        var toolbar = jspPage.getToolBar(this);

        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCheckCPInvoice.endDetail")) {

            String ymFrom = jspPage.getValue(buff, "ymFrom");
            String ymTo = jspPage.getValue(buff, "ymTo");
            String supCode = jspPage.getValue(buff, "supCode");
            var supBatch = EntityQuery.findBatch(this, SupInfoEntity.class);
            DataRow current = new DataRow();
            current.setValue("TBDate_From", new FastDate(ymFrom).toMonthBof());
            current.setValue("TBDate_To", new FastDate(ymTo).toMonthEof().toFastDate());
            current.setValue("sup_code_", supCode);
            current.setValue("sup_code__name", supBatch.getOrDefault(d -> d.getShortName_(), supCode));

            // ============================ 查询框 ============================
            var search = new VuiForm(jspPage.getContent());
            search.action("FrmCheckCPInvoice.endDetail");
            search.buffer(buff);
            search.dataRow(current);

            search.templateId(FrmCheckCPInvoice.class.getSimpleName() + "_endDetail");
            search.strict(false);
            var formStyle = search.defaultStyle();
            search.addBlock(formStyle.getSubmitButton());
            search.addBlock(formStyle.getDate("起始日期", "TBDate_From").pattern("\\d{4}-\\d{2}-\\d{2}").placeholder("yyyy-MM-dd").required(true)).fixed(search);
            search.addBlock(formStyle.getDate("截止日期", "TBDate_To").pattern("\\d{4}-\\d{2}-\\d{2}").placeholder("yyyy-MM-dd").required(true)).fixed(search);

            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            var svr = FinanceServices.SvrCheckCPInvoiceBase.endDetail.callLocal(this, current);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            if (this.getClient().isPhone()) {
                var chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                var block1 = new VuiBlock310101(chunk);
                block1.slot0(blockStyle.getIt());
                block1.slot1(blockStyle.getString2("对账单号", "TBNo_").url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmTranCPBill.modify");
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    return url.getUrl();
                }));

                var block2 = new VuiBlock3201(chunk);
                block2.slot0(blockStyle.getString2("单据日期", "TBDate_"));
                block2.slot1(blockStyle.getNumber("对账金额", "Amount_"));
                // The phone layout spreads the four amounts over two blocks and puts the source
                // document link in the last slot.
                block2.slot2(blockStyle.getNumber("税额", "TaxAmount_"));

                var block3 = new VuiBlock3201(chunk);
                block3.slot0(blockStyle.getNumber("已开票金额", "IVAmount_"));
                block3.slot1(blockStyle.getNumber("未开票金额", "NotIVAmount_"));
                block3.slot2(blockStyle.getString2("业务单号", "SrcNo_").url(() -> {
                    UIUrl url = new UIUrl();
                    TBLinkField.buildUrl(url, TBType.of(dataOut.getString("SrcTB_")));
                    url.putParam("tbNo", dataOut.getString("SrcNo_"));
                    return url.getHref();
                }));
            } else {
                var grid = new VuiGrid(jspPage.getContent());
                grid.templateId(this.getClass().getSimpleName() + "detail_grid");
                grid.dataSet(dataOut);
                SsrGridStyleDefault gridStyle = grid.defaultStyle();
                grid.addBlock(gridStyle.getIt());
                grid.addBlock(gridStyle.getString("对账单号", "TBNo_", 6).url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmTranCPBill.modify");
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    return url.getUrl();
                }));
                grid.addBlock(gridStyle.getDate("单据日期", "TBDate_"));
                grid.addBlock(gridStyle.getDouble("对账金额", "Amount_").align(AlginEnum.right));
                grid.addBlock(gridStyle.getDouble("税额", "TaxAmount_").align(AlginEnum.right));
                grid.addBlock(gridStyle.getDouble("已开票金额", "IVAmount_").align(AlginEnum.right));
                grid.addBlock(gridStyle.getDouble("未开票金额", "NotIVAmount_").align(AlginEnum.right));

                // The source document column comes last in the desktop grid, after the amounts. It
                // is built the same way as in addDetail.
                grid.addBlock(gridStyle.getString("业务单号", "SrcNo_", 6).url(() -> {
                    UIUrl url = new UIUrl();
                    TBLinkField.buildUrl(url, TBType.of(dataOut.getString("SrcTB_")));
                    url.putParam("tbNo", dataOut.getString("SrcNo_"));
                    return url.getHref();
                }));

                grid.loadConfig(this);
            }

            // ============================ 数据合计 ============================
            SumRecord sr = new SumRecord(dataOut);
            // All four row amounts are summed. The opening not-invoiced amount is not a row
            // column, so it is not part of this sum.
            sr.addField("Amount_", "TaxAmount_", "IVAmount_", "NotIVAmount_").run();

            var section1 = new UISheetLine(toolbar);
            section1.setCaption("数据合计");
            // The opening not-invoiced figure comes from the head of dataOut, which the endDetail
            // service fills, not from summing rows. It is shown first, before the period totals.
            new StrongItem(section1).setName("期初未票").setValue(dataOut.head().getDouble("InitNotIVAmount_"));
            new StrongItem(section1).setName("对账金额").setValue(sr.getDouble("Amount_"));
            new StrongItem(section1).setName("税额").setValue(sr.getDouble("TaxAmount_"));
            new StrongItem(section1).setName("已开票金额").setValue(sr.getDouble("IVAmount_"));
            new StrongItem(section1).setName("未开票金额").setValue(sr.getDouble("NotIVAmount_"));
        }
        return jspPage;
    }

    /**
     * Hands the function id to CustomForm's default dispatch through callDefault, with no special
     * handling in this class.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
