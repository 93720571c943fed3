/*
 * Builds the monthly report page on how fixed assets were handled. A search form is seeded with
 * the previous month, bound to a per-user memory buffer named after the class, and read from the
 * request. Its row is passed to a local finance report service, and the returned dataset is shown
 * as a grid. An Excel export link carries that call's service id and export key. A one-shot "msg"
 * entry in the same buffer is shown once and then cleared. export() hands the Excel request to a
 * queue, and _call routes actions through the default dispatcher.
 */
package site.obvoro.finance.pa.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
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
import site.obvoro.common.ui.style.SsrFormStyleExtends;

/**
 * Spring prototype scope gives each lookup a fresh instance, so per-request state held by the form
 * is not shared between requests.
 */
@Webform(module = "pa", name = "固定资产处理情况表", group = MenuGroupEnum.管理报表)
@Description("查看当前固定资产的处理情况")
@Permission("ware.base.manage")
@Component
@Scope("prototype")
public class FrmWareHandleSituationInfo extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        UICustomPage page = new UICustomPage(this);

        UIHeader header = page.getHeader();
        header.setPageTitle("固定资产处理情况表");

        UIToolbar bar = page.getToolBar(this);
        UISheetHelp help = new UISheetHelp(bar);
        help.addLine("可以在此查看固定资产的详细信息");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                FrmWareHandleSituationInfo.class.getSimpleName())) {
            // The default period is one month before today, taken as a year-month string. It seeds
            // both the YearMonth field and the fallback "Date" value below.
            String yearMonth = new FastDate().inc(Datetime.DateType.Month, -1).getYearMonth();
            DataRow headIn = new DataRow();
            headIn.setValue("YearMonth", yearMonth);
            // OnDetai_ starts checked, matching the allocation-detail checkbox added later.
            // MaxRecord_ caps the result at 500 rows and is also the field the custom search
            // button is built around.
            headIn.setValue("OnDetai_", true);
            headIn.setValue("MaxRecord_", 500);

            var form = new VuiForm(page.getContent());
            form.action(FrmWareHandleSituationInfo.class.getSimpleName());
            form.buffer(buff);
            form.dataRow(headIn);
            form.strict(false);

            form.templateId(FrmWareHandleSituationInfo.class.getSimpleName() + "_execute_search");
            var style = form.defaultStyle();
            form.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    style.getString("资产搜索", "SearchText_"),
                    "MaxRecord_"));
            // The year-month input is required and must be six digits, a four-digit year followed
            // by a two-digit month, to match the yyyyMM placeholder.
            form.addBlock(style.getString("年月", "YearMonth").dialog(
                            DialogConfig.showYMDialog())
                    .placeholder("yyyyMM")
                    .patten("\\d{4}\\d{2}")
                    .required(true))
                    .fixed(form);
            form.addBlock(style.getBoolean("本月存在分摊明细", "OnDetai_"));

            form.loadConfig(this);
            // Runs after the defaults and the saved config are in place. The service call below
            // uses whatever row results from this.
            form.readAll(getRequest(), "submit");

            var headIn1 = form.dataRow();
            // 默认查询上个月的处理情况
            if (!headIn1.hasValue("Date")) {
                headIn1.setValue("Date", yearMonth);
            }

            var svr = FinanceServices.SvrWareInfo.downloadReport.callLocal(this, headIn1);
            // A failed call only records a message. Rendering still goes on with the dataOut of
            // that call.
            if (svr.isFail()) {
                page.setMessage(svr.message());
            }

            var dataIn = svr.dataOut();

            var grid = page.createGrid(page.getContent(), dataIn);
            var field = new ItField(grid);

            // 折旧类别
            var assetType = new StringField(grid, "折旧类别", "AssetType_", 8);
            // Maps the numeric type to a label. 0 shows as expense asset and 1 as fixed asset. Any
            // other value, for example 2, is shown as the total row.
            assetType.createText(((dataSet, html1) -> {
                int num = dataSet.getInt("AssetType_");
                html1.print(num == 0 ? "费用资产" : (num == 1 ? "固定资产" : "合计"));
            }));

            // 资产编号
            var assetNo = new StringField(grid, "资产编号", "AssetNo_", 8);
            // Each asset number links to the card maintenance page, passing the row's AssetNo_ as
            // the assetNo parameter.
            assetNo.createUrl((dataSet, url) -> {
                url.setSite("FrmWareCardManage.modify").putParam("assetNo", dataSet.getString("AssetNo_"));
            });

            // 资产名称
            var wareName = new StringField(grid, "资产名称", "WareName_", 8);

            // 型号
            var wareSpec = new StringField(grid, "型号", "WareSpec_", 10);

            // 使用日期
            var outDate = new DateField(grid, "使用日期", "OutDate_", 8);

            // 处理前数量
            var delNum = new DoubleField(grid, "处理前数量", "DelNum", 10);

            // 处理数量
            var num = new DoubleField(grid, "处理数量", "ActionNum_", 8);

            // 原值
            var originalValue = new DoubleField(grid, "原值", "OriginalValue_", 4);

            // 累计折旧
            var deprecationCharge = new DoubleField(grid, "累计折旧", "DeprecationChange_", 8);

            // 处理费用
            var handleExpense = new DoubleField(grid, "处理费用", "HandleExpense_", 8);

            // 残值收入
            var salvageIn = new DoubleField(grid, "残值收入", "SalvageIn_", 8);

            // 使用寿命
            var totalDeprecationMonth = new DoubleField(grid, "使用寿命", "TotalDeprecationMonth_", 8);

            // 剩余寿命
            var lastMonth = new DoubleField(grid, "剩余寿命", "LastMonth", 8);

            // 处理时间
            var actionTime = new DateField(grid, "处理时间", "ActionTime_", 8);

            // 处理原因
            var handleRemark = new StringField(grid, "处理原因", "HandleRemark", 8);

            // Only phones get these stacked lines: the row marker with the type, then the fields
            // in pairs laid out as small tables. Other clients get no extra lines.
            if (getClient().isPhone()) {
                grid.addLine().addItem(field, assetType);
                grid.addLine().addItem(assetNo, wareName).setTable(true);
                grid.addLine().addItem(wareSpec, outDate).setTable(true);
                grid.addLine().addItem(delNum, num).setTable(true);
                grid.addLine().addItem(originalValue, deprecationCharge).setTable(true);
                grid.addLine().addItem(handleExpense, salvageIn).setTable(true);
                grid.addLine().addItem(totalDeprecationMonth, lastMonth).setTable(true);
                grid.addLine().addItem(actionTime, handleRemark).setTable(true);
            }

            UISheetExportUrl exportUrl = new UISheetExportUrl(bar);
            // The export link passes this call's service id and export key, so the export is tied
            // to the result just shown.
            exportUrl.addUrl()
                    .setSite("FrmWareHandleSituationInfo.export")
                    .setName("导出到Excel")
                    .putParam("service", svr.id())
                    .putParam("exportKey", svr.getExportKey());

            // Reads the one-shot message left in the buffer, shows it, and then blanks it so it
            // does not appear again on the next load.
            String msg = page.getValue(buff, "msg");
            if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
            return page;
        }
    }

    /**
     * Queues the Excel export under this form's name, with the ".export" action as its entry
     * point.
     */
    public IPage export() throws WorkingException {
        ExportExcelQueue queue = new ExportExcelQueue(this);
        return queue.export(FrmWareHandleSituationInfo.class.getSimpleName(),
                FrmWareHandleSituationInfo.class.getSimpleName() + ".export");
    }

    /**
     * Every action, including "export", is dispatched through the base class default handling.
     */
    @Override
    public String _call(String action) throws Exception {
        return super.callDefault(action);
    }
}
