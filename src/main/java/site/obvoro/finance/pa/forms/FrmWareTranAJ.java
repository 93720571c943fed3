/*
 * Runs the asset return bill (AJ) pages: a searchable list, a department pick that creates a new
 * bill head, an edit page, a PDF print, an import list of issue-bill (BD) lines, and Ajax calls
 * that add, save and delete lines. Bill data is read and written only through SvrWareTranAJ
 * services; the form builds pages and reshapes the DataSets those services return. Per-user
 * MemoryBuffer entries keyed by page name carry state between requests. The Ajax methods take the
 * bill number from the "FrmWareTranAJ.modify" buffer, so modify must be opened with a tbNo before
 * they can act. Status_ 0 marks an editable draft, 1 an effective bill and -1 a voided one.
 */
package site.obvoro.finance.pa.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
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
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.mvc.IMenuBar;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.FormCodeNameField;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.VuiGrid;
import cn.cerc.ui.vcl.UIForm;

import com.google.gson.Gson;
import com.itextpdf.text.DocumentException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.common.admin.options.user.TranAutoSave;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.hr.entity.PhrEntity;
import site.obvoro.common.mall.ShoppingImpl;
import site.obvoro.common.style.SsrGridStyleCommon;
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
import site.obvoro.common.ui.style.SsrFormStyleExtends;
import site.obvoro.common.utils.SsrTemplateUtils;
import site.obvoro.finance.pa.report.TranAJReport;

/**
 * Prototype scope gives each bean lookup a new form instance. The Permission code is the same one
 * passed to PassportRecord in execute, where its append right decides whether the add button
 * appears.
 */
@Webform(module = "pa", name = "资产还库单", group = MenuGroupEnum.日常操作)
@Description("资产还库单维护,从资产领用单导入")
@Permission("ware.tran.aj")
@Component
@Scope("prototype")
@LastModified(main = "张三", name = "张三", date = "2024-03-23")
public class FrmWareTranAJ extends CustomForm {

