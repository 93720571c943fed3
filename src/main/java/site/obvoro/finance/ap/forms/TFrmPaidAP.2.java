package site.obvoro.finance.ap.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.vcl.UIForm;
import java.util.HashMap;
import java.util.Map;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.core.other.IimportExcel;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.SupField;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(module = "FrmCashManage", name = "付款单", group = MenuGroupEnum.日常操作)
@Permission("acc.ap.manage")
@Component
@Scope("prototype")
@LastModified(main = "张三", name = "张三", date = "2024-04-28")
public class TFrmPaidAP extends CustomForm implements IimportExcel {

    private Map<String, DataRow> items = new HashMap<>();

    // 按采购订单对账
    public IPage checkDAToAPBill() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPaidAP", "付款单");
        header.setPageTitle("按采购订单对账");
        // 工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("查询供应商采购订单冲账情况");
        boolean is212011 ="212011".equals(getCorpNo())||"212016".equals(getCorpNo());
        if(is212011) {
        	UIFooter footer = jspPage.getFooter();
        	footer.setCheckAllTargetId("checkBoxName");
        	footer.addButton("生成付款单", "javascript:submitForm('form2');");
        	jspPage.addScriptCode(html -> {
                html.print("trCheck();");
            });
        }    
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[] { this.getUserCode(), "TFrmPaidAP.checkDAToAPBill" })) {
            // 条件栏
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TFrmPaidAP.checkDAToAPBill");
            // 第一行
            StringField fdTbNo = new StringField(search, "单据编号", "TBNo_");
            fdTbNo.setAutofocus(true);
            DateField fdDateFrom = new DateField(search, "起始日期", "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            search.current().setValue(fdDateFrom.getField(), new FastDate().toMonthBof().getDate());

            DateField fdDateTo = new DateField(search, "截止日期", "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new FastDate());
            // 第二行
            CodeNameField fdObjCode = new CodeNameField(search, "供应商简称", "SupCode_");
            fdObjCode.setPlaceholder("请点击获取供应商");
            fdObjCode.setDialog(DialogConfig.showSupDialog());

            DateField fdOutDateFrom = new DateField(search, "起始交期", "OutDate_From");
            fdOutDateFrom.setPlaceholder("yyyy-MM-dd");
            fdOutDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");

            DateField fdOutDateTo = new DateField(search, "截止交期", "OutDate_To");
            fdOutDateTo.setPlaceholder("yyyy-MM-dd");
            fdOutDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            // 第三行
            OptionField fdStatus = new OptionField(search, "付款状态", "Type_");
            fdStatus.put("", "所有");
            fdStatus.put("0", "待付款");
            fdStatus.put("1", "已付款");
            fdStatus.put("2", "未入库");
            search.current().setValue(fdStatus.getField(), "0");

            OptionField fdFinish = new OptionField(search, "订单状态", "Finish_");
            fdFinish.put("", "所有");
            fdFinish.put("0", "未完成");
            fdFinish.put("1", "已完成");
            fdFinish.put("2", "已结案");

            new StringField(search, "管理编号", "ManageNo_");

            // 按钮
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();
            String submit = getRequest().getParameter("submit");
            String pageNo = getRequest().getParameter("pageno");
            if (!Utils.isEmpty(submit) || !Utils.isEmpty(pageNo)) {
                // 主要数据内容
                ServiceSign svr = FinanceServices.TAppTranAP.searchDABill.callLocal(this, search.current());
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();

                UIForm aform = new UIForm(jspPage.getContent());
                aform.setId("form2");
                aform.setAction("TFrmPaidAP.createAP");
                // 主体内容
                DataGrid grid = jspPage.createGrid(aform, dataOut);
                AbstractField select = null;
                if (is212011) {
                	select=new CustomField(grid,"选择", 3).setAlign("center").setShortName("");
                	select.createText((record, html) ->{
                    	html.print("<input type=\"checkbox\" name=\"checkBoxName\" value=\"%s`%s`%s`%s`%s\"/>",
                                record.getString("SupCode_"), record.getString("TBNo_"), record.getDouble("NotPayAmount_"),
                                record.getString("ManageNo_"), record.getDouble("Amount_"));
                    });
                }
                ItField it = new ItField(grid);
                SupField col8 = new SupField(grid, "供应商简称", "SupCode_", "SupName_");
                TBLinkField col1 = new TBLinkField(grid, "订单编号", "TBNo_");
                col1.setShortName("");
                DateField col2 = new DateField(grid, "订单日期", "TBDate_");
                
                String fieldName =  is212011 ? "预付方式" : "管理编号";
                StringField col3  = new StringField(grid, fieldName, "ManageNo_", 5);
                if(is212011)
                	col3.createText((record,html) ->{
                		if("0.3".equals(record.getString("ManageNo_")))
                			html.print("预付30%");
                		else if("0.5".equals(record.getString("ManageNo_")))
                			html.print("预付50%");
                		else html.print("0 预付");
                            });
                    
                DateField col4 = new DateField(grid, "订单交期", "ReceiveDate_");
                StringField col10 = new StringField(grid, "订单状态", "FinishName", 4);
                StringField col9 = new StringField(grid, "币别", "Currency_", 4);
                DoubleField col5 = new DoubleField(grid, "采购金额", "Amount_");
                
                DoubleField col6 = new DoubleField(grid, "进货金额", "ABAmount_");
                col6.createUrl((ds, url) -> {
                    url.setSite("TFrmPaidAP.showABDetail");
                    url.putParam("purNo", ds.getString("TBNo_"));
                });
                DoubleField col7 = new DoubleField(grid, "付款金额", "APAmount_");
                col7.createUrl((ds, url) -> {
                    url.setSite("TFrmPaidAP.showAPDetail");
                    url.putParam("purNo", ds.getString("TBNo_"));
                });

                DoubleField col11 = new DoubleField(grid, "未付金额", "NotPayAmount_");

                OperaField opera2 = new OperaField(grid, "备注", 3);
                opera2.setValue("备注");
                opera2.createUrl((record, url) -> {
                    url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo()));
                    return;
                });

                OperaField opera = new OperaField(grid);
                opera.setShortName("").setValue("明细").createUrl((ds, url) -> {
                    url.setSite("TFrmPaidAP.showDADetail");
                    url.putParam("tbNo", ds.getString("TBNo_")); // 订单号
                });
    
                 // 增加备注栏
                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "_blank");
                new StringField(line1, "备注", "Remark_");
                line1.getCell(1).setColSpan((grid.getMasterLine().getFields().size() - 1));
                
                // 如果是在手机端则列需要偏移
                 if (getClient().isPhone()) {
                	grid.addLine().addItem(new AbstractField[] {select, it, col1, opera});
                    grid.addLine().addItem(new AbstractField[] {col2, col4}).setTable(true);
                    grid.addLine().addItem(new AbstractField[] {col3, col9}).setTable(true);
                    grid.addLine().addItem(new AbstractField[] {col8, col10}).setTable(true);
                    grid.addLine().addItem(new AbstractField[] {col5, col6}).setTable(true);
                    grid.addLine().addItem(new AbstractField[] {col7, col11}).setTable(true);
                } else {
                	grid.setBeforeOutput(line -> line.setVisible(false));
                }
                	
                // 统计金额
                SumRecord sum = new SumRecord(dataOut);
                sum.addField(new String[] { "Amount_", "APAmount_", "ABAmount_", "NotPayAmount_" });
                sum.run();
                UISheetLine section2 = new UISheetLine(toolbar);
                new StrongItem(section2).setName("采购").setValue(sum.getDouble("Amount_"));
                new StrongItem(section2).setName("进货").setValue(sum.getDouble("ABAmount_"));
                new StrongItem(section2).setName("付款").setValue(sum.getDouble("APAmount_"));
                new StrongItem(section2).setName("未付").setValue(sum.getDouble("NotPayAmount_"));

                UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
                section3.addUrl().setSite("TFrmPaidAP.exportDABill").setName("导出到Excel")
                        .putParam("service", svr.id()).putParam("exportKey", svr.getExportKey());
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    public IPage createAP() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[] { this.getUserCode(), "TFrmPaidAP.checkDAToAPBill" })) {
            String[] items = this.getRequest().getParameterValues("checkBoxName");
            if (items==null || items.length==0) {
                buff.setValue("msg", "请选择要生成的记录！");
                return new RedirectPage(this, "TFrmPaidAP.checkDAToAPBill");
            }
            
            DataSet dataIn=new DataSet();
            String oldSupCode = "";
            String supCode = "";
            // 勾选值格式：供应商代号`订单编号`未付金额`预付类型`订单金额
            for(String item : items) {
            	String[] args =item.split("`");		
            	supCode =args[0];
            	
            	if(!Utils.isEmpty(oldSupCode)&&!oldSupCode.equals(supCode)) {
                     buff.setValue("msg", "请勾选相同供应商明细生成付款单");              
                     return new RedirectPage(this, "TFrmPaidAP.checkDAToAPBill");
            	}
                
            	dataIn.append();
            	dataIn.setValue("TBNo_", args[1]); 
            	dataIn.setValue("Amount_",args[2]); 
            	dataIn.setValue("PayType_",args[3]); 
            	dataIn.setValue("DAAmount_",args[4]); 
            	dataIn.head().setValue("SupCode_", supCode);
            	oldSupCode =supCode;
            }
            ServiceSign svr = FinanceServices.TAppTranAP.createAP.callLocal(this,dataIn);
            if (svr.isFail())
                buff.setValue("msg", svr.message());
            else {
                String apNo = svr.dataOut().head().getString("TBNo_");
                buff.setValue("msg", String.format("生成付款单成功，单号：<a href=\"TFrmPaidAP.modify?tbNo=%s\" target=\"_blank\">%s</a>",
                        apNo, apNo));
            }
            return new RedirectPage(this, "TFrmPaidAP.checkDAToAPBill");
        }
    }

    public IPage exportDABill() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmPaidAP", "TFrmPaidAP.exportDABill");
    }

    // 显示采购明细
    public IPage showDADetail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPaidAP", "付款单");
        header.addLeftMenu("TFrmPaidAP.checkDAToAPBill", "按订单对账");
        header.setPageTitle("采购明细");
        String tbNo = getRequest().getParameter("tbNo");
        // 工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("查询采购订单明细");
        section.addLine("采购单号：%s", escapeHtml(tbNo));

        ServiceSign svr = FinanceServices.TAppTranAP.getDetailDA.callLocal(this,
                DataRow.of("TBNo_", tbNo));
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }
        DataSet dataOut = svr.dataOut();
        DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

        StringField it = new StringField(grid, "序", "It_", 2);
        DescSpecField col2 = new DescSpecField(grid, "品名规格", "PartCode_");
        col2.setShortName("");
        DoubleField col3 = new DoubleField(grid, "采购数量", "Num_");
        DoubleField col5 = new DoubleField(grid, "单价", "OriUP_");
        DoubleField col6 = new DoubleField(grid, "金额", "OriAmount_");
        DoubleField col4 = new DoubleField(grid, "入库数量", "InNum_");
        DoubleField col7 = new DoubleField(grid, "欠交数量", "NotFNum");

        if (getClient().isPhone()) {
        	grid.addLine().addItem(new AbstractField[] {it, col2});
            grid.addLine().addItem(new AbstractField[] {col3,col5}).setTable(true);
            grid.addLine().addItem(new AbstractField[] {col6,col4}).setTable(true);
            grid.addLine().addItem(new AbstractField[] {col7}).setTable(true);
        }

        dataOut.first();
        UISheetLine section2 = new UISheetLine(toolbar);
        new StrongItem(section2).setName("采购金额").setValue(dataOut.getDouble("TOriAmount_"));
        new StrongItem(section2).setName("付款金额").setValue(dataOut.getDouble("PayAmount_"));
        new StrongItem(section2).setName("未付金额").setValue(dataOut.getDouble("NotPayAmount_"));

        return jspPage;
    }

    // 显示进货明细
    public IPage showABDetail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPaidAP", "付款单");
        header.addLeftMenu("TFrmPaidAP.checkDAToAPBill", "按订单对账");
        header.setPageTitle("进货明细");
        String purNo = getRequest().getParameter("purNo");
        // 工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("采购订单号：%s", escapeHtml(purNo));

        ServiceSign svr = FinanceServices.TAppTranAP.getDetailIn.callLocal(this,
                DataRow.of("PurNo_", purNo));
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }
        DataSet dataOut = svr.dataOut();
        DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
        ItField it = new ItField(grid);
        TBLinkField col1 = new TBLinkField(grid, "进货单号", "TBNo_", "It_");
        DescSpecField col2 = new DescSpecField(grid, "品名规格", "PartCode_");
        col2.setShortName("");
        DoubleField col3 = new DoubleField(grid, "采购数量", "DANum_");
        DoubleField col4 = new DoubleField(grid, "进货数量", "Num_");
        DoubleField col5 = new DoubleField(grid, "单价", "OriUP_");
        DoubleField col6 = new DoubleField(grid, "金额", "OriAmount_");
        StringField col7 = new StringField(grid, "管理编号", "ManageNo_", 5);
        AbstractGridLine line1 = grid.getLine(1);
        new StringField(line1, "", "_blank");
        new StringField(line1, "备注", "Remark_");
        line1.getCell(1).setColSpan((grid.getMasterLine().getFields().size() - 1));
        
        if (getClient().isPhone()){
        	grid.addLine().addItem(new AbstractField[] {it, col2});
            grid.addLine().addItem(new AbstractField[]  {col1,col3}).setTable(true);
            grid.addLine().addItem(new AbstractField[]  {col4, col5}).setTable(true);
            grid.addLine().addItem(new AbstractField[] {col6,col7}).setTable(true);
        }else {
        	grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));
        }
        // 统计金额
        SumRecord sum = new SumRecord(dataOut);
        sum.addField("OriAmount_");
        sum.run();
        UISheetLine section2 = new UISheetLine(toolbar);
        new StrongItem(section2).setName("金额").setValue(sum.getDouble("OriAmount_"));
        return jspPage;
    }

    private static String escapeHtml(String text) {
        if (text == null)
            return "";
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
            case '&' -> sb.append("&amp;");
            case '<' -> sb.append("&lt;");
            case '>' -> sb.append("&gt;");
            case '"' -> sb.append("&quot;");
            case '\'' -> sb.append("&#39;");
            default -> sb.append(c);
            }
        }
        return sb.toString();
    }
}
