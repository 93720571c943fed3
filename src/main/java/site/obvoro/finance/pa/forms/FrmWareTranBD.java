/*
 * Serves the list, edit, print and import pages for asset issue documents whose numbers start with
 * "BD". Each action reads and writes through the SvrWareTranBD and SvrWareInfo services, called
 * via LocalService or FinanceServices, and returns a page, a redirect, a JSON body or a PDF. The
 * actions share state through per-user MemoryBuffer entries. Under the list key, "msg" carries a
 * one-time message across the redirect from appendHead. Under the modify key, "tbNo" names the
 * document that saveData, appendBody, deleteBody and appendFromFB act on, and each of them reports
 * an error when it is empty. modify, appendBody and appendFromFB store the document's line count
 * through ShoppingImpl.
 */
package site.obvoro.finance.pa.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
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
import cn.cerc.ui.mvc.IMenuBar;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.VuiGrid;
import cn.cerc.ui.vcl.UIForm;

import com.google.gson.Gson;
import com.itextpdf.text.DocumentException;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.user.TranAutoSave;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.finance.pa.core.AssetStatus;
import site.obvoro.common.mall.ShoppingImpl;
import site.obvoro.common.style.SsrGridStyleCommon;
import site.obvoro.common.trade.purchase.ShopRecord;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.trade.purchase.ShoppingHandle;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.StatusField;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.finance.pa.report.TranBDReport;

/**
 * Prototype scope gives every bean lookup a fresh instance, so request-bound state such as the
 * buffers opened in each action is never shared between requests. Implementing ShoppingForm makes
 * appendBody the callback that receives assets picked for this document type.
 */
@LastModified(name = "张三", date = "2023-10-20")
@Webform(module = "pa", name = "资产领用单", group = MenuGroupEnum.日常操作)
@Description("选择资产资料添加资产领用单,或选择资产请购单资料并添加到资产领用单")
@Permission("ware.tran.bd")
@Component
@Scope("prototype")
public class FrmWareTranBD extends CustomForm implements ShoppingForm {
    /**
     * Used only by appendFromFB, to log an IOException raised while writing its JSON reply.
     */
    private static final Logger log = LoggerFactory.getLogger(FrmWareTranBD.class);

