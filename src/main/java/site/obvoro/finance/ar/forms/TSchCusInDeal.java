/*
 * Builds a page that compares, part by part, what this company sold to a linked customer with what
 * that customer recorded as received, and two drill-down pages, one for each side. execute fills a
 * search form with a date range and a customer code, backed by a per-user memory buffer. It calls
 * the totals service with Type_ 1 and lists each part's sold, received and difference quantities:
 * as card chunks on phones, as a grid elsewhere. The sold and received numbers link to
 * getSupOutDetail and getCusInDetail with the part codes as URL parameters. Those methods open the
 * same buffer name, so the criteria kept by the search reach their detail service calls. Every
 * page ends with SumRecord totals shown in the toolbar.
 */
package site.obvoro.finance.ar.forms;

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
 * Spring prototype scope gives each lookup a new form instance, and the page needs the
 * acc.ar.manage permission.
 */
@Webform(module = "FrmARManage", name = "与下游进货对账", group = MenuGroupEnum.选购菜单)
@Permission("acc.ar.manage")
@Component
@Scope("prototype")
public class TSchCusInDeal extends CustomForm {

    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("请先选择已经建立互联关系的客户，在进行对账查询！");

        // 缓存
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchSupOutDeal")) {
            // The buffer name "TSchSupOutDeal" is also used by both detail methods, so whatever
            // the search keeps in it is read back there.
            jspPage.addScriptCode(html -> {
                html.println("clearNearHidden();");
                html.println("trPosition();");
            });

