/*
 * Renders a depreciation summary report page. It builds the header, toolbar and help text, calls
 * the local downloadReport service with isCollect set to true, and lays the returned DataSet out
 * in a grid whose AssetType_ column becomes a category label. The service call's id and export key
 * are placed on an Excel export link that points at this form's export entry, served by export().
 * _call hands every function id to the parent's default dispatch.
 */
package site.obvoro.finance.pa.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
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

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(module = "pa", name = "固定资产折旧汇总表", group = MenuGroupEnum.管理报表)
@Description("查看当前固定资产折旧的详细信息")
@Permission("ware.base.manage")
@Component
@Scope("prototype")
public class FrmWareShareCollectInfo extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        // The page object collects header, toolbar, content and messages, and execute returns it
        // whether or not the service call succeeds.
        UICustomPage jspPage = new UICustomPage(this);
        // 头部信息
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("固定资产折旧汇总表");
        // 功能按钮组
        UIToolbar toolbar = jspPage.getToolBar(this);
        // 底部说明
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("可以在此查看固定资产折旧汇总的相关信息");

        // The buffer is keyed by buffer type, the user's code and this form's name, so saved
        // values are kept per user; try-with-resources closes it before the page is returned.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWareShareCollectInfo")) {
            // 固定出现
            UIFormHorizontal search = jspPage.createSearch(buff);
            // The search form posts back to this same form.
            search.setAction("FrmWareShareCollectInfo");

            // DataGrid数据表
            ServiceSign svr = FinanceServices.SvrWareInfo.downloadReport.callLocal(this, DataRow.of("isCollect", true));
            // The service receives only the isCollect flag. On failure the message is shown, but
            // the grid is still built from whatever dataOut holds.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
            }
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);

            StringField col1 = new StringField(grid, "折旧类别", "AssetType_", 7);
            // AssetType_ 0 prints 费用资产 and 1 prints 固定资产; any other value, for example 2, falls
            // through to 合计.
            col1.createText((bind, html) -> {
                int assetType = bind.getInt("AssetType_");
                html.print(assetType == 0 ? "费用资产" : assetType == 1 ? "固定资产" : "合计");
            });
            // Each field code must match a column name in the service's dataOut for the value to
            // be bound.
            DoubleField col2 = new DoubleField(grid, "期初原值", "OriginalValue_", 8);
            DoubleField col3 = new DoubleField(grid, "期初累计折旧", "OriginalDeprecationAmount_", 9);
            DoubleField col4 = new DoubleField(grid, "期初净值", "OriginalBalance", 8);
            DoubleField col5 = new DoubleField(grid, "期初减值准备", "OriginalDecrease_", 9);
            DoubleField col6 = new DoubleField(grid, "期初净额", "OriginalNet", 8);
            DoubleField col7 = new DoubleField(grid, "原值增加", "OriginalInc_", 8);
            DoubleField col8 = new DoubleField(grid, "原值减少", "OriginalDec_", 8);
            DoubleField col9 = new DoubleField(grid, "折旧调增", "AmountInc_", 8);
            DoubleField col10 = new DoubleField(grid, "折旧调减", "AmountDec_", 8);
            DoubleField col11 = new DoubleField(grid, "减值准备调增", "ReadyInc_", 9);
            DoubleField col12 = new DoubleField(grid, "减值准备调减", "ReadyDec_", 9);
            DoubleField col13 = new DoubleField(grid, "本期折旧额", "AmountMonth", 9);
            DoubleField col14 = new DoubleField(grid, "本年折旧额", "AmountYear_", 9);
            DoubleField col15 = new DoubleField(grid, "本年实际计提旧额", "ActualAmountYear_", 10);
            DoubleField col16 = new DoubleField(grid, "期末原值", "EndValue", 8);
            DoubleField col17 = new DoubleField(grid, "期末累计折旧", "EndAmount", 8);
            DoubleField col18 = new DoubleField(grid, "期末净值", "EndBalance", 8);
            DoubleField col19 = new DoubleField(grid, "期末减值准备", "EndDecrease_", 9);
            DoubleField col20 = new DoubleField(grid, "期末净额", "EndNet", 8);

            // Lines are added only for phone clients. The row marker and category share the first
            // line, col2 to col19 are paired two per line in declaration order, and col20 stands
            // alone on the last line.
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
            }

            // 功能按钮组
            UISheetExportUrl sheetExport = new UISheetExportUrl(toolbar);
            // The id and export key of this service call travel with the link, and the site name
            // must match the export method below.
            sheetExport.addUrl().setName("导出到Excel").setSite("FrmWareShareCollectInfo.export")
                    .putParam("service", svr.id()).putParam("exportKey", svr.getExportKey());
        }
        return jspPage;
    }

    // 导出到Excel
    public IPage export() throws WorkingException {
        // Passes this form's name and its export site to ExportExcelQueue, the same site the link
        // in execute points at.
        return new ExportExcelQueue(this).export("FrmWareShareCollectInfo", "FrmWareShareCollectInfo.export");
    }

    @Override
    public String _call(String funcId) throws Exception {
        // Every function id is dispatched through the parent class's default handling.
        return super.callDefault(funcId);
    }

}
