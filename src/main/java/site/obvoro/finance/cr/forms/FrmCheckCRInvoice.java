/*
 * Shows, per customer, the output-invoice amounts for a range of months and lets the user open
 * three detail lists behind them. execute seeds a search row with the current year-month and lets
 * the request fill it in. It sends the row to the local search service and draws the resulting
 * DataSet as phone cards or as a grid, then totals four amount columns in the toolbar. On the
 * grid, three amount cells link to addDetail, finishDetail and endDetail, passing ymFrom, ymTo and
 * cusCode. Each of those methods reads the three values back through its own MemoryBuffer, widens
 * the months to a date range, calls the matching service, draws rows the same two ways and totals
 * them.
 */
package site.obvoro.finance.cr.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.other.SumRecord;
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

import java.util.Optional;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.ImageConfig;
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
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.utils.SsrTemplateUtils;

/**
 * Webform places the page under the FrmARManage module and the report menu group, and Permission
 * requires acc.ar.manage before any entry point runs. Prototype scope makes Spring build a new
 * instance for each lookup, so per-request state on the base form is not shared between requests.
 */
@Webform(module = "FrmARManage", name = "销项发票汇总表", group = MenuGroupEnum.管理报表)
@Permission("acc.ar.manage")
@Component
@Scope("prototype")
@LastModified(main = "王明", name = "赵华", date = "2024-03-26")
public class FrmCheckCRInvoice extends CustomForm {

