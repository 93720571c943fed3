/*
 * Serves the asset amortization pages: a filtered summary of each asset's depreciation totals, a
 * monthly depreciation run, one asset's amortization detail, and a month and department search
 * over amortization entries. Each entry method builds a UICustomPage and opens a MemoryBuffer
 * keyed by the user code and a page-specific name. It copies the search or form values into the
 * head of a finance service call and, if the call fails, shows the service message and returns
 * early. Otherwise it renders the service's dataOut in a DataGrid, with toolbar totals computed
 * from the rows or read from the dataset head. The pages link to one another through site strings
 * such as "FrmWareShareTotal.wareShareDetail", passing the asset number as the assetNo parameter.
 * shareProcess stores its success message in its buffer and redirects to itself, so the message
 * appears on the next request and is then cleared.
 */
package site.obvoro.finance.pa.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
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
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

/**
 * Registered as a web form in the pa module under the management report menu and gated by the
 * ware.base.manage permission. Spring's prototype scope gives a new bean each time the container
 * supplies one, so per-request state set on the form is not shared between requests.
 */
@Webform(module = "pa", name = "分摊总表查询", group = MenuGroupEnum.管理报表)
@Description(value = "查看资产分摊总记录,可进行每月分摊作业")
@Permission(value = "ware.base.manage")
@Component
@Scope("prototype")
@LastModified(main = "王五", name = "赵六", date = "2024-03-05")
public class FrmWareShareTotal extends CustomForm {

