/*
 * Renders the consignment reconciliation report for one month, either a supplier's consigned goods
 * or a customer's consignment sales, plus a per-item drill-down. execute builds a search form
 * bound to a per-user MemoryBuffer keyed "TSchConsignCheck" and calls getSendSaleAmount. It moves
 * the service's totals row into a toolbar summary and lists the remaining rows in a grid, each
 * linking to detail. detail reads its criteria through jspPage.getValue with the same buffer key
 * plus the partCode link parameter, then calls getConsignmentDetail to list the document lines for
 * that item.
 */
package site.obvoro.finance.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.form.DatetimeKindEnum;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import java.text.ParseException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.user.ShowAllCus;
import site.obvoro.common.admin.options.user.ShowOutUP;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.crm.ui.CusField;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

/**
 * Prototype scope gives each lookup of this Spring bean a fresh instance, so per-request state is
 * not shared between users.
 */
@Webform(module = "FrmARManage", name = "寄卖对账作业", group = MenuGroupEnum.选购菜单)
@Permission(value = "acc.ar.manage")
@Component
@Scope("prototype")
public class TSchConsignCheck extends CustomForm {
    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("寄卖对账单");
        // Opened in try-with-resources so it is closed when the page is built; detail opens a
        // buffer with the same type, user and key.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchConsignCheck")) {
            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            // Defaults apply when neither the request nor the buffer supplies a value: the current
            // year-month and brand "*".
            dataIn.setValue("YM", new FastDate().getYearMonth());
            dataIn.setValue("brand", "*");
            search.action("TSchConsignCheck").buffer(buff).dataRow(dataIn).strict(false);
            // Phones get the plain template with the brand field hidden by default; other clients
            // get the "_pc" template with the brand field shown on selection.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");

            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getDatetime("统计年月", "YM")
                    .setKind(DatetimeKindEnum.YearMonth)));
            search.addBlock(formStyle.getString("商品品牌", "brand")
                    .dialog(DialogConfig.showBrandDialog())).display(display);
            search.addBlock(formStyle.getString("统计类别", "SelectType")
                    .toMap("1", "公司代售商品汇总")
                    .toMap("2", "商品寄卖汇总"));
            search.addBlock(formStyle.getCodeName("选择供应商", "SupCode_", DialogConfig.showSupDialog()));
            search.addBlock(formStyle.getCodeName("选择客户", "CusCode_", DialogConfig.showCusDialog()));

            search.loadConfig(this);

            // readAll fills the form row from the request and reports whether the submit button
            // was pressed; the criteria below are read only after that.
            boolean button = search.readAll(getRequest(), "submit");
            String ym = search.dataRow().getString("YM");
            String brand = search.dataRow().getString("brand");
            String cusCode = search.dataRow().getString("CusCode_");
            String supCode = search.dataRow().getString("SupCode_");
            String selectType = search.dataRow().getString("SelectType");

            // Hides the party field that does not fit the current type: type "1" hides the
            // customer field, any other value hides the supplier field. Because exactly one is
            // visible at load, toggling both on every change keeps exactly one shown.
            jspPage.addScriptCode(html -> {
                html.println("$('#%s').closest('li').toggle();", "1".equals(selectType) ? "CusCode_" : "SupCode_");
                html.println("$('#SelectType').on('change',function(){");
                html.println("\t$('#SupCode_').closest('li').toggle();");
                html.println("\t$('#CusCode_').closest('li').toggle();");
                html.println("});");
            });

            DataSet dataOut = new DataSet();
            try {
                String pageno = getRequest().getParameter("pageno");
                // The query runs only on submit or when a non-empty pageno is present, such as the
                // "pageno=1" link from detail. A first plain visit shows an empty grid.
                if (button || (pageno != null && !"".equals(pageno))) {
                    DataRow headIn = new DataRow();
                    // The chosen month becomes a date range from its first day to its last day.
                    headIn.setValue("TBDate_From", new Datetime(ym).toMonthBof().toString());
                    headIn.setValue("TBDate_To", new Datetime(ym).toMonthEof().toString());
                    headIn.setValue("Brand_", brand);
                    headIn.setValue("YearMonth_", ym);
                    // Type "1" queries by supplier and needs a supplier code. Every other value,
                    // including empty, queries by customer and needs both the ShowAllCus option
                    // and a customer code.
                    if ("1".equals(selectType)) {
                        if ("".equals(supCode)) {
                            throw new DataValidateException("请选择需要查询的供应商！");
                        }
                        headIn.setValue("SupCode_", supCode);
                    } else {
                        boolean showAllCus = ShowAllCus.isOn(this);
                        if (!showAllCus) {
                            throw new WorkingException("您没有操作其它作业人员建立的客户、订货单、销货单的权限！");
                        }
                        if ("".equals(cusCode)) {
                            throw new DataValidateException("请选择需要查询的客户！");
                        }
                        headIn.setValue("CusCode_", cusCode);
                    }

                    ServiceSign svr = FinanceServices.TAppConsignment.getSendSaleAmount.callLocal(this, headIn);
                    // A failed call is turned into an exception so it goes through the same catch
                    // as validation errors.
                    if (svr.isFail()) {
                        throw new WorkingException(svr.message());
                    }
                    dataOut = svr.dataOut();
                }
            } catch (Exception e) {
                // Any error becomes the page message; dataOut is still the empty DataSet, so the
                // grid below renders with no rows.
                jspPage.setMessage(e.getMessage());
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            new UISheetHelp(toolbar).addLine("寄卖对账单");
            // 合计
            if (dataOut.locate("PartCode_", "合计：")) {
                UISheetLine section = new UISheetLine(toolbar);
                section.setCaption("数据合计");
                StrongItem line1 = new StrongItem(section);
                line1.setName("期初库存合计").setValue(dataOut.getDouble("Init_"));
                // Captions follow the type: purchases and payables for suppliers ("1"), sales and
                // receivables otherwise.
                new StrongItem(section).setName("1".equals(selectType) ? "本期进货合计" : "本期销售合计").setValue(dataOut.getDouble("OutNum_"));
                new StrongItem(section).setName("期末库存合计").setValue(dataOut.getDouble("Stock_"));
                new StrongItem(section).setName("1".equals(selectType) ? "应付数量合计" : "应收数量合计").setValue(dataOut.getDouble("Num_"));
                new StrongItem(section).setName("1".equals(selectType) ? "应付金额合计" : "应收金额合计").setValue(dataOut.getDouble("Amount_"));
                dataOut.delete();
            }

            DataGrid grid = new DataGrid(jspPage.getContent());
            grid.setDataSet(dataOut);
            grid.setId("grid");
            AbstractField it = new ItField(grid);
            AbstractField col1 = new StringField(grid, "商品编号", "PartCode_", 4);
            AbstractField col2 = new StringField(grid, "对照料号", "CusPart_", 4);
            // Bound to PartCode_ as well; the description and spec are looked up from the item
            // code, not from a separate column.
            DescSpecField col3 = new DescSpecField(grid, "品名规格", "PartCode_");
            col3.setShortName("");
            AbstractField col4 = new DoubleField(grid, "期初库存", "Init_", 4);
            AbstractField col5 = new DoubleField(grid, "1".equals(selectType) ? "本期进货" : "本期销售", "OutNum_", 4);
            AbstractField col6 = new DoubleField(grid, "期末库存", "Stock_", 4);
            AbstractField col7 = new DoubleField(grid, "批发价", "OutUP2_", 4);
            AbstractField col8 = new DoubleField(grid, "1".equals(selectType) ? "应付数量" : "应收数量", "Num_", 4);
            AbstractField col9 = new DoubleField(grid, "1".equals(selectType) ? "应付金额" : "应收金额", "Amount_", 4);

            OperaField opera = new OperaField(grid);
            opera.setName("查看");
            opera.setWidth(3);
            opera.setField("opera1");
            opera.setShortName("");
            opera.setValue("明细");
            // Only the item code travels in the link; detail takes the month, brand, type and
            // party codes through the shared buffer.
            opera.createUrl((dataSet, uiUrl) -> {
                uiUrl.setSite("TSchConsignCheck.detail");
                uiUrl.putParam("partCode", dataSet.getString("PartCode_"));
            });

            // 手机端适应
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col3, opera);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8, col9).setTable(true);
            }
            jspPage.add("grid", grid);
        }

        return jspPage;
    }

    public IPage detail() throws ParseException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        // The back link carries pageno=1 so execute reruns the query with the buffered criteria
        // instead of showing an empty grid.
        header.addLeftMenu("TSchConsignCheck?pageno=1", "寄卖对账单");
        header.setPageTitle("对账明细");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchConsignCheck")) {
            String partCode = jspPage.getValue(buff, "partCode");
            String cusCode = jspPage.getValue(buff, "CusCode_");
            String supCode = jspPage.getValue(buff, "SupCode_");
            String selectType = jspPage.getValue(buff, "SelectType");
            DataRow headIn = new DataRow();
            headIn.setValue("PartCode_", partCode);
            headIn.setValue("TBDate_From", new Datetime(jspPage.getValue(buff, "YM")).toMonthBof().toString());
            headIn.setValue("TBDate_To", new Datetime(jspPage.getValue(buff, "YM")).toMonthEof().toString());
            headIn.setValue("Brand_", jspPage.getValue(buff, "brand"));
            headIn.setValue("YearMonth_", jspPage.getValue(buff, "YM"));
            // Applies the same ShowAllCus rule as execute but returns the page with a message
            // instead of throwing. Unlike execute, an empty party code is passed on unchecked.
            if (!"1".equals(selectType)) {
                if (!ShowAllCus.isOn(this)) {
                    jspPage.setMessage("您没有操作其它作业人员建立的客户、订货单、销货单的权限！");
                    return jspPage;
                }
                headIn.setValue("CusCode_", cusCode);
            } else {
                headIn.setValue("SupCode_", supCode);
            }
            ServiceSign svr = FinanceServices.TAppConsignment.getConsignmentDetail.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            // 显示单价及金额
            int showOutUP = ShowOutUP.val(this);
            jspPage.add("showOutUP", showOutUP);
            DataSet dataOut = svr.dataOut();
            DataGrid grid = new DataGrid(jspPage.getContent());
            grid.setDataSet(dataOut);
            grid.setId("grid");
            AbstractField it = new ItField(grid);
            TBLinkField col1 = new TBLinkField(grid, "单据编号", "TBNo_");
            col1.setShortName("");
            AbstractField col2 = new CusField(grid, "客户名称", "CusCode_", "CusName_").setShortName("");
            AbstractField col3 = new StringField(grid, "单序", "It_", 2).setShortName("");
            AbstractField col4 = new DoubleField(grid, "数量", "Num_", 3);
            AbstractField col5 = new DoubleField(grid, "标准", "GoodUP_", 3);
            AbstractField col6 = new DoubleField(grid, "折数", "Discount_", 3);
            AbstractField col7 = new DoubleField(grid, "单价", "OriUP_", 3);
            AbstractField col8 = new DoubleField(grid, "金额", "OriAmount_", 3);
            BooleanField col9 = new BooleanField(grid, "赠品", "IsFree_", 2);
            AbstractGridLine line1 = grid.getLine(1);
            new StringField(line1, "", "blank");
            new StringField(line1, "备注", "Remark_", 2);
            line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
            // 手机端适应
            if (getClient().isPhone()) {
                // On phones the remark gets its own table line at the bottom of each record.
                AbstractField col10 = new StringField(line1, "备注", "Remark_", 2);
                grid.addLine().addItem(it, col1, col3, col2);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8, col9).setTable(true);
                grid.addLine().addItem(col10).setTable(true);
            } else {
                // 存在备注才显示较好看
                grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));
            }
            jspPage.add("grid", grid);
            UIToolbar toolbar = jspPage.getToolBar(this);
            new UISheetHelp(toolbar).addLine("寄卖对账单明细");
        }
        return jspPage;
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
