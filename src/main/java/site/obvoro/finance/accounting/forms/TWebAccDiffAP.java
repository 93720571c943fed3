/*
 * Compares, for one month, each supplier's payables balances with the general ledger and
 * estimated-account balances, and lists per-document amounts for one supplier. execute builds a
 * search form whose values are kept in a per-user memory buffer. It sends the search row to a
 * local finance service and shows the returned dataset as a grid. Each row of that grid links to
 * detail with the supplier code. detail opens the same buffer to get the month that execute stored
 * there, calls the detail service and lists per-document amounts, so it stops with a message when
 * no month was stored.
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
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.scm.entity.SupInfoEntity;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.SupField;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;

@LastModified(name = "王明", date = "2023-10-09")
@Webform(module = "FrmAPManage", group = MenuGroupEnum.管理报表, name = "应付账与总账比较")
@Permission("acc.ap.manage")
@Component
@Scope("prototype")
public class TWebAccDiffAP extends CustomForm {

    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("应付账与总账比较");

        UISheetUrl section2 = new UISheetUrl(toolbar);
        // The options page is addressed by the simple class name of the estimated-account
        // parameter, so renaming that class changes where this link leads.
        section2.addUrl().setSite(String.format("TFrmVineOptions.modify?code=%s",
                        EstimatedAccParameter.class.getSimpleName())).setName("暂估科目设置");

        // The buffer key is the user code plus the form name, so each user keeps a separate
        // remembered search; detail opens the same key, and try-with-resources closes the buffer
        // once the page is built.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{this.getUserCode(), "TWebAccDiffAP"})) {
            // search
            UIFormHorizontal search = jspPage.createSearch(buff);
            // Submitting posts back to this same form, so execute runs again with the new values.
            search.setAction("TWebAccDiffAP");
            StringField fdYM = new StringField(search, "统计年月", "YM_");
            fdYM.setRequired(true);
            fdYM.setPlaceholder("yyyyMM");
            // Six digits with no separator, four for the year and two for the month; a value
            // written with a dash does not match.
            fdYM.setPattern("\\d{4}\\d{2}");
            fdYM.setDialog(DialogConfig.showYMDialog());
            fdYM.setAutofocus(true);
            // The current year-month is put into the row before readAll, so it is the starting
            // value when nothing else is read in.
            search.current().setValue(fdYM.getField(), new Datetime().getYearMonth());
            new BooleanField(search, "仅显示有差异的数据", "Diff_");
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();

            // Storing the month when the buffer has none is what lets detail read YM_ later;
            // without it detail stops with its cache message.
            if (Utils.isEmpty(jspPage.getValue(buff, "YM_"))) {
                buff.setValue("YM_", fdYM.getString());
            }

            // 服务检查
            ServiceSign svr = FinanceServices.TAppAPAccDiffCheck.APAccDiffCheck.callLocal(this, search.current());
            // The whole current search row, holding YM_ and Diff_, is the service input; on
            // failure only the message is shown and no grid is built.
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

            // Supplier column filled from each row's SupCode_ and SupName_, with an empty short
            // name.
            SupField col1 = new SupField(grid, "供应商名称", "SupCode_", "SupName_");
            col1.setShortName("");

            DoubleField col2 = new DoubleField(grid, "应付初期", "APInitAmount_");
            DoubleField col3 = new DoubleField(grid, "总账初期", "AccInitAmount_");
            DoubleField col4 = new DoubleField(grid, "暂估期初", "EAccInitAmount_");
            // The difference columns show the values as the service returns them; this page does
            // no arithmetic on the amounts.
            DoubleField col5 = new DoubleField(grid, "初期差异", "DiffInitAmount_");
            DoubleField col6 = new DoubleField(grid, "应付期末", "APEndAmount_");
            DoubleField col7 = new DoubleField(grid, "总账期末", "AccEndAmount_");
            DoubleField col8 = new DoubleField(grid, "暂估期末", "EAccEndAmount_");
            DoubleField col9 = new DoubleField(grid, "期末差异", "DiffEndAmount_");

            OperaField opera = new OperaField(grid);
            opera.setValue("明细");
            opera.setShortName("");
            // Each row's link targets detail and carries that row's SupCode_ as supCode, which
            // detail then reads.
            opera.createUrl((record, url) -> {
                url.setSite("TWebAccDiffAP.detail");
                url.putParam("supCode", record.getString("SupCode_"));
            });

            // Only phone clients get this explicit layout: the first line holds the row number,
            // supplier and link, and each amount gets its own line in table form.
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
        // The left menu leads back to the summary form.
        header.addLeftMenu("TWebAccDiffAP", "应付账与总账比较");
        header.setPageTitle("应付账明细对比");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("应付账明细对比");

        // search
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{this.getUserCode(), "TWebAccDiffAP"})) {
            // This uses the same buffer key as execute, so the month stored there is available
            // here.
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TWebAccDiffAP.detail");
            // Only the differences flag is a form field on this page; the month and the supplier
            // come from getValue with the buffer.
            BooleanField fdDiff = new BooleanField(search, "仅显示有差异的数据 ", "Diff_");
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();

            // 传入值
            String YM = jspPage.getValue(buff, "YM_");
            // An empty month means execute stored none for this user, so the page asks for a new
            // query instead of calling the service.
            if ("".equals(YM)) {
                jspPage.setMessage("缓存出错，请重新查询！");
                return jspPage;
            }
            String supCode = jspPage.getValue(buff, "supCode");
            // Without a supplier code there is nothing to compare, so the page stops with a
            // message.
            if ("".equals(supCode)) {
                jspPage.setMessage("供应商代码不允许为空，请确认供应商是否存在！");
                return jspPage;
            }

            // 供应商显示
            BatchCache<SupInfoEntity> supList = EntityQuery.findBatch(this, SupInfoEntity.class);
            // Names the supplier in the help section by its short name, looked up by supCode in
            // the entity cache.
            section1.addLine(String.format("对象：%s", supList.getOrDefault(SupInfoEntity::getShortName_, supCode)));

            // 服务检查
            ServiceSign svr = FinanceServices.TAppAPAccDiffCheck.APAccDiffDetailCheck.callLocal(this, DataRow.of(
                    "YM_", YM,
                    "SupCode_", supCode,
                    "Diff_", fdDiff.getBoolean()));
            // The input is built explicitly from the buffered month, the supplier code and the
            // flag; a failed call shows its message and no grid.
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

            DoubleField col2 = new DoubleField(grid, "应付发生额 ", "APAmount_");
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
        // Function codes such as detail, which the row links request, go through the base form's
        // default dispatch.
        return super.callDefault(funcCode);
    }
}