    /**
     * Default entry: reads the search conditions, calls wareShareTotal with them, and renders one
     * grid row per asset, followed by an amortized-amount total and links to the other pages.
     */
    @Override
    public IPage execute() throws Exception {
        // 页面设置
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("分摊总表查询");

        // 添加操作说明
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("查看资产分摊总记录");

        // The buffer key combines the user code and the class name, so each user's search
        // conditions are kept apart from other users' and from the other entry methods of this
        // class. Try-with-resources closes the buffer on every exit, including the early return
        // when the service fails.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), FrmWareShareTotal.class.getSimpleName()})) {
            // 查询条件
            VuiForm form = new VuiForm(jspPage.getContent());
            form.action(FrmWareShareTotal.class.getSimpleName());
            form.buffer(buff);
            form.strict(false);
            // The template id is built from the class name plus a fixed suffix, giving this search
            // form a layout id distinct from the one in searchWareShareDetail.
            form.templateId(FrmWareShareTotal.class.getSimpleName() + "_execute_search");
            SsrFormStyleDefault style = form.defaultStyle();
            form.addBlock(
                    new SsrFormStyleExtends().getCustomSearchButton(style.getString("资产搜索", "searchText")));
            form.addBlock(style.getCodeName("部门查询", "DeptCode_", new String[]{
                    DialogConfig.showDepartmentDialog()
            }));
            // An empty Finish_ means no filter ("全部"), while "0" and "1" select open and closed
            // assets; the chosen code is passed to the service unchanged.
            form.addBlock(style.getString("结案状态", "Finish_").toMap("", "全部").toMap("0", "未结案")
                    .toMap("1", "已结案"));
            form.loadConfig(this);
            // Fills form.dataRow() from the request; this must happen before the copy below, or
            // the service would receive no conditions.
            form.readAll(getRequest(), "submit");

            // 查询结果
            LocalService svr = new LocalService(this, FinanceServices.SvrWareInfo.wareShareTotal.id());
            // copyValues moves every form field into the service head under the same code, so
            // searchText, DeptCode_ and Finish_ must match the parameter names the service
            // expects.
            svr.dataIn().head().copyValues(form.dataRow());

            // When the service fails, the page carries only the message and no grid or totals are
            // built.
            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // Form表单设置
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            {
                // Adds the row-number column that the phone layout below places first.
                ItField it = new ItField(grid);
                // 资产详情连接
                StringField col14 = new StringField(grid, "资产编号", "AssetNo_", 12);
                // Each asset number links to the card maintenance page, which receives that row's
                // AssetNo_ as the assetNo parameter.
                col14.createUrl((record, url) -> {
                    url.setSite("FrmWareCardManage.modify").putParam("assetNo", record.getString("AssetNo_"));
                });
                StringField col15 = new StringField(grid, "部门", "DeptName", 8);
                StringField col1 = new StringField(grid, "资产名称", "WareName_", 8);
                col1.setShortName("").setReadonly(true);
                StringField col16 = new StringField(grid, "型号", "WareSpec_", 10);
                col16.setReadonly(true);
                new StringField(grid, "单序", "It_", 5);
                DoubleField col3 = new DoubleField(grid, "总金额", "Amount_", 8);
                DoubleField col6 = new DoubleField(grid, "已摊金额", "CountAmount_", 8);
                DoubleField col4 = new DoubleField(grid, "使用寿命", "Month_", 8);
                DoubleField col5 = new DoubleField(grid, "已使用寿命", "ShareMonth_", 8);
                // 已使用寿命连接
                col5.createUrl((record, url) -> {
                    url.setSite("FrmWareShareTotal.wareShareDetail");
                    url.putParam("assetNo", record.getString("AssetNo_"));
                });
                RadioField col7 = new RadioField(grid, "摊提类别(折旧方法)", "Type_", 8);
                col7.add(new String[]{"默认折旧", "平均折旧"});
                RadioField col8 = new RadioField(grid, "资料来源", "Source_", 8);
                col8.add(new String[]{"原值", "残值", "改良"});
                RadioField col9 = new RadioField(grid, "结案否", "Finish_", 8);
                col9.add(new String[]{"未结案", "已结案"});
                StringField col10 = new StringField(grid, "结案年月", "FinishYM_", 8);
                StringField col11 = new StringField(grid, "当前分摊月份", "ShareDate_", 8);
                StringField col12 = new StringField(grid, "开始分摊月份", "StartShare_", 8);
                DateField col13 = new DateField(grid, "入账日期", "BuyDate_", 15);
                DoubleField col17 = new DoubleField(grid, "月折旧率(%)", "MonthlyDepreciationRate", 9);
                DoubleField col18 = new DoubleField(grid, "期初原值", "OriginalValue_", 8);
                DoubleField col19 = new DoubleField(grid, "期初累计折旧", "OriginalDeprecationAmount_", 9);
                DoubleField col20 = new DoubleField(grid, "期初净值", "OriginalBalance", 8);
                DoubleField col21 = new DoubleField(grid, "本期折旧额", "AmountMonth", 9);
                DoubleField col22 = new DoubleField(grid, "本年折旧额", "AmountYear_", 9);
                DoubleField col23 = new DoubleField(grid, "期末原值", "EndValue", 8);
                DoubleField col24 = new DoubleField(grid, "期末累计折旧", "EndAmount", 9);
                DoubleField col25 = new DoubleField(grid, "期末净值", "EndBalance", 8);
                // Only phone clients get this regrouped layout, in which the row number and asset
                // name sit on their own line and the other fields follow in pairs. Other clients
                // keep the master line with every field in creation order. The 型号 and 单序 columns
                // are not placed in any of these phone lines.
                if (getClient().isPhone()) {
                    grid.addLine().addItem(new AbstractField[]{it, col1});
                    grid.addLine().addItem(new AbstractField[]{col14, col15}).setTable(true);
                    grid.addLine().addItem(new AbstractField[]{col6, col3}).setTable(true);
                    grid.addLine().addItem(new AbstractField[]{col4, col5}).setTable(true);
                    grid.addLine().addItem(new AbstractField[]{col7, col8}).setTable(true);
                    grid.addLine().addItem(new AbstractField[]{col9, col10}).setTable(true);
                    grid.addLine().addItem(new AbstractField[]{col11, col12}).setTable(true);
                    grid.addLine().addItem(new AbstractField[]{col13, col17}).setTable(true);
                    grid.addLine().addItem(new AbstractField[]{col18, col19}).setTable(true);
                    grid.addLine().addItem(new AbstractField[]{col20, col21}).setTable(true);
                    grid.addLine().addItem(new AbstractField[]{col22, col23}).setTable(true);
                    grid.addLine().addItem(new AbstractField[]{col24, col25}).setTable(true);
                }
            }

            SumRecord sum = new SumRecord(dataOut);
            sum.addField("CountAmount_").run();

            // Toolbar links to the amortization search and to the monthly run, both in this class,
            // and to the fixed asset list.
            UISheetUrl section2 = new UISheetUrl(toolbar);
            section2.addUrl().setName("分摊信息查询").setSite("FrmWareShareTotal.searchWareShareDetail");
            section2.addUrl().setName("计提本月折旧").setSite("FrmWareShareTotal.shareProcess");
            // The asset list opens in a new browser tab, while the other links replace this page.
            section2.addUrl().setName("固定资产清单").setSite("FrmWareShareList").setTarget("_blank");
            UISheetLine section3 = new UISheetLine(toolbar);
            new StrongItem(section3).setName("已分摊金额汇总").setValue(sum.getDouble("CountAmount_"));
        }

