/*
 * Builds the yearly receivables report on top of FrmYearReport, which calls these hooks to pick
 * the CR record type, the search service, the extra search filters and the customer column.
 * afterAttach then adds a second grid line with a collection column for each month and a
 * collection total. It places each month's collection column right after that month's amount
 * column in colList. It also sums the collections over all result rows into a "收款汇总" toolbar
 * section.
 */
package site.obvoro.finance.cp.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.FrmYearReport;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.crm.ui.CusField;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(module = "FrmARManage", name = "应收年报统计", group = MenuGroupEnum.管理报表)
@Permission("acc.ar.manage")
@Component
@Scope("prototype")
@LastModified(main = "王五", name = "赵六", date = "2024-03-27")
public class FrmCRYearReport extends FrmYearReport {

    protected TBType getTB() {
        return TBType.CR;
    }

    @Override
    protected String dataSuffix() {
        return "金额";
    }

    @Override
    protected void initSearchForm(VuiForm search, DataRow headIn, SsrFormStyleDefault style, int display) {
        // These filters are added on top of the base search form and follow the base display
        // setting.
        search.addBlock(style.getCodeName("客户简称", "Code_", DialogConfig.showCusDialog())
                .readonly(true)).display(display);
        search.addBlock(style.getCodeName("业务人员", "SalesCode_", DialogConfig.showUserDialog())
                .readonly(true)).display(display);
        search.addBlock(style.getString("地区搜索", "searchArea").dialog("showAreaDialog")
                .readonly(true)).display(display);
        search.addBlock(style.getString("客户类别", "CusType_").dialog("showCusTypeDialog")
                .readonly(true)).display(display);
    }

    @Override
    protected List<AbstractField> tbCusField(DataGrid grid, DataSet dataOut) {
        // Only the customer column is returned to the base class. The type column is still built
        // on the grid and prints 应收 in every row.
        CusField col = new CusField(grid, "客户简称", "obj_code_", "obj_name_");
        DoubleField typeCol = new DoubleField(grid, "类型", "", 4);
        typeCol.setAlign("center").createText((record, html) -> html.print("应收"));
        return List.of(col);
    }

    @Override
    protected void initHelp(UISheetHelp section) {
        /* NO CODE */
    }

    @Override
    protected void footerButton(UIFooter footer) {
        /* NO CODE */
    }

    @Override
    protected ServiceSign searchSign() {
        return TradeServices.SvrYearReport.searchFinance;
    }

    @Override
    protected void afterAttach(UICustomPage page, DataGrid grid, List<AbstractField> colList, DataRow headIn, DataSet dataOut) throws DataValidateException {
        AbstractGridLine line1 = grid.getLine(1);
        // The three leading cells of the second line hold a blank, "/" and "收款" ahead of the
        // monthly collection cells.
        new StringField(line1, "", "blank");
        new StringField(line1, "", "blank").createText((record, html) -> html.print("/"));
        new StringField(line1, "", "blank").createText((record, html) -> html.print("收款")).setAlign("center");
        int index = colList.stream().map(item -> item.getField()).toList().indexOf("num1_");
        Map<String, Double> map = new LinkedHashMap<>();
        // 每月收款列依次插在对应月份列之后
        for (int i = 1; i <= 12; i++) {
            index++;
            DoubleField col = new DoubleField(line1, "", String.format("back_num%d_", i), 4);
            colList.add(index++, col.setShortName(i + "月收款"));
            // The LinkedHashMap keeps insertion order, so the summary lists months 1 to 12 first
            // and the total last.
            map.put(i + "月收款", 0.0D);
        }
        map.put("总收款", 0.0);
        // With the example above, total_back_num_ goes in at 30, after whatever column followed
        // num12_ and now sits at 29.
        colList.add(index + 1, new DoubleField(line1, "", "total_back_num_", 4).setShortName("总收款"));

        // 累计获取收款总额
        dataOut.first();
        while (dataOut.fetch()) {
            for (int i = 1; i <= 12; i++) {
                map.put(i + "月收款", map.get(i + "月收款") + dataOut.getDouble(String.format("back_num%d_", i)));
            }
            map.put("总收款", map.get("总收款") + dataOut.getDouble("total_back_num_"));
        }

        // 收款汇总
        UIToolbar toolBar = page.getToolBar();
        UISheetLine section = new UISheetLine(toolBar);
        section.setCaption("收款汇总");
        // One bold item per map entry, giving thirteen items: the twelve monthly sums and the
        // overall collection total.
        map.forEach((k, v) -> {
            new StrongItem(section).setName(k).setValue(v);
        });
    }

    @Override
    public String _call(String funcId) throws Exception {
        // Hands the function id to the base class's default dispatch.
        return super.callDefault(funcId);
    }
}