    /**
     * Lists return bills. A search row is filled with defaults, readAll reads the request into it,
     * and the whole row is passed to SvrWareTranAJ.search. The result renders as chunks on phones
     * and as a grid otherwise.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("资产还库单");
        // Built with the same code as the class Permission; isAppend below controls whether the
        // footer offers the add-bill button.
        PassportRecord ps = new PassportRecord(this, "ware.tran.aj");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("资产还库单维护");

        // 显示增加单据按钮
        if (ps.isAppend()) {
            UIFooter footer = jspPage.getFooter();
            footer.addButton("增加单据", "FrmWareTranAJ.appendStep1");
        }

        // This buffer key is the one appendHead writes its error "msg" into before redirecting
        // here, so the message can be shown and cleared at the end of this method.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "FrmWareTranAJ")) {
            jspPage.addScriptCode(html -> html.println("clearNearHidden();"));

            DataRow headIn = new DataRow();
            // Defaults for the first view: AJ* in the bill-number field, a date range from the
            // first day of the current month to today, and Status_ -2. readAll below reads the
            // request into this row.
            headIn.setValue("TBNo_", "AJ*");
            headIn.setValue("TBDate_From", new FastDate().toMonthBof());
            headIn.setValue("TBDate_To", new FastDate());
            headIn.setValue("Status_", -2);

            VuiForm form = new VuiForm(jspPage.getContent());
            form.action("FrmWareTranAJ");
            form.buffer(buff);
            form.dataRow(headIn);
            form.strict(false);

            // On phones the two department filters use the default-hidden display, on PC the
            // selectable one. Each client also gets its own template id.
            int display = ViewDisplay.默认隐藏.ordinal();
            form.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!this.isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                form.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            var style = form.defaultStyle();
            form.addBlock(style.getSearchTextButton().field("SearchText_"));
            form.addBlock(style.getString("还库单号", "TBNo_")).fixed(form);
            // 起始日期
            form.addBlock(style.getDateRange("起始日期", "TBDate_From", "TBDate_To")
                    .placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}").required(true)).fixed(form);
            // 原部门
            form.addBlock(style.getCodeName("原部门", "OldDeptCode_", "showDepartmentDialog"))
                    .display(display);
            // 目标部门
            form.addBlock(style.getCodeName("目标部门", "GoalDeptCode_", "showDepartmentDialog"))
                    .display(display);
            // 单据状态
            form.addBlock(StatusField.get("Status_"));
            // Config is loaded before readAll reads the request into the form row.
            form.loadConfig(this);
            form.readAll(getRequest(), "submit");

            var svr = new LocalService(this, "SvrWareTranAJ.search");
            // Every value in the form row, including the date range and Status_, is copied into
            // the service head, so the service sees exactly the filters shown on screen.
            svr.dataIn().head().copyValues(form.dataRow());
            // A failed search returns the page with only the service message and no list.
            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            if (this.getClient().isPhone()) {
                var chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);

                var blockStyle = chunk.defaultStyle();
                var chunkStyle = new SsrChunkStyleCommon();
                // title
                VuiBlock2101 block1 = new VuiBlock2101(chunk);
                // 图标
                block1.slot0(blockStyle.getIt());
                // The supplier reads TBNo_ from dataOut's current record when it is called, so
                // each card links to the modify page of its own bill.
                block1.slot1(chunkStyle.getTBNo(dataOut, "", "TBNo_", "Status_", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmWareTranAJ.modify");
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    return url.getUrl();
                }));

                // TBDate_ TOriAmount_
                VuiBlock2201 block2 = new VuiBlock2201(chunk);
                block2.slot0(blockStyle.getString2("日期", "TBDate_"));
                block2.slot1(blockStyle.getString2("金额", "TOriAmount_"));

                // OldDeptName_ GoalDeptName_
                VuiBlock2201 block3 = new VuiBlock2201(chunk);
                block3.slot0(blockStyle.getString2("原部门", "OldDeptName_"));
                block3.slot1(blockStyle.getString2("目标部门", "GoalDeptName_"));

                // 还库人
                VuiBlock1101 block4 = new VuiBlock1101(chunk);
                block4.slot0(blockStyle.getRowString2("还库人", "UserName_"));

                // 还库单备注
                VuiBlock1101 block5 = new VuiBlock1101(chunk);
                block5.slot0(blockStyle.getRowString2("备注", "Remark_"));
            } else {
                VuiGrid grid = new VuiGrid(jspPage.getContent());
                grid.templateId(this.getClass().getSimpleName().concat("_execute_grid"));
                grid.dataSet(dataOut);
                var gridstyle = grid.defaultStyle();
                var gridStyleCommon = new SsrGridStyleCommon();

                // 图标列
                grid.addBlock(gridstyle.getIt());
                // 单号列
                grid.addBlock(gridStyleCommon.getTBNo(dataOut, "单号", "TBNo_", "Status_", 6, () -> {
                    var url = new UrlRecord();
                    url.setSite("FrmWareTranAJ.modify");
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    return url.getUrl();
                }));
                // 日期
                grid.addBlock(gridstyle.getDate("日期", "TBDate_"));
                // 原部门
                grid.addBlock(gridstyle.getString("原部门", "OldDeptName_", 4));
                // 目标部门
                grid.addBlock(gridstyle.getString("目标部门", "GoalDeptName_", 4));

                // 还库人
                grid.addBlock(gridstyle.getString("还库人", "UserName_", 4));
                // 金额
                grid.addBlock(gridstyle.getDouble("金额", "TOriAmount_"));
                // 备注
                grid.addBlock(gridstyle.getString("备注", "Remark_", 10));

                grid.loadConfig(this);
            }

            // Shows a message left in the buffer, such as a failed create from appendHead, then
            // blanks it so it appears once.
            var msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * 第1步：选择目标部门，再转到创建单头
     */
    public IPage appendStep1() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectDeptInfo")) {
            buff.setValue("selectTitle", "第1步：选择目标部门");
            buff.setValue("proirPage", "FrmWareTranAJ");
            buff.setValue("selectTarget", "FrmWareTranAJ.appendHead");
        }

        return new RedirectPage(this, "SelectDeptInfo");
    }

    /**
     * 创建单头
     */
    public IPage appendHead() {
        // Creates the bill head for the chosen department. On failure the service message goes
        // into the list page's "msg" buffer and the user returns to the list, where execute shows
        // it. On success the new TBNo_ is passed to modify.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmWareTranAJ")) {
            String deptCode = this.getRequest().getParameter("deptCode");
            var svr = new LocalService(this, "SvrWareTranAJ.append");
            svr.dataIn().head().setValue("DeptCode_", deptCode);
            if (!svr.exec()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "FrmWareTranAJ");
            }

            String tbNo = svr.dataOut().head().getString("TBNo_");
            return new RedirectPage(this, "FrmWareTranAJ.modify?tbNo=" + tbNo);
        }
    }

    /**
     * Edit or view page for one bill. It loads the bill, applies a status change if a status
     * button was pressed, reloads the bill, and then lets the status decide the title, the
     * buttons, the editable columns and the footer links.
     */
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmWareTranAJ", "资产还库单");
        jspPage.addScriptFunction(html -> {
            html.println("function importBD(){");
            // The import page is opened with the current values of the original-department and
            // returning-user inputs, which impFromBD reads as deptCode and userCode.
            html.println("    location.href='FrmWareTranAJ.impFromBD?deptCode='+$('#OldDeptCode_').val()+'&userCode='+$('#UserCode_').val();");
            html.println("}");
        });

        UIToolbar toolbar = jspPage.getToolBar(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmWareTranAJ.modify")) {
            // appendFromBD, saveData and deleteBody read "tbNo" from this same buffer, so this
            // page fixes which bill those Ajax calls change.
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage("单号为空，请重新进入该页面！");
                return jspPage;
            }
            // 建立查询表单
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setCssClass("modify");
            search.setId("search");
            jspPage.setSearchWaitingId(search.getId());

            new StringField(search, "单据单号", "TBNo_").setReadonly(true);
            new DateField(search, "单据日期", "TBDate_").setDialog(DialogConfig.showDateDialog()).setPlaceholder("yyyy-MM-dd")
                    .setPattern("\\d{4}-\\d{2}-\\d{2}").setRequired(true);
            CodeNameField fdOldDeptCode = new CodeNameField(search, "原部门", "OldDeptCode_");
            fdOldDeptCode.setNameField("OldDeptName_");
            fdOldDeptCode.setPlaceholder("请点击获取部门");
            fdOldDeptCode.setDialog("showDepartmentDialog");
            CodeNameField fdGoalDeptCode = new CodeNameField(search, "目标部门", "GoalDeptCode_");
            fdGoalDeptCode.setNameField("GoalDeptName_");
            fdGoalDeptCode.setPlaceholder("请点击获取部门");
            fdGoalDeptCode.setDialog("showDepartmentDialog");
            // 还库人
            CodeNameField fdAppUser = new CodeNameField(search, "还库人", "UserCode_");
            fdAppUser.setNameField("UserName_");
            fdAppUser.setPlaceholder("请点击选取还库人员");
            fdAppUser.setDialog("showWorker");
            // 总金额
            new DoubleField(search, "总金额", "TOriAmount_").setReadonly(true);
            // 备注
            new StringField(search, "备注", "Remark_");

            // 添加更新人员与建档人员
            new UserField(search, "更新人员", "UpdateUser_", "UpdateName_").setReadonly(true);
            new UserField(search, "建档人员", "AppUser_", "AppName_").setReadonly(true);
            // 按钮区
            ButtonField bt0 = new ButtonField(search.getButtons(), "保存", "status", "save");
            bt0.setType("button").setOnclick("saveTran('FrmWareTranAJ.saveData',this)");
            // bt1 生效 0 撤销 -1 作废
            ButtonField bt1 = new ButtonField(search.getButtons(), "生效", "status", "1");
            bt1.setOnclick("updateStatus()");
            ButtonField bt2 = new ButtonField(search.getButtons(), "作废", "status", "-1");
            bt2.setType("button").setOnclick("cancelAlter(this)");
            ButtonField bt3 = new ButtonField(search.getButtons(), "撤销", "status", "0");
            bt3.setCSSClass_phone("revoke");
            bt3.setCssStyle("display: none");

            DataSet dataOut;
            // 查询资产还库单单头与明细行
            var svrDownload = new LocalService(this, "SvrWareTranAJ.download");
            var headInDownload = svrDownload.dataIn().head();
            headInDownload.setValue("TBNo_", tbNo);
            if (!svrDownload.exec()) {
                jspPage.setMessage(svrDownload.message());
                return jspPage;
            }
            dataOut = svrDownload.dataOut();

            // 如果是按钮提交引起的更新，则更新单据状态
            ButtonField submit = search.readAll();
            // Example: pressing the void button submits -1, update_status receives Status_ -1 with
            // this TBNo_, and the message is built from the button name plus success or the
            // service reason.
            if (submit != null) {
                // 获取状态值
                int updateStatus = Integer.parseInt(submit.getData());
                // 更新状态
                var svrUpdateStatus = new LocalService(this, "SvrWareTranAJ.update_status");
                var headInUpdate = svrUpdateStatus.dataIn().head();
                headInUpdate.setValue("Status_", updateStatus);
                headInUpdate.setValue("TBNo_", tbNo);
                if (!svrUpdateStatus.exec())
                    jspPage.setMessage(String.format("单据%s失败，原因：%s", submit.getName(), svrUpdateStatus.message()));
                else {
                    jspPage.setMessage(String.format("单据%s成功！", submit.getName()));
                    dataOut.head().setValue("Status_", updateStatus);
                }
            }
            // 设置页面值
            var svrReload = new LocalService(this, "SvrWareTranAJ.download");
            var headInReload = svrReload.dataIn().head();
            headInReload.setValue("TBNo_", tbNo);
            if (!svrReload.exec()) {
                jspPage.setMessage(svrReload.message());
                return jspPage;
            }
            dataOut = svrReload.dataOut();
            search.setRecord(dataOut.head());

            // 加载页面脚本
            int status = dataOut.head().getInt("Status_");
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/ware/FrmWareTranAJ_modify.js");
            jspPage.addScriptCode(html -> {
                html.println("page_main(%s);", status);
                html.println("trPosition();");
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
                html.println("removeRevoke();");
            });

            // Button rules: a draft (0) keeps save, effective and void and loses revoke; an
            // effective bill (1) keeps only revoke; a voided bill (-1) keeps none.
            if (status == 0) {
                header.setPageTitle("修改资产还库单");
                // 将查询按钮栏中的撤销按钮删除
                search.getButtons().remove(bt3);
            } else {
                header.setPageTitle("查看资产还库单");
                // 将查询按钮栏中的保存/生效/作废按钮删除
                search.getButtons().remove(bt0);
                search.getButtons().remove(bt1);
                search.getButtons().remove(bt2);
                if (status == -1)
                    // 作废单据栏没有撤单按钮
                    search.getButtons().remove(bt3);
            }

            // 修改内容
            UIForm acform = new UIForm(jspPage.getContent());
            acform.setId("deleteBody");
            acform.setAction("FrmWareTranAJ.deleteBody");
            if (this.getClient().isPhone()) {
                // A separate local variable holds the reloaded DataSet for the lambdas below,
                // because dataOut is assigned more than once.
                DataSet dataOutPhone = dataOut;
                var chunk = new VuiChunk(acform);
                chunk.dataSet(dataOutPhone);

                var blockStyle = chunk.defaultStyle();
                var chunkStyle = new SsrChunkStyleCommon();
                // 图标 资产名称 删除操作
                VuiBlock310101 block1 = new VuiBlock310101(chunk);
                // 图标
                block1.slot0(blockStyle.getIt());
                // 资产名称
                block1.slot1(blockStyle.getRowString2("资产名称", "WareName_"));
                // 修改opera
                if (status == 0) {
                    // The delete link exists only for drafts and passes the line's It_ to
                    // deleteAlter, which targets deleteBody.
                    block1.slot2(chunkStyle.getCustomString("", "opera", () -> {
                        return String.format("<a href=\"javascript:deleteAlter('FrmWareTranAJ.deleteBody',%s)\">删除</a>",
                                dataOutPhone.getInt("It_"));
                    }));
                }

                // 型号 单位
                VuiBlock3201 block2 = new VuiBlock3201(chunk);
                block2.slot0(blockStyle.getString2("型号", "WareSpec_"));
                block2.slot1(blockStyle.getString2("单位", "Unit_"));
                // 数量
                block2.slot2(chunkStyle.getCustomString("数量", "Num_", () -> {
                    return dataOutPhone.getDouble("Num_", -2) + "";
                }));

                // 单价 金额 领用单号
                VuiBlock3201 block3 = new VuiBlock3201(chunk);
                // 单价
                block3.slot0(chunkStyle.getCustomString("单价", "Price_", () -> {
                    return dataOutPhone.getDouble("Price_", -2) + "";
                }));
                // 金额
                block3.slot1(chunkStyle.getCustomString("金额", "OriAmount_", () -> {
                    return dataOutPhone.getDouble("OriAmount_", -2) + "";
                }));
                // 领用单号
                block3.slot2(chunkStyle.getCustomString("领用单号", "BDNo_", () -> {
                    // Builds the issue-bill link from the BDNo_ and BDIt_ of the current line.
                    return SsrTemplateUtils.getTBlinkField(dataOutPhone.current(), "BDNo_", "BDIt_");
                }));
            } else {
                DataGrid grid = new DataGrid(acform);
                grid.setDataSet(dataOut);
                grid.setId("grid");
                // The page size is set high so the bill's lines appear on one grid page.
                grid.getPages().setPageSize(10000);

                var it = new StringField(grid, "序", "It_", 2);
                it.setAlign("center").setShortName("");

                // 领用单号
                var col7 = new TBLinkField(grid, "领用单号", "BDNo_", "BDIt_");
                col7.setReadonly(true);
                var col1 = new StringField(grid, "资产名称", "WareName_", 6);
                col1.setShortName("").setReadonly(true);
                var col2 = new StringField(grid, "型号", "WareSpec_", 6);
                col2.setReadonly(true);
                // 资产编号
                var col8 = new StringField(grid, "资产编号", "AssetNo_", 4);
                // Each asset number links to the asset card page for that AssetNo_.
                col8.createUrl((record, url) -> {
                    url.setSite("FrmWareCardManage.modify").putParam("assetNo", record.getString("AssetNo_"));
                });
                var col3 = new StringField(grid, "单位", "Unit_", 3);
                col3.setReadonly(true);
                var col4 = new DoubleField(grid, "数量", "Num_");
                col4.setReadonly(true);
                var col5 = new DoubleField(grid, "单价", "Price_");
                col5.setReadonly(true);
                var col6 = new DoubleField(grid, "金额", "OriAmount_");
                col6.setReadonly(true);

                OperaField fdDelete = null;
                // The delete column is added only for drafts, and it changes the field count used
                // for the remark colspan below.
                if (status == 0) {
                    fdDelete = new OperaField(grid);
                    fdDelete.setField("fdDelete").setValue("删除").setShortName("");
                    fdDelete.createUrl((record, url) -> {
                        url.setSite(String.format("javascript:deleteAlter('FrmWareTranAJ.deleteBody',%s)",
                                record.getInt("It_")));
                    });
                }

                OperaField opera2 = new OperaField(grid);
                opera2.setField("opera2");
                opera2.setValue("备注").setName("备注");
                opera2.setShortName("");
                opera2.createUrl((record, url) -> {
                    // recNo identifies the row, and displaySwitchID toggles the element with id
                    // tr<recNo>_1 for that row.
                    url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo()));
                });

                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "blank");
                var col12 = new StringField(line1, "备注", "Remark_", 2);
                // Remarks can be edited only while the bill is a draft.
                col12.setReadonly(status != 0);
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                // The remark row is hidden when Remark_ is empty; the remark link toggles it.
                grid.setBeforeOutput(line -> {
                    line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                });
            }

            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine("维护资产还库单的内容");

            // 显示数据
            if (dataOut.size() > 0) {
                UISheetLine section3 = new UISheetLine(toolbar);
                section3.setCaption("数据合计");
                SumRecord sum = new SumRecord(dataOut);
                sum.addField("Num_", "OriAmount_");
                sum.run();
                new StrongItem(section3).setName("数量汇总").setValue(sum.getDouble("Num_")).setId("totalNum");
                new StrongItem(section3).setName("金额汇总").setValue(sum.getDouble("OriAmount_")).setId("totalAmount");
            }

            // 单据未生效，显示导入领用单按钮
            if (status == 0) {
                UIFooter footer = jspPage.getFooter();
                footer.addButton("导入领用单", "javascript:importBD()");
            }

            // 显示打印与跳转
            UISheetUrl section3 = new UISheetUrl(toolbar);
            // 单据已生效，显示打印
            if (status == 1) {
                UrlRecord url = section3.addUrl();
                url.setName("打印还库单");
                url.setSite("FrmWareTranAJ.printPDF");
                url.putParam("tbNo", tbNo);
            }
            section3.addUrl().setName("资产领用单").setSite("FrmWareTranBD");

            // 有错误时，显示出来
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            // 添加总数标签
            var shop = (ShoppingImpl) Application.getBean(this, ShoppingImpl.class);
            if (status == 0)
                shop.write(TBType.AJ, tbNo, dataOut.size());
            else
                shop.delete(TBType.AJ, tbNo);
        }
        return jspPage;
    }

    public void printPDF() throws IOException, DocumentException {
        // The bill number comes from the request parameter set by the print link in modify, not
        // from the modify buffer.
        String tbNo = this.getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, "SvrWareTranAJ.getDetailData");
        // The detail data comes from the SvrWareTranAJ service; when it fails the error text is
        // exported as a PDF in place of the report.
        if (svr.exec("TBNo_", tbNo)) {
            TranAJReport export = new TranAJReport(this.getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, this.getResponse());
            export.export(svr.message());
        }
    }

    /**
     * Lists issue-bill lines that can be added to the current return bill. Each row's checkbox
     * carries the values appendFromBD needs, and the footer button sends the checked boxes with BD
     * as source type and AJ as target type.
     */
    public IPage impFromBD() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader h = jspPage.getHeader();
        h.addLeftMenu("FrmWareTranAJ", "资产还库单");
        h.addLeftMenu("FrmWareTranAJ.modify", "修改资产还库单");
        h.setPageTitle("从资产领用单导入");
        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("chkPartCode");
        footer.addButton("加入单据明细",
                String.format("javascript:shop_addTBNo(getParams('%s', '%s', 'chkPartCode'))", TBType.BD.name(), TBType.AJ.name()));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("从资产领用单导入");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "FrmWareTranAJ.impFromBD")) {
            jspPage.addScriptCode(html -> html.println("trCheck();"));

            var search = new VuiForm(jspPage.getContent());
            search.action("FrmWareTranAJ.impFromBD").buffer(buff).dataRow(new DataRow()).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            // 资产信息栏
            var formStyle = search.defaultStyle();
            // 资产搜索框
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString("资产搜索", "SearchText_").autofocus(true), "MaxRecord_"));
            search.dataRow().setValue("MaxRecord_", 500);
            // deptCode and userCode arrive as the parameters built by importBD in modify. The
            // department and person names are looked up through batch caches, and getOrDefault is
            // keyed by the code.
            String deptCode = jspPage.getValue(buff, "deptCode");
            BatchCache<DeptEntity> findBatch = EntityQuery.findBatch(this, DeptEntity.class);
            String deptName = findBatch.getOrDefault(DeptEntity::getName_, deptCode);
            String userCode = jspPage.getValue(buff, "userCode");
            BatchCache<PhrEntity> phrBatch = EntityQuery.findBatch(this, PhrEntity.class);
            // 部门名称
            search.addBlock(formStyle.getString("部门", "DeptName").readonly(true));
            search.dataRow().setValue("DeptName", deptName);
            buff.setValue("DeptName", deptName);
            // 领用日期
            search.addBlock(formStyle.getDateRange("领用日期", "TBDate_From", "TBDate_To").placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}"));
            // The default issue-date range covers the whole current month, unlike the list page,
            // which ends at today.
            search.dataRow().setValue("TBDate_From", new Datetime().toMonthBof().getDate())
                    .setValue("TBDate_To", new Datetime().toMonthEof().getDate());
            // 领用单号
            search.addBlock(formStyle.getString("领用单号", "TBNo_"));
            search.dataRow().setValue("TBNo_", "BD*");
            // 领用人员
            FormCodeNameField fdAppUser = formStyle.getCodeName("领用人员", "UserCode_", DialogConfig.showWorker())
                    .field("UserCode_,UserName_").placeholder("请点击选取领用人员");
            search.addBlock(fdAppUser);
            search.dataRow().setValue(fdAppUser.codeField(), userCode);
            search.dataRow().setValue(fdAppUser.nameField(), phrBatch.getOrDefault(PhrEntity::getName_, userCode));
            
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // The service head combines the search row with DeptCode_ and TB_ set after readAll,
            // so the department always comes from the import link and not from the read-only name
            // field.
            DataRow head = new DataRow();
            head.copyValues(search.dataRow());
            head.setValue("DeptCode_", deptCode);
            head.setValue("TB_", TBType.AJ.name());
            // appendFromBD calls the same selectFromBD service again, one line at a time, to fetch
            // each checked line.
            ServiceSign svr = FinanceServices.SvrWareTranAJ.selectFromBD.callLocal(this, head);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            // 选择栏
            AbstractField select = new CustomField(grid, "选择", 3).setAlign("center").setShortName("");
            select.setField("selectField");
            select.createText((record, html) -> {
                // The checkbox value joins bill number, line number, asset number and department
                // code with backticks. Example: BD001`3`A100`D01 is split by appendFromBD into
                // those four parts. Only the department code goes through escapeAttr.
                html.print("<input type=\"checkbox\" name=\"chkPartCode\" value=\"%s`%s`%s`%s\"/>",
                        record.getString("TBNo_"), record.getInt("It_"), record.getString("AssetNo_"), escapeAttr(deptCode));
            });

            ItField it = new ItField(grid);

            DateField col1 = new DateField(grid, "领用日期", "OutDate_");
            StringField col3 = new StringField(grid, "领用单号", "TBNo_", 4);

            StringField col4 = new StringField(grid, "领用单序", "It_", 2);
            col4.setAlign("center");
            StringField col5 = new StringField(grid, "资产名称", "WareName_", 6);
            col5.setShortName("").setReadonly(true);
            StringField col6 = new StringField(grid, "型号", "WareSpec_", 6);
            col6.setShortName("").setReadonly(true);
            // 资产编号
            StringField col2 = new StringField(grid, "资产编号", "AssetNo_", 4);

            StringField col = new StringField(grid, "资产类型", "AssetType_", 4);
            col.createText((record, html) -> {
                var assetType = record.getInt("AssetType_");
                // AssetType_ 0 shows as an expense asset and any other value as a fixed asset.
                html.print(assetType == 0 ? "费用资产" : "固定资产");
            });
            StringField col7 = new StringField(grid, "备注", "Remark_", 8);

            // On phones the columns are grouped into four lines. The other clients use the grid's
            // default layout.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, select, col5, col6);
                grid.addLine().addItem(col1, col3).setTable(true);
                grid.addLine().addItem(col4, col2).setTable(true);
                grid.addLine().addItem(col, col7).setTable(true);
            }
        }

        return jspPage;
    }

    /**
     * Ajax调用
     */
    public void appendFromBD() throws IOException {
        Map<String, Object> map = new HashMap<String, Object>();

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmWareTranAJ.modify")) {
            // The target bill is the one the modify page stored in its buffer.
            String tbNo = buff.getString("tbNo");
            // 先查询AJ单据头与明细，以备判断资产是否已存在
            var svrDownload = new LocalService(this, "SvrWareTranAJ.download");
            var headInDownload = svrDownload.dataIn().head();
            headInDownload.setValue("TBNo_", tbNo);
            if (!svrDownload.exec()) {
                map.put("msg", svrDownload.message());
                getResponse().getWriter().print(new Gson().toJson(map));
                return;
            }
            DataSet dsAJ = svrDownload.dataOut();

            /*
             * 1、获取所有的资产编号 2、循环编号去获取资产信息并填充
             * 3、获取领用单单号与领用单序 在循环内
             */
            String[] products = this.getRequest().getParameterValues("products");
            // products is null when no checkbox value was submitted.
            if (products == null) {
                map.put("msg", "提交的数据为空！");
                getResponse().getWriter().print(new Gson().toJson(map));
                return;
            }
            String tbNoBD;
            String tbNoBD_it;
            String assetNo;
            String deptCode;
            for (String item : products) {
                // Each item must hold at least four backtick-separated parts in the order written
                // by impFromBD: issue bill, issue line, asset number and department.
                tbNoBD = item.split("`")[0];
                tbNoBD_it = item.split("`")[1];
                assetNo = item.split("`")[2];
                deptCode = item.split("`")[3];
                // 判断该编号是否已经在单据中存在
                if (dsAJ.locate("AssetNo_", assetNo)) {
                    map.put("msg", String.format("固定资产编号 %s 已存在", assetNo));
                    getResponse().getWriter().print(new Gson().toJson(map));
                    return;
                }
                var svr = FinanceServices.SvrWareTranAJ.selectFromBD.callLocal(this,
                        DataRow.of("TBNo_", tbNoBD, "It_", tbNoBD_it, "AssetNo_", assetNo, "DeptCode_", deptCode));
                // Any failed lookup stops the whole batch with that service message.
                if (svr.isFail()) {
                    map.put("msg", svr.message());
                    getResponse().getWriter().print(new Gson().toJson(map));
                    return;
                }
                var data = svr.dataOut();
                String[] sourceFields = {"WareCode_", "WareSpec_", "ClassCode_", "Unit_", "Num_", "Price_", "OriAmount_", "Remark_"};
                String[] targetFields = {"WareCode_", "WareSpec_", "ClassCode_", "Unit_", "Num_", "Price_", "OriAmount_", "Remark_"};
                if (dsAJ.locate("WareCode_", assetNo)) {
                    map.put("msg", String.format("资产【 %s,%s】%s 已存在！", data.getString("WareName_"),
                            data.getString("WareSpec_"), assetNo));
                    getResponse().getWriter().print(new Gson().toJson(map));
                    return;
                }
                // The new row takes the copied fields from the service's current record. It_ is
                // set to the row's position in dsAJ, and the source bill and line are kept in
                // BDNo_ and BDIt_.
                dsAJ.append();
                dsAJ.copyRecord(data.current(), sourceFields, targetFields);
                dsAJ.setValue("TBNo_", tbNo);
                dsAJ.setValue("It_", dsAJ.recNo());
                dsAJ.setValue("Final_", false);
                dsAJ.setValue("AssetNo_", assetNo);
                dsAJ.setValue("BDNo_", tbNoBD);
                dsAJ.setValue("BDIt_", tbNoBD_it);
            }

            // A new DataSet receives the head and the records fetched from dsAJ, and that copy is
            // what modify saves.
            DataSet dataIn = new DataSet();
            dataIn.head().copyValues(dsAJ.head());
            while (dsAJ.fetch()) {
                dataIn.append();
                dataIn.copyRecord(dsAJ.current());
            }
            var svrModify = FinanceServices.SvrWareTranAJ.modify.callLocal(this, dataIn);
            if (svrModify.isFail()) {
                map.put("msg", svrModify.message());
                getResponse().getWriter().print(new Gson().toJson(map));
                return;
            }
            var shop = (ShoppingImpl) Application.getBean(this, ShoppingImpl.class);
            // The count entry and the reply both use dsAJ.size(), and the menu bar is rebuilt so
            // the page can refresh it.
            shop.write(TBType.AJ, tbNo, dsAJ.size());
            map.put("msg", "添加成功！");
            map.put("num", dsAJ.size());
            var menuBar = Application.getBean(IMenuBar.class);
            map.put("menu", menuBar.buildMenusBar(this));
            getResponse().getWriter().print(new Gson().toJson(map));
        }
    }

    /**
     * Ajax保存，所有数据
     */
    public Object saveData() throws IOException {
        ResultMessage rm = new ResultMessage();
        String val = this.getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmWareTranAJ.modify")) {
            // 查询单头
            String tbNo = buff.getString("tbNo");
            if ("".equals(tbNo)) {
                rm.setMessage("单号不能为空");
                getResponse().getWriter().print(rm);
                return null;
            }

            var svrDownload = new LocalService(this, "SvrWareTranAJ.download");
            svrDownload.dataIn().head().setValue("TBNo_", tbNo);
            if (!svrDownload.exec()) {
                rm.setMessage(svrDownload.message());
                getResponse().getWriter().print(rm);
                return null;
            }
            // The downloaded bill is the base, so line fields other than Remark_ keep their stored
            // values whatever the client sends.
            DataSet dataOut = svrDownload.dataOut();
            dataOut.head().copyValues(dataSet.head());

            // 明细只更新备注栏
            FieldDefs defs = new FieldDefs();
            defs.add("Remark_");

            // 根据提交的明细更新dataOut
            for (dataSet.first(); dataSet.fetch(); ) {
                // One unknown line number aborts the whole save before the service is called.
                if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                    rm.setMessage(String.format("找不到序号为 %s 的记录", dataSet.getInt("It_")));
                    getResponse().getWriter().print(rm);
                    return null;
                }
                dataOut.copyRecord(dataSet.current(), defs);
                // The amount is recomputed from the stored quantity and price. Example: Num_ 2 and
                // Price_ 150 give OriAmount_ 300.
                dataOut.setValue("OriAmount_", dataOut.getDouble("Num_") * dataOut.getDouble("Price_"));
            }
            var svr = FinanceServices.SvrWareTranAJ.modify.callLocal(this, dataOut);
            if (svr.isOk()) {
                rm.setResult(true);
                rm.setMessage("保存成功！");
            } else {
                rm.setMessage(svr.message());
            }

            return new JsonPage(this).setData(rm);
        }
    }

    /**
     * Deletes the lines whose It_ values are sent as repeated "it" parameters, then saves the rest
     * of the bill through modify. Numbers not found are skipped, and with no "it" parameter the
     * bill is saved as downloaded. The result is printed as text and the method returns null.
     */
    public IPage deleteBody() throws IOException {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmWareTranAJ.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            ResultMessage rm = new ResultMessage();
            // 读取AJ单据DataOut，根据待删减行更新单据
            ServiceSign svrDownload = FinanceServices.SvrWareTranAJ.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svrDownload.isFail()) {
                rm.setMessage(svrDownload.message());
                rm.setResult(true);
                getResponse().getWriter().print(rm);
                return null;
            }
            DataSet dsAF = svrDownload.dataOut();
            String[] its = this.getRequest().getParameterValues("it");
            if (its != null) {
                for (String it : its) {
                    if (dsAF.locate("It_", it))
                        dsAF.delete();
                }
            }

            ServiceSign svrModify = FinanceServices.SvrWareTranAJ.modify.callLocal(this, dsAF);
            if (svrModify.isFail())
                rm.setMessage(svrModify.message());
            else
                rm.setMessage("删除成功！");
            rm.setResult(true);

            getResponse().getWriter().print(rm);
        }

        return null;
    }

    /**
     * Makes text usable inside a quoted HTML attribute. & is replaced first so the entities added
     * by later replacements are not escaped again; for example a"b becomes a&quot;b. Null is
     * returned as null.
     */
    private static String escapeAttr(String text) {
        if (text == null)
            return null;
        return text.replace("&", "&amp;").replace("\"", "&quot;").replace("'", "&#39;").replace("<", "&lt;")
                .replace(">", "&gt;");
    }

    /**
     * Every function code goes to the default dispatch of the parent form.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
