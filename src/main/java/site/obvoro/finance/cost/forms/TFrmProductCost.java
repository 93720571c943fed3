/*
 * Shows and maintains standard product costs. execute builds a search form, splits the chosen
 * product class path into up to three levels and calls the local downProductCost service, then
 * shows the rows in a grid with checkboxes. Checked rows are posted to updateInUP, which sends
 * part code and total cost pairs to updatePartStockInUP and redirects back. The result message
 * travels through a per-user memory buffer keyed "TFrmProductCost", which execute shows once and
 * then clears. updateProductCost shows a one-option form and, when submitted, queues a batch
 * standard-cost job in the background.
 */
package site.obvoro.finance.cost.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.queue.AsyncService;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.vcl.UIForm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(module = "McProduceCost", name = "标准成本维护", group = MenuGroupEnum.日常操作)
@Permission("acc.product.cost")
@Component
@Scope("prototype")
public class TFrmProductCost extends CustomForm {

    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("标准成本维护");
        UIToolbar toolbar = jspPage.getToolBar(this);
        // All three toolbar links open updateProductCost, each under its own caption.
        UISheetUrl section1 = new UISheetUrl(toolbar);
        UrlRecord url1 = section1.addUrl();
        url1.setName("更新全部标准成本");
        url1.setSite("TFrmProductCost.updateProductCost");
        UrlRecord url2 = section1.addUrl();
        url2.setName("修复异常阶次");
        url2.setSite("TFrmProductCost.updateProductCost");
        UrlRecord url3 = section1.addUrl();
        url3.setName("更新BOM的加工单价");
        url3.setSite("TFrmProductCost.updateProductCost");
        UIFooter footer = jspPage.getFooter();
        // The same buffer type, user code and key are used in updateInUP and updateProductCost, so
        // a message written there is read here; try-with-resources closes the buffer once the page
        // is built.
        try (MemoryBuffer buff = new MemoryBuffer(
                BufferType.getUserForm, this.getUserCode(),
                "TFrmProductCost")) {
            jspPage.addScriptCode(html -> {
                html.println("clearNearHidden();");
                html.println("trCheck();");
            });
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TFrmProductCost");
            StringField fdYM = new StringField(search, "计算年月", "YM_");
            fdYM.setDialog(DialogConfig.showYMDialog());
            // The month field is seeded with the month before today, written as a year-month
            // value, before readAll runs.
            search.current().setValue(fdYM.getField(), new FastDate()
                    .inc(Datetime.DateType.Month, -1).getYearMonth());
            StringField fdText = new StringField(search, "商品搜索", "SearchText_");
            fdText.setAutofocus(true);
            StringField fdPartClass = new StringField(search, "商品类别", "partClass");
            fdPartClass.setPlaceholder("请点击选择大类");
            fdPartClass.setReadonly(true);
            fdPartClass.setDialog("showProductClassDialog");
            OptionField fdDepute = new OptionField(search, "阶次", "Level_");
            fdDepute.put("0", "非制成品");
            fdDepute.put("1", "1阶制成品");
            fdDepute.put("2", "2阶制成品");
            fdDepute.put("3", "3阶制成品");
            fdDepute.put("4", "4阶制成品");
            fdDepute.put("5", "5阶制成品");
            fdDepute.put("6", "6阶制成品");
            fdDepute.put("7", "7阶制成品");
            fdDepute.put("8", "8阶制成品");
            fdDepute.put("9", "9阶制成品");
            // 添加错误阶次查询的选项
            new BooleanField(search, "仅显示异常成本", "ErrorCount_");
            new ButtonField(search.getButtons(), "查询", "submit", "search");

            search.readAll();

            // The class dialog fills a path joined by "->", so "A->B->C" gives three parts for
            // Class1_ to Class3_, and any fourth level is ignored; an empty field splits into one
            // empty element, so Class1_ is still set, to "".
            String[] partClass = fdPartClass.getString().split("->");

            DataRow headIn = new DataRow();
            // Copying the whole search row passes every filter field (month, text, level, error
            // flag) to the service along with the class levels.
            headIn.copyValues(search.current());
            if (partClass.length > 0) {
                headIn.setValue("Class1_", partClass[0]);
            }
            if (partClass.length > 1) {
                headIn.setValue("Class2_", partClass[1]);
            }
            if (partClass.length > 2) {
                headIn.setValue("Class3_", partClass[2]);
            }

            ServiceSign svr = StockServices.TAppPartStock.downProductCost.callLocal(this, headIn);
            // On failure the page returns with only the message, and no grid or footer button is
            // added.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // 列表区域
            UIForm acform = new UIForm(jspPage.getContent());
            acform.setAction("TFrmProductCost.updateInUP");
            acform.setId("update");

            DataGrid grid = jspPage.createGrid(acform, dataOut);
            // Each checkbox value packs the part code and total cost with "|", e.g. "P001|12.5",
            // which updateInUP splits apart again.
            StringField select = new StringField(grid, "选择", "products", 2);
            select.setAlign("center").setShortName("");
            select.createText((ds, html) -> {
                html.print("<input type=\"checkbox\" id=\"products\" name=\"products\" value=\"%s\"/>",
                        ds.getString("PartCode_") + "|" + ds.getString("TotalUP_"));
            });
            new ItField(grid);
            new StringField(grid, "成本年月", "YM_", 3);
            RadioField bomLevelCol = new RadioField(grid, "阶次", "BomLevel_", 4);
            // The options are listed in level order, from non-finished through 9th level, with the
            // abnormal-level option last.
            bomLevelCol.add("非制成品", "1阶制成品", "2阶制成品", "3阶制成品", "4阶制成品", "5阶制成品");
            bomLevelCol.add("6阶制成品", "7阶制成品", "8阶制成品", "9阶制成品", "阶次异常");
            bomLevelCol.setAlign("center");
            OperaField descCol = new OperaField(grid);
            descCol.setName("品名规格");
            descCol.setWidth(10);
            descCol.setShortName("");
            descCol.createUrl((ds, url) -> {
                String desc = ds.getString("Desc_");
                String spec = ds.getString("Spec_");
                // A blank spec shows only the name; otherwise the two are joined with a full-width
                // comma, e.g. "Bolt，M6".
                String descSpec = "".equals(spec) ? desc : desc + "，" + spec;
                descCol.setValue(descSpec);
                //只有阶次为非零时才会展示超链接
                if (ds.getInt("BomLevel_") != 0) {
                    // The link carries the row's part code so the BOM expansion page opens on that
                    // product.
                    url.setSite("TWebStandardCost.expandBOM");
                    url.putParam("partCode", ds.getString("PartCode_"));
                }
            });
            descCol.setAlign("left");
            StringField unitCol = new StringField(grid, "单位 ", "Unit_", 2);
            unitCol.setAlign("center");
            new DoubleField(grid, "材料成本 ", "MaterialUP_").setFormat("0.00");
            new DoubleField(grid, "人工成本 ", "WorkUP_").setFormat("0.00");
            new DoubleField(grid, "制费成本 ", "MakeUP_").setFormat("0.00");
            new DoubleField(grid, "其他费用成本 ", "OtherUP_").setFormat("0.00");
            new DoubleField(grid, "合计成本 ", "TotalUP_").setFormat("0.00");
            new DoubleField(grid, "上月成本", "LastCost_").setFormat("0.00");
            DoubleField costRateCol = new DoubleField(grid, "成本差异率", "CostRate_").setFormat("0.00");
            costRateCol.createText((ds, html) -> {
                double costRate = ds.getDouble("CostRate_");
                // The rate is already a percentage, so only "%" is appended; above 10 it is shown
                // in bold red, e.g. 12.345 becomes "12.35%" in red, while exactly 10 stays plain.
                if (costRate > 10) {
                    html.println(String.format("<em style='color:red;font-weight: bold'>%s%%</em>", Utils.formatFloat("0.00", costRate)));
                } else {
                    html.println(Utils.formatFloat("0.00", costRate) + "%");
                }
            });
            RadioField typeCol = new RadioField(grid, "物料来源", "Type_", 3);
            typeCol.add("外购", "自制", "委外", "虚拟件");
            typeCol.setAlign("center");
            new BooleanField(grid, "是否计算", "IsCal_", 3);
            new BooleanField(grid, "纳入计算", "IsAddCal_", 3);
            RadioField calTypeCol = new RadioField(grid, "工费计算方式", "CalType_", 5);
            calTypeCol.add("计时", "计件", "委外");
            calTypeCol.setAlign("center");
            RadioField errorCountCol = new RadioField(grid, "阶次异常", "ErrorCount_", 4);
            errorCountCol.add("正常", "异常");

            // The footer's check-all control toggles every checkbox named "products" in the grid.
            footer.setCheckAllTargetId("products");
            // This button submits the "update" form, whose action is updateInUP, so the checked
            // rows are posted there.
            footer.addButton("更新进货价", String.format("javascript:submitForm('%s')", acform.getId()));

            // 消息提示栏
            String msg = buff.getString("msg");
            // The message is cleared after it is shown, so reloading the list does not show it
            // again.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    public IPage updateInUP() {
        try (MemoryBuffer buff = new MemoryBuffer(
                BufferType.getUserForm, this.getUserCode(),
                "TFrmProductCost")) {
            // Browsers send only checked boxes, so with none checked the parameter is missing and
            // this returns null.
            String[] products = getRequest().getParameterValues("products");
            if (products == null || products.length == 0) {
                buff.setValue("msg", "请选择需要更新的品名规格");
                return new RedirectPage(this, "TFrmProductCost");
            }
            DataSet ds = new DataSet();
            for (String part : products) {
                // The pipe is escaped because split takes a regular expression, and a bare "|"
                // would split between every character.
                String[] partCodes = part.split("\\|");
                ds.append();
                ds.setValue("PartCode_", partCodes[0]);
                // The row's total standard cost is sent as the purchase price InUP_ for that part.
                ds.setValue("InUP_", partCodes[1]);
                ds.post();
            }
            ServiceSign svr = StockServices.TAppPartStock.updatePartStockInUP.callLocal(this, ds);
            // The message is saved whether the call fails or succeeds, and the list page shows it
            // after the redirect.
            String msg = svr.isFail() ? svr.message() : "更新进货价成功！";
            buff.setValue("msg", msg);
            // Redirecting back to the list means a browser reload repeats only the list request,
            // not this update.
            return new RedirectPage(this, "TFrmProductCost");
        }
    }

