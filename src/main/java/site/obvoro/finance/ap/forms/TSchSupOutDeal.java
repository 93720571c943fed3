/*
 * Builds a page that compares, per part, the quantity a linked supplier sold out (upstream) with
 * the quantity received downstream, plus two drill-down pages listing the document lines behind
 * each figure. execute reads a date range and supplier from the search form and sends them, with
 * Type_ set to 2, to the finance totals service. It renders the rows as phone blocks or as a
 * desktop grid whose quantity cells link to getSupOutDetail and getCusInDetail. All three pages
 * open the same per-user MemoryBuffer, so the detail pages can read the filters the search form
 * stored there. Each page ends by summing its quantity columns into a totals strip on the toolbar.
 */
package site.obvoro.finance.ap.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.pdm.bo.PartNotFindException;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

/**
 * Registered as a prototype bean, so each lookup gets its own form instance and per-request state
 * is not shared between pages.
 */
@Webform(module = "FrmAPManage", name = "与上游出货对账", group = MenuGroupEnum.日常操作)
@Permission("acc.ar.manage")
@Component
@Scope("prototype")
public class TSchSupOutDeal extends CustomForm {

    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("请先选择已经建立互联关系的供应商，在进行对账查询！");

        // The search form binds to this buffer below, and both detail pages open it under the same
        // user and key. try-with-resources closes it once the page is built.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchCusInDeal")) {
            jspPage.addScriptCode((html) -> {
                html.println("clearNearHidden();");
                html.println("trPosition();");
            });

            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.action(getClass().getSimpleName());
            DataRow searchCurrent = new DataRow();
            search.dataRow(searchCurrent);
            search.strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            search.templateId(getClass().getSimpleName() + "_execute_search");

