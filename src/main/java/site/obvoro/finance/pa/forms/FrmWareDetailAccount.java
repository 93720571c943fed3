/*
 * Shows the fixed-asset detail ledger. A search form takes an asset class and a start and end
 * year-month, and its row is passed whole to the ledger download service. The result is shown as a
 * grid with opening columns for date, voucher number and summary, followed by debit, credit and
 * balance columns for original value, accumulated depreciation and impairment, plus net value, net
 * amount and quantity. On phones the same fields are regrouped in pairs per line. A "msg" value in
 * the per-user buffer is shown once and then cleared.
 */
package site.obvoro.finance.pa.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(module = "pa", name = "固定资产明细账", group = MenuGroupEnum.管理报表)
@Description("查看当前固定资产的明细账")
@Permission("ware.base.manage")
@Component
@Scope("prototype")
public class FrmWareDetailAccount extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("固定资产明细账");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("可以在此查看当前固定资产的明细账，分摊详情可以在资产分摊汇总处查看");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmWareDetailAccount.class.getSimpleName())) {
            DataRow headIn = new DataRow();
            // Start and end both default to the current year-month, so the first view covers a
            // single month.
            headIn.setValue("StartDate", new FastDate().getYearMonth());
            headIn.setValue("EndDate", new FastDate().getYearMonth());

            VuiForm form = new VuiForm(jspPage.getContent());
            form.action("FrmWareDetailAccount");
            form.buffer(buff);
            form.dataRow(headIn);
            form.strict(false);
            form.templateId(FrmWareDetailAccount.class.getSimpleName() + "_execute_search");

            SsrFormStyleDefault style = form.defaultStyle();
            form.addBlock(style.getSubmitButton());
            form.addBlock(style.getString("资产类别", "ClassName_")
                    .toMap(WareClassTool.getClassNameMap(this))).fixed(form);
            // The pattern accepts exactly four digits followed by two, matching the "yyyyMM"
            // placeholder; the same check applies to the end month below.
            form.addBlock(style.getString("起始年月", "StartDate")
                    .dialog(DialogConfig.showYMDialog()).placeholder("yyyyMM").patten("\\d{4}\\d{2}")).display(0);
            form.addBlock(style.getString("结束年月", "EndDate")
                    .dialog(DialogConfig.showYMDialog()).placeholder("yyyyMM").patten("\\d{4}\\d{2}")).display(0);
            form.loadConfig(this);
            form.readAll(getRequest(), "submit");

            ServiceSign svr = FinanceServices.SvrWareInfo.downloadWareDetailAccount.callLocal(this, form.dataRow());
            // Both the service message and the dataset's message are set on failure; the grid is
            // still built below from whatever dataOut holds.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                jspPage.setMessage(svr.dataOut().message());
            }

            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            ItField item1 = new ItField(grid);
            StringField item2 = new StringField(grid, "日期", "DateScope", 8);
            StringField item3 = new StringField(grid, "凭证字号", "AccNo_", 8);
            StringField item4 = new StringField(grid, "摘要", "Remark_", 8);
            DoubleField item5 = new DoubleField(grid, "原值(综合本位币):借方金额", "OriginalDrAmount_", 15);
            DoubleField item6 = new DoubleField(grid, "原值(综合本位币):贷方金额", "OriginalCrAmount_", 15);
            DoubleField item7 = new DoubleField(grid, "原值(综合本位币):余额", "OriginalAmount_", 15);
            DoubleField item8 = new DoubleField(grid, "累计折旧(综合本位币):借方金额", "DeprecationDrAmount_", 15);
            DoubleField item9 = new DoubleField(grid, "累计折旧(综合本位币):贷方金额", "DeprecationCrAmount_", 15);
            DoubleField item10 = new DoubleField(grid, "累计折旧(综合本位币):余额", "DeprecationAmount_", 15);
            DoubleField item11 = new DoubleField(grid, "净值(综合本位币):净值", "EndBalance", 15);
            DoubleField item12 = new DoubleField(grid, "减值准备(综合本位币):借方金额", "ReadyDecDrAmount_", 15);
            DoubleField item13 = new DoubleField(grid, "减值准备(综合本位币):贷方金额", "LenderDrAmount_", 15);
            DoubleField item14 = new DoubleField(grid, "减值准备(综合本位币):余额", "ReadyDrAmount_", 15);
            DoubleField item15 = new DoubleField(grid, "净额(综合本位币)", "EndNet", 15);
            DoubleField item16 = new DoubleField(grid, "数量", "Num", 4);
            // Only phones get explicit lines, which pair related debit, credit and balance fields
            // into small tables and put the summary last. On other clients the grid keeps its
            // default column layout.
            if (getClient().isPhone()) {
                grid.addLine()
                        .addItem(item1, item2);

                grid.addLine()
                        .addItem(item3, item5).setTable(true);

                grid.addLine()
                        .addItem(item6, item7).setTable(true);

                grid.addLine()
                        .addItem(item8, item9).setTable(true);

                grid.addLine()
                        .addItem(item10, item11).setTable(true);

                grid.addLine()
                        .addItem(item12, item13).setTable(true);

                grid.addLine()
                        .addItem(item14, item15).setTable(true);

                grid.addLine()
                        .addItem(item16).setTable(true);

                grid.addLine()
                        .addItem(item4);
            }
            // Shows the buffered message once and clears it so it does not show again on the next
            // load.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg","");
            }
        }
        return jspPage;
    }

    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
