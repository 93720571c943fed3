/*
 * Compares, for one month, each customer's receivables balances with the general ledger and
 * estimated-account balances, and lists per-document amounts for one customer. execute builds a
 * search form whose values are kept in a per-user memory buffer. It passes the month and the
 * differences flag to a local finance service and shows the result as a grid. Each row of that
 * grid links to detail with the customer code. detail opens the buffer under the same key, reads
 * the month and customer code through it, then calls the detail service and shows per-document
 * amounts, so it depends on execute having stored the month first.
 */
package site.obvoro.finance.accounting.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.corp.EstimatedAccParameter;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.crm.ui.CusField;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;

@LastModified(name = "王明", date = "2023-10-09")
@Webform(module = "FrmARManage", group = MenuGroupEnum.管理报表, name = "应收账与总账比较")
@Permission("acc.ar.manage")
@Component
@Scope("prototype")
public class TWebAccDiffAR extends CustomForm {

    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("应收分类账与总账比较");

        UISheetUrl section2 = new UISheetUrl(toolbar);
        // The options page is addressed by the simple class name of the estimated-account
        // parameter, so renaming that class changes where this link leads.
        section2.addUrl().setSite(String.format("TFrmVineOptions.modify?code=%s",
                        EstimatedAccParameter.class.getSimpleName())).setName("暂估科目设置");

        // The key is the user code plus the form name, giving each user a separate remembered
        // search that detail reopens; try-with-resources closes the buffer when the page is done.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{this.getUserCode(), "TWebAccDiffAR"})) {
            // search
            UIFormHorizontal search = jspPage.createSearch(buff);
            // Submitting posts back to this same form, so execute runs again with the new values.
            search.setAction("TWebAccDiffAR");
            StringField fdYM = new StringField(search, "统计年月", "YM_");
            fdYM.setRequired(true);
            fdYM.setPlaceholder("yyyyMM");
            // Six digits with no separator, year then month; a value written with a dash fails the
            // pattern.
            fdYM.setPattern("\\d{4}\\d{2}");
            fdYM.setDialog(DialogConfig.showYMDialog());
            fdYM.setAutofocus(true);
            // The current year-month is set before readAll, so it is the starting value when
            // nothing else is read in.
            search.current().setValue(fdYM.getField(), new Datetime().getYearMonth());
            BooleanField fdDiff = new BooleanField(search, "仅显示有差异的数据", "Diff_");
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();

            // Storing the month when the buffer has none lets detail find YM_ later.
            if (Utils.isEmpty(jspPage.getValue(buff, "YM_"))) {
                buff.setValue("YM_", fdYM.getString());
            }

            // 服务检查
            ServiceSign svr = FinanceServices.TAppARAccDiffCheck.ARAccDiffCheck.callLocal(this, DataRow.of(
                    "YM_", fdYM.getString(),
                    "Diff_", fdDiff.getBoolean()));
            // The service receives a new row holding only YM_ and Diff_, taken from the two
            // fields; on failure only its message is shown and no grid is built.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            // 获取结果
            DataSet dataOut = svr.dataOut();

            // 创建表头
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            // Row-number column.
            ItField it = new ItField(grid);

            // Customer column filled from each row's CusCode_ and CusName_, with an empty short
            // name.
            CusField col1 = new CusField(grid, "客户名称 ", "CusCode_", "CusName_");
            col1.setShortName("");

            DoubleField col2 = new DoubleField(grid, "应收期初 ", "ARInitAmount_");
            DoubleField col3 = new DoubleField(grid, "总帐期初 ", "AccInitAmount_");
            DoubleField col4 = new DoubleField(grid, "暂估期初", "EAccInitAmount_");
            // The difference columns are shown as the service returns them; nothing is
            // recalculated on this page.
            DoubleField col5 = new DoubleField(grid, "期初差异 ", "DiffInitAmount_");
            DoubleField col6 = new DoubleField(grid, "应收期末 ", "AREndAmount_");
            DoubleField col7 = new DoubleField(grid, "总帐期末 ", "AccEndAmount_");
            DoubleField col8 = new DoubleField(grid, "暂估期末", "EAccEndAmount_");
            DoubleField col9 = new DoubleField(grid, "期末差异 ", "DiffEndAmount_");

            OperaField opera = new OperaField(grid);
            opera.setValue("明细");
            opera.setShortName("");
            // Each row links to detail and passes that row's CusCode_ as cusCode, which detail
            // reads back.
            opera.createUrl((record, url) -> {
                url.setSite("TWebAccDiffAR.detail");
                url.putParam("cusCode", record.getString("CusCode_"));
            });

            // Only phone clients get this explicit layout: row number, customer and link share the
            // first line, and each amount gets its own table-form line.
            if (super.getClient().isPhone()) {
                grid.addLine().addItem(it, col1, opera);
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col3).setTable(true);
                grid.addLine().addItem(col4).setTable(true);
                grid.addLine().addItem(col5).setTable(true);
                grid.addLine().addItem(col6).setTable(true);
                grid.addLine().addItem(col7).setTable(true);
                grid.addLine().addItem(col8).setTable(true);
                grid.addLine().addItem(col9).setTable(true);
            }
        }
        return jspPage;
    }

    public IPage detail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("应收分类账明细对比");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("应收分类账明细对比");

        // search
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{this.getUserCode(), TWebAccDiffAR.class.getSimpleName()})) {
            // The key uses the simple class name, which equals the literal used in execute, so
            // both methods share the same remembered values.
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TWebAccDiffAR.detail");
            // The differences flag is the only form field here; month and customer come from
            // getValue with the buffer.
            BooleanField fdDiff = new BooleanField(search, "仅显示有差异的数据", "Diff_");
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();

            // 传入值
            String YM = jspPage.getValue(buff, "YM_");
            // The customer code passed by the row link feeds both the displayed name and the
            // service input.
            String cusCode = jspPage.getValue(buff, "cusCode");

            // 客户显示
            BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
            // Names the customer in the help section by its short name, looked up by cusCode in
            // the entity cache.
            section1.addLine(String.format("对象：%s", cusList.getOrDefault(CusInfoEntity::getShortName_, cusCode)));

            // 服务检查
            ServiceSign svr = FinanceServices.TAppARAccDiffCheck.ARAccDiffDetailCheck.callLocal(this, DataRow.of(
                    "YM_", YM,
                    "CusCode_", cusCode,
                    "Diff_", fdDiff.getBoolean()));
            // The detail service gets the month, customer code and flag; a failure shows its
            // message and no grid.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            // 获取结果
            DataSet dataOut = svr.dataOut();

            // 创建表头
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);

            // Document-number column shown as a link field.
            TBLinkField col1 = new TBLinkField(grid, "单号 ", "TBNo_");
            col1.setShortName("");

            DoubleField col2 = new DoubleField(grid, "应收发生额 ", "ARAmount_");
            DoubleField col3 = new DoubleField(grid, "总账发生额 ", "AccAmount_");
            DoubleField col4 = new DoubleField(grid, "暂估发生额 ", "EAccAmount_");
            DoubleField col5 = new DoubleField(grid, "差异 ", "DiffAmount_");

            // Same phone layout as execute, without a link column.
            if (super.getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col3).setTable(true);
                grid.addLine().addItem(col4).setTable(true);
                grid.addLine().addItem(col5).setTable(true);
            }
        }

        return jspPage;
    }

    @Override
    public String _call(String funcCode) throws Exception {
        // Requested function codes such as detail go through the base form's default dispatch.
        return super.callDefault(funcCode);
    }
}
