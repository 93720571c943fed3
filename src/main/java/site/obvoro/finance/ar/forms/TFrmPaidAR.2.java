package site.obvoro.finance.ar.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.core.other.IimportExcel;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.manufacture.ManufactureServices;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UIToolbar;

@Permission("acc.ar.manage")
@Webform(module = "FrmCashManage", name = "收款单", group = MenuGroupEnum.日常操作)
@Component
@Scope("prototype")
@LastModified(main = "陈一鸣", name = "陈一鸣", date = "2024-04-29")
public class TFrmPaidAR extends CustomForm implements IimportExcel {

    /**
     * 按销售订单对账
     */
    public IPage checkODToARBill() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPaidAR", "收款单");
        header.setPageTitle("按销售订单对账");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("查询客户销售订单冲账情况");

        // 设置搜索条件
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAR.checkODToARBill")) {
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TFrmPaidAR.checkODToARBill");
            StringField fdTbNo = new StringField(search, "单据编号", "TBNo_");
            fdTbNo.setAutofocus(true);
            // （设定检索项）
            DateField fdDateFrom = new DateField(search, "起始日期", "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            // The start date defaults to the first day of the current month and the end date to
            // today; both are required, and the pattern allows only yyyy-MM-dd.
            search.current().setValue(fdDateFrom.getField(), new FastDate().toMonthBof().getDate());
            DateField fdDateTo = new DateField(search, "截止日期", "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new FastDate());

            CodeNameField fdObjCode = new CodeNameField(search, "客户简称", "CusCode_");
            fdObjCode.setPlaceholder("请点击获取客户");
            fdObjCode.setDialog(DialogConfig.showCusDialog());

            DateField fdOutDateFrom = new DateField(search, "起始交期", "OutDate_From");
            fdOutDateFrom.setPlaceholder("yyyy-MM-dd");
            fdOutDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            DateField fdOutDateTo = new DateField(search, "截止交期", "OutDate_To");
            fdOutDateTo.setPlaceholder("yyyy-MM-dd");
            fdOutDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");

            // 收款状态
            OptionField fdStatus = new OptionField(search, "收款状态", "Type_");
            fdStatus.put("", "所有");
            fdStatus.put("0", "待收款");
            fdStatus.put("1", "已收款");
            fdStatus.put("2", "未发货");
            // The receipt status defaults to "0", and the empty key stands for all statuses.
            search.current().setValue(fdStatus.getField(), "0");

            // 订单状态
            OptionField fdFinish = new OptionField(search, "订单状态", "Finish_");
            fdFinish.put("", "所有");
            fdFinish.put("0", "未完成");
            fdFinish.put("1", "已完成");
            fdFinish.put("2", "已结案");

            new StringField(search, "管理编号", "ManageNo_");
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();

            // 显示数据
            String submit = this.getRequest().getParameter("submit");
            String pageNo = this.getRequest().getParameter("pageno");
            // Data is loaded only after a search submit or a page change, so opening the page
            // shows just the search form with its defaults and calls no service.
            if (!Utils.isEmpty(submit) || !Utils.isEmpty(pageNo)) {
                // 服务
                ServiceSign svr = FinanceServices.TAppTranAR.searchODBill.callLocal(this, search.current());
                // On failure the service message is shown and the method returns early, so no
                // grid, totals or export link are built.
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }

                DataSet dataOut = svr.dataOut();
                // 数据表格
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                ItField it = new ItField(grid);
                TBLinkField col1 = new TBLinkField(grid, "订单编号", "TBNo_");
                col1.setShortName("");
                DateField col2 = new DateField(grid, "订单日期", "TBDate_");
                StringField col3 = new StringField(grid, "管理编号", "ManageNo_", 5);
                DateField col4 = new DateField(grid, "订单交期", "OutDate_");
                StringField col10 = new StringField(grid, "订单状态", "FinishName", 4);
                StringField col9 = new StringField(grid, "币别", "Currency_", 4);
                DoubleField col5 = new DoubleField(grid, "订单金额", "Amount_");
                DoubleField col6 = new DoubleField(grid, "出货金额", "BCAmount_");
                col6.createUrl((ds, url) -> {
                    url.setSite("TFrmPaidAR.showBCDetail");
                    url.putParam("ordNo", ds.getString("TBNo_"));
                });
                DoubleField col7 = new DoubleField(grid, "收款金额", "ARAmount_");
                col7.createUrl((ds, url) -> {
                    url.setSite("TFrmPaidAR.showARDetail");
                    url.putParam("ordNo", ds.getString("TBNo_"));
                });
                DoubleField col8 = new DoubleField(grid, "费用", "FYAmount_");
                OperaField opera2 = new OperaField(grid, "备注", 3);
                opera2.setValue("备注");
                opera2.createUrl((record, url) -> {
                    // The link toggles the element with id "tr<recNo>_1", which pairs each row's
                    // button with the remark line of the same record; the id must match the recNo
                    // of the row being output.
                    url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo()));
                });

                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "_blank");
                new StringField(line1, "备注", "Remark_");
                // The remark row spans every master column except the first, which holds the blank
                // cell; adding or removing a master column changes this span automatically.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

                if (this.getClient().isPhone()) {
                    grid.addLine().addItem(it, col1);
                    grid.addLine().addItem(col2, col4).setTable(true);
                    grid.addLine().addItem(col3, col9).setTable(true);
                    grid.addLine().addItem(col10).setTable(true);
                    grid.addLine().addItem(col5, col6).setTable(true);
                    grid.addLine().addItem(col7, col8).setTable(true);
                } else {
                    // On desktop the remark line is always hidden, so only the master line shows;
                    // on phones the extra lines below are used instead and the remark line keeps
                    // its default visibility.
                    grid.setBeforeOutput(line -> line.setVisible(false));
                }
                // 计算本页合计值
                SumRecord sum = new SumRecord(dataOut);
                sum.addField("Amount_", "ARAmount_","BCAmount_","FYAmount_");
                sum.run();

                UISheetLine section2 = new UISheetLine(toolbar);
                new StrongItem(section2).setName("订单").setValue(sum.getDouble("Amount_"));
                new StrongItem(section2).setName("出货").setValue(sum.getDouble("BCAmount_"));
                new StrongItem(section2).setName("收款").setValue(sum.getDouble("ARAmount_"));
                new StrongItem(section2).setName("费用").setValue(sum.getDouble("FYAmount_"));
                // 提供导出
                UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
                // The export link carries this call's service id and export key, so exportODBill
                // can rebuild the same result set; the link exists only after a successful search.
                section3.addUrl().setSite("TFrmPaidAR.exportODBill")//
                        .setName("导出到Excel")//
                        .putParam("service", svr.id())//
                        .putParam("exportKey", svr.getExportKey());
            }
            // A message left in the buffer under "msg" is shown once and then cleared, so it does
            // not show again on the next load.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 导出订单
    public IPage exportODBill() throws WorkingException {
        // The export is tied to the checkODToARBill page and uses this method name as its own
        // route; both strings must match the site names above.
        return new ExportExcelQueue(this).export("TFrmPaidAR.checkODToARBill", "TFrmPaidAR.exportODBill");
    }

    // 往来对账-出货
    public IPage showBCDetail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPaidAR", "收款单");
        header.addLeftMenu("TFrmPaidAR.checkODToARBill", "按订单对账");
        header.setPageTitle("出货明细");

        // ordNo comes straight from the link built on the order page; if it is missing, the
        // service gets a null OrdNo_ and the help line shows it as is.
        String ordNo = this.getRequest().getParameter("ordNo");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("订单号：%s", ordNo);

        // Shipment detail comes from the manufacture service while receipt detail comes from the
        // finance service, even though both are keyed by OrdNo_.
        ServiceSign svr = ManufactureServices.TAppODToTB.getDetailOut.callLocal(this, DataRow.of("OrdNo_", ordNo));
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }
        DataSet dataOut = svr.dataOut();
        // 数据表格
        DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
        ItField it = new ItField(grid);
        TBLinkField col1 = new TBLinkField(grid, "销售单号", "TBNo_", "It_");
        DescSpecField col2 = new DescSpecField(grid, "品名规格", "PartCode_");
        col2.setShortName("");
        DoubleField col3 = new DoubleField(grid, "订单数量", "ODNum_");
        DoubleField col4 = new DoubleField(grid, "出货数量", "Num_");
        DoubleField col5 = new DoubleField(grid, "单价", "OriUP_");
        DoubleField col6 = new DoubleField(grid, "金额", "OriAmount_");
        StringField col7 = new StringField(grid, "管理编号", "ManageNo_", 5);

        AbstractGridLine line1 = grid.getLine(1);
        new StringField(line1, "", "_blank");
        new StringField(line1, "备注", "Remark_");
        line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

        if (this.getClient().isPhone()) {
            grid.addLine().addItem(it, col2);
            grid.addLine().addItem(col1, col3).setTable(true);
            grid.addLine().addItem(col4, col5).setTable(true);
            grid.addLine().addItem(col6, col7).setTable(true);
        } else {
            // On desktop the remark line is shown only for rows whose Remark_ is not empty, so
            // blank remarks add no extra row.
            grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));
        }
        // 计算本页合计值
        SumRecord sum = new SumRecord(dataOut);
        sum.addField("OriAmount_");
        sum.run();

        UISheetLine section2 = new UISheetLine(toolbar);
        new StrongItem(section2).setName("金额").setValue(sum.getDouble("OriAmount_"));
        return jspPage;
    }

    // 往来对账-收款
    public IPage showARDetail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPaidAR", "收款单");
        header.addLeftMenu("TFrmPaidAR.checkODToARBill", "按订单对账");
        header.setPageTitle("收款明细");

        String ordNo = this.getRequest().getParameter("ordNo");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("订单号：%s", ordNo);

        ServiceSign svr = FinanceServices.TAppTranAR.getDetailAR.callLocal(this, DataRow.of("OrdNo_", ordNo));
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }
        DataSet dataOut = svr.dataOut();
        // 数据表格
        DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
        ItField it = new ItField(grid);
        TBLinkField col1 = new TBLinkField(grid, "收款单号", "TBNo_");
        col1.setShortName("");
        DateField col2 = new DateField(grid, "收款日期", "TBDate_");
        StringField col3 = new StringField(grid, "账户名称", "BankName_", 6);
        StringField col4 = new StringField(grid, "收款摘要", "Subject_", 8);
        DoubleField col5 = new DoubleField(grid, "收款金额", "Amount_");
        DoubleField col6 = new DoubleField(grid, "手续费", "HandlingFee_");
        StringField col7 = new StringField(grid, "备注", "Remark_", 8);

        // Receipt detail defines no remark line, since Remark_ is a normal column; on desktop
        // every column shows on one master line.
        if (this.getClient().isPhone()) {
            grid.addLine().addItem(it, col1);
            grid.addLine().addItem(col2, col3).setTable(true);
            grid.addLine().addItem(col5, col6).setTable(true);
            grid.addLine().addItem(col4);
            grid.addLine().addItem(col7);
        }

        // 计算本页合计值
        SumRecord sum = new SumRecord(dataOut);
        sum.addField("Amount_","HandlingFee_");
        sum.run();

        UISheetLine section2 = new UISheetLine(toolbar);
        new StrongItem(section2).setName("金额").setValue(sum.getDouble("Amount_"));
        new StrongItem(section2).setName("手续费").setValue(sum.getDouble("HandlingFee_"));
        return jspPage;
    }

    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmPaidAR", "TFrmPaidAR.export");
    }

    public IPage exportDetail() throws WorkingException {
        // This export alone sets a download service, so its file is built by TAppTranAR.download
        // and not by the default export path.
        return new ExportExcelQueue(this).setDownloadService(FinanceServices.TAppTranAR.download)
                .export("TFrmPaidAR", "TFrmPaidAR.exportDetail");
    }

    public IPage exportTranDetail() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmPaidAR", "TFrmPaidAR.exportTranDetail");
    }
}
