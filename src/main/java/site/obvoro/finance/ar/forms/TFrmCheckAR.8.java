package site.obvoro.finance.ar.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.excel.output.AccreditException;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ExpendField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.vcl.UIForm;

import java.io.IOException;

import jxl.write.WriteException;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.options.user.ShowAllCus;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelFile;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.crm.CrmServices;
import site.obvoro.common.crm.ui.CusField;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(module = "FrmARManage", name = "应收账款汇总表", group = MenuGroupEnum.日常操作)
@Permission("acc.ar.manage")
@Component
@Scope("prototype")
@LastModified(main = "王明", name = "陈亮", date = "2024-04-17")
public class TFrmCheckAR extends CustomForm {

    // 应收对账单-新模板
    public IPage checkARNew() throws ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("应收对账单（新）");
        // 如果items不为空，代入函数， 打印应收对账单
        String items = getRequest().getParameter("items");
        if (!Utils.isEmpty(items)) {
            jspPage.addScriptCode(html -> {
                // The raw items parameter comes from the request and is placed inside a
                // single-quoted JS literal. It must go through escapeJsString first, or a quote in
                // it would break out of the script.
                html.print("printPDF('TFrmCheckAR.printPDF', '%s', 0);", escapeJsString(items)); // 0: 单个客户打印
            });
        }
        // 底部工具条
        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("cusCodes");
        footer.addButton("批次打印应收明细", "javascript:printPDF('TFrmCheckAR.printPDF', null, 1);");
        // 顶部工具条
        UIToolbar toolbar = jspPage.getToolBar(this);
        // 帮助信息
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("应收对账单（新）");
        section.addLine("上月出货、上月入账、上月退货、上月减款栏位是指根据查询条件的起始日期，查询从年初一月份到起始日期上一个月的数据");
        section.addLine("本月出货、本月入账、本月退货、本月减款栏位是指根据查询条件的起始至截止日期，查询这个范围内的数据");
        // The buffer is keyed per user and per page. It keeps the search fields between requests
        // and carries messages from redirects.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCheckAR.checkARNew")) {
            jspPage.addScriptFile("js/TFrmCheckAR.js");
            jspPage.addScriptCode(html -> {
                html.println("trPosition();");
                html.println("clearNearHidden();");
                html.println("trCheck();");
            });
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TFrmCheckAR.checkARNew");
            StringField fdSearchText = new StringField(search, "搜索条件", "SearchText_");
            fdSearchText.setAutofocus(true);
            DateField fdDateFrom = new DateField(search, "起始日期", "DateFrom_");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            // The dates default to the first and last day of the current month. readAll below
            // overrides these with the submitted or buffered values.
            search.current().setValue(fdDateFrom.getField(), new FastDate().toMonthBof().getDate());
            DateField fdDateTo = new DateField(search, "截止日期", "DateTo_");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new FastDate().toMonthEof().getDate());
            // 控制查看个人客户
            boolean showAllCus = ShowAllCus.isOn(this);
            CodeNameField fdSalesCode = new CodeNameField(search, "责任业务", "SalesCode_");
            if (showAllCus) {
                fdSalesCode.setPlaceholder("请点击获取责任业务");
                fdSalesCode.setDialog(DialogConfig.showsalesmanDialog());
            } else {
                // Without the ShowAllCus option the salesman is forced to the current user before
                // readAll. The user can then only query their own customers, and no picker dialog
                // is offered.
                search.getBuffer().setValue(fdSalesCode.getField(), getUserCode());
                search.getBuffer().setValue(fdSalesCode.getNameField(), UserList.getName(getUserCode()));
            }
            OptionField fdOutUPLevel = new OptionField(search, "取价设置", "OutUPLevel_");
            fdOutUPLevel.put("", "所有取价");
            fdOutUPLevel.put("0", "出厂价");
            fdOutUPLevel.put("1", "批发价");
            fdOutUPLevel.put("2", "零售价");
            fdOutUPLevel.put("3", "进货价");
            StringField fdCusType = new StringField(search, "客户类别", "CusType_");
            // 载入笔数
            StringField fdMaxRecord = new StringField(search, "载入笔数", "MaxRecord_");
            search.current().setValue(fdMaxRecord.getField(), 500);

            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();
            String submit = getRequest().getParameter("submit");
            String pageno = getRequest().getParameter("pageno");
            // The grid and the service call run only on a real search (submit) or on paging
            // (pageno). A first visit only shows the search form with its default dates.
            if (!(submit == null || "".equals(submit)) || !(pageno == null || "".equals(pageno))) {
                DataRow headIn = new DataRow();
                headIn.setValue("SearchText_", fdSearchText.getString());
                // The service gets only year-months, so the day part of both dates is dropped.
                // Example: 2024-03-15 to 2024-04-02 queries 202403 to 202404. The full dates are
                // still carried in each checkbox value for printing.
                headIn.setValue("YMFrom", fdDateFrom.getDate().getYearMonth());
                headIn.setValue("YMTo", fdDateTo.getDate().getYearMonth());
                headIn.setValue("SalesCode_", fdSalesCode.getString());
                headIn.setValue("OutUPLevel_", fdOutUPLevel.getString());
                headIn.setValue("CusType_", fdCusType.getString());
                // A blank or non-numeric entry falls back to 500, the same as the form default.
                headIn.setValue("MaxRecord_", fdMaxRecord.getInt(500));

                ServiceSign svr = FinanceServices.TAppCusYMCheck.getCusYMDetailed_new.callLocal(this, headIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();

                // 表单栏位
                UIForm form1 = new UIForm(jspPage.getContent());
                form1.setId("ar_form");
                DataGrid grid = jspPage.createGrid(form1, dataOut);
                grid.setId("grid");

                AbstractField select = new StringField(grid, "选择", "checkbox", 2);
                select.setAlign("center");
                select.setShortName("");
                select.createText((record, html) -> {
                    // Each checkbox value joins customer code, start date and end date with
                    // backticks. The batch print script reads this format, so the separator and
                    // field order must stay in step with it. All boxes share the id cusCodes,
                    // which the footer's check-all targets.
                    html.print("<input type=\"checkbox\" id=\"cusCodes\" name=\"cusCodes\" value=\"%s`%s`%s\"/>",
                            record.getString("Code_"), fdDateFrom.getString(), fdDateTo.getString());
                });
                ItField it = new ItField(grid);
                AbstractField col1 = new CusField(grid, "客户简称", "Code_", "ShortName_");
                AbstractField col20 = new StringField(grid, "手机号码", "Mobile_", 5);
                DoubleField col2 = new DoubleField(grid, "上月欠款", "InitAmount_", 4);
                DoubleField col3 = new DoubleField(grid, "上月<br/>出货", "LastMonthOutAmount_", 5);
                DoubleField col4 = new DoubleField(grid, "本月<br/>出货", "Amount_", 4);
                DoubleField col5 = new DoubleField(grid, "当年<br/>出货", "YearOutAmount_", 4);
                DoubleField col6 = new DoubleField(grid, "上月<br/>入账", "LastMonthARAmount_", 5);
                DoubleField col7 = new DoubleField(grid, "本月<br/>入账", "ARAmount_", 4);
                DoubleField col8 = new DoubleField(grid, "当年<br/>入账", "YearARAmount_", 4);
                DoubleField col28 = new DoubleField(grid, "上月<br/>退货", "LastMonthAGAmount_", 4);
                DoubleField col29 = new DoubleField(grid, "本月<br/>退货", "AGAmount_", 4);
                DoubleField col30 = new DoubleField(grid, "当年<br/>退货", "YearAGAmount_", 4);
                DoubleField col9 = new DoubleField(grid, "上月<br/>减款", "LastMonthRABAmount_", 5);
                DoubleField col10 = new DoubleField(grid, "本月<br/>减款", "RABAmount_", 4);
                DoubleField col11 = new DoubleField(grid, "当年<br/>减款", "YearRABAmount_", 4);
                DoubleField col12 = new DoubleField(grid, "本月总欠款", "EndAmount_", 5);
                // The drill-down link to the customer detail always passes the AR bill type. The
                // detail page reads the customer from cusCode.
                col12.createUrl((record, url) -> {
                    url.setSite("TFrmCheckAR.showDetail");
                    url.putParam("cusCode", record.getString("Code_"));
                    url.putParam("tb", TBType.AR.name());
                    url.setTarget("_blank");
                });
                AbstractField col25 = new DateField(grid, "最后出<br/>货日期", "LastBCDate_");

                ExpendField expender = new ExpendField(grid, "更多", "expend", 3);
                expender.setShortName("");

                RadioField col13 = new RadioField(grid.getExpender(), "取价设置", "OutUPLevel_", 4);
                col13.setAlign("center");
                col13.add("出厂价", "批发价", "零售价", "进货价", "会员价");
                AbstractField col14 = new StringField(grid.getExpender(), "客户类别", "CusType_");
                AbstractField col15 = new UserField(grid.getExpender(), "主责业务", "SalesCode_", "SalesName_");
                AbstractField col16 = new StringField(grid.getExpender(), "币别", "Currency_");
                AbstractField col17 = new StringField(grid.getExpender(), "电话号码", "Tel1_");
                AbstractField col18 = new StringField(grid.getExpender(), "传真号码", "Fax_");
                AbstractField col19 = new StringField(grid.getExpender(), "联系人", "Contact_");
                AbstractField col21 = new StringField(grid.getExpender(), "电子邮箱", "Email_");
                AbstractField col22 = new StringField(grid.getExpender(), "联系地址", "Address_");
                AbstractField col23 = new StringField(grid.getExpender(), "备注信息", "Remark_");
                AbstractField col24 = new StringField(grid.getExpender(), "自定义客户代码", "ERPCode_");
                AbstractField col26 = new StringField(grid.getExpender(), "区域专卖设置", "SalesArea_");
                AbstractField col27 = new StringField(grid.getExpender(), "客户代码", "Code_");
                AbstractField col31 = new DateTimeField(grid.getExpender(), "建档时间", "AppDate_");
                // A line layout is only built for phones. On other clients the grid keeps its
                // default layout of the columns as they were created.
                if (getClient().isPhone()) {
                    grid.addLine().addItem(it, select, col1, col2, expender);
                    grid.addLine().addItem(col3, col4).setTable(true);
                    grid.addLine().addItem(col5).setTable(true);
                    grid.addLine().addItem(col6, col7).setTable(true);
                    grid.addLine().addItem(col8).setTable(true);
                    grid.addLine().addItem(col28, col29).setTable(true);
                    grid.addLine().addItem(col30).setTable(true);
                    grid.addLine().addItem(col9, col10).setTable(true);
                    grid.addLine().addItem(col11, col12).setTable(true);
                    grid.addLine().addItem(col14, col15).setTable(true).setExpender(expender);
                    grid.addLine().addItem(col17, col27).setTable(true).setExpender(expender);
                    grid.addLine().addItem(col19, col16).setTable(true).setExpender(expender);
                    grid.addLine().addItem(col20, col18).setTable(true).setExpender(expender);
                    grid.addLine().addItem(col24, col21).setTable(true).setExpender(expender);
                    grid.addLine().addItem(col22).setTable(true).setExpender(expender);
                    grid.addLine().addItem(col23).setTable(true).setExpender(expender);
                    grid.addLine().addItem(col25, col26).setTable(true).setExpender(expender);
                    grid.addLine().addItem(col31).setTable(true).setExpender(expender);
                }
                UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
                // The export link passes the service id and export key of this exact query. The
                // export then repeats this query without reading the form again.
                section3.addUrl().setName("导出到XLS").setSite("TFrmCheckAR.exportCheckAR_new")
                        .putParam("service", svr.id())
                        .putParam("exportKey", svr.getExportKey());
            }
            // A message left in this buffer by a redirect is shown once and then cleared, so a
            // page refresh does not show it again.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    private static String escapeJsString(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (char ch : value.toCharArray()) {
            if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9')) {
                sb.append(ch);
            } else {
                sb.append(String.format("\\u%04x", (int) ch));
            }
        }
        return sb.toString();
    }

    /**
     * Saves the B remark for each posted row. data is a JSON DataSet with TBNo_, Remark_ and It_.
     * The opening-balance row (期初余额) has no real bill, so it is skipped.
     */
    public void saveRemarkB() throws IOException {
        String val = this.getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        ResultMessage rm = new ResultMessage();
        StringBuilder msg = new StringBuilder();
        while (dataSet.fetch()) {
            String tbNo = dataSet.getString("TBNo_");
            if ("期初余额".equals(tbNo)) {
                continue;
            }
            // The bill type is taken from the bill number's leading characters through
            // Utils.copy(tbNo, 1, 2).
            String tb = Utils.copy(tbNo, 1, 2);
            String remark = dataSet.getString("Remark_");
            String it = dataSet.getString("It_");
            // msg keeps growing, so each result message lists every row handled so far.
            msg.append(tbNo).append("-").append(it).append("、");
            ServiceSign svr = FinanceServices.TAppCusBook.updateRemarkB.callLocal(this,
                    DataRow.of("Remark_", remark, "TBNo_", tbNo, "TB_", tb, "It_", it));
            // rm is overwritten on every row, so the printed outcome is that of the last row. A
            // success flag set by an earlier row stays true even if a later row fails. With an
            // empty data set, an empty ResultMessage is printed.
            if (svr.isOk()) {
                rm.setResult(true);
                rm.setMessage(msg + "备注保存成功！");
            } else {
                rm.setMessage(msg + "备注保存失败：" + svr.message());
            }
        }
        this.getResponse().getWriter().print(rm);
    }

    /**
     * Works the same way as saveRemarkB, but on bill headers with Remark_ and PayRemark_. It has
     * no opening-balance skip and no line number.
     */
    public void saveTBDetailRemark() throws IOException {
        String val = this.getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        ResultMessage rm = new ResultMessage();
        StringBuilder msg = new StringBuilder();
        while (dataSet.fetch()) {
            String tbNo = dataSet.getString("TBNo_");
            String tb = Utils.copy(tbNo, 1, 2);
            String remark = dataSet.getString("Remark_");
            String payRemark = dataSet.getString("PayRemark_");
            msg.append(tbNo).append("、");
            ServiceSign svr = FinanceServices.TAppTranA1H.Update_PayRemark.callLocal(this,
                    DataRow.of("Remark_", remark, "PayRemark_", payRemark, "TBNo_", tbNo, "TB_", tb));
            if (svr.isOk()) {
                rm.setResult(true);
                rm.setMessage(msg + "备注保存成功！");
            } else {
                rm.setMessage(msg + "备注保存失败：" + svr.message());
            }
        }
        this.getResponse().getWriter().print(rm);
    }

    // 以欠款客户新增收款单
    public IPage appendAR() {
        // Errors are written to the showDetail buffer so that page shows them after the redirect.
        // buff2 is opened, but nothing is written to it here.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCheckAR.showDetail");
             MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAR.append")
        ) {
            String cusCode = this.getRequest().getParameter("cusCode");
            if (cusCode == null || "".equals(cusCode)) {
                buff.setValue("msg", "调用错误，客户代码不允许为空！");
                return new RedirectPage(this, "TFrmCheckAR.showDetail");
            }
            // 检查客户资料是否存在
            ServiceSign svr2 = CrmServices.TAppCusInfo.Download.callLocal(this, DataRow.of("Code_", cusCode));
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.message());
                return new RedirectPage(this, "TFrmCheckAR.showDetail");
            }
            DataSet dataOut = svr2.dataOut();
            // The customer must match exactly one record. Zero or several both count as not found.
            if (dataOut.size() != 1) {
                buff.setValue("msg", String.format("找不到客户【%s】的资料，请确认是否存在！", cusCode));
                return new RedirectPage(this, "TFrmCheckAR.showDetail");
            }
            // The new receipt form gets the customer code through the code parameter.
            return new RedirectPage(this, "TFrmPaidAR.append").put("code", cusCode);
        }
    }

    public IPage exportExcel() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmCheckAR", "TFrmCheckAR.exportExcel");
    }
    public IPage batchExportARDetailed() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmCheckAR", "TFrmCheckAR.batchExportARDetailed");
    }

    public IPage exportExcelDataOut() throws WriteException, AccreditException, IOException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCheckAR")) {
            // This reads a cached result that was written earlier under the TFrmCheckAR buffer
            // key. A missing or empty cache gives an empty DataSet, and the user is sent back to
            // query again.
            String json = buff.getString("exportDataOut");
            DataSet dataOut = new DataSet().setJson(json);
            if (dataOut.eof()) {
                buff.setValue("msg", "导出结果缓存已失效，请重新查询后再导出！");
                return new RedirectPage(this, "TFrmCheckAR");
            }
            ExportExcelFile export = new ExportExcelFile(this, "TFrmCheckAR.exportExcel");

            export.getTemplate().setDataSet(dataOut);

            String object = export.write();
            // The download link is valid for 5 minutes from now.
            String ossUrl = ExportExcelFile.buildUrl(object, new Datetime().inc(Datetime.DateType.Minute, 5).asBaseDate());
            return new RedirectPage(this, ossUrl);
        }
    }
}