        // 返回页面
        return jspPage;
    }

    // 分摊过程
    public IPage shareProcess() {
        // 页面设置
        UICustomPage jspPage = new UICustomPage(this);
        // shareProcess shows a year-month form and runs updateShareDetail only when the request
        // has an opera parameter. After a successful run it redirects to itself, and the message
        // saved in the buffer is shown on the following request.
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmWareShareTotal", "分摊总表查询");
        header.setPageTitle("计提本月折旧");

        // 添加操作说明
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("按月执行进行分摊作业");

        // This buffer, keyed to the user and "FrmWareShareTotal.shareProcess", holds both the form
        // value YM_ and the msg that survives the redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "FrmWareShareTotal.shareProcess"})) {
            UIFormVertical form1 = jspPage.createForm();
            form1.setAction("FrmWareShareTotal.shareProcess");
            UIFooter footer = jspPage.getFooter();
            // The footer button submits form1 by its id, with 'modify' as the second argument to
            // submitForm.
            footer.addButton("立即执行", String.format("javascript:submitForm('%s','modify')", form1.getId()));
            StringField fdDate = new StringField(form1, "年月", "YM_");
            fdDate.setPlaceholder("yyyyMM");
            // The pattern only asks for four digits followed by two digits, so "202413" matches as
            // well as a real month.
            fdDate.setPattern("\\d{4}\\d{2}");
            fdDate.setDialog(DialogConfig.showYMDialog());
            //显示时，自动展示上个月
            form1.current().setValue(fdDate.getField(), new Datetime().inc(Datetime.DateType.Month, -1).format("yyyyMM"));
            form1.readAll();
            // 是否提交
            String submit = getRequest().getParameter("opera");
            // Without opera the request only displays the form and any message saved by an earlier
            // run.
            if (submit != null) {
                // 读取值
                String ym = jspPage.getValue(buff, "YM_");
                // 执行提交
                LocalService svr2 = new LocalService(this, FinanceServices.SvrShareDetailFinish.updateShareDetail.id());
                DataRow headIn = svr2.dataIn().head();
                headIn.setValue("YM_", ym);
                // 执行提交
                if (!svr2.exec()) {
                    jspPage.setMessage(svr2.message());
                    return jspPage;
                }
                // 缓存执行结果
                buff.setValue("msg", String.format("计提折旧年月 %s 执行成功！", ym));
                // Redirecting after the run means a browser refresh reloads the plain form instead
                // of running the month again.
                return new RedirectPage(this, "FrmWareShareTotal.shareProcess");
            }

            UISheetUrl section2 = new UISheetUrl(toolbar);
            section2.addUrl().setName("分摊信息查询").setSite("FrmWareShareTotal.searchWareShareDetail");
            section2.addUrl().setName("固定资产清单").setSite("FrmWareShareList").setTarget("_blank");
            // 是否有错误提示
            String msg = jspPage.getValue(buff, "msg");
            // An empty msg means there is nothing to report. Clearing it after display means the
            // message is shown once.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                // 清空缓存
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 资产分摊明细
    public IPage wareShareDetail() {
        // 页面设置
        UICustomPage jspPage = new UICustomPage(this);
        // wareShareDetail shows one asset's amortization rows: the asset name and model in a
        // read-only header, the rows in a grid, and debit, credit, count and amount totals on the
        // toolbar.
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmWareShareTotal", "分摊总表查询");
        header.setPageTitle("分摊明细");
        // 添加操作说明
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("查看资产分摊明细记录");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "FrmWareShareTotal.wareShareDetail"})) {

            // The asset number arrives as the assetNo parameter from the used-life link in execute
            // and is read through this page's own buffer.
            String assetNo = jspPage.getValue(buff, "assetNo");

            // callLocal sends the asset number as AssetNo_ and returns a ServiceSign whose isFail
            // and dataOut are used below.
            ServiceSign svr = FinanceServices.SvrWareInfo.wareShareDetail
                    .callLocal(this, DataRow.of("AssetNo_", assetNo));
            // When the call fails, only the message is shown and no header or grid is built.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            UIFormHorizontal form = jspPage.createSearch(buff);
            form.setSearchTitle("资产信息");
            new StringField(form, "资产名称", "WareName_").setReadonly(true);
            new StringField(form, "型号", "WareSpec_").setReadonly(true);

            DataSet dataOut = svr.dataOut();
            // The header binds to the current row of dataOut, so its name and model come from that
            // one row; rows here are requested for a single asset number.
            form.setRecord(dataOut.current());

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            {
                new ItField(grid);
                StringField col3 = new StringField(grid, "年月", "YearMonth_", 3);
                StringField col11 = new StringField(grid, "资产科目", "FAAccName", 5);
                StringField col5 = new StringField(grid, "折旧科目", "CrAccName", 5);
                StringField col6 = new StringField(grid, "费用科目", "DrAccName", 5);
                StringField col12 = new StringField(grid, "部门", "DeptName_", 4);
                DoubleField col4 = new DoubleField(grid, "金额", "Amount_", 3);
                // Unlike the other columns this one is given no width, so it takes the field's
                // default.
                DoubleField col10 = new DoubleField(grid, "每月累计折旧", "AccumulatedMonthlyDepreciation");
                RadioField col7 = new RadioField(grid, "计提折旧", "Status_", 3);
                col7.add(new String[]{"未生效", "已生效"});
                BooleanField col8 = new BooleanField(grid, "结转", "Trans_", 3);
                // A true Trans_ shows "已结转", and false shows "未结转".
                col8.setBooleanText("已结转", "未结转");
                StringField col9 = new StringField(grid, "凭证单号", "AccNo_", 3);

                // 手机端
                if (getClient().isPhone()) {
                    grid.addLine().addItem(new AbstractField[]{col3, col11}).setTable(true);
                    grid.addLine().addItem(new AbstractField[]{col5, col6}).setTable(true);
                    grid.addLine().addItem(new AbstractField[]{col12, col4}).setTable(true);
                    grid.addLine().addItem(new AbstractField[]{col10, col7}).setTable(true);
                    grid.addLine().addItem(new AbstractField[]{col8, col9}).setTable(true);
                }
            }

            // 按钮下方汇总数据显示
            UISheetLine section1 = new UISheetLine(toolbar);
            section1.setCaption("数据合计");
            // The debit, credit and amount totals are read from the dataset head as the service
            // filled them, not summed here. The count is the number of rows, cast to double for
            // setValue.
            new StrongItem(new UIComponent(section1)).setName("借方汇总")
                    .setValue(dataOut.head().getDouble("DrAmount"));
            new StrongItem(new UIComponent(section1)).setName("贷方汇总")
                    .setValue(dataOut.head().getDouble("CrAmount"));
            new StrongItem(new UIComponent(section1)).setName("总笔数").setValue((double) dataOut.size());
            new StrongItem(new UIComponent(section1)).setName("总金额")
                    .setValue(dataOut.head().getDouble("Amount_"));
        }
        return jspPage;
    }

    // 分摊信息查询
    public IPage searchWareShareDetail() {
        // 页面设置
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmWareShareTotal", "分摊总表查询");
        // searchWareShareDetail lists amortization entries filtered by year-month, department and
        // a record limit, with a remark line under each row and a total of Amount_.
        header.setPageTitle("分摊信息查询");
        // 添加操作说明
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("根据年月、部门查询分摊信息");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "FrmWareShareTotal.searchWareShareDetail"})) {
            // Appends a call to clearNearHidden() to the page's script code.
            jspPage.addScriptCode(html -> {
                html.println("clearNearHidden();");
            });
            // 条件设置
            VuiForm search = new VuiForm(jspPage.getContent());
            // The search is given a fresh DataRow so that the defaults set below are written into
            // the row the form reads and submits.
            search.action("FrmWareShareTotal.searchWareShareDetail").buffer(buff).dataRow(new DataRow()).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_" + "searchWareShareDetail" + "_search");
            SsrFormStyleDefault formStyle = search.defaultStyle();
            // The year-month field is built into the custom search button block together with
            // MaxRecord_, and it uses the same yyyyMM placeholder, pattern and dialog as
            // shareProcess.
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    formStyle.getString("年月", "YearMonth_").placeholder("yyyyMM").patten("\\d{4}\\d{2}")
                            .dialog(new String[]{DialogConfig.showYMDialog()}), "MaxRecord_"));
            // The defaults are set before loadConfig and readAll: the previous month via FastDate
            // and a limit of 500 records, both sent to the service unless replaced.
            search.dataRow().setValue("YearMonth_", new FastDate().inc(Datetime.DateType.Month, -1).getYearMonth());
            search.dataRow().setValue("MaxRecord_", 500);
            search.addBlock(
                    formStyle.getCodeName("部门查询", "DeptCode_", new String[]{DialogConfig.showDepartmentDialog()})
                            .placeholder("请点击获取部门"));
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // 查询结果
            LocalService svr = new LocalService(this, FinanceServices.SvrWareInfo.searchWareShareDetail.id());
            // YearMonth_, MaxRecord_ and DeptCode_ reach the service head under the same codes
            // through copyValues.
            svr.dataIn().head().copyValues(search.dataRow());
            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            {
                ItField it = new ItField(grid);
                StringField col1 = new StringField(grid, "资产名称", "WareName_", 6);
                StringField col2 = new StringField(grid, "型号", "WareSpec_", 6);
                StringField col10 = new StringField(grid, "部门", "DeptName_", 6);
                StringField col3 = new StringField(grid, "年月", "YearMonth_", 3);
                DoubleField col4 = new DoubleField(grid, "金额", "Amount_", 3);
                StringField col5 = new StringField(grid, "折旧科目代码", "CrAccName", 6);
                StringField col6 = new StringField(grid, "费用科目代码", "DrAccName", 6);
                RadioField col7 = new RadioField(grid, "摊提类别(折旧方法)", "Status_", 3);
                col7.add(new String[]{"未生效", "已生效"});
                BooleanField col8 = new BooleanField(grid, "结转", "Trans_", 3);
                col8.setBooleanText("已结转", "未结转");
                StringField col9 = new StringField(grid, "凭证单号", "AccNo_", 3);
                AbstractGridLine line1 = grid.getLine(1);
                // 添加备注行，只显示“备注”两字
                new StringField(line1, "", "blank");
                new StringField(line1, "备注", "Remark_", 12);
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

                // 手机端
                if (getClient().isPhone()) {
                    // The phone layout stacks the fields in pairs, and the remark line is not
                    // hidden here even when Remark_ is empty.
                    grid.addLine().addItem(new AbstractField[]{it, col3});
                    grid.addLine().addItem(new AbstractField[]{col1, col2}).setTable(true);
                    grid.addLine().addItem(new AbstractField[]{col4, col5}).setTable(true);
                    grid.addLine().addItem(new AbstractField[]{col8, col9}).setTable(true);
                    grid.addLine().addItem(new AbstractField[]{col6, col7}).setTable(true);
                    grid.addLine().addItem(new AbstractField[]{col10}).setTable(true);
                } else {
                    // 其他端，备注为空时隐藏备注行
                    grid.setBeforeOutput(line -> {
                        String remark = line.dataSet().getString("Remark_");
                        line.setVisible(!"".equals(remark));
                    });
                }
            }
            // 表尾显示
            double totalAmount = 0;
            // first() moves back to the start so that the fetch loop adds every row's Amount_. For
            // example, amounts of 120.5 and 79.5 give a total of 200.
            dataOut.first();
            while (dataOut.fetch()) {
                totalAmount = totalAmount + dataOut.getDouble("Amount_");
            }
            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption("数据合计");
            new StrongItem(section2).setName("分摊总数").setValue(totalAmount);

            // 是否有错误提示
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                // 清空缓存
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    public IPage export() throws WorkingException {
        // Hands the export to ExportExcelQueue under this form's name, with
        // "FrmWareShareTotal.export" as the export's function id.
        return new ExportExcelQueue(this).export("FrmWareShareTotal", "FrmWareShareTotal.export");
    }

    @Override
    public String _call(String funcId) throws Exception {
        // Every function id is passed to the base class's callDefault, so this override adds no
        // dispatch of its own.
        return super.callDefault(funcId);
    }

}
