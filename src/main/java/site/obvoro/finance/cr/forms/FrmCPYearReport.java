/*
 * Yearly payables report, built on the FrmYearReport hooks. It chooses the CP ticket type, the 金额
 * suffix and the finance search service, and adds two search pickers for the counterparty and
 * staff member. After the grid is attached, it inserts a monthly 付款 column beside each monthly
 * amount column on the grid's second line. It also totals the monthly and overall payments over
 * every record into a toolbar summary.
 */
package site.obvoro.finance.cr.forms;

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

/**
 * 应付年报
 */
@Webform(module = "FrmAPManage", name = "应付年报统计", group = MenuGroupEnum.管理报表)
@Permission("acc.ar.manage")
@Component
@Scope("prototype")
@LastModified(main = "王五", name = "赵六", date = "2024-03-27")
public class FrmCPYearReport extends FrmYearReport {

    @Override
    protected TBType getTB() {
        return TBType.CP;
    }

    @Override
    protected String dataSuffix() {
        return "金额";
    }

    @Override
    protected void initSearchForm(VuiForm search, DataRow headIn, SsrFormStyleDefault style, int display) {
        search.addBlock(style.getCodeName("厂商简称", "Code_", new String[]{DialogConfig.showCusDialog()}).readonly(true))
                .display(display);
        search.addBlock(style.getCodeName("业务人员", "SalesCode_", new String[] { DialogConfig.showUserDialog()}).readonly(true))
                .display(display);
    }

    @Override
    protected List<AbstractField> tbCusField(DataGrid grid, DataSet dataOut) {
        // Only the CusField goes into the returned list. The 类型 column is created on the grid and
        // prints the fixed text 应付 on every row, but it is not part of colList.
        CusField col = new CusField(grid, "厂商简称", "obj_code_", "obj_name_");
        DoubleField typeCol = new DoubleField(grid, "类型", "", 4);
        typeCol.setAlign("center")
                .createText((record, html) -> html.print("应付"));
        return List.of(col);
    }

    @Override
    protected void initHelp(UISheetHelp section) {
        // 不显示帮助信息
    }

    @Override
    protected void footerButton(UIFooter footer) {
        // 不添加底部按钮
    }

    @Override
    protected ServiceSign searchSign() {
        return TradeServices.SvrYearReport.searchFinance;
    }

    @Override
    protected void afterAttach(UICustomPage page, DataGrid grid, List<AbstractField> colList, DataRow headIn, DataSet dataOut) throws DataValidateException {
        AbstractGridLine line = grid.getLine(1);
        new StringField(line, "", "blank");
        new StringField(line, "", "blank")
                .createText((record, html) -> html.print("/"));
        new StringField(line, "", "blank")
                .createText((record, html) -> html.print("付款"))
                .setAlign("center");
        // Each pass steps past one existing column and then inserts a payment column after it. If
        // num1_ sits at position 5, back_num1_ goes to 6, back_num2_ to 8, and so on, giving
        // num1_, back_num1_, num2_, back_num2_… as long as the monthly columns are consecutive. If
        // num1_ is absent, index starts at -1 and the pairs begin at the front.
        int index = colList.stream().map(item -> item.getField()).toList().indexOf("num1_");
        // A LinkedHashMap keeps insertion order, so the toolbar lists months 1 to 12 and then 总付款.
        Map<String, Double> map = new LinkedHashMap<>();
        for (int i = 1; i <= 12; i++) {
            index++;
            DoubleField col = new DoubleField(line, "", String.format("back_num%d_", i), 4);
            colList.add(index++, col.setShortName(i + "月付款"));
            map.put(i + "月付款", 0D);
        }
        map.put("总付款", 0D);
        // After the loop, index is 24 past num1_. Adding at index + 1 places total_back_num_ after
        // the column that follows the last month pair.
        colList.add(index + 1, new DoubleField(line, "", "total_back_num_", 4).setShortName("总付款"));
        // first() rewinds the cursor so fetch() visits every record from the start. Each month key
        // accumulates its back_numN_ value, and the total key accumulates total_back_num_.
        dataOut.first();
        while (dataOut.fetch()) {
            for (int i = 1; i <= 12; i++) {
                map.put(i + "月付款", map.get(i + "月付款") + dataOut.getDouble(String.format("back_num%d_", i)));
            }
            map.put("总付款", map.get("总付款") + dataOut.getDouble("total_back_num_"));
        }
        // 在工具栏中显示付款汇总
        UIToolbar toolBar = page.getToolBar();
        UISheetLine section = new UISheetLine(toolBar);
        section.setCaption("付款汇总");
        map.forEach((k, v) -> new StrongItem(section).setName(k).setValue(v));
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