    /**
     * Builds the summary page in a fixed order: help text, then the search form, then the service
     * call, then the list and the totals. A failed service call stops after the search form and
     * shows only the message, with no list, totals or toolbar link.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);
        // The help line is attached to the toolbar created on the line above, so it appears in the
        // page's side toolbar and not in the content area.
        UISheetHelp help = new UISheetHelp(toolbar);
        help.addLine("用于统计上月待开发票，本期增加销项，本期已开发票，本期未开合计的金额。");

        // The buffer is keyed by the user code and the name TFrmPaidAR rather than by this class's
        // name, and try-with-resources closes it when the page has been built.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAR")) {
            // Both year-months default to the current month, so a first visit with nothing
            // submitted or buffered searches just this month; readAll below runs later and may
            // overwrite these values.
            DataRow current = new DataRow();
            current.setValue("ym_from_", new FastDate().getYearMonth());
            current.setValue("ym_to_", new FastDate().getYearMonth());

            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("FrmCheckCRInvoice");
            search.buffer(buff);
            search.dataRow(current);
            // By default the customer field is hidden on phones; on other clients it becomes
            // selectable, and the form also switches to its own _pc template id so the two layouts
            // keep separate settings.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            // strict(false) leaves the form non-strict, so fields in the row that have no block
            // are not rejected.
            search.strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getSearchTextButton().field("search_text_").autofocus(true));
            // The pattern wants six digits, four for the year and two for the month, with no
            // separator. The required flag and the year-month dialog apply to both range fields.
            search.addBlock(style.getString("起始年月", "ym_from_")
                    .dialog(DialogConfig.showYMDialog()).patten("\\d{4}\\d{2}").required(true)).fixed(search);
            search.addBlock(style.getString("截止年月", "ym_to_")
                    .dialog(DialogConfig.showYMDialog()).patten("\\d{4}\\d{2}").required(true)).fixed(search);
            // The customer code goes into cus_code_ with its picker dialog, and its visibility
            // follows the display value chosen above.
            search.addBlock(style.getCodeName("客户", "cus_code_", DialogConfig.showCusDialog())).display(display);

            // Saved form settings are loaded before the request is read, so readAll fills values
            // into the final set of blocks.
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // The whole search row, including ym_from_, ym_to_ and the optional cus_code_, is
            // passed to the service as its input head.
            ServiceSign svr = FinanceServices.SvrCheckCRInvoice.search.callLocal(this, current);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            // These are read after readAll, so they hold the searched range, not the defaults.
            // Copying them into locals lets the URL lambdas below capture them as effectively
            // final values.
            String ymFrom = current.getString("ym_from_");
            String ymTo = current.getString("ym_to_");
            // Rendering asks getClient().isPhone(), while the search form above asked isPhone();
            // both are used to choose the phone layout.
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                VuiBlock310101 block1 = new VuiBlock310101(chunk);
                block1.slot0(chunkStyle.getIt());
                block1.slot1(chunkStyle.getRowString2("客户", "obj_name_")
                        .url(() -> {
                            UrlRecord url = new UrlRecord();
                            url.setSite("CusInfo");
                            url.putParam("code", dataOut.getString("obj_code_"));
                            return url.getUrl();
                        }));

                VuiBlock3201 block2 = new VuiBlock3201(chunk);
                // The phone cards show the four amounts without links, so the three detail pages
                // are reached only from the grid.
                block2.slot0(chunkStyle.getNumber("上月待开金额", "init_amount_"));
                block2.slot1(chunkStyle.getNumber("本期增加金额", "add_amount_"));
                block2.slot2(chunkStyle.getString2("本期已开金额", "finish_amount_"));

                VuiBlock3201 block3 = new VuiBlock3201(chunk);
                block3.slot0(chunkStyle.getString2("本期未开金额", "end_amount_"));
            } else {
                // The desktop grid gets its own template id, so its settings are kept apart from
                // those of the phone chunk.
                VuiGrid grid = new VuiGrid(jspPage.getContent());
                grid.templateId(this.getClass().getSimpleName() + "_execute_grid");
                grid.dataSet(dataOut);
                SsrGridStyleDefault gridStyle = grid.defaultStyle();
                grid.addBlock(gridStyle.getIt());
                // A width of 4 is given to the customer name column, and the cell links to CusInfo
                // with that row's obj_code_.
                grid.addBlock(gridStyle.getString("客户", "obj_name_", 4)
                        .url(() -> {
                            UrlRecord url = new UrlRecord();
                            url.setSite("CusInfo");
                            url.putParam("code", dataOut.getString("obj_code_"));
                            return url.getUrl();
                        }));
                grid.addBlock(gridStyle.getDouble("上月待开金额", "init_amount_").align(AlginEnum.right));
                // Each of the three amount links below carries the same three parameters, ymFrom,
                // ymTo and cusCode, which the target method reads back by those exact names.
                // Renaming one on either side breaks the drill-down.
                grid.addBlock(gridStyle.getDouble("本期增加金额", "add_amount_").align(AlginEnum.right).url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmCheckCRInvoice.addDetail");
                    url.putParam("ymFrom", ymFrom);
                    url.putParam("ymTo", ymTo);
                    url.putParam("cusCode", dataOut.getString("obj_code_"));
                    return url.getUrl();
                }));
                grid.addBlock(gridStyle.getDouble("本期已开金额", "finish_amount_").align(AlginEnum.right).url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmCheckCRInvoice.finishDetail");
                    url.putParam("ymFrom", ymFrom);
                    url.putParam("ymTo", ymTo);
                    url.putParam("cusCode", dataOut.getString("obj_code_"));
                    return url.getUrl();
                }));
                grid.addBlock(gridStyle.getDouble("本期未开金额", "end_amount_").align(AlginEnum.right).url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmCheckCRInvoice.endDetail");
                    url.putParam("ymFrom", ymFrom);
                    url.putParam("ymTo", ymTo);
                    url.putParam("cusCode", dataOut.getString("obj_code_"));
                    return url.getUrl();
                }));
                // Each grid template is given the template-config icon under the key
                // templateConfigImg before the saved grid settings are loaded.
                grid.template().forEach(t -> t.toMap("templateConfigImg", ImageConfig.Icon_TemplateConfig()));
                
                grid.loadConfig(this);
            }

            UISheetUrl sheetUrl = new UISheetUrl(toolbar);
            // Adds a toolbar link to TWebSysDataCheck.calCRIV. It is added only after a successful
            // search, because a failure returns early.
            sheetUrl.addUrl().setName("回算销项发票汇总表").setSite("TWebSysDataCheck.calCRIV");

            // SumRecord adds up the named fields over all rows of dataOut. For example, two rows
            // with add_amount_ 100 and 250 give 350 for 增加金额; an empty result gives totals of 0.
            var sr = new SumRecord(dataOut);
            sr.addField("init_amount_", "add_amount_", "finish_amount_", "end_amount_").run();
            UISheetLine sheetLine = new UISheetLine(toolbar);
            sheetLine.setCaption("数据合计");
            new StrongItem(sheetLine).setName("待开金额").setValue(sr.getDouble("init_amount_"));
            new StrongItem(sheetLine).setName("增加金额").setValue(sr.getDouble("add_amount_"));
            new StrongItem(sheetLine).setName("已开金额").setValue(sr.getDouble("finish_amount_"));
            new StrongItem(sheetLine).setName("未开金额").setValue(sr.getDouble("end_amount_"));
        }
        return jspPage;
    }

    // 本期增加销项
    public IPage addDetail() {
        // Detail page for the amount added in the period, for one customer. It takes ymFrom, ymTo
        // and cusCode from the link built in execute.
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);

        // The buffer name matches the page's own site name, so the values passed in can be read
        // again on later submits of this page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCheckCRInvoice.addDetail")) {

            // Each parameter is read through the buffer rather than straight from the request.
            String ymFrom = jspPage.getValue(buff, "ymFrom");
            String ymTo = jspPage.getValue(buff, "ymTo");
            String cusCode = jspPage.getValue(buff, "cusCode");
            // Looks up SupInfoEntity by the customer code. When nothing is found, cus_code__name
            // is left unset and only the code is sent on.
            Optional<SupInfoEntity> one = EntityQuery.findOne(this, SupInfoEntity.class, cusCode);

            DataRow current = new DataRow();
            // The year-months are widened to whole months: ymFrom becomes the first day of its
            // month, and ymTo becomes the last day of its month turned back into a date. With both
            // set to the same month, the range covers that full month.
            current.setValue("tb_date_from_", new FastDate(ymFrom).toMonthBof());
            current.setValue("tb_date_to_", new FastDate(ymTo).toMonthEof().toFastDate());
            current.setValue("cus_code_", cusCode);
            one.ifPresent(t -> current.setValue("cus_code__name", t.getShortName_()));

            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("FrmCheckCRInvoice.addDetail");
            search.buffer(buff);
            search.dataRow(current);
            // The template id is built from FrmCheckCRInvoice.class, not getClass(), so the name
            // stays fixed whatever runtime class handles the request.
            search.templateId(FrmCheckCRInvoice.class.getSimpleName() + "_addDetail_search");
            search.strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getSubmitButton());
            // Unlike the summary, the detail forms take full dates matching yyyy-MM-dd, so the
            // user can narrow the month range to single days.
            search.addBlock(style.getDate("起始日期", "tb_date_from_")
                    .pattern("\\d{4}-\\d{2}-\\d{2}").placeholder("yyyy-MM-dd").required(true)).fixed(search);
            search.addBlock(style.getDate("截止日期", "tb_date_to_")
                    .pattern("\\d{4}-\\d{2}-\\d{2}").placeholder("yyyy-MM-dd").required(true)).fixed(search);
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // The row carries tb_date_from_, tb_date_to_, cus_code_ and, when found,
            // cus_code__name.
            ServiceSign svr = FinanceServices.SvrCheckCRInvoice.addDetail.callLocal(this, current);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();

                VuiBlock310101 block1 = new VuiBlock310101(chunk);
                block1.slot0(chunkStyle.getIt());
                // The reconciliation number links to FrmTranCRBill.modify with that row's TBNo_ as
                // tbNo.
                block1.slot1(chunkStyle.getString2("对账单号", "TBNo_").url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmTranCRBill.modify");
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    return url.getUrl();
                }));

                VuiBlock3201 block2 = new VuiBlock3201(chunk);
                block2.slot0(chunkStyle.getString2("单据日期", "TBDate_"));
                block2.slot1(chunkStyle.getNumber("对账金额", "Amount_"));
                block2.slot2(chunkStyle.getString2("业务单号", "SrcNo_").url(() -> {
                    UIUrl url = new UIUrl();
                    // The target page depends on the row's SrcTB_ document type, which
                    // TBLinkField.buildUrl turns into a URL. The source number SrcNo_ is then
                    // added as tbNo, and the href is returned.
                    TBLinkField.buildUrl(url, TBType.of(dataOut.getString("SrcTB_")));
                    url.putParam("tbNo", dataOut.getString("SrcNo_"));
                    return url.getHref();
                }));

            }else {
                VuiGrid grid = new VuiGrid(jspPage.getContent());
                // All three detail methods use the same _detail_grid template id for their grids.
                grid.templateId(this.getClass().getSimpleName() + "_detail_grid");
                grid.dataSet(dataOut);
                SsrGridStyleDefault gridStyle = grid.defaultStyle();
                grid.addBlock(gridStyle.getIt());
                grid.addBlock(gridStyle.getString("对账单号", "TBNo_", 6)
                        .url(() -> {
                            UrlRecord url = new UrlRecord();
                            url.setSite("FrmTranCRBill.modify");
                            url.putParam("tbNo", dataOut.getString("TBNo_"));
                            return url.getUrl();
                        }));
                grid.addBlock(gridStyle.getDate("单据日期", "TBDate_"));
                grid.addBlock(gridStyle.getDouble("对账金额", "Amount_").align(AlginEnum.right));
                grid.addBlock(gridStyle.getString("业务单号", "SrcNo_", 6).url(() -> {
                    UIUrl url = new UIUrl();
                    TBLinkField.buildUrl(url, TBType.of(dataOut.getString("SrcTB_")));
                    url.putParam("tbNo", dataOut.getString("SrcNo_"));
                    return url.getHref();
                }));
                grid.loadConfig(this);
            }
            // Only Amount_ is totalled here; an empty result shows 0.
            SumRecord sr = new SumRecord(dataOut);
            sr.addField("Amount_").run();
            UISheetLine sheetLine = new UISheetLine(toolbar);
            sheetLine.setCaption("数据合计");
            new StrongItem(sheetLine).setName("对账金额").setValue(sr.getDouble("Amount_"));
        }
        return jspPage;

    }

    // 本期已开发票
    public IPage finishDetail() {
        // Detail page for invoices issued in the period. It builds its parameters, date range and
        // search form in the same way as addDetail, but calls a different service and has its own
        // buffer and template names.
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCheckCRInvoice.finishDetail")) {

            String ymFrom = jspPage.getValue(buff, "ymFrom");
            String ymTo = jspPage.getValue(buff, "ymTo");
            String cusCode = jspPage.getValue(buff, "cusCode");
            Optional<SupInfoEntity> one = EntityQuery.findOne(this, SupInfoEntity.class, cusCode);

            DataRow current = new DataRow();
            current.setValue("tb_date_from_", new FastDate(ymFrom).toMonthBof());
            current.setValue("tb_date_to_", new FastDate(ymTo).toMonthEof().toFastDate());
            current.setValue("cus_code_", cusCode);
            one.ifPresent(t -> current.setValue("cus_code__name", t.getShortName_()));

            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("FrmCheckCRInvoice.finishDetail");
            search.buffer(buff);
            search.dataRow(current);
            search.templateId(FrmCheckCRInvoice.class.getSimpleName() + "_finishDetail_search");
            search.strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getSubmitButton());
            search.addBlock(style.getDate("起始日期", "tb_date_from_")
                    .pattern("\\d{4}-\\d{2}-\\d{2}").placeholder("yyyy-MM-dd").required(true)).fixed(search);
            search.addBlock(style.getDate("截止日期", "tb_date_to_")
                    .pattern("\\d{4}-\\d{2}-\\d{2}").placeholder("yyyy-MM-dd").required(true)).fixed(search);
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // The finishDetail service gets the same kind of row as addDetail; only the buffer,
            // action and template names differ.
            ServiceSign svr = FinanceServices.SvrCheckCRInvoice.finishDetail.callLocal(this, current);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                // The common chunk style supplies getCustomString, which renders SrcNo_ from a
                // supplied HTML builder instead of a plain URL.
                SsrChunkStyleCommon chunkStyleCommon = new SsrChunkStyleCommon();

                VuiBlock310101 block1 = new VuiBlock310101(chunk);
                block1.slot0(chunkStyle.getIt());
                block1.slot1(chunkStyle.getString2("发票批号", "TBNo_").url(() -> {
                    UrlRecord url = new UrlRecord();
                    // The invoice batch number links to FrmTranCRInvoice.modify, while the CRNo_
                    // column below links to the reconciliation bill page.
                    url.setSite("FrmTranCRInvoice.modify");
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    return url.getUrl();
                }));

                VuiBlock3201 block2 = new VuiBlock3201(chunk);
                block2.slot0(chunkStyle.getString2("单据日期", "TBDate_"));
                block2.slot1(chunkStyle.getNumber("发票金额", "Amount_"));
                block2.slot2(chunkStyle.getString2("对账单号", "CRNo_").url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmTranCRBill.modify");
                    url.putParam("tbNo", dataOut.getString("CRNo_"));
                    return url.getUrl();
                }));

                VuiBlock3201 block3 = new VuiBlock3201(chunk);
                // Only slot1 of the third block is filled. The link is built by
                // SsrTemplateUtils.getTBlinkField from dataOut's current record, which is read
                // each time the lambda runs.
                block3.slot1(chunkStyleCommon.getCustomString("业务单号", "SrcNo_", () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "SrcNo_")));
            }else {

                VuiGrid grid = new VuiGrid(jspPage.getContent());
                grid.templateId(this.getClass().getSimpleName() + "_detail_grid");
                grid.dataSet(dataOut);
                SsrGridStyleDefault gridStyle = grid.defaultStyle();
                // The common grid style is needed for the custom SrcNo_ column; the other columns
                // use the grid's default style.
                SsrGridStyleCommon gridStyleCommon = new SsrGridStyleCommon();
                grid.addBlock(gridStyle.getIt());
                grid.addBlock(gridStyle.getString("发票批号", "TBNo_", 6).url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmTranCRInvoice.modify");
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    return url.getUrl();
                }));
                grid.addBlock(gridStyle.getDate("单据日期", "TBDate_"));
                grid.addBlock(gridStyle.getDouble("发票金额", "Amount_").align(AlginEnum.right));
                grid.addBlock(gridStyle.getString("对账单号", "CRNo_", 6).url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmTranCRBill.modify");
                    url.putParam("tbNo", dataOut.getString("CRNo_"));
                    return url.getUrl();
                }));
                // Same custom source-number rendering as the phone layout, with a column width of
                // 6.
                grid.addBlock(gridStyleCommon.getCustomString("业务单号", "SrcNo_", () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "SrcNo_"), 6));
                grid.loadConfig(this);
            }
            SumRecord sr = new SumRecord(dataOut);
            sr.addField("Amount_").run();
            UISheetLine sheetLine = new UISheetLine(toolbar);
            sheetLine.setCaption("数据合计");
            new StrongItem(sheetLine).setName("发票金额").setValue(sr.getDouble("Amount_"));
        }
        return jspPage;

    }

    // 本期未开合计
    public IPage endDetail() {
        // Detail page for amounts not yet invoiced. It builds its parameters, range and form as
        // the other two detail methods do, then shows tax, invoiced and uninvoiced amounts per
        // row.
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCheckCRInvoice.endDetail")) {

            String ymFrom = jspPage.getValue(buff, "ymFrom");
            String ymTo = jspPage.getValue(buff, "ymTo");
            String cusCode = jspPage.getValue(buff, "cusCode");
            Optional<SupInfoEntity> one = EntityQuery.findOne(this, SupInfoEntity.class, cusCode);

            DataRow current = new DataRow();
            current.setValue("tb_date_from_", new FastDate(ymFrom).toMonthBof());
            current.setValue("tb_date_to_", new FastDate(ymTo).toMonthEof().toFastDate());
            current.setValue("cus_code_", cusCode);
            one.ifPresent(t -> current.setValue("cus_code__name", t.getShortName_()));

            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("FrmCheckCRInvoice.endDetail");
            search.buffer(buff);
            search.dataRow(current);
            search.templateId(FrmCheckCRInvoice.class.getSimpleName() + "_endDetail_search");
            search.strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getSubmitButton());
            search.addBlock(style.getDate("起始日期", "tb_date_from_")
                    .pattern("\\d{4}-\\d{2}-\\d{2}").placeholder("yyyy-MM-dd").required(true)).fixed(search);
            search.addBlock(style.getDate("截止日期", "tb_date_to_")
                    .pattern("\\d{4}-\\d{2}-\\d{2}").placeholder("yyyy-MM-dd").required(true)).fixed(search);
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // The endDetail service returns rows plus a head whose InitNotIVAmount_ feeds the
            // opening total below.
            ServiceSign svr = FinanceServices.SvrCheckCRInvoice.endDetail.callLocal(this, current);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();

                VuiBlock310101 block1 = new VuiBlock310101(chunk);
                block1.slot0(chunkStyle.getIt());
                block1.slot1(chunkStyle.getString2("对账单号", "TBNo_").url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmTranCRBill.modify");
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    return url.getUrl();
                }));

                VuiBlock3201 block2 = new VuiBlock3201(chunk);
                block2.slot0(chunkStyle.getString2("单据日期", "TBDate_"));
                block2.slot1(chunkStyle.getNumber("对账金额", "Amount_"));
                // On phones the row shows tax next to the reconciled amount, and a third block
                // holds the invoiced and uninvoiced amounts and the source link.
                block2.slot2(chunkStyle.getNumber("税额", "TaxAmount_"));

                VuiBlock3201 block3 = new VuiBlock3201(chunk);
                block3.slot0(chunkStyle.getNumber("已开票金额", "IVAmount_"));
                block3.slot1(chunkStyle.getNumber("未开票金额", "NotIVAmount_"));
                block3.slot2(chunkStyle.getString2("业务单号", "SrcNo_").url(() -> {
                    UIUrl url = new UIUrl();
                    TBLinkField.buildUrl(url, TBType.of(dataOut.getString("SrcTB_")));
                    url.putParam("tbNo", dataOut.getString("SrcNo_"));
                    return url.getHref();
                }));

            }else {
                VuiGrid grid = new VuiGrid(jspPage.getContent());
                grid.templateId(this.getClass().getSimpleName() + "_detail_grid");
                grid.dataSet(dataOut);
                SsrGridStyleDefault gridStyle = grid.defaultStyle();
                grid.addBlock(gridStyle.getIt());
                grid.addBlock(gridStyle.getString("对账单号", "TBNo_", 6).url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmTranCRBill.modify");
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    return url.getUrl();
                }));
                grid.addBlock(gridStyle.getDate("单据日期", "TBDate_"));
                grid.addBlock(gridStyle.getDouble("对账金额", "Amount_").align(AlginEnum.right));
                // The tax, invoiced and uninvoiced columns are right-aligned like the reconciled
                // amount, so the figures line up.
                grid.addBlock(gridStyle.getDouble("税额", "TaxAmount_").align(AlginEnum.right));
                grid.addBlock(gridStyle.getDouble("已开票金额", "IVAmount_").align(AlginEnum.right));
                grid.addBlock(gridStyle.getDouble("未开票金额", "NotIVAmount_").align(AlginEnum.right));
                grid.addBlock(gridStyle.getString("业务单号", "SrcNo_", 6).url(() -> {
                    UIUrl url = new UIUrl();
                    TBLinkField.buildUrl(url, TBType.of(dataOut.getString("SrcTB_")));
                    url.putParam("tbNo", dataOut.getString("SrcNo_"));
                    return url.getHref();
                }));
                grid.loadConfig(this);
            }
            SumRecord sr = new SumRecord(dataOut);
            // Four columns are summed over the rows. The opening uninvoiced figure is not among
            // them, because it is a single head value, not a per-row amount.
            sr.addField("Amount_", "TaxAmount_", "IVAmount_", "NotIVAmount_").run();
            UISheetLine sheetLine = new UISheetLine(toolbar);
            sheetLine.setCaption("数据合计");
            // 期初未票 is read from the head of dataOut rather than summed from rows, so it shows
            // whatever the service put there, even when the row list is empty.
            new StrongItem(sheetLine).setName("期初未票").setValue(dataOut.head().getDouble("InitNotIVAmount_"));
            new StrongItem(sheetLine).setName("对账金额").setValue(sr.getDouble("Amount_"));
            new StrongItem(sheetLine).setName("税额").setValue(sr.getDouble("TaxAmount_"));
            new StrongItem(sheetLine).setName("已开票金额").setValue(sr.getDouble("IVAmount_"));
            new StrongItem(sheetLine).setName("未开票金额").setValue(sr.getDouble("NotIVAmount_"));
        }
        return jspPage;
    }

    /**
     * Dispatching the function id is left to callDefault in the base form.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