    public IPage updateProductCost() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmProductCost", "标准成本查询");
        header.setPageTitle("更新全部标准成本");
        UIFooter footer = jspPage.getFooter();
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("更新全部标准成本。");
        try (MemoryBuffer buff = new MemoryBuffer(
                BufferType.getUserForm, this.getUserCode(),
                "TFrmProductCost")) {
            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("TFrmProductCost.updateProductCost");
            search.setId("update");
            // When ticked, the queued job receives CalCostUPToInUP set to true; when not ticked,
            // the field is left out of the request head.
            BooleanField calCostUPToInUP = new BooleanField(search, "回算标准成本为进货价", "calCostUPToInUP");
            search.readAll();
            boolean toInUPStr = calCostUPToInUP.getBoolean();
            footer.addButton("更新", String.format("javascript:submitForm('%s')", search.getId()));

            // The job is queued only when the request has a non-empty "opera" parameter; without
            // it, only the form and the help line are shown.
            String submit = getRequest().getParameter("opera");
            if (submit != null && !"".equals(submit)) {
                AsyncService app = new AsyncService(this);
                app.setSign(PdmServices.TAppTaskBOM.batchCalStdCost);
                // The user code goes into the request head along with the flag, so the background
                // job knows which user's request it is handling.
                app.dataIn().head().setValue("UserCode_", this.getUserCode());
                if (toInUPStr) {
                    app.dataIn().head().setValue("CalCostUPToInUP", true);
                }
                app.setSubject("批次计算所有标准成本");
                // exec only queues the job, so the page returns at once with a notice, and the
                // finished result comes to the user later as a system message.
                app.exec();
                jspPage.setMessage("服务器正在处理您发送的申请，处理完成后，系统会自动发消息给您，谢谢！");
            }
        }
        return jspPage;
    }

    /**
     * Routing for funcId is handed to the base class's default handler.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