            //日期区间
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(style.getDateRange("日期",
                            "TBDate_From", "TBDate_To")
                    .placeholder("yyyy-MM-dd")
                    .patten("\\d{4}-\\d{2}-\\d{2}")));
            // Defaults the range to the current month, for example the 1st to the 30th of a 30-day
            // month; they are set before readAll, so submitted values can replace them.
            search.dataRow().setValue("TBDate_From", new Datetime().toMonthBof().getDate());
            search.dataRow().setValue("TBDate_To", new Datetime().toMonthEof().getDate());
            search.addBlock(style.getCodeName("供应商简称", "SupCode_", new String[]{DialogConfig.showSupDialog()})
                    .placeholder("请点击选择获取供应商")).display(0);

            search.loadConfig(this);
            // Runs after the defaults and loadConfig, so the request is read into searchCurrent
            // last.
            search.readAll(this.getRequest(), "submit", "search");

            //查询并返回合计
            DataRow headIn = new DataRow();
            // Copies every search value, including the date range and SupCode_, so the service
            // filters on exactly what the form holds.
            headIn.copyValues(search.dataRow());
            // The same Type_ value of 2 is sent by both detail pages.
            headIn.setValue("Type_", 2);
            ServiceSign svr = FinanceServices.TAppSupCusOutInDeal.getSupCusOutInTotal.callLocal(this, headIn);
            // On failure only the service message is shown; no list and no totals are built.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            // Phone clients get a block layout and other clients a column grid; both read the same
            // dataOut and link to the same detail pages.
            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);

                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkCommonStyle = new SsrChunkStyleCommon();

                VuiBlock2101 block1 = new VuiBlock2101(chunk);
                block1.slot0(chunkStyle.getIt());
                block1.slot1(chunkCommonStyle.getDescSpecField(dataOut, "PartCode_").hideTitle());

                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                // The URL is built lazily from dataOut's current record, so each rendered row
                // links with its own PartCode_ and CusPart_.
                block2.slot0(chunkStyle.getRowNumber("上游销货", "OutNum_").url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite(TSchSupOutDeal.class.getSimpleName() + ".getSupOutDetail");
                    url.putParam("partCode", dataOut.getString("PartCode_"));
                    url.putParam("cusPart", dataOut.getString("CusPart_"));
                    return url.getUrl();
                }));
                // The downstream drill-down needs only the downstream part code, so it carries
                // cusPart alone.
                block2.slot1(chunkStyle.getRowNumber("下游进货", "InNum_").url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite(TSchSupOutDeal.class.getSimpleName() + ".getCusInDetail");
                    url.putParam("cusPart", dataOut.getString("CusPart_"));
                    return url.getUrl();
                }));

                VuiBlock2101 block3 = new VuiBlock2101(chunk);
                block3.slot0(chunkStyle.getRowNumber("差异数量", "DiffNum_"));
                block3.slot1(chunkStyle.getRowString2("单位 ", "Unit_"));

            } else {
                //列表
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                DescSpecField col1 = new DescSpecField(grid, "品名规格", "PartCode_");
                col1.setShortName("");

                StringField col2 = new StringField(grid, "单位 ", "Unit_", 3);
                DoubleField col3 = new DoubleField(grid, "上游销货", "OutNum_", 4);
                // The desktop links receive the row being drawn as record rather than relying on
                // the dataset cursor.
                col3.createUrl((record, url) -> {
                    url.setSite(TSchSupOutDeal.class.getSimpleName() + ".getSupOutDetail");
                    url.putParam("partCode", record.getString("PartCode_"));
                    url.putParam("cusPart", record.getString("CusPart_"));
                });

                DoubleField col4 = new DoubleField(grid, "下游进货", "InNum_", 4);
                col4.createUrl((record, url) -> {
                    url.setSite(TSchSupOutDeal.class.getSimpleName() + ".getCusInDetail");
                    url.putParam("cusPart", record.getString("CusPart_"));
                });

                DoubleField col5 = new DoubleField(grid, "差异数量", "DiffNum_", 4);
            }

            //本页合计
            dataOut.first();
            SumRecord sum = new SumRecord(dataOut);
            // Totals cover only the rows this service call returned. For example, OutNum_ 10 and 5
            // with InNum_ 8 and 5 give 15 and 13.
            sum.addField("OutNum_", "InNum_", "DiffNum_");
            sum.run();

            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption("数据合计");
            new StrongItem(section2).setName("上游销货").setValue(sum.getDouble("OutNum_"));
            new StrongItem(section2).setName("下游进货").setValue(sum.getDouble("InNum_"));
            new StrongItem(section2).setName("差异数量").setValue(sum.getDouble("DiffNum_"));
        }

        return jspPage;
    }

    /**
     * Lists the upstream sales lines for one part pair. Both partCode and cusPart must be
     * non-empty; if either is empty, the page returns with a message and the service is never
     * called.
     */
    public IPage getSupOutDetail() throws WorkingException, PartNotFindException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("上游销货明细");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchCusInDeal")) {
            jspPage.addScriptCode((html) -> {
                html.println("clearNearHidden();");
                html.println("trPosition();");
            });

            String partCode = jspPage.getValue(buff, "partCode");
            if ("".equals(partCode)) {
                jspPage.setMessage("上游商品编号不允许为空！");
                return jspPage;
            }

            String cusPart = jspPage.getValue(buff, "cusPart");
            if ("".equals(cusPart)) {
                jspPage.setMessage("下游商品编号不允许为空！");
                return jspPage;
            }

            DataRow headIn = new DataRow();
            headIn.setValue("Type_", 2);
            headIn.setValue("PartCode_", partCode);
            // Buffered fields are copied after Type_ and PartCode_ are set, so a buffered field
            // with either name would replace the value set above.
            FieldDefs files = buff.getRecord().fields();
            for (String key : files.names()) {
                headIn.setValue(key, buff.getValue(key));
            }

            ServiceSign svr = FinanceServices.TAppSupCusOutInDeal.getSupOutDetail.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            DateField col1 = new DateField(grid, "单据日期", "TBDate_");
            TBLinkField col2 = new TBLinkField(grid, "单据编号", "TBNo_");

            StringField col3 = new StringField(grid, "单序", "It_", 3);
            DoubleField col4 = new DoubleField(grid, "数量", "Num_", 4);
            DoubleField col5 = new DoubleField(grid, "标准价", "GoodUP_", 4);
            DoubleField col6 = new DoubleField(grid, "折数", "Discount_", 4);
            DoubleField col7 = new DoubleField(grid, "单价", "OriUP_", 4);
            DoubleField col8 = new DoubleField(grid, "金额", "OriAmount_", 4);
            BooleanField col9 = new BooleanField(grid, "赠品", "IsFree_", 4);
            StringField col10 = new StringField(grid, "备注", "Remark_", 6);

            // On phones the ten columns are regrouped into six stacked lines, two fields per line
            // apart from the last; other clients keep the grid's own column layout.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8, col9).setTable(true);
                grid.addLine().addItem(col10).setTable(true);
            }

            //合计
            dataOut.first();
            // Sums quantity and amount over every returned line. For example, Num_ 3 and 2 with
            // OriAmount_ 30 and 24 give 5 and 54.
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("Num_", "OriAmount_");
            sum.run();

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            // The description shown is looked up by cusPart, not partCode. A failed lookup throws
            // out of the page instead of setting a message.
            section1.addLine("品名规格：" + getPatInfo(cusPart));

            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption("数据合计");
            new StrongItem(section2).setName("数量").setValue(sum.getDouble("Num_"));
            new StrongItem(section2).setName("金额").setValue(sum.getDouble("OriAmount_"));
        }
        return jspPage;
    }

    /**
     * Lists the downstream purchase lines for one part. Only cusPart is required, and it is sent
     * to the service as PartCode_.
     */
    public IPage getCusInDetail() throws WorkingException, PartNotFindException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("下游进货明细");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchCusInDeal")) {
            jspPage.addScriptCode((html) -> {
                html.println("clearNearHidden();");
                html.println("trPosition();");
            });
            // An empty code stops here with a message, before any service call.
            String cusPart = jspPage.getValue(buff, "cusPart");
            if ("".equals(cusPart)) {
                jspPage.setMessage("商品编号不允许为空！");
                return jspPage;
            }

            DataRow headIn = new DataRow();
            headIn.setValue("Type_", 2);
            headIn.setValue("PartCode_", cusPart);
            // As in getSupOutDetail, buffered fields are copied last and can replace Type_ and
            // PartCode_.
            FieldDefs files = buff.getRecord().fields();
            for (String key : files.names()) {
                headIn.setValue(key, buff.getValue(key));
            }

            ServiceSign svr = FinanceServices.TAppSupCusOutInDeal.getCusInDetail.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);

            DateField col1 = new DateField(grid, "单据日期", "TBDate_");
            TBLinkField col2 = new TBLinkField(grid, "单据编号", "TBNo_");

            StringField col3 = new StringField(grid, "单序", "It_", 3);
            DoubleField col4 = new DoubleField(grid, "数量", "Num_", 4);
            DoubleField col5 = new DoubleField(grid, "标准价", "GoodUP_", 4);
            DoubleField col6 = new DoubleField(grid, "折数", "Discount_", 4);
            DoubleField col7 = new DoubleField(grid, "单价", "OriUP_", 4);
            DoubleField col8 = new DoubleField(grid, "金额", "OriAmount_", 4);
            BooleanField col9 = new BooleanField(grid, "赠品", "IsFree_", 4);
            StringField col10 = new StringField(grid, "备注", "Remark_", 6);
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8, col9).setTable(true);
                grid.addLine().addItem(col10).setTable(true);
            }

            //合计
            dataOut.first();
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("Num_", "OriAmount_");
            sum.run();

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            // Same part lookup as the upstream page, so an unknown code raises
            // PartNotFindException.
            section1.addLine("品名规格：" + getPatInfo(cusPart));

            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption("数据合计");
            new StrongItem(section2).setName("数量").setValue(sum.getDouble("Num_"));
            new StrongItem(section2).setName("金额").setValue(sum.getDouble("OriAmount_"));
        }
        return jspPage;
    }

    /**
     * Returns the part's description, followed by its spec after a full-width comma when the spec
     * is non-empty. For example, Desc_ "Bolt" with Spec_ "M6" gives "Bolt，M6", and with an empty
     * spec gives just "Bolt".
     */
    private String getPatInfo(String cusPart) throws WorkingException, PartNotFindException {
        ServiceSign svr = StockServices.TAppPartStock.download.callLocal(this,
                DataRow.of("Code_", cusPart));
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }
        DataSet dataOut = svr.dataOut();
        // Exactly one row is required, so both a missing part and duplicate matches raise
        // PartNotFindException.
        if (dataOut.size() != 1) {
            throw new PartNotFindException(String.format("商品料号【%s】不存在，请您确认！", cusPart));
        }
        String desc = dataOut.getString("Desc_");
        String spec = dataOut.getString("Spec_");
        if (!"".equals(spec)) {
            desc += "，" + spec;
        }
        return desc;
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
