/*
 * Shows the cash-flow report for one year-month, listing for each cash-flow item the
 * current-period balance beside the figure labelled as the same period last year. execute builds a
 * search form that defaults to the current year-month and passes its data row to the search
 * service. The result is rendered as stacked blocks on phones or as an indented grid elsewhere.
 * The toolbar always gets a link to the cash-flow maintenance form and an Excel export link
 * carrying the service id and export key, which export passes on to ExportExcelQueue.
 */
package site.obvoro.finance.accounting.reports;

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
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.DatetimeKindEnum;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.finance.FinanceTools;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

@Webform(module = "TAcc", name = "现金流量报表", group = MenuGroupEnum.管理报表)
@Description("在一固定期间通常是每月内，现金（包含银行存款）的增减变动情形")
@Permission("acc.data.report2")
@Component
@Scope("prototype")
@LastModified(name = "周明", date = "2023-11-22")
public class FrmCashFlowAmount extends CustomForm {

    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("现金流量报表");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCashFlowAmount")) {
            VuiForm search = new VuiForm(jspPage.getContent());
            // 设置变量
            DataRow dataIn = new DataRow();
            // YM_ defaults to the current year-month. The picker below is limited to year-month
            // values and is required.
            dataIn.setValue("YM_", new FastDate().getYearMonth());
            search.action("FrmCashFlowAmount").buffer(buff).dataRow(dataIn).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            SsrFormStyleDefault formStyle = search.defaultStyle();
            // 添加控件
            search.addBlock(new SsrFormStyleExtends()
                .getCustomSearchButton(formStyle.getDatetime("查询年月", "YM_")
                    .setKind(DatetimeKindEnum.YearMonth)
                    .required(true)));
            search.loadConfig(this);
            // readAll copies request values into dataIn when "submit" is present. The filled row
            // is what the search service receives.
            search.readAll(getRequest(), "submit");
            // 顶部导航栏
            UISheetUrl section2 = new UISheetUrl(toolbar);
            // The URL record is built from its site alone, and only its URL string is reused for
            // the maintenance link, which opens in the FrmCashFlow target.
            UrlRecord url = new UrlRecord();
            url.setSite("FrmCashFlow");
            section2.addUrl().setSite(url.getUrl()).setName("现金流量维护").setTarget("FrmCashFlow");
            DataSet dataOut;
            // 查询服务
            ServiceSign svr = FinanceServices.SvrCashFlowAmount.search.callLocal(this, search.dataRow());
            // The same output set feeds both the phone blocks and the grid below.
            dataOut = svr.dataOut();
            // 导出Excel
            UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
            // The export link is added whether or not any rows came back. It passes the service id
            // and export key to the export route.
            section3.addUrl().setSite("FrmCashFlowAmount.export")
                .setName("导出到Excel")
                .putParam("service", svr.id())
                .putParam("exportKey", svr.getExportKey());
            // 页面显示
            if (getClient().isPhone()) {
                // On phones each record renders as two blocks: the row number with the untitled
                // item name, then the current balance beside the prior-year figure.
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.strict(false);
                chunk.dataSet(dataOut);
                SsrBlockStyleDefault style1 = chunk.defaultStyle();
                VuiBlock2101 block1 = new VuiBlock2101(chunk);
                block1.slot0(style1.getIt());
                block1.slot1(style1.getString2("现金流量名称", "Name_").hideTitle(true));
                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                block2.slot0(style1.getRowString2("本期余额", "EndAmount_"));
                block2.slot1(style1.getRowString2("上年同期", "InitAmount_"));
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                ItField it = new ItField(grid);
                StringField s3 = new StringField(grid, "现金流量名称", "Name_", 5);
                // Each name is prefixed with copyBlankSpace applied to the row's Level_, so the
                // item's depth in the hierarchy shows before its name.
                s3.createText((record, html) -> {
                    html.println(FinanceTools.copyBlankSpace(record.getInt("Level_")) + record.getString("Name_"));
                });
                s3.setShortName("");
                // Both amount columns are string fields that are only right-aligned, so values
                // display as the service returned them, with no number format.
                new StringField(grid, "本期余额", "EndAmount_", 3).setAlign("right");
                new StringField(grid, "上年同期", "InitAmount_", 3).setAlign("right");
            }
        }
        return jspPage;
    }

    /**
     * Queues an Excel export under this form's name and the export route, using the service id and
     * export key from the link.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export("FrmCashFlowAmount", "FrmCashFlowAmount.export");
    }

    /**
     * Hands every function id to callDefault unchanged.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
