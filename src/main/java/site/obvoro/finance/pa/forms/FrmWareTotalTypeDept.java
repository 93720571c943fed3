/*
 * Shows a monthly summary of asset allocation by category and department, and lets the user
 * rebuild that summary or turn it into accounting vouchers. execute builds a search form, passes
 * its values to the search service, lists the rows in a grid and sums Amount_ for the toolbar. The
 * two footer buttons append the chosen YearMonth to the URL of yearMonthTotal or totalCreateAcc.
 * Each of those runs a service, stores YearMonth and a result message in the per-user buffer, and
 * redirects back, where execute reads the month and shows the message.
 */
package site.obvoro.finance.pa.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UITextBox;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.finance.FinanceTools;
import site.obvoro.common.finance.accounting.config.BusinessModuleImpl;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

@Webform(module = "pa", name = "资产分摊汇总", group = MenuGroupEnum.管理报表)
@Description("根据每个月部门分摊进行汇总，汇总之后抛转会计凭证")
@Permission("ware.base.manage")
@Component
@Scope("prototype")
public class FrmWareTotalTypeDept extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("资产分摊汇总");

        // 菜单
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("根据每个月部门分摊进行汇总，汇总之后抛转会计凭证");

        // Both footer buttons call total(url). It reads the footer text box with id YearMonth and
        // navigates to url with that value as the YearMonth query parameter, so the target method
        // takes the month from the request, not from the search form.
        jspPage.addScriptFunction(html -> {
            html.println("function total(url){");

            html.println("    var ym = $('#YearMonth').val();");

            html.println("    location.href=url + '?YearMonth=' + ym;");
            html.println("}");
        });

        // The buffer key (user form, user code, class simple name) is the same in all three
        // handlers. That is how YearMonth and msg written before a redirect reach execute.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmWareTotalTypeDept.class.getSimpleName())) {
            jspPage.addScriptCode(html -> html.println("clearNearHidden();"));
            String yearMonth = jspPage.getValue(buff, "YearMonth");
            // With no stored month, the default is the previous month. A date in March gives
            // February, and a date in January gives the previous year's December.
            if (Utils.isEmpty(yearMonth)) {
                FastDate curDate = new FastDate();
                yearMonth = curDate.inc(Datetime.DateType.Month, -1).getYearMonth();
            }
            DataRow headIn = new DataRow();
            headIn.setValue("Date", yearMonth);
            // The search starts with a 500-row cap and the default month; readAll below may
            // replace these with values from the request.
            headIn.setValue("MaxRecord_", 500);

            VuiForm form = new VuiForm(jspPage.getContent());
            form.action(FrmWareTotalTypeDept.class.getSimpleName());
            form.buffer(buff);
            form.dataRow(headIn);
            form.strict(false);
            form.templateId(FrmWareTotalTypeDept.class.getSimpleName() + "_execute_search");

            SsrFormStyleDefault style = form.defaultStyle();
            form.addBlock(style.getSubmitButton());
            form.addBlock(new SsrFormStyleExtends()
                    .getCustomSearchButton(
                            style.getString("年月", "Date")
                                    .dialog(DialogConfig.showYMDialog()).placeholder("yyyyMM").patten("\\d{4}\\d{2}"), "MaxRecord_"));
            form.addBlock(style.getCodeName("部门查询", "DeptCode_", "showDepartmentDialog"));

            form.loadConfig(this);
            // After this call, the whole data row (Date, MaxRecord_, DeptCode_) is copied into the
            // service header.
            form.readAll(this.getRequest(), "submit");

            // 服务层
            LocalService svr = new LocalService(this, FinanceServices.SvrWareTotalTypeDept.search.id());
            svr.dataIn().head().copyValues(form.dataRow());
            // On failure the page shows only the service message, with no grid, total or footer.
            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, "年月", "YearMonth_", 4);
            RadioField col2 = new RadioField(grid, "汇总来源", "Source_", 4);
            col2.add("大类汇总");
            StringField col3 = new StringField(grid, "资产类别", "ClassName_", 6);
            StringField col9 = new StringField(grid, "部门", "DeptName_", 4);
            DoubleField col5 = new DoubleField(grid, "金额", "Amount_", 5);
            StringField col8 = new StringField(grid, "折旧费用科目", "DrAccName", 5);
            StringField col6 = new StringField(grid, "累计折旧科目", "CrAccName", 5);
            RadioField col7 = new RadioField(grid, "已转否", "ToAcc_", 3);
            col7.add("未结转", "已结转");
            StringField col10 = new StringField(grid, "凭证单号", "AccNo_", 3);
            // The voucher number links to the voucher edit page, with -1 appended to AccNo_ for
            // tbNo; for example AccNo_ AB001 gives tbNo AB001-1.
            col10.createUrl((record2, url) -> {
                url.setSite("TFrmAccBook.modify");
                url.putParam("tbNo", String.format("%s-1", record2.getString("AccNo_")));
            });

            AbstractGridLine line1 = grid.getLine(1);
            new StringField(line1, "", "blank");
            new StringField(line1, "备注", "Remark_", 12);
            // The remark line has a blank first cell, then Remark_ spanning every master-line
            // column but one, so the two cells together cover the full row width.
            line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

            // On phones the columns are stacked on six short lines instead of one wide row.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col3);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col5).setTable(true);
                grid.addLine().addItem(col8, col9).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col10).setTable(true);
            } else {
                // Before output, a line is hidden when the current record's Remark_ is the empty
                // string.
                grid.setBeforeOutput(line -> {
                    String remark = line.dataSet().getString("Remark_");
                    line.setVisible(!"".equals(remark));
                });
            }

            double totalAmount = 0.0;
            // first() resets the cursor so fetch visits every returned row. The total covers only
            // the rows the search returned, which is at most the row cap.
            dataOut.first();
            while (dataOut.fetch()) {
                totalAmount = totalAmount + dataOut.getDouble("Amount_");
            }

            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption("数据合计");
            new StrongItem(section2).setName("分摊总数").setValue(totalAmount);

            UIFooter footer = jspPage.getFooter();
            new UIText(footer.getOperation()).setText("年月：");
            UITextBox text1 = new UITextBox(footer.getOperation());
            text1.setType("text");
            text1.setId("YearMonth");
            text1.setValue(yearMonth);
            // Clicking the box opens the year-month dialog, which writes into the YearMonth box
            // read by total().
            text1.setOnclick(DialogConfig.getDialog(DialogConfig.showYMDialog(), "YearMonth"));

            footer.addButton("汇总分摊", "javascript:total('FrmWareTotalTypeDept.yearMonthTotal')");
            footer.addButton("生成会计凭证", "javascript:total('FrmWareTotalTypeDept.totalCreateAcc')");

            UISheetUrl section3 = new UISheetUrl(toolbar);
            section3.addUrl().setName("计提本月折旧").setSite("FrmWareShareTotal.shareProcess");

            // A message left by yearMonthTotal or totalCreateAcc is shown once and then cleared,
            // so reloading the page does not repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    public IPage yearMonthTotal() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmWareTotalTypeDept.class.getSimpleName())) {
            // The month comes from the query string built by total(). It is stored so that execute
            // shows the same month after the redirect.
            String yearMonth = getRequest().getParameter("YearMonth");
            buff.setValue("YearMonth", yearMonth);
            LocalService svr = new LocalService(this, FinanceServices.SvrWareTotalTypeDept.yearMonthTotal.id());
            if (!svr.exec("YearMonth", yearMonth)) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", "分摊汇总成功");
            }
        }

        return new RedirectPage(this, FrmWareTotalTypeDept.class.getSimpleName());
    }

    public IPage totalCreateAcc() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmWareTotalTypeDept.class.getSimpleName())) {
            // Vouchers are only generated when the PA module is enabled; otherwise only the
            // message is stored and the user is sent to FrmWareCardManage.
            boolean pa = FinanceTools.isEnable(this, BusinessModuleImpl.PA);
            if (!pa) {
                buff.setValue("msg", "资产模组还未开启与总账连接，请先去系统参数设置！");
                return new RedirectPage(this, "FrmWareCardManage");
            }
            String yearMonth = getRequest().getParameter("YearMonth");
            buff.setValue("YearMonth", yearMonth);
            LocalService svr = new LocalService(this, FinanceServices.SvrWareTotalTypeDept.wareToAccBook.id());
            if (!svr.exec("YearMonth", yearMonth)) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", "生成会计凭证成功");
            }
        }
        return new RedirectPage(this, FrmWareTotalTypeDept.class.getSimpleName());
    }

    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
