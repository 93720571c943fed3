package site.obvoro.finance.ar.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.excel.output.Column;
import cn.cerc.mis.excel.output.OptionColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.plugins.PluginsImpl;

import com.itextpdf.text.DocumentException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.constant.FinanceConstant;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.crm.ui.CusField;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.pdm.bo.CustomGridPage;
import site.obvoro.common.pdm.bo.GridColumnsManager;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.finance.ar.reports.TranCheckARCRDetailReport;

@Webform(module = "FrmARManage", name = "应收账款汇总表", group = MenuGroupEnum.日常操作)
@Permission("acc.ar.manage")
@Component
@Scope("prototype")
@LastModified(main = "王五", name = "赵六", date = "2024-04-17")
public class TFrmCheckAR extends CustomForm {

    public IPage couponDetail() {
        var jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("明细");
        var toolbar = jspPage.getToolBar(this);
        var section1 = new UISheetHelp(toolbar);
        section1.addLine("查询客户返点优惠券使用明细");
        // The buffer is kept per user and per page, so the customer code persists between visits
        // to this page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                TFrmCheckAR.class.getSimpleName() + ".couponDetail")) {
            String cusCode = jspPage.getValue(buff, "cusCode");
            BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
            // If the customer is not found in the cache, the code itself is shown as the name.
            section1.addLine("当前客户：%s(%s)", cl.getOrDefault(CusInfoEntity::getShortName_, cusCode), cusCode);
            //执行服务获得数据
            ServiceSign svr = TradeServices.SvrCoupon.couponUseDetail.callLocal(this,
                    DataRow.of("CusCode_", cusCode));
            // On failure only the message is shown; no grid or totals are built.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            // 设置表格
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            // 添加表格字段
            var it = new ItField(grid);
            var col1 = new TBLinkField(grid, "单据编号", "TBNo_");
            var col2 = new DateField(grid, "单据日期", "TBDate_");
            var col3 = new StringField(grid, "标题", "Subject_", 8);
            // An empty short name keeps this column from showing a shortened title.
            col3.setShortName("");
            var col4 = new DoubleField(grid, "增加金额", "AddAmount_");
            var col5 = new DoubleField(grid, "使用金额", "UseAmount_");
            var col6 = new StringField(grid, "备注", "Remark_", 10);
            // The totals cover every row the service returned, not only the rows on the current
            // grid page.
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("AddAmount_", "UseAmount_");
            sum.run();
            // 数据行
            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption("数据合计");
            new StrongItem(section2).setName("增加金额").setValue(sum.getDouble("AddAmount_"));
            new StrongItem(section2).setName("使用金额").setValue(sum.getDouble("UseAmount_"));
            // Balance is added minus used, e.g. 500 added and 120 used shows 380.
            new StrongItem(section2).setName("余额").setValue(sum.getDouble("AddAmount_") - sum.getDouble("UseAmount_"));
            // Phones get a stacked layout of paired fields; other clients keep the grid's default
            // column layout.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col3);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6);
            }
        }
        return jspPage;
    }

    public IPage checkTotal() {
        var jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("对账明细");
        var toolbar = jspPage.getToolBar(this);
        var section1 = new UISheetHelp(toolbar);
        section1.addLine("查询客户对账明细,按照整套商品进行对账");
        //组件条件框
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                this.getUserCode(), TFrmCheckAR.class.getSimpleName() + ".checkTotal")) {
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TFrmCheckAR.checkTotal");
            String ymFrom = this.getRequest().getParameter("ymFrom");
            String ymTo = this.getRequest().getParameter("ymTo");
            // A missing month parameter defaults to the current month, so an empty request covers
            // this month only.
            if (Utils.isEmpty(ymFrom)) {
                ymFrom = new Datetime().getYearMonth();
            }
            if (Utils.isEmpty(ymTo)) {
                ymTo = new Datetime().getYearMonth();
            }
            String cusCode = this.getRequest().getParameter("cusCode");
            BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
            String cusName = cl.getOrDefault(CusInfoEntity::getShortName_, cusCode);
            // 查询条件赋值
            StringField fdCusName = new StringField(search, "客户简称", "CusName_");
            fdCusName.setReadonly(true);
            search.current().setValue("CusCode_", cusCode);
            search.current().setValue(fdCusName.getField(), cusName);
            // 设置日期范围
            DateField fdDateFrom = new DateField(search, "起始日期", "TBDate_From_");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            // The defaults are set before readAll so that values submitted in the search form can
            // replace them; e.g. ymFrom and ymTo for the same month give that month's first and
            // last day.
            search.current().setValue(fdDateFrom.getField(), new Datetime(ymFrom).toMonthBof().getDate());
            DateField fdDateTo = new DateField(search, "截止日期", "TBDate_To_");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new Datetime(ymTo).toMonthEof().getDate());
            // 展示查询按钮
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            // 读取查询参数
            search.readAll();
            // 执行服务获得数据
            ServiceSign svr = FinanceServices.TAppTranAR.searchCheckTotal.callLocal(this, search.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            // 设置表格
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            // A large page size keeps a typical reconciliation on one page, so the grid rows match
            // the totals shown above it.
            grid.getPages().setPageSize(700);
            // 添加表格字段
            var it = new ItField(grid);
            var col1 = new CusField(grid, "客户名称", "CusCode_", "CusName_");
            var col2 = new DateField(grid, "发货日期", "OutDate_");
            var col3 = new TBLinkField(grid, "单据编号", "TBNo_");
            col3.setWidth(10);
            var col4 = new StringField(grid, "PO号", "ManageNo_", 8);
            var col5 = new StringField(grid, "型号", "PartModel_", 8);
            var col6 = new StringField(grid, "面料", "ConfigML_", 8);
            col6.setShowEllipsis(true);
            var col7 = new StringField(grid, "规格", "ConfigGG_", 14);
            var col8 = new DoubleField(grid, "数量", "Num_");
            var col9 = new DoubleField(grid, "订单单价", "OriUP_");
            col9.setReadonly(true);
            var col10 = new DoubleField(grid, "单价", "BCOriUP");
            col10.setReadonly(true);
            var col11 = new DoubleField(grid, "金额", "OriAmount_");
            var col12 = new StringField(grid, "唛头信息", "Maitou_", 10);
            var col13 = new StringField(grid, "标准工艺", "ConfigBZGY_", 13);
            var col14 = new StringField(grid, "特定要求", "ConfigTDYQ_", 13);
            col14.setShowEllipsis(true);
            var col15 = new StringField(grid, "配置要求", "ConfigPZYQ_", 13);
            col15.setShowEllipsis(true);
            var col16 = new StringField(grid, "生产要求", "ConfigSCYQ_", 13);
            col16.setShowEllipsis(true);
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("Num_", "OriAmount_");
            sum.run();
            // 数据行
            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption("数据合计");
            new StrongItem(section2).setName("数量汇总").setValue(sum.getDouble("Num_"));
            new StrongItem(section2).setName("金额汇总").setValue(sum.getDouble("OriAmount_"));
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col5);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8, col9).setTable(true);
                grid.addLine().addItem(col10, col11).setTable(true);
                grid.addLine().addItem(col12, col13).setTable(true);
                grid.addLine().addItem(col14, col15).setTable(true);
                grid.addLine().addItem(col16).setTable(true);
            } else {
                // On desktop, column order and visibility come from the custom layout saved under
                // the checkTotal key, which is the page that setExecuteCheckTotal edits.
                var gcm = new GridColumnsManager(this, grid);
                gcm.loadFromMongo(TFrmCheckAR.class.getSimpleName() + ".checkTotal", null, true);
            }
            // 设置按钮
            var section3 = new UISheetUrl(toolbar);
            section3.addUrl().setSite("TFrmCheckAR.exportCheckTotal").setName("导出XLS")
                    .putParam("service", svr.id()).putParam("exportKey", svr.getExportKey());
            section3.addUrl().setName("表格自定义").setSite("TFrmCheckAR.setExecuteCheckTotal");
            // A message left by another action is shown once and then cleared so it does not
            // appear again on refresh.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }


    public IPage setExecuteCheckTotal() {
        var page = new CustomGridPage(this);
        page.addMenuPath(TFrmCheckAR.class.getSimpleName() + ".checkTotal", "对账明细");
        // The layout edited here is stored for the checkTotal page, the same key checkTotal loads
        // its desktop columns from.
        page.setOwnerPage(TFrmCheckAR.class.getSimpleName() + ".checkTotal");
        page.setAction(TFrmCheckAR.class.getSimpleName() + ".setExecuteCheckTotal");
        page.call();
        return page;
    }

    public IPage exportCheckTotal() throws WorkingException {
        // Export runs against checkTotal as the source page, using the parameters its export link
        // passed.
        return new ExportExcelQueue(this).export("TFrmCheckAR.checkTotal", "TFrmCheckAR.exportCheckTotal");
    }

    /**
     * 导出对账明细PDF
     * @throws DocumentException
     * @throws IOException
     * @throws ServiceExecuteException
     */
    public void printCRDetailPDF() throws DocumentException, IOException, ServiceExecuteException {

        var jspPage = new UICustomPage(this);

        // This buffer holds the customer and date range saved by the showTBDetail page, so the PDF
        // prints the same selection that page last used.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                TFrmCheckAR.class.getSimpleName() + ".showTBDetail")) {
            // Currency and bill type come from the form-level buffer keyed by the bare class name,
            // not from the detail page's buffer.
            try (MemoryBuffer buffSearch = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                    TFrmCheckAR.class.getSimpleName())) {

                String currency = jspPage.getValue(buffSearch, "Currency_");
                String cusCode = jspPage.getValue(buff, "cusCode");
                String dateFrom = jspPage.getValue(buff, "dateFrom");
                String dateTo = jspPage.getValue(buff, "dateTo");
                String tb = jspPage.getValue(buffSearch, "tb");
                // With no explicit start date, the range falls back to whole months: the first day
                // of the ymFrom month to the last day of the ymTo month.
                if (Utils.isEmpty(dateFrom)) {
                    dateFrom = new Datetime(jspPage.getValue(buff, "ymFrom")).toMonthBof().getDate();
                    dateTo = new Datetime(jspPage.getValue(buff, "ymTo")).toMonthEof().getDate();
                }

                // 调用服务
                var head = new DataRow();
                head.setValue("CusCode_", cusCode).setValue("TBDate_From", dateFrom);
                head.setValue("TBDate_To", dateTo).setValue("TB_", tb);
                head.setValue("Currency_", currency);
                // This flag marks the history request as a print of the reconciliation detail.
                head.setValue("printCRDetail", true);

                ServiceSign svr = FinanceServices.TAppCusBook.GetARDetailedHistory.callLocal(this, head);
                if (svr.isFail()) {
                    // On a service failure the error text is written out as the PDF and no report
                    // is produced.
                    new ExportPdf(this, this.getResponse()).export(svr.message());
                    return;
                }

                DataSet dataOut = svr.dataOut();
                BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);

                ReportOptions app = new ReportOptions(this);
                TranCheckARCRDetailReport export = new TranCheckARCRDetailReport(this.getResponse());
                // The header values below fill the report heading: who printed it, the customer,
                // the company and the date range.
                dataOut.head().setValue("PrintName", UserList.getName(this.getUserCode()));
                dataOut.head().setValue("CusCode_", cusCode);
                dataOut.head().setValue("CusName", cl.getOrDefault(CusInfoEntity::getName_, cusCode));
                dataOut.head().setValue("CorpName_", app.getCorpName());
                dataOut.head().setValue("CorpNo_", getCorpNo());
                dataOut.head().setValue("Date_From", dateFrom);
                dataOut.head().setValue("Date_To", dateTo);
                // 指定帐套按自定义表格列打印
                if ("224023".equals(getCorpNo())) {
                    dataOut.head().setValue("IsCustomer", "true");
                    var gcm = new GridColumnsManager(this);
                    gcm.loadFromMongo(TFrmCheckAR.class.getSimpleName() + ".showTBDetail", null, false);
                    List<Column> columns = export.getTemplate().getColumns();
                    // The template's default columns are dropped and rebuilt only from grid
                    // definitions marked as print fields, in their saved order.
                    columns.clear();
                    // These amount fields are printed from "excel"-prefixed fields of the data,
                    // e.g. OriUP_ is read from excelOriUP_, while the column title still comes
                    // from the grid definition.
                    List<String> list = List.of("OriUP_", "OriAmount_", "DaiAmount_", "EndAmount_", "IVAmount_",
                            "NoIVAmount_", "BoxOriUP_", "BoxOriAmount_",
                            "HistoryIVAmount_");
                    gcm.getDefines().stream().filter(item -> item.isPrintField()).forEach(item -> {
                        // Bill status is printed as text through an option column: "2" shows as
                        // reconciled and "0" as not reconciled.
                        if("BillStatus_".equals(item.getField())) {
                            var column = new OptionColumn();
                            column.setCode(item.getField());
                            column.setName(item.getTitle());
                            column.setWidth(item.getWidth());
                            column.getItems().put("2", "已对账");
                            column.getItems().put("0", "未对账");
                            columns.add(column);
                        } else {
                            var column = new StringColumn();
                            column.setCode(item.getField());
                            if(list.contains(item.getField())) {
                                column.setCode("excel"+item.getField());
                            }
                            column.setName(item.getTitle());
                            column.setWidth(item.getWidth());
                            columns.add(column);
                        }

                    });
                    // The rebuilt list is handed back as a new ArrayList, so the template holds
                    // its own list of the chosen columns.
                    export.getTemplate().setColumns(new ArrayList<>(columns));
                }
                export.export(svr.dataOut());
            }
        }
    }

    public IPage changeBillStatus() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                TFrmCheckAR.class.getSimpleName() + ".showTBDetail")) {
            // 获取前一页勾选的行
            String[] items = this.getRequest().getParameterValues("checkBoxName");
            String status = this.getRequest().getParameter("opera");
            // If nothing is checked, the service is not called; the message is stored and the user
            // is sent back to the detail page.
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请先勾选需要对账的明细");
                return new RedirectPage(this, TFrmCheckAR.class.getSimpleName() + ".showTBDetail");
            } else {
                DataSet dataIn = new DataSet();
                // The "opera" parameter is used as a position in BillStatusEnum.values(), not as a
                // name, so reordering the enum constants changes which status a request sets.
                dataIn.head().setValue("BillStatus_", FinanceConstant.BillStatusEnum.values()[Integer.parseInt(status)]);
                for (String item : items) {
                    // Each checked value carries the bill number and line number joined by a
                    // backtick, e.g. "AB001`3" gives TBNo_ "AB001" and It_ "3".
                    String[] arr = item.split("`");
                    if (arr == null || arr.length == 0) {
                        continue;
                    }
                    String tbNo = arr[0];
                    // The opening-balance row can be checked in the grid but is not a bill, so it
                    // is left out of the status change.
                    if ("期初余额".equals(tbNo)) {
                        continue;
                    }
                    String it = arr[1];
                    // Each kept selection becomes one row of dataIn; all rows share the single
                    // BillStatus_ set in the head.
                    dataIn.append();
                    dataIn.setValue("TBNo_", tbNo);
                    dataIn.setValue("It_", it);
                }
                ServiceSign svr = FinanceServices.TAppCusBook.changeBillStatus.callLocal(this, dataIn);
                if (svr.isFail()) {
                    // The result text goes into the showTBDetail buffer so that page can show it
                    // after the redirect.
                    buff.setValue("msg", svr.dataOut().message());
                } else {
                    buff.setValue("msg", "修改对账成功");
                }
            }
            return new RedirectPage(this, TFrmCheckAR.class.getSimpleName() + ".showTBDetail");
        }
    }

    /**
     * All procedures go through the default dispatch of the base form.
     */
    public String _call(String procCode) throws Exception {
        return super.callDefault(procCode);
    }

    /**
     * Plugin hook that supplies child account sets and, for a given account set and customer, the
     * related customer codes.
     */
    public interface TFrmCheckAR_executeImpl extends PluginsImpl {

        Map<String, String> getChildCorpNos(IHandle owner);

        DataSet getChildCusCode(IHandle owner, String corpNo, String cusCode);
    }

    /**
     * Plugin hook that lets a plugin adjust the fields of a grid.
     */
    public interface TFrmCheckAR_executeGridImpl extends PluginsImpl {

        void operaField(DataGrid grid);
    }
}
