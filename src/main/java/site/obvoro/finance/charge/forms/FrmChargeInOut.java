/*
 * Builds a query page for goods movement records (stock-in, issue, scrap and return documents)
 * filtered by date and other conditions. The search form takes default values, is bound to a
 * per-user memory buffer for this form, and reads the request before its data row is sent to the
 * local SvrChargeInOut search service. Phones get the rows as stacked blocks with most conditions
 * hidden by default, while other clients get a grid with a second remark line per record. The same
 * result set is then walked again to put count and amount totals per document type on the
 * right-hand toolbar.
 */
package site.obvoro.finance.charge.forms;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIUrl;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;

@LastModified(name = "王小明", date = "2023-10-17")
@Webform(module = "FrmChargeManage", name = "物品进出查询", group = MenuGroupEnum.管理报表)
@Description("查询物品进库、领用、报废、还库明细")
@Permission("acc.report.office")
@Component
@Scope("prototype")
public class FrmChargeInOut extends CustomForm {

    /**
     * Returns the page early, with only the service message, when the search fails; otherwise it
     * returns it with the result view and the totals.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar right = jspPage.getToolBar();
        UISheetHelp section = new UISheetHelp(right);
        section.addLine("查询物品进库、领用、报废、还库明细");

        // The buffer is opened in try-with-resources, so it is closed when execute leaves,
        // including the early return on a failed search.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmChargeInOut")) {
            jspPage.addScriptCode(html -> {
                html.println("clearNearHidden();");
            });

            // 显示条件选择抬头
            DataRow current = new DataRow();
            // Defaults span from the first day of the current month to today and cap the result at
            // 500 rows; readAll below can overwrite them from the request.
            current.setValue("TBDate_From", new FastDate().toMonthBof());
            current.setValue("TBDate_To", new FastDate());
            current.setValue("MaxRecord_", 500);
            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("FrmChargeInOut");
            search.dataRow(current);
            search.buffer(buff);
            // 根据 client 环境计算哪些条件需要隐藏
            int display;
            // On a phone the optional conditions start hidden and the template id becomes
            // "FrmChargeInOut_execute_phone"; elsewhere they use the selectable display and the id
            // is "FrmChargeInOut_execute".
            if (getClient().isPhone()) {
                display = ViewDisplay.默认隐藏.ordinal();
                search.templateId(FrmChargeInOut.class.getSimpleName() + "_execute_phone");
            } else {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(FrmChargeInOut.class.getSimpleName() + "_execute");
            }
            search.strict(false);
            var style = search.defaultStyle();
            search.addBlock(style.getSearchTextButton()
                    .field("SearchText_").maxRecord("MaxRecord_").autofocus(true));
            // The date range is required and fixed, so it is not given the display mode that the
            // optional conditions below receive.
            search.addBlock(style.getDateRange("日期", "TBDate_From", "TBDate_To")
                            .placeholder("yyyy-MM-dd").required(true))
                    .fixed(search);
            search.addBlock(style.getCodeName("部门查询", "DeptCode_", "showDepartmentDialog"))
                    .display(display);
            search.addBlock(style.getCodeName("保管人员", "HCode_", "showWorker"))
                    .display(display);
            // The empty key stands for all types; "AT" is a literal here, while the other keys
            // come from TBType names.
            search.addBlock(style.getString("单据类别", "TB_")
                            .toMap("", "所有类别")
                            .toMap(TBType.AU.name(), "AU.进库单")
                            .toMap(TBType.BU.name(), "BU.领用单")
                            .toMap("AT", "AT.还库单")
                            .toMap(TBType.BL.name(), "BL.报废单"))
                    .display(display);
            search.addBlock(style.getString("仓别", "CWCode_").dialog(DialogConfig.showPartStockDialog()))
                    .display(display);
            search.loadConfig(this);
            // The service below gets search.dataRow() after this call, so submitted conditions
            // reach the query rather than only the defaults.
            search.readAll(getRequest(), "submit");

            // 执行查询
            ServiceSign svr = FinanceServices.SvrChargeInOut.search.callLocal(this, search.dataRow());
            // On failure no grid, blocks or totals are built.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // 产生表格
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                var chunkStyle = chunk.defaultStyle();
                var chunkStyle2 = new SsrChunkStyleCommon();

                var block2 = new VuiBlock310101(chunk);
                block2.slot0(chunkStyle.getIt());
                // The cell text is the ware name and spec joined by a comma and escaped, linked to
                // the use history of that ware code; the lambda reads the row from dataOut itself.
                block2.slot1(chunkStyle2.getCustomString("", "Desc_", () -> {
                    var url = new UIUrl().setText(
                            escapeHtml(dataOut.getString("WareName_") + "," + dataOut.getString("WareSpec_")));
                    url.setSite("FrmChargeInfo.useHistory").putParam("wareCode", dataOut.getString("WareCode_"));
                    return url.toString();
                }));

                var block21 = new VuiBlock1101(chunk);
                // For TB "AU", TBNo "X1" and It 3 the text is "X1-3", linked to
                // FrmChargeTranAU.modify with tbNo as a parameter.
                block21.slot0(chunkStyle2.getCustomRowString("单据编号", "TBNo_", () -> {
                    var tb = dataOut.getString("TB_");
                    var tbNo = dataOut.getString("TBNo_");
                    var url = new UIUrl().setText(escapeHtml(tbNo) + "-" + dataOut.getInt("It_"));
                    url.setSite(String.format("FrmChargeTran%s.modify", tb)).putParam("tbNo", tbNo);
                    return url.toString();
                }));

                var block3 = new VuiBlock3201(chunk);
                block3.slot0(chunkStyle.getString2("日期", "TBDate_"));
                block3.slot1(chunkStyle.getString2("单位", "Unit_"));
                block3.slot2(chunkStyle.getString2("部门", "DeptName_"));

                var block4 = new VuiBlock3201(chunk);
                block4.slot0(chunkStyle.getString2("类型", "TypeName"));
                block4.slot1(chunkStyle.getString2("数量", "Num_"));
                block4.slot2(chunkStyle.getString2("金额", "Amount_"));

                var block5 = new VuiBlock2201(chunk);
                block5.slot0(chunkStyle.getString2("仓别", "CWCode_"));
                block5.slot1(chunkStyle.getString2("保管人员", "HName_"));
                // The ratio 1 to 2 gives the keeper name twice the width of the warehouse.
                block5.ratio(1, 2);
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                var col1 = new StringField(grid, "单据编号", "TBNo_", 6);
                col1.createText((ds, html) -> {
                    var tb = ds.getString("TB_");
                    var tbNo = ds.getString("TBNo_");
                    // The link is written by hand: tbNo is URL-encoded and then HTML-escaped for
                    // the href, and the visible text is the escaped number, a dash and the It
                    // value.
                    html.println("<a href=\"FrmChargeTran%s.modify?tbNo=%s\">%s-%s</a>", escapeHtml(tb),
                            escapeHtml(URLEncoder.encode(tbNo, StandardCharsets.UTF_8)), escapeHtml(tbNo),
                            ds.getInt("It_"));
                });
                new DateField(grid, "日期", "TBDate_");
                new StringField(grid, "保管人员", "HName_", 3);
                var col3 = new StringField(grid, "名称", "Desc_", 8);
                // The description links to the ware's use history in a new window via the "_blank"
                // target.
                col3.setShortName("").createText((ds, html) -> {
                    html.println(escapeHtml(ds.getString("WareName_") + "," + ds.getString("WareSpec_")));
                }).createUrl((ds, url) -> {
                    url.setSite("FrmChargeInfo.useHistory");
                    url.putParam("wareCode", ds.getString("WareCode_"));
                    url.setTarget("_blank");
                });
                var col4 = new StringField(grid, "单位", "Unit_", 3);
                col4.setAlign("center");
                new StringField(grid, "仓别", "CWCode_", 4);
                new StringField(grid, "部门", "DeptName_", 5);
                new StringField(grid, "类型", "TypeName", 3);
                new DoubleField(grid, "数量", "Num_", 3);
                new DoubleField(grid, "金额", "Amount_", 3);

                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "blank");
                new StringField(line1, "备注", "Remark_", 12);
                // The remark spans all master columns except one; with the eleven fields created
                // above on the master line, the span is 10, so the blank cell plus the remark line
                // up with the row above.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                // The remark row is shown only when Remark_ is not an empty string.
                grid.setBeforeOutput(line -> {
                    DataSet ds = line.dataSet();
                    String remark = ds.getString("Remark_");
                    line.setVisible(!"".equals(remark));
                });
            }

            // 合计栏目
            double inNum = 0;
            double inAmount = 0;
            double outNum = 0;
            double outAmount = 0;
            double scrapNum = 0;
            double scrapAmount = 0;
            double retNum = 0;
            double retAmount = 0;
            // The cursor is moved back to the start so the totals loop covers every row of
            // dataOut, whatever position earlier code left it at.
            dataOut.first();
            while (dataOut.fetch()) {
                // Each row adds its Num_ and Amount_ to exactly one pair of totals, chosen by TB_.
                if (TBType.AU.name().equals(dataOut.getString("TB_"))) {
                    inNum += dataOut.getDouble("Num_");
                    inAmount += dataOut.getDouble("Amount_");
                } else if (TBType.BU.name().equals(dataOut.getString("TB_"))) {
                    outNum += dataOut.getDouble("Num_");
                    outAmount += dataOut.getDouble("Amount_");
                } else if (TBType.BL.name().equals(dataOut.getString("TB_"))) {
                    scrapNum += dataOut.getDouble("Num_");
                    scrapAmount += dataOut.getDouble("Amount_");
                } else {
                    retNum += dataOut.getDouble("Num_");
                    retAmount += dataOut.getDouble("Amount_");
                }
            }
            // The totals section goes on the same toolbar as the help text, below it.
            UISheetLine section2 = new UISheetLine(right);
            section2.setCaption("数据合计");
            new StrongItem(section2).setName("进库数量").setValue(inNum);
            new StrongItem(section2).setName("进库金额").setValue(inAmount);
            new StrongItem(section2).setName("出库数量").setValue(outNum);
            new StrongItem(section2).setName("出库金额").setValue(outAmount);
            new StrongItem(section2).setName("报废数量").setValue(scrapNum);
            new StrongItem(section2).setName("报废金额").setValue(scrapAmount);
            new StrongItem(section2).setName("还库数量").setValue(retNum);
            new StrongItem(section2).setName("还库金额").setValue(retAmount);
        }
        return jspPage;
    }

    @Override
    public String _call(String funcId) throws Exception {
        // No functions of its own; each call goes to the parent's default handling.
        return super.callDefault(funcId);
    }

    /**
     * Escapes text for HTML output, returning an empty string for null. "&" is replaced first so
     * the entities produced by the later replacements are not escaped again; for example "a<b"
     * becomes "a&lt;b", not "a&amp;lt;b".
     */
    private static String escapeHtml(String value) {
        if (value == null)
            return "";
        return value.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }
}