            //模板
            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            // The defaults span the current month, from its first to its last day; a run on any
            // day of a 30-day month gets the 1st to the 30th.
            dataIn.setValue("TBDate_From", new Datetime().toMonthBof().getDate());
            dataIn.setValue("TBDate_To", new Datetime().toMonthEof().getDate());
            search.buffer(buff).dataRow(dataIn).strict(false);
            // The form posts back to this same form; the phone template id is set first and is
            // replaced by the "_pc" id on every other client.
            search.action("TSchCusInDeal").templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone())
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            SsrFormStyleDefault formStyle = search.defaultStyle();

            // The date range only accepts text of the shape yyyy-MM-dd, such as 2020-01-31, and
            // sits in the block that carries the search button.
            search.addBlock(new SsrFormStyleExtends()
                    .getCustomSearchButton(formStyle.getDateRange("日期范围", "TBDate_From", "TBDate_To").placeholder("yyyy-MM-dd")
                            .patten("\\d{4}-\\d{2}-\\d{2}")));
            search.addBlock(formStyle
                    .getCodeName("客户简称", "CusCode_", DialogConfig.showCusDialog())).display(0);
            search.loadConfig(this);
            // After readAll, search.dataRow() holds the criteria copied into the service request
            // below.
            search.readAll(this.getRequest(),"submit");

            // 提取数据
            DataRow headIn = new DataRow();
            // The totals request is every search field plus Type_ 1, the same Type_ value both
            // detail methods send.
            headIn.copyValues(search.dataRow());
            headIn.setValue("Type_", 1);
            ServiceSign svr = FinanceServices.TAppSupCusOutInDeal.getSupCusOutInTotal.callLocal(this, headIn);
            // On a failed call the page shows only the service message, with no list and no
            // totals.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // 输出并显示当前数据的小计
            if (getClient().isPhone()) {
                // 模板
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut).strict(false);
                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();

                VuiBlock2101 block1 = new VuiBlock2101(chunk);
                block1.slot0(blockStyle.getIt());
                // Shows the description and spec of PartCode_ without a caption, the phone
                // counterpart of the grid's DescSpecField column.
                block1.slot1(new SsrChunkStyleCommon().getDescSpecField(dataOut, "PartCode_").hideTitle());

                VuiBlock2101 block11 = new VuiBlock2101(chunk);
                // The phone link lambdas read dataOut's current record and take no row argument,
                // so each URL uses whichever row is current when the lambda runs.
                block11.slot0(blockStyle.getRowNumber("上游销货", "OutNum_").url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TSchCusInDeal.getSupOutDetail");
                    url.putParam("partCode", dataOut.getString("PartCode_"));
                    return url.getUrl();
                }));
                block11.slot1(blockStyle.getRowNumber("下游进货", "InNum_").url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TSchCusInDeal.getCusInDetail");
                    url.putParam("partCode", dataOut.getString("PartCode_"));
                    // getCusInDetail needs both our part code and the customer's part code, and it
                    // stops with a message if either one is empty.
                    url.putParam("cusPart", dataOut.getString("CusPart_"));
                    return url.getUrl();
                }));
                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                block2.slot0(blockStyle.getRowNumber("差异数量", "DiffNum_"));
                block2.slot1(blockStyle.getRowString2("单位 ", "Unit_"));

            } else {
                // On non-phone clients, dataOut is shown as a grid with the same quantities and
                // the same two drill-down links.
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                DescSpecField col1 = new DescSpecField(grid, "品名规格", "PartCode_");
                col1.setShortName("");
                new StringField(grid, "单位 ", "Unit_", 3);
                DoubleField col3 = new DoubleField(grid, "上游销货", "OutNum_", 4);
                // Unlike the phone links, these callbacks receive the row being rendered as record
                // and build the URL from it.
                col3.createUrl((record, url) -> {
                    url.setSite("TSchCusInDeal.getSupOutDetail");
                    url.putParam("partCode", record.getString("PartCode_"));
                });
                DoubleField col4 = new DoubleField(grid, "下游进货", "InNum_", 4);
                col4.createUrl((record, url) -> {
                    url.setSite("TSchCusInDeal.getCusInDetail");
                    url.putParam("partCode", record.getString("PartCode_"));
                    url.putParam("cusPart", record.getString("CusPart_"));

                });
                new DoubleField(grid, "差异数量", "DiffNum_", 4);
            }

            //小计
            dataOut.first();
            // dataOut.first() resets the cursor before SumRecord adds up the three quantity
            // columns over the rows; DiffNum_ values of 2 and -3 total -1.
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("OutNum_", "InNum_", "DiffNum_");
            sum.run();

            // 数据合计
            UISheetLine section2 = new UISheetLine(toolbar);
            // The totals go into the toolbar section rather than into the list itself.
            section2.setCaption("数据合计");
            new StrongItem(section2).setName("上游销货").setValue(sum.getDouble("OutNum_"));
            new StrongItem(section2).setName("下游进货").setValue(sum.getDouble("InNum_"));
            new StrongItem(section2).setName("差异数量").setValue(sum.getDouble("DiffNum_"));
        }
        return jspPage;

    }

    /**
     * Lists the document lines behind one part's sold quantity. partCode is read with
     * jspPage.getValue from the shared buffer, and an empty value ends the page with a message.
     * The request holds Type_ 1 and PartCode_, then every field stored in the buffer, which is how
     * the date range and customer chosen in execute narrow the lines.
     */
    public IPage getSupOutDetail() throws WorkingException, PartNotFindException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("上游销货明细");
        // 缓存
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchSupOutDeal")) {
            jspPage.addScriptCode(html -> {
                html.println("clearNearHidden();");
                html.println("trPosition();");
            });
            String partCode = jspPage.getValue(buff, "partCode");
            if ("".equals(partCode)) {
                jspPage.setMessage("上游商品编号不允许为空！");
                return jspPage;
            }

            // 提取数据
            DataRow headIn = new DataRow();
            headIn.setValue("Type_", 1);
            headIn.setValue("PartCode_", partCode);
            // setValue writes each buffer field into headIn after Type_ and PartCode_ are set.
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
            // 输出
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
            // On phones the ten columns are regrouped into six lines of at most two cells each,
            // every line after the first set as a table.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8, col9).setTable(true);
                grid.addLine().addItem(col10).setTable(true);
            }
            //小计
            dataOut.first();
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("Num_", "OriAmount_");
            sum.run();

            UIToolbar toolbar = jspPage.getToolBar(this);

            UISheetHelp section1 = new UISheetHelp(toolbar);
            // getPatInfo throws if the part lookup fails or does not return exactly one row, so an
            // unknown partCode ends this page with an exception instead of a message.
            section1.addLine("品名规格：" + getPatInfo(partCode));

            // 合计金额
            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption("数据合计");
            new StrongItem(section2).setName("数量").setValue(sum.getDouble("Num_"));
            new StrongItem(section2).setName("金额").setValue(sum.getDouble("OriAmount_"));
        }
        return jspPage;
    }

    /**
     * Follows the same steps as getSupOutDetail for the customer's received lines. It requires
     * both partCode and cusPart and sends cusPart to the service as PartCode_.
     */
    public IPage getCusInDetail() throws WorkingException, PartNotFindException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("下游进货明细");
        // 缓存
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchSupOutDeal")) {
            jspPage.addScriptCode(html -> {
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

            // 提取数据
            DataRow headIn = new DataRow();
            headIn.setValue("Type_", 1);
            // Here PartCode_ carries the customer's own part code; partCode only feeds the
            // description line added further down.
            headIn.setValue("PartCode_", cusPart);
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
            // 输出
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
            //小计
            dataOut.first();
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("Num_", "OriAmount_");
            sum.run();

            UIToolbar toolbar = jspPage.getToolBar(this);

            UISheetHelp section1 = new UISheetHelp(toolbar);
            // The heading describes our part code, not the customer's code used in the query.
            section1.addLine("品名规格：" + getPatInfo(partCode));

            // 合计金额
            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption("数据合计");
            new StrongItem(section2).setName("数量").setValue(sum.getDouble("Num_"));
            new StrongItem(section2).setName("金额").setValue(sum.getDouble("OriAmount_"));
        }
        return jspPage;
    }

    /**
     * Looks up one part by Code_ and returns its description, followed by a full-width comma and
     * the spec when the spec is not empty. Desc_ "Bolt" with Spec_ "M8" gives "Bolt，M8", and with
     * an empty Spec_ just "Bolt". A failed call becomes a WorkingException; zero rows or several
     * rows become a PartNotFindException naming the code.
     */
    private String getPatInfo(String partCode) throws WorkingException, PartNotFindException {
        ServiceSign svr = StockServices.TAppPartStock.download.callLocal(this, DataRow.of("Code_", partCode));
        if (svr.isFail())
            throw new WorkingException(svr.message());
        DataSet dataOut = svr.dataOut();

        if (dataOut.size() != 1) {
            throw new PartNotFindException(String.format("商品料号【%s】不存在，请您确认！", partCode));
        }
        //拼接品名 规格
        String desc = dataOut.getString("Desc_");
        String spec = dataOut.getString("Spec_");
        if (!"".equals(spec)) {
            desc += "，" + spec;
        }
        return desc;
    }

    /**
     * Every function code goes to callDefault; this class does no dispatch of its own.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
