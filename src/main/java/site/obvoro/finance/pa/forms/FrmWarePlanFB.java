/*
 * Builds the asset purchase-request progress page, which lists request lines and lets the user
 * mark selected lines as closed or reopened. execute assembles the page: the header and help text,
 * footer buttons that call a script function with status 2 or 0, and a hidden post form aimed at
 * update_finish. It then fills a search form with defaults and the user's department and passes
 * the form values to a local finance search service. The results are shown as a grid on desktop or
 * as stacked blocks on a phone. update_finish checks the posted selection and remark, calls the
 * finance update service and stores a result message in a per-user memory buffer, then redirects
 * back so execute can show that message once and clear it.
 */
package site.obvoro.finance.pa.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Submenu;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.FormCodeNameField;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.other.UserNotFindException;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.finance.pa.core.WareFinish;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;

/**
 * Registers the page in module pa as a submenu under FrmWareTranFB at position 3, gated by the
 * ware.tran.af permission; prototype scope makes Spring create a new instance on each lookup, so
 * request state is not shared.
 */
@Webform(module = "pa", name = "请购进度查询", group = MenuGroupEnum.管理报表)
@Description("对资产采购进度进行查询及结案或反结案操作")
@Submenu(subname = "进度查询", parent = "FrmWareTranFB", order = 3)
@Permission("ware.tran.af")
@Component
@Scope("prototype")
public class FrmWarePlanFB extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        // 创建标题栏
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("请购进度查询");

        // 提示文本
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("对资产采购进度进行查询及结案或反结案操作");

        UISheetUrl urlSection = new UISheetUrl(toolbar);
        urlSection.addUrl().setName("领用单").setSite("FrmWareTranBD");

        // 尾按钮
        UIFooter footer = jspPage.getFooter();
        // Points the footer's check-all control at checkboxName, the name that every row checkbox
        // uses in both layouts.
        footer.setCheckAllTargetId("checkboxName");
        // The arguments 2 and 0 are status codes; update_finish compares the posted newStatus text
        // with "2" and "0" to choose its success message.
        footer.addButton("已结案", "javascript:updateFinish(2)");
        footer.addButton("反结案", "javascript:updateFinish(0)");

        // The buffer is keyed by the user code and the form name, the same key update_finish uses,
        // so a message written there survives the redirect and is read near the end of this
        // method.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWarePlanFB")) {
            jspPage.addScriptFile("js/ware/FrmWarePlanFB.js");
            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
                html.println("trPosition();");
                html.println("clearNearHidden();");
            });

            // 结案理由
            jspPage.appendContent(html -> {
                html.println("<div id=\"finishRemark\" style=\"display: none;\">");
                // The field names tbNo, newStatus, checkboxName and finishRemark are read by name
                // in update_finish, so renaming any of them here breaks closing and reopening.
                html.println("<form method=\"post\" action=\"FrmWarePlanFB.update_finish\">");
                html.println("  <input type=\"hidden\" name=\"tbNo\" value=\"\"/>");
                html.println("  <input id=\"newStatus\" type=\"hidden\" name=\"newStatus\" value=\"0\"/>");
                html.println("  <input id=\"checkboxName\" type=\"hidden\" name=\"checkboxName\" value=\"\"/>");
                html.println("  <br/>");
                html.println("  <div>备注：");
                html.println("  <input id=\"finishRemark\" name=\"finishRemark\" placeholder=\"备注不允许为空\" autocomplete=\"off\" required />");
                html.println("  </div>");
                html.println("  <div style=\"margin: 0.5em;\">");
                html.println("      <button name=\"submit\">确认</button>");
                html.println("      <button type=\"button\" id=\"cancel\">取消</button>");
                html.println("  </div>");
                html.println("  </form>");
                html.println("</div>");
            });

            // 条件字段
            VuiForm search = new VuiForm(jspPage.getContent());
            // The form starts from an empty DataRow so that the defaults set below are in place
            // before the saved configuration and the request values are read.
            search.action("FrmWarePlanFB").buffer(buff).dataRow(new DataRow()).strict(false);
            // Phones get the default-hidden display mode and the plain template; any other client
            // gets the select-to-show mode and the _pc template. The display value is applied only
            // to the status block.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(formStyle.getSearchTextButton().field("SearchText_"));
            search.addBlock(formStyle.getString("请购单号", "TBNo_"));
            // Sets a default order-number filter of FB* before the saved configuration and request
            // values are loaded.
            search.dataRow().setValue("TBNo_", "FB*");
            search.addBlock(formStyle.getDateRange("日期范围", "TBDate_From", "TBDate_To").placeholder("yyyy-MM-dd")
                            .patten("\\d{4}-\\d{2}-\\d{2}"));
            // The default date range runs from 30 days before today through today.
            search.dataRow().setValue("TBDate_From", new FastDate().inc(Datetime.DateType.Day, -30))
                    .setValue("TBDate_To", new FastDate());
            // The empty key stands for all statuses and comes before the WareFinish items, so no
            // status filter is applied by default.
            search.addBlock(formStyle.getString("结案状态", "Finish_").toMap("", "全部状态").toMap(WareFinish.getItems()))
                    .display(display);
            FormCodeNameField fdDeptCode =
                    formStyle.getCodeName("部门查询", "DeptCode_", DialogConfig.showDepartmentDialog()).placeholder("请点击获取部门");
            search.addBlock(fdDeptCode);
            // A current user missing from UserList raises UserNotFindException, so the page fails
            // instead of opening with no department.
            String deptCode = UserList.build().get(getUserCode()).orElseThrow(() -> new UserNotFindException(getUserCode())).getDeptCode_();
            BatchCache<DeptEntity> findBatch = EntityQuery.findBatch(this, DeptEntity.class);
            // Resolves the user's department name through a batch entity cache, so both the code
            // and the name fields of the picker are prefilled.
            String deptName = findBatch.getOrDefault(DeptEntity::getName_, deptCode);
            search.dataRow().setValue(fdDeptCode.codeField(), deptCode);
            search.dataRow().setValue(fdDeptCode.nameField(), deptName);
            // Order matters: the defaults come first, then the stored form configuration, then the
            // request values when "submit" is present.
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // 获取数据
            LocalService svr = new LocalService(this, FinanceServices.SvrPlanTranFB.search.id());
            // Every field of the search row is copied into the service head, so the search field
            // codes must match the names the search service reads.
            svr.dataIn().head().copyValues(search.dataRow());
            // When the search fails, only the service message is shown and no result list is
            // built.
            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            if (!getClient().isPhone()) {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                AbstractField select = new CustomField(grid, "选择", 3).setAlign("center").setShortName("");
                // Each checkbox value joins the order number and the line number with a backtick,
                // for example FB001`3, which update_finish splits back into TBNo_ FB001 and It_ 3.
                select.createText(
                        (row, html) -> html.print("<input type=\"checkbox\" name=\"checkboxName\" value=\"%s`%s\"/>",
                                row.getString("TBNo_"), row.getString("It_")));

                new ItField(grid);
                new DateField(grid, "日期", "TBDate_");
                new StringField(grid, "单号", "TBNo_", 5).setAlign("center").createUrl((row, url) -> {
                    url.setSite("FrmWareTranFB.modify");
                    url.putParam("tbNo", row.getString("TBNo_"));
                });
                new StringField(grid, "单序", "It_", 2).setAlign("center");
                // Shows the numeric Finish_ value using the WareFinish names.
                new RadioField(grid, "使用状态", "Finish_", 3).add(WareFinish.getNames());
                new StringField(grid, "资产名称", "WareName_", 6);
                new StringField(grid, "型号", "WareSpec_", 6);
                new StringField(grid, "单位", "Unit_", 3).setAlign("center");
                // AssetType_ 0 is shown as an expense asset and every other value as a fixed
                // asset; the phone layout uses the same rule.
                new StringField(grid, "折旧类别", "AssetType_", 3).setAlign("center").createText((row, html) -> {
                    int assetType = row.getInt("AssetType_");
                    html.print((assetType == 0) ? "费用资产" : "固定资产");
                });
                new StringField(grid, "部门", "DeptName_", 4);
                new StringField(grid, "请购人", "UserName_", 4);
                new DoubleField(grid, "请购量", "Num_");
                new DoubleField(grid, "已采购", "BuyNum_");
                new DoubleField(grid, "库存量 ", "Stock_");
                new DoubleField(grid, "金额", "OriAmount_");

                // Each record gets a second grid line: a blank cell, then the line remark spanning
                // 6 columns and the closing remark spanning 9.
                AbstractGridLine line = grid.getLine(1);
                new StringField(line, "", "blank1");
                new StringField(line, "单身备注", "Remark_");
                line.getCell(1).setColSpan(6);
                new StringField(line, "结案备注", "FinishRemark_");
                line.getCell(2).setColSpan(9);
            } else {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut).strict(false);
                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle = new SsrChunkStyleCommon();

                // 选择请购单号
                VuiBlock2101 checkBlock = new VuiBlock2101(chunk);
                // Uses the same TBNo`It value as the desktop checkbox. The lambda reads dataOut,
                // so it returns the values of whichever record is current when it is called.
                checkBlock.slot0(blockStyle.getCheckboxIt("checkboxName", () -> String.format("%s`%s",
                        dataOut.getString("TBNo_"), dataOut.getString("It_"))));
                checkBlock
                        .slot1(blockStyle.getRowString2("单号", "TBNo_").url(() -> {
                            UrlRecord url = new UrlRecord();
                            url.setSite("FrmWareTranFB.modify");
                            url.putParam("tbNo", dataOut.getString("TBNo_"));
                            return url.getUrl();
                        }));

                // 资产名称、型号
                VuiBlock2101 wareBlock = new VuiBlock2101(chunk);
                wareBlock.slot0(blockStyle.getRowString2("资产名称", "WareName_"));
                wareBlock.slot1(blockStyle.getRowString2("型号", "WareSpec_"));

                // 日期、单序、使用状态
                VuiBlock3201 dateBlock = new VuiBlock3201(chunk);
                dateBlock.slot0(blockStyle.getString2("日期", "TBDate_"));
                dateBlock.slot1(blockStyle.getString2("单序", "It_"));
                dateBlock.slot2(blockStyle.getNumber("使用状态", "Finish_").toList(WareFinish.getNames()));

                // 单位、折旧类别、部门
                VuiBlock3201 assetBlock = new VuiBlock3201(chunk);
                assetBlock.slot0(blockStyle.getString2("单位", "Unit_"));
                assetBlock.slot1(chunkStyle.getCustomString("折旧类别", "AssetType_",
                        () -> dataOut.getInt("AssetType_") == 0 ? "费用资产" : "固定资产"));
                assetBlock.slot2(blockStyle.getString2("部门", "DeptName_"));

                // 请购人、请购量、已采购
                VuiBlock3201 userBlock = new VuiBlock3201(chunk);
                userBlock.slot0(blockStyle.getString2("请购人", "UserName_"));
                userBlock.slot1(blockStyle.getNumber("请购量", "Num_"));
                userBlock.slot2(blockStyle.getNumber("已采购", "BuyNum_"));

                // 库存量、金额
                VuiBlock2201 stockBlock = new VuiBlock2201(chunk);
                stockBlock.slot0(blockStyle.getNumber("库存量 ", "Stock_"));
                stockBlock.slot1(blockStyle.getNumber("金额", "OriAmount_"));
                // Gives the stock and amount slots a 1 to 2 width ratio.
                stockBlock.ratio(1, 2);

                // 单身备注、结案备注
                new VuiBlock1101(chunk).slot0(blockStyle.getRowString2("单身备注", "Remark_"));
                new VuiBlock1101(chunk).slot0(blockStyle.getRowString2("结案备注", "FinishRemark_"));
            }

            // The message is read after the content is built, so a message left by update_finish
            // appears on the reloaded page.
            String msg = jspPage.getValue(buff, "msg");
            // 如果存在提示语句就显示在div里，并清除提示语句，没有语句就不显示
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Handles the closing form post: it reads the selection, the target status and the remark, and
     * rejects an empty selection or an empty remark with a buffered message. It turns each
     * selected entry into one dataset row and calls the update service. Every path ends by
     * redirecting to the page so execute shows the outcome.
     */
    public IPage update_finish() {
        String chk = getRequest().getParameter("checkboxName");
        // tbNo holds comma-separated entries in the same TBNo`It form that the checkboxes emit.
        String[] tbNos = getRequest().getParameter("tbNo").split(",");
        String newStatus = getRequest().getParameter("newStatus");
        String finishRemark = getRequest().getParameter("finishRemark");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWarePlanFB")) {
            // With nothing selected, the service is not called; only a message is stored before
            // the redirect.
            if (chk == null || "".equals(chk)) {
                buff.setValue("msg", "您未选中需结案的订单明细，请选中后再结案！");
                return new RedirectPage(this, "FrmWarePlanFB");
            }
            if ("".equals(finishRemark)) {
                buff.setValue("msg", "您没有输入结案备注，请输入后再结案！");
                return new RedirectPage(this, "FrmWarePlanFB");
            }

            // 调用服务
            DataSet dataIn = new DataSet();
            if (tbNos.length > 0) {
                for (String tbNo : tbNos) {
                    // arr[0] is the order number and arr[1] the line number, so FB001`3,FB002`1
                    // produces two rows: (FB001, 3) and (FB002, 1).
                    String[] arr = tbNo.split("`");
                    // Every row carries the same newStatus text as Value and the same closing
                    // remark.
                    dataIn.append().setValue("TBNo_", arr[0]).setValue("It_", arr[1]).setValue("Value", newStatus)
                            .setValue("FinishRemark_", finishRemark);
                }
            }
            ServiceSign svr = FinanceServices.SvrPlanTranFB.update_finish.callLocal(this, dataIn);
            // A failed call stores the service's own message and skips the success text.
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "FrmWarePlanFB");
            }
            // Only the status texts "2" and "0" set a success message; any other value leaves the
            // buffer's message as it was.
            if ("2".equals(newStatus))
                buff.setValue("msg", "单项结案，执行完成！");
            if ("0".equals(newStatus))
                buff.setValue("msg", "单项反结案，执行完成！");
        }
        // Redirecting rather than rendering means the page is rebuilt by execute, which picks up
        // the stored message.
        return new RedirectPage(this, "FrmWarePlanFB");
    }

    /**
     * Passes every function code straight to the parent's default dispatch.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