    // 资产领用单
    public IPage execute() throws Exception {
        // Builds the list page in four steps: it sets up the search form, passes the form row to
        // SvrWareTranBD.search, renders the result as phone cards or a PC grid, and finally shows
        // any message left in the buffer.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("资产领用单");

        // 工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("资产领用单维护");

        // 检查用户是否有添加单据的权限
        PassportRecord ps = new PassportRecord(this, "ware.tran.bd");

        // 底部条
        if (ps.isAppend()) {
            // The add button appears only when the passport for "ware.tran.bd" allows appending,
            // and it posts to appendHead, which creates the head.
            UIFooter footer = jspPage.getFooter();
            footer.addButton("增加单据", "FrmWareTranBD.appendHead");
        }
        // This buffer key (user code plus "FrmWareTranBD") matches the one in appendHead, so a
        // failure message stored there on redirect is picked up at the end of this method.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[] { getUserCode(), "FrmWareTranBD" })) {

            // 清除快速查询点选灰色显示单据状态的字样
            jspPage.addScriptCode(html -> {
                html.println("clearNearHidden();");
            });

            // 查询条件段
            DataRow headIn = new DataRow();
            // These defaults go into the row before readAll reads the submitted request into that
            // same row. With them, a first visit searches numbers matching "BD*" dated from the
            // first day of the current month to today.
            headIn.setValue("TBNo_", "BD*");
            headIn.setValue("TBDate_From", new FastDate().toMonthBof());
            headIn.setValue("TBDate_To", new FastDate());
            headIn.setValue("Status_", -2);

            var form = new VuiForm(jspPage.getContent());
            form.action("FrmWareTranBD");
            form.buffer(buff);
            form.dataRow(headIn);
            form.strict(false);
            // The department filter starts hidden on phones and uses the phone template id. On
            // other clients it switches to a selectable display and a PC-specific template id.
            int display = ViewDisplay.默认隐藏.ordinal();
            form.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                form.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            // 查询
            var style = form.defaultStyle();
            form.addBlock(style.getSearchTextButton().field("SearchText_"));
            form.addBlock(style.getString("领用单号", "TBNo_")).fixed(form);
            // The date range is required and must match yyyy-MM-dd, so an empty or malformed date
            // stops the search on the client side.
            form.addBlock(style.getDateRange("日期范围", "TBDate_From", "TBDate_To").placeholder("yyyy-MM-dd")
                    .patten("\\d{4}-\\d{2}-\\d{2}").required(true)).fixed(form);
            form.addBlock(style.getCodeName("部门", "DeptCode_", "showDepartmentDialog")).display(display);
            form.addBlock(StatusField.get("Status_"));
            form.loadConfig(this);
            form.readAll(getRequest(), "submit");

            // 获取数据
            var svr = new LocalService(this, "SvrWareTranBD.search");
            // The whole form row, including SearchText_ and the status filter, is copied into the
            // service head, so every filter shown here reaches the search.
            svr.dataIn().head().copyValues(form.dataRow());
            // On failure only the error is shown and no list is built.
            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            var dataOut = svr.dataOut();

            // Phones get stacked cards, and other clients get a configurable grid over the same
            // dataOut.
            if (getClient().isPhone()) {
                var chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                var style4 = chunk.defaultStyle();
                var style5 = new SsrChunkStyleCommon();
                var block11 = new VuiBlock2101(chunk);
                block11.slot0(style4.getIt());
                // The link lambda reads TBNo_ from dataOut when each card is rendered, so it takes
                // the number of the row the renderer is positioned on and sends it to modify as
                // tbNo.
                block11.slot1(style5.getTBNo(dataOut, "", "TBNo_", "Status_", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmWareTranBD.modify");
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    return url.getUrl();
                }));

                var block21 = new VuiBlock3201(chunk);
                block21.slot0(style4.getString2("日期", "TBDate_"));
                block21.slot1(style4.getString2("金额", "TOriAmount_"));
                block21.slot2(style4.getString2("部门", "DeptName_"));

                var block31 = new VuiBlock1101(chunk);
                block31.slot0(style4.getRowString2("领用人", "UserName_"));

                var block4 = new VuiBlock1101(chunk);
                block4.slot0(style4.getRowString2("备注", "Remark_"));
            } else {
                // The template id "FrmWareTranBD_execute_grid" lets loadConfig apply the saved
                // column settings for this grid.
                var grid = new VuiGrid(jspPage.getContent());
                grid.templateId(this.getClass().getSimpleName() + "_execute_" + "grid");
                grid.dataSet(dataOut);
                var style2 = grid.defaultStyle();
                var style3 = new SsrGridStyleCommon();
                grid.addBlock(style2.getIt());
                // As in the phone card, the URL is built per row from the current TBNo_ and opens
                // modify.
                grid.addBlock(style3.getTBNo(dataOut, "单号", "TBNo_", "Status_", 6, () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmWareTranBD.modify");
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    return url.getUrl();
                }));
                grid.addBlock(style2.getDate("日期", "TBDate_"));
                grid.addBlock(style2.getString("部门", "DeptName_", 4));
                grid.addBlock(style2.getString("领用人", "UserName_", 4));
                grid.addBlock(style2.getDouble("金额", "TOriAmount_"));
                grid.addBlock(style2.getString("备注", "Remark_", 10));
                grid.loadConfig(this);
            }
            // The message is shown once and then blanked in the buffer, so it does not appear
            // again on the next visit.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 增加单据
    public IPage appendHead() {
        // Creates an empty document head through SvrWareTranBD.append with no input fields. A
        // failure message is stored under the list buffer key so that execute can display it after
        // the redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[] { getUserCode(), "FrmWareTranBD" })) {
            var svr = new LocalService(this, "SvrWareTranBD.append");
            if (!svr.exec()) {
                buff.setValue("msg", svr.message());

                // 若单据添加失败，则返回到添加单据的前一页面
                return new RedirectPage(this, "FrmWareTranBD");
            }
            // The new number comes from the service head and is passed to modify as tbNo.
            String tbNo = svr.dataOut().head().getString("TBNo_");

            // 若单据添加成功，则跳转到修改单据页面，继续对单据的主表和明细表进行修改
            return new RedirectPage(this, "FrmWareTranBD.modify?tbNo=" + tbNo);
        }
    }

    // 修改单据
    public IPage modify() {
        // Shows one document. It edits the head, applies a status button if one was pressed,
        // reloads the data, and then adjusts the title, buttons, detail rows and footer to match
        // the resulting status.
        UICustomPage jspPage = new UICustomPage(this);

        // TopMenu 条
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmWareTranBD", "资产领用单");

        // 工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[] { getUserCode(), "FrmWareTranBD.modify" })) {
            // getValue reads tbNo through this modify-key buffer, the same entry that saveData,
            // appendBody, deleteBody and appendFromFB later read, so an empty value stops the page
            // with a prompt to re-enter.
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage("单号为空，请重新进入该页面！");
                return jspPage;
            }

            // 单据录入
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setCssClass("modify");
            search.setId("search");
            jspPage.setSearchWaitingId(search.getId());

            new StringField(search, "单据单号", "TBNo_").setReadonly(true);
            new DateField(search, "单据日期", "TBDate_").setDialog(DialogConfig.showDateDialog()).setPlaceholder("yyyy-MM-dd")
                    .setPattern("\\d{4}-\\d{2}-\\d{2}").setRequired(true);
            var fdDeptCode = new CodeNameField(search, "部门名称", "DeptCode_");
            fdDeptCode.setNameField("DeptName_");
            fdDeptCode.setPlaceholder("请点击获取部门");
            fdDeptCode.setDialog("showDepartmentDialog");

            var fdAppUser = new CodeNameField(search, "领用人", "UserCode_");
            fdAppUser.setNameField("UserName_");
            fdAppUser.setPlaceholder("请点击选取领用人员");
            fdAppUser.setDialog("showWorker");

            // Type_ offers four fixed values: 0 miscellaneous, 1 manufacturing, 2 management and 3
            // selling expense.
            new OptionField(search, "类别", "Type_").put("0", "杂项费用").put("1", "制造费用").put("2", "管理费用").put("3", "销售费用");
            new DoubleField(search, "总金额", "TOriAmount_").setReadonly(true);
            new StringField(search, "备注", "Remark_");
            new UserField(search, "更新人员", "UpdateUser_", "UpdateName_").setReadonly(true);
            new UserField(search, "建档人员", "AppUser_", "AppName_").setReadonly(true);

            // All four buttons share the field name "status", and each value tells them apart.
            // Save is a plain button that runs saveTran to post to saveData. The others submit the
            // form, and readAll then returns the pressed button.
            ButtonField bt0 = new ButtonField(search.getButtons(), "保存", "status", "save");
            bt0.setType("button").setOnclick("saveTran('FrmWareTranBD.saveData',this)");

            ButtonField bt1 = new ButtonField(search.getButtons(), "生效", "status", "1");
            bt1.setOnclick("updateStatus()");

            ButtonField bt2 = new ButtonField(search.getButtons(), "作废", "status", "-1");
            bt2.setType("button").setOnclick("cancelAlter(this)");

            ButtonField bt3 = new ButtonField(search.getButtons(), "撤销", "status", "0");
            bt3.setOnclick("updateStatus()");
            bt3.setCSSClass_phone("revoke");

            // The first download runs before the button is handled, so an unknown or unreadable
            // document stops the page before any status change is attempted.
            var svr1 = new LocalService(this, "SvrWareTranBD.download");
            var headIn1 = svr1.dataIn().head();
            headIn1.setValue("TBNo_", tbNo);
            if (!svr1.exec()) {
                jspPage.setMessage(svr1.message());
                return jspPage;
            }
            var dataOut = svr1.dataOut();

            // 按钮事件
            var submit = search.readAll();
            if (submit != null) {
                // The pressed button's value becomes the new Status_, and the message uses its
                // caption; for example, pressing 生效 and succeeding shows "单据生效成功！".
                int updateStatus = Integer.parseInt(submit.getData());
                var svr2 = new LocalService(this, "SvrWareTranBD.update_status");
                var headIn2 = svr2.dataIn().head();
                headIn2.setValue("Status_", updateStatus);
                headIn2.setValue("TBNo_", tbNo);
                if (!svr2.exec()) {
                    jspPage.setMessage(String.format("单据%s失败，原因：%s", submit.getName(), svr2.message()));
                } else {
                    jspPage.setMessage(String.format("单据%s成功！", submit.getName()));
                    dataOut.head().setValue("Status_", updateStatus);
                }
            }
            // Downloading again after a status change makes the head and lines show what the
            // service actually stored. This result replaces the earlier dataOut entirely.
            var svr3 = new LocalService(this, "SvrWareTranBD.download");
            var headIn3 = svr3.dataIn().head();
            headIn3.setValue("TBNo_", tbNo);
            if (!svr3.exec()) {
                jspPage.setMessage(svr3.message());
                return jspPage;
            }
            dataOut = svr3.dataOut();
            search.setRecord(dataOut.head());
            // Status picks the title and buttons. With 0 (draft) the page shows save, 生效 and 作废
            // and hides 撤销. With 1 it keeps only 撤销. With -1 it shows no buttons.
            int status = dataOut.head().getInt("Status_");
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/ware/FrmWareTranBD_modify.js");
            // The script receives the status and the auto-save interval from TranAutoSave, and it
            // sets up editing and row positioning on the client.
            jspPage.addScriptCode(html -> {
                html.println("page_main(%s);", status);
                html.println("trPosition();");
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
            });
            if (status == 0) {
                header.setPageTitle("修改资产领用单");
                search.getButtons().remove(bt3);
            } else {
                header.setPageTitle("查看资产领用单");
                search.getButtons().remove(bt0);
                search.getButtons().remove(bt1);
                search.getButtons().remove(bt2);
                if (status == -1) {
                    search.getButtons().remove(bt3);
                }
            }

            // 单据明细录入
            UIForm acform = new UIForm(jspPage.getContent());
            acform.setId("deleteBody");
            acform.setAction("FrmWareTranBD.deleteBody");
            if (getClient().isPhone()) {
                // The lambdas below need an effectively final local variable, and dataOut is
                // reassigned after the reload, so they capture this copy instead.
                var dataOut1 = dataOut;
                var chunk = new VuiChunk(acform);
                chunk.dataSet(dataOut1);
                var chunkStyle = chunk.defaultStyle();
                var chunkStyle2 = new SsrChunkStyleCommon();
                var block = new VuiBlock310101(chunk);
                block.slot0(chunkStyle.getIt());
                block.slot1(chunkStyle.getString2("资产名称", "WareName_").hideTitle(true));
                // The delete link exists only in draft status.
                if (status == 0) {
                    block.slot2(chunkStyle2.getCustomString("", "", () -> String.format(
                            "<a href=\"javascript:deleteAlter('FrmWareTranBD.deleteBody',%s)\">删除</a>",
                            dataOut1.getInt("It_"))));
                }
                var block1 = new VuiBlock3201(chunk);
                block1.slot0(chunkStyle.getString2("型号", "WareSpec_"));
                block1.slot1(chunkStyle.getString2("单位", "Unit_"));
                block1.slot2(chunkStyle.getString2("数量", "Num_"));

                var block2 = new VuiBlock3201(chunk);
                block2.slot0(chunkStyle2.getCustomString("单价", "Price_",
                        () -> dataOut1.getDouble("Price_", -2) + ""));
                block2.slot1(chunkStyle2.getCustomString("金额", "OriAmount_",
                        () -> dataOut1.getDouble("OriAmount_", -2) + ""));

                block2.slot2(chunkStyle.getString2("资产编号", "AssetNo_").url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmWareCardManage.modify");
                    url.putParam("assetNo", dataOut1.getString("AssetNo_"));
                    return url.getUrl();
                }));
            } else {
                // A page size of 10000 shows every detail line on a single page, which keeps the
                // totals and client scripts working on the full set.
                DataGrid grid = new DataGrid(acform);
                grid.setDataSet(dataOut);
                grid.setId("grid");
                grid.getPages().setPageSize(10000);

                StringField it = new StringField(grid, "序", "It_", 2);
                it.setAlign("center").setShortName("");

                // Shows the request number and line for rows imported by appendFromFB, which fills
                // FBNo_ and FBIt_.
                TBLinkField col7 = new TBLinkField(grid, "请购单号", "FBNo_", "FBIt_");
                col7.setReadonly(true);

                var col0 = new StringField(grid, "资产编号", "AssetNo_", 4);
                col0.createUrl((record4, url) -> {
                    url.setSite("FrmWareCardManage.modify").putParam("assetNo", record4.getString("AssetNo_"));
                });

                // AssetType_ is read as a boolean here: true shows 固定资产 and false shows 费用资产.
                new StringField(grid, "折旧类别", "AssetType_", 3).createText((record4, html) -> {
                    boolean assetType = record4.getBoolean("AssetType_");
                    html.print(assetType ? "固定资产" : "费用资产");
                }).setAlign("center");

                var col1 = new StringField(grid, "资产名称", "WareName_", 6);
                col1.setShortName("").setReadonly(true);

                var col2 = new StringField(grid, "型号", "WareSpec_", 6);
                col2.setReadonly(true);

                var col3 = new StringField(grid, "单位", "Unit_", 3);
                col3.setReadonly(true);

                var col4 = new DoubleField(grid, "数量", "Num_");
                col4.setReadonly(true);

                col4.getEditor().setOnUpdate("onGridEdit()");

                var col5 = new DoubleField(grid, "单价", "Price_");
                col5.setReadonly(true);

                var col6 = new DoubleField(grid, "金额", "OriAmount_");
                col6.setReadonly(true);

                // The delete column is added only for drafts, and its link passes the row's It_ to
                // deleteAlter.
                OperaField fdDelete = null;
                if (status == 0) {
                    fdDelete = new OperaField(grid);
                    fdDelete.setField("fdDelete").setValue("删除").setShortName("");

                    fdDelete.createUrl((record4, url) -> {
                        url.setSite(String.format("javascript:deleteAlter('FrmWareTranBD.deleteBody',%s)",
                                record4.getInt("It_")));
                    });
                }

                var opera2 = new OperaField(grid);
                opera2.setField("opera2");
                opera2.setValue("备注").setName("备注");
                opera2.setShortName("");

                // The link toggles the element id "tr<recNo>_1", which is the remark sub-line of
                // the same grid row.
                opera2.createUrl((record4, url) -> {
                    url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record4.dataSet().recNo()));
                });

                // The second grid line starts with a blank cell, followed by the remark cell
                // spanning the remaining master columns. For example, with 12 master fields the
                // remark spans 11.
                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "blank");

                var col12 = new StringField(line1, "备注", "Remark_", 2);
                // Remarks are editable only in draft status.
                col12.setReadonly(status != 0);
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

                // The line passed to the callback is visible only when the current row's Remark_
                // is non-empty.
                grid.setBeforeOutput(line -> {
                    line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                });
            }

            // 底部条
            UIFooter footer = jspPage.getFooter();

            // 工具栏填写说明
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine("维护资产领用单的内容");

            // 合计
            if (dataOut.size() > 0) {
                UISheetLine section3 = new UISheetLine(toolbar);
                section3.setCaption("数据合计");

                var sum = new SumRecord(dataOut);
                sum.addField("Num_", "OriAmount_");
                sum.run();

                // 数量汇总
                new StrongItem(section3).setName("数量汇总").setValue(sum.getDouble("Num_")).setId("totalNum");

                // 金额汇总
                new StrongItem(section3).setName("金额汇总").setValue(sum.getDouble("OriAmount_")).setId("totalAmount");
            }

            // 底部按钮
            if (status == 0) {
                footer.addButton("增加", "FrmWareTranBD.selectProduct?tbNo=" + tbNo);
                footer.addButton("从请购单导入", "FrmWareTranBD.selectFromFB");
            }
            var section4 = new UISheetUrl(toolbar);

            // 打印按钮
            if (status == 1) {
                UrlRecord url = section4.addUrl();
                url.setName("打印领用单");
                url.setSite("FrmWareTranBD.printPDF");
                url.putParam("tbNo", tbNo);
                url.setTarget("_blank");
            }

            // 跳转按钮
            var url = section4.addUrl();
            url.setName("资产还库单");
            url.setSite("FrmWareTranAJ");

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            // Drafts keep their line count in the shopping record. Any other status removes this
            // document from it.
            ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
            if (status == 0) {
                shop.write(TBType.BD, tbNo, dataOut.size());
            } else {
                shop.delete(TBType.BD, tbNo);
            }
        }
        return jspPage;
    }

    public void printPDF() throws IOException, DocumentException {
        // The number comes straight from the request parameter, not from the buffer, so the print
        // link built in modify must carry tbNo.
        String tbNo = getRequest().getParameter("tbNo");

        // Print data is taken from the SvrWareTranBD service with this document number; on failure
        // a PDF holding the error message is sent instead.
        var svr = new LocalService(this, "SvrWareTranBD.getDetailData");
        if (svr.exec("TBNo_", tbNo)) {
            var export = new TranBDReport(getResponse());
            export.export(svr.dataOut());
        } else {
            var export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * Receives the client's JSON DataSet in the "data" parameter. It loads the stored document,
     * copies the submitted head over the stored head, and copies only Price_ and Remark_ into
     * matching lines. It recalculates each touched OriAmount_ and saves through
     * SvrWareTranBD.modify. Early errors are written directly to the response and return null. The
     * final result is returned as a JsonPage.
     */
    public Object saveData() throws IOException {
        ResultMessage rm = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[] { getUserCode(), "FrmWareTranBD.modify" })) {
            String tbNo = buff.getString("tbNo");
            if ("".equals(tbNo)) {
                rm.setMessage("单号不能为空");
                getResponse().getWriter().print(rm);
                return null;
            }
            var svr1 = new LocalService(this, "SvrWareTranBD.download");
            svr1.dataIn().head().setValue("TBNo_", tbNo);
            if (!svr1.exec()) {
                rm.setMessage(svr1.message());
                getResponse().getWriter().print(rm);
                return null;
            }
            DataSet dataOut = svr1.dataOut();
            // copyValues overwrites the stored head fields with the submitted head values before
            // the lines are merged.
            dataOut.head().copyValues(dataSet.head());
            // Limits copyRecord to these two fields, so the submitted rows cannot change Num_,
            // AssetNo_ or other line fields.
            FieldDefs defs = new FieldDefs();
            defs.add("Price_");
            defs.add("Remark_");
            dataSet.first();
            while (dataSet.fetch()) {
                // Lines are matched by It_. Any submitted It_ that is not found aborts the save
                // before modify runs, so nothing is written.
                if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                    rm.setMessage(String.format("找不到序号为 %s 的记录", dataSet.getInt("It_")));
                    getResponse().getWriter().print(rm);
                    return null;
                }
                dataOut.copyRecord(dataSet.current(), defs);
                // The amount is derived from the stored quantity and the new price; for example,
                // Num_ 3 with Price_ 12.5 gives OriAmount_ 37.5.
                dataOut.setValue("OriAmount_", dataOut.getDouble("Num_") * dataOut.getDouble("Price_"));
            }
            ServiceSign svr = FinanceServices.SvrWareTranBD.modify.callLocal(this, dataOut);
            if (svr.isOk()) {
                rm.setResult(true);
                rm.setMessage("保存成功！");
            } else {
                rm.setMessage(svr.message());
            }
            return new JsonPage(this).setData(rm);
        }
    }

    // 选择资产
    public IPage selectProduct() {
        // Lists assets that can currently be issued, with a checkbox per asset. The footer's add
        // button runs postPartCode with the BD type name to submit the checked asset numbers.
        UICustomPage jspPage = new UICustomPage(this);

        // 顶部菜单条
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmWareTranBD", "资产领用单");
        header.addLeftMenu("FrmWareTranBD.modify", "修改");
        header.setPageTitle("选择资产资料");

        // 工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("选择资产资料添加资产领用单");

        // 底部条
        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("chkPartCode");
        footer.addButton("添加", String.format("javascript:postPartCode(false, false, '%s')", TBType.BD.name()));

        // 查询条件
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[] { getUserCode(), "FrmWareTranBD.selectProduct" })) {
            jspPage.addScriptFile("js/base/product/TWebGatherProducts-2.js");
            jspPage.addScriptCode(html -> {
                html.println("clearNearHidden();");
                html.println("trCheck();");
            });
            var search = new VuiForm(jspPage.getContent());
            search.action("FrmWareTranBD.selectProduct");
            search.buffer(buff);
            search.dataRow(new DataRow());
            search.strict(false);
            search.templateId(this.getClass().getSimpleName() + "_selectProduct_" + "search");
            var style3 = search.defaultStyle();
            search.addBlock(style3.getSearchTextButton().field("SearchText_"));
            search.addBlock(style3.getBoolean("固定资产", "AssetType_"));
            // AssetType_ is set to 1 before readAll, so fixed assets are the default filter until
            // the user changes it.
            search.dataRow().setValue("AssetType_", 1);

            search.loadConfig(this);
            search.readAll(getRequest(), "submit");
            // 查询可领用的资产
            DataRow headIn = new DataRow();
            // The search row is extended with SearchStock and the 可领用 status ordinal, so only
            // issuable assets are returned.
            headIn.copyValues(search.dataRow());
            headIn.setValue("SearchStock", true);
            headIn.setValue("UseStatus_", AssetStatus.可领用.ordinal());
            ServiceSign svr = FinanceServices.SvrWareInfo.search.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // 资产资料
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            // 添加首列
            AbstractField select = new CustomField(grid, "选择", 2).setAlign("center").setShortName("");
            select.setField("select");
            select.createText((record, html) -> {
                // Each checkbox carries the asset number, and footer.setCheckAllTargetId refers to
                // the same name, chkPartCode.
                html.print("<input type=\"checkbox\" name=\"chkPartCode\" value=\"%s\"/>", record.getString("AssetNo_"));
            });

            ItField it = new ItField(grid);

            var col1 = new StringField(grid, "资产编号", "AssetNo_", 4);

            var col2 = new StringField(grid, "资产类型", "AssetType_", 4);
            col2.setAlign("center");
            col2.createText((record, html) -> {
                // Here AssetType_ is read as an int: 0 shows 费用资产 and any other value shows 固定资产.
                int assetType = record.getInt("AssetType_");
                html.print(assetType == 0 ? "费用资产" : "固定资产");
            });

            var col3 = new StringField(grid, "资产名称", "WareName_", 6);
            col3.setShortName("");

            var col4 = new StringField(grid, "型号", "WareSpec_", 6);

            var col5 = new StringField(grid, "单位", "Unit_", 3);

            var col8 = new DoubleField(grid, "数量", "Num_", 4);

            var col6 = new DoubleField(grid, "单价", "Price_", 4);

            var col7 = new DoubleField(grid, "原值", "OriginalValue_", 4);
            col7.createText((record, html) -> {
                int assetType = record.getInt("AssetType_");
                // For expense assets the 原值 column shows Price_, and for fixed assets it shows
                // OriginalValue_.
                html.println(assetType == 0 ? record.getString("Price_") : record.getString("OriginalValue_"));
            });

            // Phones regroup the columns into five stacked lines, while other clients keep the
            // default single-row layout.
            if (getClient().isPhone()) {
                grid.addLine().addItem(select, it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col8, col6).setTable(true);
                grid.addLine().addItem(col7).setTable(true);
            }
        }
        return jspPage;
    }

    @Override
    public void appendBody(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items) throws IOException {
        // An empty selection returns without a message or a result.
        if (items.size() == 0)
            return;
        // Any exception is turned into a message on the shopping handle instead of propagating.
        try {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[] { getUserCode(), "FrmWareTranBD.modify" })) {
                // The target document is whatever modify last stored under its buffer key.
                String tbNo = jspPage.getValue(buff, "tbNo");
                if (Utils.isEmpty(tbNo)) {
                    sh.addMessage("缓存出错，找不到您的资产领用单号！");
                    return;
                }

                // 取领用单
                ServiceSign svr1 = FinanceServices.SvrWareTranBD.download.callLocal(this, DataRow.of("TBNo_", tbNo));
                if (svr1.isFail()) {
                    sh.addMessage(svr1.message());
                    return;
                }
                DataSet dataBD = svr1.dataOut();

                // Every picked asset is rechecked: it must be issuable, match exactly one record,
                // and not already be on the document. The first failure returns before modify is
                // called, so none of the batch is saved.
                for (var item : items) {
                    String assetNo = item.getPartCode();
                    var svr = FinanceServices.SvrWareInfo.search.callLocal(this, DataRow.of("SearchStock", true,
                            "UseStatus_", AssetStatus.可领用.ordinal(), "AssetNo_", assetNo));
                    if (svr.isFail()) {
                        sh.addMessage(svr.message());
                        return;
                    }
                    DataSet data = svr.dataOut();
                    if (data.size() == 0) {
                        sh.addMessage(String.format("资产 %s 当前不可领用", assetNo));
                        return;
                    }
                    if (data.size() > 1) {
                        sh.addMessage("查询条件错误，出现重复的固定资产编号");
                        return;
                    }

                    if (dataBD.locate("AssetNo_", assetNo)) {
                        sh.addMessage(String.format("资产 [%s,%s] %s 已存在！", data.getString("WareName_"),
                                data.getString("WareSpec_"), assetNo));
                        return;
                    }
                    dataBD.append();

                    // It_ is the row's record number right after append, so new lines follow the
                    // existing ones.
                    dataBD.setValue("It_", dataBD.recNo());
                    dataBD.setValue("TBNo_", tbNo);
                    dataBD.setValue("ClassCode_", data.getString("ClassCode_"));
                    dataBD.setValue("WareCode_", data.getString("WareCode_"));
                    dataBD.setValue("WareSpec_", data.getString("WareSpec_"));
                    dataBD.setValue("Unit_", data.getString("Unit_"));
                    dataBD.setValue("AssetNo_", assetNo);
                    dataBD.setValue("AssetType_", data.getBoolean("AssetType_"));
                    dataBD.setValue("Num_", data.getDouble("Num_"));
                    // Price_ is OriginalValue_ divided by Num_ and passed through Utils.roundTo
                    // with -2, while OriAmount_ keeps the full OriginalValue_. Price_ times Num_
                    // can therefore differ from OriAmount_; with 100 over 3, for example, the
                    // price is rounded but the amount stays 100.
                    dataBD.setValue("Price_",
                            Utils.roundTo(data.getDouble("OriginalValue_") / data.getDouble("Num_"), -2));
                    dataBD.setValue("OriAmount_", data.getDouble("OriginalValue_"));
                    dataBD.setValue("Remark_", "");
                    dataBD.setValue("Final_", false);
                }
                // A single modify call writes the whole document, including the old lines, with
                // the appended rows.
                ServiceSign svr2 = FinanceServices.SvrWareTranBD.modify.callLocal(this, dataBD);
                if (svr2.isFail()) {
                    sh.addMessage(svr2.message());
                    return;
                }
                sh.addMessage(String.format("已添加商品至单据 %s", tbNo));
                sh.setResult(true);
                // num reports the document's total line count after the append, not just the
                // number of lines added.
                sh.setNum(dataBD.size());
                ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
                shop.write(TBType.BD, tbNo, dataBD.size());
            }
        } catch (Exception e) {
            sh.addMessage(e.getMessage());
        }
    }

    // 删除资产领用单明细
    public IPage deleteBody() throws IOException {
        // Removes the lines whose It_ values arrive as repeated "it" parameters, then saves the
        // rest. The reply is written directly to the response and the method returns null, so no
        // page is rendered.
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[] { getUserCode(), "FrmWareTranBD.modify" })) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            ResultMessage rm = new ResultMessage();
            ServiceSign svr1 = FinanceServices.SvrWareTranBD.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                rm.setMessage(svr1.message());
                rm.setResult(true);
                getResponse().getWriter().print(rm);
                return null;
            }
            DataSet dsAF = svr1.dataOut();
            // 获取前端传来的数据集“it”
            String[] its = getRequest().getParameterValues("it");
            if (its != null) {
                for (String it : its) {
                    // Each value is matched against It_, and values with no matching line are
                    // skipped silently. With no "it" parameter at all, modify receives the
                    // document unchanged.
                    if (dsAF.locate("It_", it)) {
                        dsAF.delete();
                    }
                }
            }
            ServiceSign svr2 = FinanceServices.SvrWareTranBD.modify.callLocal(this, dsAF);
            if (svr2.isFail()) {
                rm.setMessage(svr2.message());
            } else {
                rm.setMessage("删除成功！");
            }
            rm.setResult(true);
            getResponse().getWriter().print(rm);
        }
        return null;
    }

    // 从请购单导入资产信息
    public IPage selectFromFB() {
        // Lists request document lines that can be imported. Each checkbox value joins the request
        // number and line as "TBNo_-It_", which appendFromFB splits on "-".
        UICustomPage jspPage = new UICustomPage(this);

        // 顶部菜单条
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmWareTranBD", "资产领用单");
        header.addLeftMenu("FrmWareTranBD.modify", "修改资产领用单");
        header.setPageTitle("从资产请购单导入");

        // 工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("请选择资产请购单资料并添加到资产领用单");

        // 底部条
        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("chkPartCode");
        // The footer button runs shop_addTBNo with the source type FB and the target type BD,
        // together with the checked chkPartCode values.
        footer.addButton("加入单据明细", String.format("javascript:shop_addTBNo(getParams('%s', '%s', 'chkPartCode'))",
                TBType.FB.name(), TBType.BD.name()));

        // 查询条件
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[] { getUserCode(), "FrmWareTranBD.selectFromFB" })) {
            jspPage.addScriptFile("js/base/product/TWebGatherProducts-2.js");
            jspPage.addScriptCode(html -> {
                html.println("clearNearHidden();");
                html.println("trCheck();");
            });
            var search = new VuiForm(jspPage.getContent());
            search.action("FrmWareTranBD.selectFromFB");
            search.buffer(buff);
            search.dataRow(new DataRow());
            search.strict(false);
            search.templateId(this.getClass().getSimpleName() + "_selectFromFB_" + "search");
            var style3 = search.defaultStyle();
            search.addBlock(style3.getSearchTextButton().field("SearchText_"));
            search.addBlock(style3.getString("请购单号", "TBNo_").autofocus(true));
            // Unlike the list page, this date range is optional; the defaults are request numbers
            // matching "FB*" in the current month.
            search.dataRow().setValue("TBNo_", "FB*");
            search.addBlock(style3.getDateRange("日期范围", "TBDate_From", "TBDate_To").placeholder("yyyy-MM-dd")
                    .patten("\\d{4}-\\d{2}-\\d{2}"));
            search.dataRow().setValue("TBDate_From", new FastDate().toMonthBof()).setValue("TBDate_To", new FastDate());
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // 获取数据
            ServiceSign svr = FinanceServices.SvrWareTranBD.selectFromFB.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // 资产资料
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            // 添加首列
            AbstractField select = new CustomField(grid, "选择", 2).setAlign("center").setShortName("");
            select.setField("select");
            select.createText((record, html) -> {
                html.print("<input type=\"checkbox\" name=\"chkPartCode\" value=\"%s-%s\"/>",
                        record.getString("TBNo_"), record.getString("It_"));
            });

            ItField it = new ItField(grid);

            new DateField(grid, "请购日期", "TBDate_");

            var col1 = new StringField(grid, "请购单号", "TBNo_", 6);
            col1.setShortName("");
            col1.setAlign("center");

            var col2 = new StringField(grid, "请购单序", "It_", 3);
            col2.setAlign("center");

            new StringField(grid, "资产类型", "AssetType_", 4).createText((record, html) -> {
                int assetType = record.getInt("AssetType_");
                html.print(assetType == 0 ? "费用资产" : "固定资产");
            }).setAlign("center");

            var col3 = new StringField(grid, "资产名称", "WareName_", 6);

            var col4 = new StringField(grid, "型号", "WareSpec_", 8);

            var col5 = new StringField(grid, "单位", "Unit_", 2);
            col5.setAlign("center");

            var col6 = new DoubleField(grid, "请购数量", "Num_");

            // Stock_ is shown as the quantity still available to issue from each request line.
            var col7 = new DoubleField(grid, "可领数量", "Stock_");

            if (getClient().isPhone()) {
                grid.addLine().addItem(select, it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
            }
        }
        return jspPage;
    }

    // 从请购单导入数据到资产领用单
    public void appendFromFB() {
        // Replies with a JSON map holding msg and, on success, num and the rebuilt menu bar. Only
        // IOException is caught and logged.
        Map<String, Object> map = new HashMap<>();
        try {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[] { getUserCode(), "FrmWareTranBD.modify" })) {
                String[] products = getRequest().getParameterValues("products");
                if (products == null || products.length <= 0) {
                    map.put("msg", "请选择要导入的请购单明细");
                    getResponse().getWriter().print(new Gson().toJson(map));
                    return;
                }

                // 取当前资产领用单号
                String bdNo = buff.getString("tbNo");
                // An empty or blank number means there is no target document, and the import stops
                // before anything is read.
                if (bdNo.trim().isEmpty()) {
                    map.put("msg", "缓存出错，找不到您的资产领用单号！");
                    getResponse().getWriter().print(new Gson().toJson(map));
                    return;
                }
                //取领用单
                ServiceSign svrDC = FinanceServices.SvrWareTranBD.download.callLocal(this,
                        DataRow.of("TBNo_", bdNo));
                if (svrDC.isFail()) {
                    map.put("msg", svrDC.message());
                    getResponse().getWriter().print(new Gson().toJson(map));
                    return;
                }
                DataSet dataBD = svrDC.dataOut();

                // 从不同请购单明细中取资料
                for (String k : products) {
                    String[] temp = k.split("-");
                    String tbNo = temp[0];
                    String it = temp[1];
                    //验证是否已经导过了
                    if (dataBD.locate("FBNo_;FBIt_", tbNo, it)) {
                        map.put("msg", String.format("请购单 %s-%s 不允许重复导入到资产领用单", tbNo, it));
                        getResponse().getWriter().print(new Gson().toJson(map));
                        return;
                    }

                    // 获取请购单明细
                    var svr2 = FinanceServices.SvrWareTranBD.downloadFB.callLocal(this,
                            DataRow.of("TBNo_", tbNo, "It_", it));
                    if (svr2.isFail()) {
                        map.put("msg", svr2.message());
                        getResponse().getWriter().print(new Gson().toJson(map));
                        return;
                    }
                    DataSet dataFB = svr2.dataOut();
                    // The head supplies ClassCode_, WareCode_, WareSpec_, Unit_,
                    // DeprecationMethod_ and Remark_ to every appended row. AssetNo_, AssetType_,
                    // Num_, Price_ and OriginalValue_ come from each detail row.
                    DataRow headFB = svr2.dataOut().head();

                    // 逐条添加分录
                    dataBD.first();
                    dataFB.first();
                    while (dataFB.fetch()) {
                        // 查询导入的商品资料是否有重复项
                        String assetNo = dataFB.getString("AssetNo_");
                        boolean assetType = dataFB.getBoolean("AssetType_");
                        double price = dataFB.getDouble("Price_");
                        double originalValue = dataFB.getDouble("OriginalValue_");
                        // This check also sees rows appended earlier in the same call, so one
                        // asset listed under two request lines stops the import.
                        if (dataBD.locate("AssetNo_", assetNo)) {
                            map.put("msg", String.format("资产 [%s,%s] %s 已存在！", dataFB.getString("WareName_"), dataFB.getString("WareSpec_"), assetNo));
                            getResponse().getWriter().print(new Gson().toJson(map));
                            return;
                        }

                        // 添加记录
                        dataBD.append();
                        dataBD.setValue("CorpNo_", getCorpNo());
                        dataBD.setValue("TBNo_", bdNo);
                        dataBD.setValue("It_", dataBD.recNo());
                        dataBD.setValue("ClassCode_", headFB.getString("ClassCode_"));
                        dataBD.setValue("WareCode_", headFB.getString("WareCode_"));
                        dataBD.setValue("WareSpec_", headFB.getString("WareSpec_"));
                        dataBD.setValue("Unit_", headFB.getString("Unit_"));
                        dataBD.setValue("DeprecationMethod_", headFB.getString("DeprecationMethod_"));
                        dataBD.setValue("AssetType_", assetType);
                        dataBD.setValue("AssetNo_", assetNo);
                        dataBD.setValue("Num_", dataFB.getDouble("Num_"));
                        dataBD.setValue("Price_", price);
                        // OriAmount_ takes OriginalValue_ directly rather than Num_ times Price_.
                        dataBD.setValue("OriAmount_", originalValue);
                        dataBD.setValue("Remark_", headFB.getString("Remark_"));
                        dataBD.setValue("Final_", false);

                        // 记录请购单引用信息
                        dataBD.setValue("FBNo_", tbNo);
                        dataBD.setValue("FBIt_", it);
                    }
                }

                // 更新数据
                ServiceSign svr3 = FinanceServices.SvrWareTranBD.modify.callLocal(this, dataBD);
                if (svr3.isFail()) {
                    map.put("msg", svr3.message());
                    getResponse().getWriter().print(new Gson().toJson(map));
                    return;
                }

                ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
                shop.write(TBType.BD, bdNo, dataBD.size());

                // 处理完成，返回对方消息
                map.put("msg", "单据明细导入成功");
                map.put("num", dataBD.size());
                // 返回新的菜单条数据
                IMenuBar menuBar = Application.getBean(IMenuBar.class);
                map.put("menu", menuBar.buildMenusBar(this));
                getResponse().getWriter().print(new Gson().toJson(map));
            }
        } catch (IOException e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Routes a function id to the matching action through the base class's default dispatch.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
