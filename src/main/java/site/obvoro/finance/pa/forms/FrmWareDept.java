/*
 * Lists the assets held by a department, prints asset label sheets for the listed rows, and marks
 * expense assets as consumed. execute builds a search form that defaults to the signed-in user's
 * department and usable status, runs the search service, and renders the rows, totals and toolbar
 * links. It also saves the listed asset numbers, joined by commas, in a per-user MemoryBuffer
 * keyed "FrmWareDept". sendPrint reads that list back, so it prints whatever the last successful
 * search stored. scrap and sendPrint report back by writing "msg" into the same buffer and
 * redirecting to execute, which shows the message once and then clears it.
 */
package site.obvoro.finance.pa.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Submenu;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import com.itextpdf.text.DocumentException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.Original;
import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.core.other.UserNotFindException;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.finance.pa.core.AssetStatus;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.finance.pa.report.TranWDReport_QRCode;

@Webform(module = "pa", name = "部门资产查询", group = MenuGroupEnum.管理报表)
@Description("查看部门资料,打印资产标签,单项结案操作")
@Submenu(subname = "部门资产查询", order = 4,parent = "FrmWareShareList")
@Permission("ware.tran.inout")
@Component
@Scope("prototype")
public class FrmWareDept extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("部门资产查询");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("查看部门资料,打印资产标签,单项结案操作");

        // sendPrint and scrap open this same buffer, so "assetNos" and "msg" written here or there
        // are seen across requests of the same user.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWareDept")) {
            jspPage.addScriptCode(html -> html.println("clearNearHidden();"));

            // Throws UserNotFindException when the current user code is not in the user cache, so
            // the page never renders without a default department.
            String deptCode = UserList.build().get(getUserCode())
                    .orElseThrow(() -> new UserNotFindException(getUserCode())).getDeptCode_(); //默认查询自己所在部门的

            BatchCache<DeptEntity> findBatch = EntityQuery.findBatch(this, DeptEntity.class);
            String deptName = findBatch.getOrDefault(DeptEntity::getName_, deptCode);

            DataRow dataRow = new DataRow();
            dataRow.setValue("DeptCode_", deptCode); //默认查自己所在部门的
            dataRow.setValue("DeptCode__name", deptName);
            // A status of 1 matches the "可用" entry in the status filter below, so the first search
            // shows only usable assets.
            dataRow.setValue("UseStatus_", 1);

            VuiForm form = new VuiForm(jspPage.getContent());
            form.action("FrmWareDept");
            form.buffer(buff);
            form.dataRow(dataRow);
            form.strict(false);

            // On phones both filters start hidden and use the plain template, while on PC they are
            // optional with the "_pc" template; the department filter below is always shown as
            // display 0 on either device.
            int display = ViewDisplay.默认隐藏.ordinal();
            form.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                form.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            SsrFormStyleDefault style = form.defaultStyle();
            form.addBlock(style.getSearchTextButton()
                    .field("SearchText_")
                    .autofocus(true));

            form.addBlock(style.getCodeName("部门查询", "DeptCode_", DialogConfig.showDepartmentDialog()))
                    .display(0);

            form.addBlock(style.getString("固定资产", "AssetType_")
                    .toMap("", "所有资产")
                    .toMap("0", "费用资产")
                    .toMap("1", "固定资产")).display(display);

            form.addBlock(style.getString("使用状态", "UseStatus_")
                    .toMap("", "所有使用状态")
                    .toMap("0", "报废/消耗")
                    .toMap("1", "可用")).display(display);

            form.loadConfig(this);
            // After posted values are read, the whole form row is copied into the service head, so
            // every field named in this form reaches the search service.
            form.readAll(getRequest(), "submit");

            LocalService svr = new LocalService(this, FinanceServices.SvrWareDept.search.id());
            svr.dataIn().head().copyValues(form.dataRow());
            // On failure the page returns with no grid and skips the buffer write below, so
            // "assetNos" keeps the list from an earlier search.
            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            new ItField(grid);

            StringField item2 = new StringField(grid, "折旧类别", "AssetType_", 3);
            item2.createText((row, html) -> {
                int assetType = row.getInt("AssetType_");
                // Only 0 is treated as an expense asset; any other value, including a missing one
                // read as 0's neighbour values like 2, prints as a fixed asset.
                html.print(assetType == 0 ? "费用资产" : "固定资产");
            }).setAlign("center");

            new StringField(grid, "部门", "DeptName_", 4);
            StringField item3 = new StringField(grid, "编号", "AssetNo_", 5);
            item3.setAlign("center");
            item3.createUrl((row, url) -> {
                url.setSite("FrmWareCardManage.modify")
                        .putParam("assetNo", row.getString("AssetNo_"));
            });
            new StringField(grid, "资产名称", "WareName_", 6);
            new StringField(grid, "型号", "WareSpec_", 6);
            new StringField(grid, "单位", "Unit_", 3).setAlign("center");
            StringField item4 = new StringField(grid, "使用状态", "UseStatus_", 3);
            item4.createText((row, html) -> {
                int assetType = row.getInt("AssetType_");
                int status = row.getInt("UseStatus_");
                // A scrapped row prints "已消耗" for expense assets (type 0) and "报废" otherwise;
                // every other status value prints "可用".
                if(status == AssetStatus.已报废.ordinal()) {
                    html.println(assetType==0?"已消耗":"报废");
                } else
                    html.println("可用");
            }).setAlign("center");
            new DoubleField(grid, "当月预计分摊", "Amount_").setFormat("0.00");

            new DoubleField(grid, "资产价值", "SalvageValue_").setFormat("0.00");

            OperaField item5 = new OperaField(grid);
            item5.createText((row, html) -> {
                int assetType = row.getInt("AssetType_");
                int status = row.getInt("UseStatus_");
                // The consume link appears only for expense assets that are not yet scrapped, and
                // carries the row's asset number and department to scrap, which requires both.
                if(assetType == 0) {
                    if (status != AssetStatus.已报废.ordinal()) {
                        UrlRecord url = new UrlRecord();
                        url.setSite("FrmWareDept.scrap");
                        url.putParam("assetNo", row.getString("AssetNo_"));
                        url.putParam("deptCode", row.getString("DeptCode_"));
                        html.print("<a href='%s'>已消耗</a>", url.getUrl());
                    }
                }
            });

            // Totals the Amount_ column over the returned rows; roundTo with -2 shows it to two
            // decimal places.
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("Amount_");
            sum.run();

            UISheetHelp section2 = new UISheetHelp(toolbar);
            section2.setCaption("数据汇总");
            section2.addLine("当月预计分摊：%s", Utils.roundTo(sum.getDouble("Amount_"), -2));
            // These three totals come from the service's head, not from the rows summed above.
            section2.addLine("总资产：%s", dataOut.head().getDouble("totalAssets"));
            section2.addLine("可用总资产：%s", dataOut.head().getDouble("usableTotalAssets"));
            section2.addLine("报废/消耗总资产：%s", dataOut.head().getDouble("scrapTotalAssets"));

            UISheetUrl printSection = new UISheetUrl(toolbar);
            StringBuffer assetNos = new StringBuffer();
            // Each number gets a trailing comma, so assets A1 and A2 give "A1,A2,"; sendPrint's
            // split drops the empty last piece.
            while (svr.dataOut().fetch()) {
                assetNos.append(svr.dataOut().getString("AssetNo_") + ",");
            }

            // The print link carries no parameters; sendPrint works only from the list saved in
            // the buffer.
            printSection.addUrl()
                    .setName("打印资产标签")
                    .setSite("FrmWareDept.sendPrint");

            UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
            // The service id and export key let the queued Excel job rerun the same search that
            // built this page.
            section3.addUrl().setName("导出到Excel").setSite("FrmWareDept.export")
                    .putParam("service", svr.service())
                    .putParam("exportKey", svr.getExportKey());

            buff.setValue("assetNos",assetNos.toString());
            // The message left by scrap or sendPrint is shown once and cleared, so a page refresh
            // does not repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg","");
            }
        }
        return jspPage;
    }

    /**
     * Builds one DataSet per saved asset number by calling the report service, then writes a QR
     * label PDF straight to the response. It returns null because the response is already written.
     */
    public IPage sendPrint() throws DocumentException, IOException, ServiceExecuteException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWareDept")) {

            String assetNos = buff.getString("assetNos");
            // With no saved list, it sets a message and redirects back to the search page instead
            // of producing a PDF.
            if(assetNos==null || "".equals(assetNos)) {
                buff.setValue("msg","当前没有内容可打印");
                return new RedirectPage(this, "FrmWareDept");
            }

            // For "A1,A2," this gives {"A1","A2"}; a buffer holding only "," yields an empty
            // array, so nothing is printed and null is returned.
            String[] assetNoArr = assetNos.split(",");
            List<DataSet> list = new ArrayList<>();
            String error = null;
            String host = Original.external();
            for (String assetNo : assetNoArr) {
                //打印标签参数
                DataSet dataSet = new DataSet();
                DataRow head = dataSet.head();
                head.setValue("Host_", host);
                head.setValue("CorpNo_", getCorpNo());

                ReportOptions app = new ReportOptions(this);
                head.setValue("CorpName_", app.getCorpName());
                head.setValue("AssetNo_", assetNo);

                ServiceSign reportSvr = FinanceServices.SvrWareDept.getWareDeptReport.callLocal(this, head);
                if (!reportSvr.isFail()) {
                    // The first row of the report output becomes the head values and all rows are
                    // appended, so each DataSet carries both label fields and detail rows.
                    dataSet.head().copyValues(reportSvr.dataOut().current());
                    dataSet.appendDataSet(reportSvr.dataOut());
                    list.add(dataSet);
                } else {
                    // A failed report keeps its message and the loop goes on with the next asset.
                    error = reportSvr.message();
                }
            }
            // every report failed, the error is written as a PDF
            if (list.isEmpty()) {
                // The error PDF is written only when no asset produced a report; if some succeed,
                // failures are dropped silently.
                if (error != null) {
                    ExportPdf export = new ExportPdf(this, getResponse());
                    export.export(error);
                }
                return null;
            }
            TranWDReport_QRCode export = new TranWDReport_QRCode(getResponse());
            export.setList(list);
            // All DataSets go in through setList; the first one is passed as the starting set for
            // the export.
            export.export(list.get(0));
        }
        return null;
    }

    /**
     * Marks one expense asset as consumed through the scrap service. The asset number is checked
     * before the department code, and every outcome is reported through "msg" and a redirect to
     * the search page.
     */
    public IPage scrap() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWareDept")) {
            String assetNo = getRequest().getParameter("assetNo");

            if (Utils.isEmpty(assetNo)) {
                buff.setValue("msg", "要消耗的资产编号不允许为空");
                return new RedirectPage(this, "FrmWareDept");
            }
            String deptCode = getRequest().getParameter("deptCode");
            if (Utils.isEmpty(deptCode)) {
                buff.setValue("msg", " 部门编号不允许为空不允许为空");
                return new RedirectPage(this, "FrmWareDept");
            }

            // The service receives only the asset number and department code, both taken straight
            // from the link built in execute.
            ServiceSign svr = FinanceServices.SvrWareDept.scrap.callLocal(this, DataRow.of("AssetNo_", assetNo, "DeptCode_", deptCode));
            if (svr.isFail())
                buff.setValue("msg", svr.message());
            else
                buff.setValue("msg", "单项结案，执行完成！");
        }
        return new RedirectPage(this, "FrmWareDept");
    }


    /**
     * Queues an Excel export under the "FrmWareDept" key, with "FrmWareDept.export" as its target;
     * the file is not produced inside this request.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export("FrmWareDept", "FrmWareDept.export");
    }

    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }

}
