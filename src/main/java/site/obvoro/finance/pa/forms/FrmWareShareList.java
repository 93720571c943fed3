/*
 * Builds a report page listing fixed assets for one year-month, with a search form, a result grid,
 * column totals and an Excel export link. The execute method reads the month from a per-user
 * buffer, falls back to the month before the current date, and lets request values fill the form's
 * data row. It then passes that row to the local asset report service and renders the returned
 * rows. The export method queues an Excel export whose link carries the service id and export key
 * from that same call, and _call hands dispatch to the default handler.
 */
package site.obvoro.finance.pa.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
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
import site.obvoro.common.finance.pa.core.AssetStatus;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * Registers the page under the pa module's management reports menu, and opening it needs the
 * ware.base.manage permission; prototype scope gives each lookup a fresh form instance.
 */
@Webform(module = "pa", name = "固定资产清单", group = MenuGroupEnum.管理报表)
@Description("查看当前固定资产的详细信息")
@Permission("ware.base.manage")
@Component
@Scope("prototype")
public class FrmWareShareList extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.setPageTitle("固定资产清单");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("可以查看固定资产的清单信息");
        // The buffer key combines the user code with the form name, so each user keeps a separate
        // store for this page; try-with-resources closes it once the page is built.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(), "FrmWareShareList"})) {
            String yearMonth = jspPage.getValue(buff, "YearMonth");
            // With no remembered or submitted month, the query covers the month before today.
            if (Utils.isEmpty(yearMonth)) {
                yearMonth = new FastDate().inc(Datetime.DateType.Month, -1).getYearMonth();
            }
            // Default search conditions: detail filtering on and at most 500 records; values read
            // from the request later replace them.
            DataRow headIn = new DataRow();
            headIn.setValue("YearMonth", yearMonth);
            headIn.setValue("OnDetai_", true);
            headIn.setValue("MaxRecord_", 500);

            {
                VuiForm form = new VuiForm(jspPage.getContent());
                form.action("FrmWareShareList");
                form.buffer(buff);
                form.dataRow(headIn);
                form.strict(false);
                form.templateId(FrmWareShareList.class.getSimpleName() + "_execute_search");
                SsrFormStyleDefault style = form.defaultStyle();
                form.addBlock(style.getSubmitButton());
                // The year-month field is required and must be six digits, four for the year and
                // two for the month, matching the yyyyMM placeholder.
                form.addBlock(style.getString("年月", "YearMonth")
                        .dialog(DialogConfig.showYMDialog())
                        .placeholder("yyyyMM").patten("\\d{4}\\d{2}")
                        .required(true)).fixed(form);
                form.addBlock(style.getString("资产搜索", "SearchText_"));
                form.addBlock(style.getBoolean("本月存在分摊明细", "OnDetai_"));
                form.addBlock(style.getString("查询笔数", "MaxRecord_"));
                form.loadConfig(this);
                // After this call the form's data row holds the user's input or the defaults
                // above, and that row is what the report service receives.
                form.readAll(getRequest(), "submit");

                // A failed call only shows its message; the page still builds the grid, totals and
                // export link from whatever dataOut the service returns.
                ServiceSign svr = FinanceServices.SvrWareInfo.downloadCardManageReport.callLocal(this, form.dataRow());
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                }

                DataSet dataOut = svr.dataOut();
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                ItField it = new ItField(grid);
                StringField col1 = new StringField(grid, "资产编号", "AssetNo_", 8);
                col1.createUrl((record, url) -> url.setSite("FrmWareCardManage.modify").putParam("assetNo", record.getString("AssetNo_")));
                StringField col2 = new StringField(grid, "资产名称", "WareName_", 8);
                StringField col3 = new StringField(grid, "折旧类别", "AssetType_", 8);
                // Only type 0 is shown as an expense asset; any other value, such as 1 or 2, is
                // shown as a fixed asset.
                col3.createText((record, html) -> {
                    int assetType = record.getInt("AssetType_");
                    html.print(assetType == 0 ? "费用资产" : "固定资产");
                });
                StringField col4 = new StringField(grid, "型号", "WareSpec_", 8);
                StringField col5 = new StringField(grid, "单位", "Unit_", 8);
                StringField col6 = new StringField(grid, "变动方式", "Action_", 8);
                // Maps 0 to purchase and 1 to sale; every other code, for example 2, falls into
                // the other-reduction label.
                col6.createText((record, html) -> {
                    int action = record.getInt("Action_");
                    html.print(action == 0 ? "购入" : action == 1 ? "出售" : "其他减少");
                });
                StringField col7 = new StringField(grid, "制造商", "Producer_", 4);
                StringField col8 = new StringField(grid, "产地", "ProducerArea_", 4);
                StringField col9 = new StringField(grid, "供应商", "Supplier_", 4);
                DateField col10 = new DateField(grid, "入账日期", "InDate_", 8);
                DateField col11 = new DateField(grid, "使用日期", "OutDate_", 8);
                StringField col12 = new StringField(grid, "使用状态", "UseStatus_", 8);
                col12.setAlign("center");
                // The numeric status is turned into a display name by AssetStatus, so new statuses
                // need no change here.
                col12.createText((record, html) -> {
                    int status = record.getInt("UseStatus_");
                    html.print(AssetStatus.getName(status));
                });
                StringField col13 = new StringField(grid, "使用部门", "DeptName", 8);
                StringField col14 = new StringField(grid, "部门代码", "DeptCode_", 8);
                StringField col15 = new StringField(grid, "经济用途", "EconomicUse_", 8);
                StringField col16 = new StringField(grid, "折旧方法", "DeprecationMethod_", 8);
                StringField col17 = new StringField(grid, "存放地点", "Location_", 8);
                DoubleField col18 = new DoubleField(grid, "数量", "Num_", 4);
                DoubleField col22 = new DoubleField(grid, "原值本币", "OriginalValue_", 8);
                DoubleField col23 = new DoubleField(grid, "累计折旧", "EndAmount", 8);

                DoubleField col24 = new DoubleField(grid, "净值", "EndBalance", 4);
                DoubleField col25 = new DoubleField(grid, "预计净残值", "NetSalvage_", 9);
                DoubleField col26 = new DoubleField(grid, "本期折旧额", "AmountMonth", 9);
                DoubleField col27 = new DoubleField(grid, "使用寿命", "TotalDeprecationMonth_", 8);
                DoubleField col28 = new DoubleField(grid, "剩余寿命", "LastDeprecation", 8);

                StringField col29 = new StringField(grid, "备注", "Remark_", 10);

                // On phones the columns are stacked two per line, except the quantity column,
                // which sits alone; on other clients the grid keeps its default layout.
                if (getClient().isPhone()) {
                    grid.addLine().addItem(it, col1);
                    grid.addLine().addItem(col2, col3);
                    grid.addLine().addItem(col4, col5);
                    grid.addLine().addItem(col6, col7);
                    grid.addLine().addItem(col8, col9);
                    grid.addLine().addItem(col10, col11);
                    grid.addLine().addItem(col12, col13);
                    grid.addLine().addItem(col14, col15);
                    grid.addLine().addItem(col16, col17);
                    grid.addLine().addItem(col18);
                    grid.addLine().addItem(col22, col23);
                    grid.addLine().addItem(col24, col25);
                    grid.addLine().addItem(col26, col27);
                    grid.addLine().addItem(col28, col29);
                }

                // Totals accumulated depreciation, current-month depreciation and net value over
                // every returned row; for example, two rows with net values 100 and 50 give a net
                // total of 150.
                SumRecord sr = new SumRecord(dataOut);
                sr.addField("EndAmount", "AmountMonth", "EndBalance").run();

                {
                    UISheetLine section2 = new UISheetLine(toolbar);
                    section2.setCaption("数据合计");
                    new StrongItem(new UIComponent(section2)).setName("总累计折旧").setValue(sr.getDouble("EndAmount"));
                    new StrongItem(new UIComponent(section2)).setName("总本期折旧").setValue(sr.getDouble("AmountMonth"));
                    new StrongItem(new UIComponent(section2)).setName("总净值").setValue(sr.getDouble("EndBalance"));
                    // The row count is cast to double because the summary items are given numeric
                    // values this way; it counts only the rows returned, which the record limit
                    // above can cap.
                    new StrongItem(new UIComponent(section2)).setName("总笔数").setValue((double) dataOut.size());

                    // The export link reuses the id and export key of the service call above, so
                    // the file matches the query shown on screen.
                    UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
                    section3.addUrl()
                            .setSite("FrmWareShareList.export").setName("导出到Excel")
                            .putParam("service", svr.id()).putParam("exportKey", svr.getExportKey());
                }
                // A message stored in the buffer is shown once and then overwritten with an empty
                // string, so it does not appear again on the next visit.
                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
        }

        return jspPage;
    }

    /**
     * Queues an Excel export under this form's name, pointing at this page's export site, and
     * returns the page that queuing produces.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export("FrmWareShareList", "FrmWareShareList.export");
    }

    /**
     * Every function id is resolved through the default dispatch of the base form, so execute and
     * export are reached by name.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
