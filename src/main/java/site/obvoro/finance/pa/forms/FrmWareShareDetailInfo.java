/*
 * Renders a per-asset depreciation detail page. A search form bound to a per-user buffer collects
 * the year-month, search text, a flag for assets with allocation detail in the month, and a record
 * limit, and its row is sent to the local downloadReport service. The returned rows fill a grid in
 * which the category becomes a label and each asset number links to its card page. The service id
 * and export key go onto an Excel export link served by export(), and a message saved in the
 * buffer under msg is shown once and then cleared.
 */
package site.obvoro.finance.pa.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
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
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(module = "pa", name = "固定资产折旧明细查询", group = MenuGroupEnum.管理报表)
@Description("查看当前固定资产的折旧明细详情")
@Permission("ware.base.manage")
@Component
@Scope("prototype")
public class FrmWareShareDetailInfo extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        // 头部信息
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("固定资产折旧明细查询");
        // 功能按钮组
        UIToolbar toolbar = jspPage.getToolBar(this);
        // 底部说明
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("可以在此查看固定资产折旧明细");

        // The buffer is keyed by the user's code and this form's name, so each user keeps separate
        // saved search values; it is closed when execute leaves the block.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWareShareDetailInfo")) {
            // 默认查询上个月
            String yearMonth = jspPage.getValue(buff, "YearMonth");
            // With no saved YearMonth, the query defaults to the month before the current one,
            // formatted by getYearMonth.
            if (Utils.isEmpty(yearMonth)) {
                yearMonth = new FastDate().inc(Datetime.DateType.Month, -1).getYearMonth();
            }

            // headIn holds the starting values the form shows: the chosen month, OnDetai_ set to
            // true and MaxRecord_ set to 500.
            DataRow headIn = new DataRow();
            headIn.setValue("YearMonth", yearMonth);
            headIn.setValue("OnDetai_", true); // 本月存在分摊明细
            headIn.setValue("MaxRecord_", 500); // 查询笔数

            VuiForm form = new VuiForm(jspPage.getContent());
            // The form is given the same buffer the YearMonth default was read from. Its template
            // id is the class's simple name plus _execute_search.
            form.action("FrmWareShareDetailInfo").buffer(buff).dataRow(headIn).strict(false)
                    .templateId(FrmWareShareDetailInfo.class.getSimpleName() + "_execute_search");

            SsrFormStyleDefault style = form.defaultStyle();
            form.addBlock(style.getSubmitButton());

            // The year-month field opens the month picker dialog, and its pattern accepts exactly
            // six digits: four for the year, then two for the month.
            form.addBlock(style.getString("年月", "YearMonth")
                    .dialog(DialogConfig.showYMDialog())
                    .placeholder("yyyyMM").patten("\\d{4}\\d{2}")).fixed(form);

            form.addBlock(style.getString("资产搜索", "SearchText_"));
            
            form.addBlock(style.getBoolean("本月存在分摊明细", "OnDetai_"));

            // MaxRecord_ is edited as a string field, although its default in headIn is the
            // integer 500.
            form.addBlock(style.getString("查询笔数", "MaxRecord_"));

            // All blocks are registered before loadConfig and readAll, so both calls apply to
            // every block; readAll reads the posted values using the submit key.
            form.loadConfig(this);
            form.readAll(getRequest(), "submit");

            // DataGrid数据表
            ServiceSign svr = FinanceServices.SvrWareInfo.downloadReport.callLocal(this, form.dataRow());
            // The service gets form.dataRow(), which is the row built from headIn and then filled
            // by readAll. On failure the message is shown, but the grid still renders dataOut.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
            }
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);

            StringField col1 = new StringField(grid, "折旧类别", "AssetType_", 7);
            // AssetType_ 0 prints 费用资产 and 1 prints 固定资产; any other value, for example 2, prints
            // 合计.
            col1.createText((bind, html) -> {
                int assetType = bind.getInt("AssetType_");
                html.print(assetType == 0 ? "费用资产" : assetType == 1 ? "固定资产" : "合计");
            });
            StringField col2 = new StringField(grid, "资产编号", "AssetNo_", 8);
            // Each asset number becomes a link to FrmWareCardManage.modify, with assetNo set to
            // that row's AssetNo_.
            col2.createUrl((bind, urlOuput) -> urlOuput.setSite("FrmWareCardManage.modify")
                    .putParam("assetNo", bind.getString("AssetNo_")));
            StringField col3 = new StringField(grid, "资产名称", "WareName_", 8);
            StringField col4 = new StringField(grid, "型号", "WareSpec_", 10);
            DoubleField col5 = new DoubleField(grid, "使用寿命", "TotalDeprecationMonth_", 8);
            DoubleField col6 = new DoubleField(grid, "已使用寿命", "DeprecationMonth_", 9);
            DoubleField col7 = new DoubleField(grid, "月折旧率(%)", "MonthlyDepreciationRate", 9);
            // These amount columns use the same field codes as the summary report's grid, so both
            // pages read the same downloadReport columns.
            DoubleField col8 = new DoubleField(grid, "期初原值", "OriginalValue_", 8);
            DoubleField col9 = new DoubleField(grid, "期初累计折旧", "OriginalDeprecationAmount_", 9);
            DoubleField col10 = new DoubleField(grid, "期初净值", "OriginalBalance", 8);
            DoubleField col11 = new DoubleField(grid, "期初减值准备", "OriginalDecrease_", 9);
            DoubleField col12 = new DoubleField(grid, "期初净额", "OriginalNet", 8);
            DoubleField col13 = new DoubleField(grid, "原值增加", "OriginalInc_", 8);
            DoubleField col14 = new DoubleField(grid, "原值减少", "OriginalDec_", 8);
            DoubleField col15 = new DoubleField(grid, "折旧递增", "AmountInc_", 8);
            DoubleField col16 = new DoubleField(grid, "折旧递减", "AmountDec_", 8);
            DoubleField col17 = new DoubleField(grid, "减值准备调增", "ReadyInc_", 9);
            DoubleField col18 = new DoubleField(grid, "减值准备调减", "ReadyDec_", 9);
            DoubleField col19 = new DoubleField(grid, "本期折旧额", "AmountMonth", 9);
            DoubleField col20 = new DoubleField(grid, "本年折旧额", "AmountYear_", 9);
            DoubleField col22 = new DoubleField(grid, "期末原值", "EndValue", 8);
            DoubleField col23 = new DoubleField(grid, "期末累计折旧", "EndAmount", 9);
            DoubleField col24 = new DoubleField(grid, "期末净值", "EndBalance", 8);
            DoubleField col25 = new DoubleField(grid, "期末减值准备", "EndDecrease_", 9);
            DoubleField col26 = new DoubleField(grid, "期末净额", "EndNet", 8);

            // Lines are added only for phone clients, with fields paired two per line in
            // declaration order. col20 stands alone before the closing-balance group, and col26
            // stands alone at the end.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8, col9).setTable(true);
                grid.addLine().addItem(col10, col11).setTable(true);
                grid.addLine().addItem(col12, col13).setTable(true);
                grid.addLine().addItem(col14, col15).setTable(true);
                grid.addLine().addItem(col16, col17).setTable(true);
                grid.addLine().addItem(col18, col19).setTable(true);
                grid.addLine().addItem(col20).setTable(true);
                grid.addLine().addItem(col22, col23).setTable(true);
                grid.addLine().addItem(col24, col25).setTable(true);
                grid.addLine().addItem(col26).setTable(true);
            }

            // 功能按钮组
            UISheetExportUrl sheetExport = new UISheetExportUrl(toolbar);
            // The id and export key of this service call travel with the link, and the site must
            // match this form's export method.
            sheetExport.addUrl().setName("导出到Excel").setSite("FrmWareShareDetailInfo.export")
                    .putParam("service", svr.id()).putParam("exportKey", svr.getExportKey());
            String msg = jspPage.getValue(buff, "msg");
            // Any msg value other than the empty string is shown and then reset to empty in the
            // buffer, so it appears on a single page load.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 导出到Excel
    public IPage export() throws WorkingException {
        // Passes this form's name and its export site to ExportExcelQueue, the same site the link
        // in execute points at.
        return new ExportExcelQueue(this).export("FrmWareShareDetailInfo", "FrmWareShareDetailInfo.export");
    }

    @Override
    public String _call(String funcId) throws Exception {
        // Every function id is dispatched through the parent class's default handling.
        return super.callDefault(funcId);
    }

}
