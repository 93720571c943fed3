/*
 * Serves the item-requisition documents (numbers matching BU*): a search list, header creation,
 * editing of one document's header and lines, status changes and sign-off, PDF printing, adding
 * stock items and Excel import. Each page action downloads the whole document through
 * FinanceServices.SvrChargeTranBU, changes it in memory, and posts head and body back through the
 * same service's modify call. The user-form buffer named FrmChargeTranBU.modify is shared by
 * modify, check, saveData, appendBody and deleteBody: they read the current document number from
 * it and leave a one-shot msg there for modify to show. Excel import keeps per-instance maps
 * across importExecute calls so that rows sharing a management number build one document, which is
 * set effective after its last row.
 */
package site.obvoro.finance.charge.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.other.SumRecord;
import cn.cerc.db.redis.JedisFactory;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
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
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock1201;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.SsrGridStyleDefault;
import cn.cerc.ui.ssr.grid.VuiGrid;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UISpan;
import cn.cerc.ui.vcl.UIText;

import com.itextpdf.text.DocumentException;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.params.SetParams;

import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.admin.options.user.TranAutoSave;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.ImportFileEntity;
import site.obvoro.common.core.excel.ImportExcelPage;
import site.obvoro.common.core.excel.ImportResult;
import site.obvoro.common.core.other.IimportExcel;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.mall.ShoppingImpl;
import site.obvoro.common.style.SsrGridStyleCommon;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.trade.purchase.ShopRecord;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.trade.purchase.ShoppingHandle;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.StatusField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIFormSearch;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.finance.charge.report.TranBUReport;

/**
 * Page controller for item requisitions; prototype scope gives each bean lookup a fresh instance,
 * so the import maps declared further down live only as long as that instance.
 */
@Webform(module = "FrmChargeManage", name = "物品领用单", group = MenuGroupEnum.日常操作)
@Description("对入库的物品进行领用登记")
@Permission("acc.tran.charge.bu")
@Component
@Scope("prototype")
@LastModified(name = "李明",date = "2024-04-16")
public class FrmChargeTranBU extends CustomForm implements ShoppingForm, IimportExcel {

    /**
     * Builds the list page: default criteria, then remembered and submitted criteria, then one
     * search call, then a chunk layout on phones or a grid on PC.
     */
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);

        UIToolbar right = jspPage.getToolBar();
        //1.侧边帮助
        UISheetHelp section = new UISheetHelp(right);
        section.addLine("物品领用单维护");
        //2.底部按钮
        UIFooter bottom = jspPage.getFooter();
        bottom.addButton("增加", "FrmChargeTranBU.appendHead");

        // This buffer is also written by appendHead when creation fails; the msg read near the end
        // of this block is how that failure reaches the user.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmChargeTranBU")) {
            jspPage.addScriptCode(html -> {
                html.println("clearNearHidden();");
            });
            //3.根据条件查询领用单
            // 输入查询条件框
            DataRow current = new DataRow();
            // Defaults cover the first day of the current month up to today. They are set before
            // loadConfig and readAll, so remembered or submitted values replace them.
            current.setValue("TBDate_From", new FastDate().toMonthBof());
            current.setValue("TBDate_To", new FastDate());
            current.setValue("TBNo_", "BU*");
            // Default status filter handed to StatusField; its meaning is decided by that field
            // and the search service.
            current.setValue("Status_", "-2");

            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("FrmChargeTranBU");
            search.dataRow(current);
            search.buffer(buff);

            // 将查询条件以下列区分显示
            int display = ViewDisplay.默认隐藏.ordinal();
            // Phone and PC use separate template ids, so saved search layouts for the two stay
            // apart.
            search.templateId(getClass().getSimpleName() + "_execute_search");
            if (!this.isPhone()) {
                // On PC the optional criteria are shown by choice; on phones they start hidden.
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(getClass().getSimpleName() + "_execute_search_pc");
            }

            // 列出查询条件
            search.strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            // Free-text search box, focused on load; the date range below is required and pinned
            // so it is always shown.
            search.addBlock(style.getSearchTextButton().field("SearchText_").autofocus(true));
            search.addBlock(style.getString("领用单号", "TBNo_")).display(display);
            search.addBlock(style.getDateRange("领用日期", "TBDate_From", "TBDate_To")
                    .patten("\\d{4}-\\d{2}-\\d{2}").placeholder("yyyy-MM-dd").required(true)).fixed(search);
            search.addBlock(style.getCodeName("部门查询", "DeptCode_", "showDepartmentDialog")).display(display);
            // The same isQFDeviceOperator test recurs throughout: when true the document is keyed
            // by a car plate, otherwise by the worker who takes the items.
            if (ObvoroCommon.isQFDeviceOperator(this)) {
                search.addBlock(style.getCodeName("车牌号", "car_num_", "showNumberPlateHrCodeDialog")).display(display);
            } else {
                search.addBlock(style.getCodeName("领用人", "HCode_", "showWorker")).display(display);
            }
            search.addBlock(StatusField.get("Status_"));

            // 使用记忆查询条件记录
            search.loadConfig(this);
            // Reads the request values into the form's dataRow after the remembered config, so
            // what the user just submitted takes priority.
            search.readAll(getRequest(), "submit");

            // The merged criteria row is the service input; on failure only the message is shown
            // and no list is built.
            ServiceSign svr = FinanceServices.SvrChargeTranBU.search.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            // 移动端
            if (getClient().isPhone()) {
                // Phone layout: each record becomes a chunk made of slot blocks instead of a grid
                // row.
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                SsrBlockStyleDefault style4 = chunk.defaultStyle();

                SsrChunkStyleCommon style5 = new SsrChunkStyleCommon();
                VuiBlock2101 block11 = new VuiBlock2101(chunk);
                block11.slot0(style4.getIt());
                // The URL supplier reads dataOut's current record, so it gives each row its own
                // link only while the chunk is walking the rows.
                block11.slot1(style5.getTBNo(dataOut, "", "TBNo_", "Status_", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmChargeTranBU.modify");
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    return url.getUrl();
                }));

                VuiBlock3201 block3 = new VuiBlock3201(chunk);
                block3.slot0(style4.getString2("领用时间", "TBDate_"));
                if (ObvoroCommon.isQFDeviceOperator(this)) {
                    block3.slot1(style4.getString2("车牌号", "TransferCode_"));
                } else {
                    block3.slot1(style4.getString2("领用人", "HrName_"));
                }
                block3.slot2(style4.getString2("部门", "DeptName_"));

                VuiBlock1201 block4 = new VuiBlock1201(chunk);
                // Amount shown as the plain string form of the double, e.g. 12.5 shows as 12.5 and
                // 100 shows as 100.0.
                block4.slot0(style5.getCustomString("金额", "TOriAmount_", () ->
                        String.valueOf(dataOut.getDouble("TOriAmount_"))));

                VuiBlock1101 block5 = new VuiBlock1101(chunk);
                block5.slot0(style4.getRowString2("备注", "Remark_"));
            }
            // PC模块
            else {
                // PC layout: a grid whose trailing numbers are column widths.
                VuiGrid grid = new VuiGrid(jspPage.getContent());
                grid.templateId(getClass().getSimpleName() + "execute_grid");
                grid.dataSet(dataOut);
                SsrGridStyleDefault style2 = grid.defaultStyle();

                SsrGridStyleCommon style3 = new SsrGridStyleCommon();
                grid.addBlock(style2.getIt());
                // Same per-row link supplier as the phone branch; 6 is the column width.
                grid.addBlock(style3.getTBNo(dataOut, "领用单号", "TBNo_", "Status_", 6, () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmChargeTranBU.modify");
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    return url.getUrl();
                }));
                grid.addBlock(style2.getDate("领用时间", "TBDate_"));
                grid.addBlock(style2.getString("部门", "DeptName_", 4));
                if (ObvoroCommon.isQFDeviceOperator(this)) {
                    grid.addBlock(style2.getString("车牌号", "TransferCode_", 4));
                } else {
                    grid.addBlock(style2.getString("领用人", "HrName_", 4));
                }
                grid.addBlock(style2.getString("金额", "TOriAmount_", 4));
                grid.addBlock(style2.getString("备注", "Remark_", 10));
                grid.loadConfig(this);
            }
            // 修改侧边菜单栏
            UISheetUrl section2 = new UISheetUrl(right);
            // Side links to the two Excel imports; the second goes to another form's import.
            section2.addUrl().setName("导入领用单").setSite("FrmChargeTranBU.importExcel");
            section2.addUrl().setName("导入物品资料").setSite("FrmChargeTranBU2.importExcel");
            // One-shot message: shown once, then cleared so a reload does not repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Creates an empty document header through the append service and opens it for editing; on
     * failure the message goes into the list page's buffer and the user is sent back to the list,
     * which shows it.
     */
    public IPage appendHead() throws Exception {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmChargeTranBU")) {
            DataRow headIn = new DataRow();
            ServiceSign svr = FinanceServices.SvrChargeTranBU.append.callLocal(this, headIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "FrmChargeTranBU");
            }
            // The document number assigned by the service is taken from the returned head and
            // passed on as the tbNo parameter.
            String tbNo = svr.dataOut().head().getString("TBNo_");
            return new RedirectPage(this, "FrmChargeTranBU.modify?tbNo=" + tbNo);
        }
    }

    /**
     * Edit and view page for one document. It downloads the document once to set the revoke
     * button, applies any submitted status button, downloads again so the page shows the result,
     * then shapes buttons, grid and side panels by the new status (0 editable, 1 printable, 2 in
     * sign-off, -1 read-only without revoke).
     */
    public IPage modify() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmChargeTranBU", "领用单");
        UIToolbar right = jspPage.getToolBar();
        // 读取缓存值
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmChargeTranBU.modify")) {
            // The number is looked up through the shared modify buffer, which saveData, deleteBody
            // and appendBody later read to know which document is open.
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage("单号为空，请重新进入该页面！");
                return jspPage;
            }

            //1.保存/提交
            UIFormSearch search = jspPage.createSearch();
            search.setSearchTitle("查询");
            search.setCssClass("modify");
            // 显示提交
            search.setId("search");
            // Ties the page's waiting indicator to this form id.
            jspPage.setSearchWaitingId(search.getId());

            // Hidden status field, so page scripts can read the status without it being shown.
            StringField fdStatus = new StringField(search, "单据状态", "Status_");
            fdStatus.setHidden(true);

            StringField fdTBNo = new StringField(search, "单据单号", "TBNo_");
            fdTBNo.setReadonly(true);

            DateField fdTBDate = new DateField(search, "单据日期", "TBDate_");
            fdTBDate.setDialog(DialogConfig.showDateDialog()).setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}").setRequired(true);

            // Car-plate variant: the plate is picked only through its dialog and the department is
            // read-only.
            if (ObvoroCommon.isQFDeviceOperator(this)) {
                CodeNameField fdcar = new CodeNameField(search, "车牌号", "car_no_");
                fdcar.setShowStar(true);
                fdcar.setReadonly(true);
                fdcar.setNameField("car_num_");
                fdcar.setPlaceholder("请点击获取车牌号");
                fdcar.setDialog("showNumberPlateHrCodeDialog");

                CodeNameField fdTranCus = new CodeNameField(search, "领用部门", "DeptCode_");
                fdTranCus.setNameField("DeptName_").setDialog("showDepartmentDialog").setReadonly(true);
            } else {
                CodeNameField HCode = new CodeNameField(search, "领用人员", "HCode_");
                HCode.setNameField("HrName_").setDialog("showWorker").setPlaceholder("请点击选择获取员工");

                CodeNameField fdTranCus = new CodeNameField(search, "领用部门", "DeptCode_");
                fdTranCus.setNameField("DeptName_").setReadonly(true);
            }

            OptionField fdType = new OptionField(search, "类别", "Type_");
            // Expense category codes 0 to 3, matching the list given in the Excel import column
            // title.
            fdType.put("0", "杂项费用").put("1", "制造费用").put("2", "管理费用").put("3", "销售费用");


            DoubleField fdFinalAmount = new DoubleField(search, "总金额", "TOriAmount_");
            fdFinalAmount.setReadonly(true);
            StringField fdReMark = new StringField(search, "备注", "Remark_");
            UserField fdUpdateUser = new UserField(search, "更新人员", "UpdateUser_", "UpdateName_");
            fdUpdateUser.setReadonly(true);
            UserField fdAppUser = new UserField(search, "建档人员", "AppUser_", "AppName_");
            fdAppUser.setReadonly(true);

            // First download, used only to read the current status before any submitted change is
            // applied.
            ServiceSign svr = FinanceServices.SvrChargeTranBU.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();

            // Save is a plain button: saveTran posts the grid as JSON to saveData instead of
            // submitting this form.
            ButtonField bt0 = new ButtonField(search.getButtons(), "保存", "status", "save");
            bt0.setType("button").setOnclick("saveTran('FrmChargeTranBU.saveData',this)");

            // Take-effect submits the value 1, which goes to update_status below.
            ButtonField bt1 = new ButtonField(search.getButtons(), "生效", "status", "1");
            bt1.setOnclick("updateStatus()");

            // Void is a plain button; cancelAlter on the page decides what is sent.
            ButtonField bt2 = new ButtonField(search.getButtons(), "作废", "status", "-1");
            bt2.setType("button").setOnclick("cancelAlter(this)");

            ButtonField bt3;
            // Revoke sends 2 when the document is currently 2, which goes to updateFlowH_B; in any
            // other status it sends 0 through update_status. E.g. a status-1 document revoked
            // submits 0.
            if (dataOut.head().getInt("Status_") == 2) {
                bt3 = new ButtonField(search.getButtons(), "撤销", "status", "2");
            } else {
                bt3 = new ButtonField(search.getButtons(), "撤销", "status", "0");
            }
            bt3.setOnclick("updateStatus()");
            bt3.setCSSClass_phone("revoke");

            // Returns the button that submitted the form, or null on a plain page load, in which
            // case no status change runs.
            ButtonField submit = search.readAll();
            if (submit != null) {
                // The button value is the target status as an integer, e.g. 1 for take-effect or 0
                // for revoke.
                int updateStatus = Integer.valueOf(submit.getData());
                if (updateStatus == 2) {
                    ServiceSign svr1 = FinanceServices.SvrChargeTranBU.updateFlowH_B.callLocal(this, DataRow.of("TBNo_", tbNo));
                    if (svr1.isFail()) {
                        jspPage.setMessage(String.format("单据%s失败，原因：%s", submit.getName(), svr1.message()));
                    } else {
                        jspPage.setMessage(String.format("单据%s成功！", submit.getName()));
                    }
                } else {
                    // Any other value goes to update_status with the new status and the document
                    // number.
                    ServiceSign svr1 = FinanceServices.SvrChargeTranBU.update_status.callLocal(this, DataRow.of("Status_", updateStatus, "TBNo_", tbNo));
                    if (svr1.isFail()) {
                        jspPage.setMessage(String.format("单据%s失败，原因：%s", submit.getName(), svr1.dataOut().message()));
                    } else {
                        // A WorkFlow_ value in the returned head means the change started a
                        // sign-off: the success text goes to the buffer and the page redirects so
                        // it shows after reload.
                        if (svr1.dataOut().head().hasValue("WorkFlow_")) {
                            buff.setValue("msg", "单据送签成功");
                            return new RedirectPage(this, "FrmChargeTranBU.modify").put("TBNo_", tbNo);
                        } else {
                            jspPage.setMessage(String.format("单据%s成功！", submit.getName()));
                            dataOut.head().setValue("Status_", updateStatus);
                        }
                    }
                }
            }


            // Second download so the head, lines and the status used below reflect any change made
            // just above.
            svr = FinanceServices.SvrChargeTranBU.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            dataOut = svr.dataOut();
            search.setRecord(dataOut.head());
            // Every layout choice below keys off this status.
            int status = dataOut.head().getInt("Status_");


            jspPage.addScriptFile("js/modifyDocument-7.js");
            // 自定义tran保存的相关script文件
            jspPage.addScriptFile("js/charge/FrmCharge_modify.js");
            jspPage.addScriptCode(html -> {
                // page_main gets the status, and initTran gets the user's auto-save interval in
                // seconds.
                html.println("page_main(%s);", status);
                html.println("trPosition();");
                // 定义tran需要autoSaveTime second
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
            });

            // Hidden block holding the sign-off remark input; its confirm button calls submitCheck
            // with the check action.
            jspPage.appendContent(html -> {
                html.println("<div id='checkRemarkHtml' style='display: none;'>");
                html.println("<div style='margin-top: 2em;'>");
                html.println("签核备注：<input id='checkRemark' name='checkRemark'");
                html.println("placeholder='在此输入签核备注' />");
                html.println("</div>");
                html.println("<div style='margin: 1.5em;'>");
                html.println("<p style='color:red;' id='checkMsg'></p>");
                html.println("<button onclick='submitCheck(\"FrmChargeTranBU.check\")'>确认</button>");
                html.println("</div>");
                html.println("</div>");
            });

            // When this call returns a page, that page is returned in place of the edit page.
            UICustomPage page = ObvoroCommon.workFlowAltert(jspPage, buff);
            if (page != null) {
                return page;
            }

            //更改显示
            if (status == 0) {
                header.setPageTitle("修改领用单");
                search.getButtons().remove(bt3);
            } else {
                header.setPageTitle("查看领用单");
                search.getButtons().remove(bt0);
                search.getButtons().remove(bt1);
                search.getButtons().remove(bt2);
                if (status == -1)
                    search.getButtons().remove(bt3);
            }

            // Form around the line grid; its action is deleteBody and its hidden fields share
            // names with the parameters check reads.
            UIForm acform = new UIForm(jspPage.getContent());
            acform.setId("deleteBody");
            acform.setAction("FrmChargeTranBU.deleteBody");
            acform.addHidden("isAgree", "");
            acform.addHidden("flowRemark", "");
            acform.addHidden("flowIt", "");
            acform.addHidden("flowTBNo", "");

            // 移动端
            if (getClient().isPhone()) {
                // 2.单身
                DataGrid grid = new DataGrid(acform);
                // Both layouts put every line on one page, since 10000 is far beyond a normal line
                // count.
                grid.setDataSet(dataOut);
                grid.setId("grid");
                grid.getPages().setPageSize(10000);

                //3.添加行号
                StringField fdNumber = new StringField(grid, "IsSerialNumber_", "IsSerialNumber_");

                //4.序
                StringField fdIt = new StringField(grid, "序", "It_", 2);
                fdIt.setAlign("center").setShortName("");

                //5.生成字段
                StringField fdPartName = new StringField(grid, "名称", "WareName_", 6);
                fdPartName.setShortName("").setReadonly(true);


                StringField fdPartSpec = new StringField(grid, "规格", "WareSpec_", 6);
                fdPartSpec.setReadonly(true);

                // Quantity and price can be edited only in status 0; each edit calls onGridEdit on
                // the page.
                DoubleField fdNum = new DoubleField(grid, "数量", "Num_");
                fdNum.setReadonly(status != 0);
                fdNum.getEditor().setOnUpdate("onGridEdit()");


                StringField fdUnit = new StringField(grid, "单位", "Unit_", 3);
                fdUnit.setAlign("center");
                fdUnit.setReadonly(true);


                DoubleField fdPrice = new DoubleField(grid, "单价", "Price_");
                fdPrice.setReadonly(status != 0);
                fdPrice.getEditor().setOnUpdate("onGridEdit()");
                DoubleField fdCostUp = new DoubleField(grid, "成本单价", "CostUp_");
                fdCostUp.setReadonly(true);
                DoubleField fdOriAmount = new DoubleField(grid, "金额", "OriAmount_");
                fdOriAmount.setReadonly(true);

                StringField fdCwCode = new StringField(grid, "仓别", "CWCode_", 4);
                fdCwCode.setAlign("center");
                fdCwCode.setReadonly(true);

                OperaField fdDelete = null;
                if (status == 0) {
                    // Delete link exists only in status 0 and passes the line's It_ to
                    // deleteAlter, which targets deleteBody; deleteBody reads the value from the
                    // it parameters.
                    fdDelete = new OperaField(grid);
                    fdDelete.setField("fdDelete").setValue("刪除").setShortName("");
                    fdDelete.createUrl((record, url) -> {
                        url.setSite(String.format("javascript:deleteAlter('FrmChargeTranBU.deleteBody',%s,'',deleteCall)", record.getInt("It_")));
                    });
                }

                //设置OperaField 字段column
                OperaField opera2 = new OperaField(grid);
                opera2.setField("opera2");
                opera2.setValue("备注").setName("备注");
                opera2.setShortName("");
                opera2.createUrl((ds, url) -> {
                    // Toggles the element id tr<recNo>_1, i.e. this record's second grid line,
                    // which carries the remark.
                    url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", ds.dataSet().recNo()));
                });

                //6. 添加栏(实际是第二行)
                AbstractGridLine line1 = grid.getLine(1);
                StringField blank = new StringField(line1, "", "blank");
                //7.备注
                StringField fdRemark = new StringField(line1, "备注", "Remark_", 2);
                fdRemark.setReadonly(status != 0);

                // 单行
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

                // The phone layout stacks fields into lines; the delete link is added only when it
                // was created for status 0.
                if (status == 0) {
                    grid.addLine().addItem(fdIt, fdPartName, fdDelete);
                } else {
                    grid.addLine().addItem(fdIt, fdPartName);
                }

                grid.addLine().addItem(fdPartSpec, fdUnit).setTable(true);
                grid.addLine().addItem(fdNum, fdPrice).setTable(true);
                grid.addLine().addItem(fdOriAmount).setTable(true);
            }
            // PC版
            else {
                // PC grid: same fields and edit rules as the phone branch, shown as columns.
                DataGrid grid = new DataGrid(acform);
                grid.setDataSet(dataOut);
                grid.setId("grid");
                grid.getPages().setPageSize(10000);

                //2.添加行号
                StringField fdNumber = new StringField(grid, "IsSerialNumber_", "IsSerialNumber_");

                //3.序
                StringField fdIt = new StringField(grid, "序", "It_", 2);
                fdIt.setAlign("center").setShortName("");

                //4.生成字段
                StringField fdPartName = new StringField(grid, "名称", "WareName_", 6);
                fdPartName.setShortName("").setReadonly(true);


                StringField fdPartSpec = new StringField(grid, "规格", "WareSpec_", 6);
                fdPartSpec.setReadonly(true);

                DoubleField fdNum = new DoubleField(grid, "数量", "Num_");
                fdNum.setReadonly(status != 0);
                fdNum.getEditor().setOnUpdate("onGridEdit()");


                StringField fdUnit = new StringField(grid, "单位", "Unit_", 3);
                fdUnit.setAlign("center");
                fdUnit.setReadonly(true);

                DoubleField fdPrice = new DoubleField(grid, "单价", "Price_");
                fdPrice.setReadonly(status != 0);
                fdPrice.getEditor().setOnUpdate("onGridEdit()");

                DoubleField fdCostUp = new DoubleField(grid, "成本单价", "CostUp_");
                fdCostUp.setReadonly(true);
                DoubleField fdOriAmount = new DoubleField(grid, "金额", "OriAmount_");
                fdOriAmount.setReadonly(true);

                StringField fdCwCode = new StringField(grid, "仓别", "CWCode_", 4);
                fdCwCode.setAlign("center");
                fdCwCode.setReadonly(true);

                OperaField fdDelete = null;
                if (status == 0) {
                    fdDelete = new OperaField(grid);
                    fdDelete.setField("fdDelete").setValue("刪除").setShortName("");
                    fdDelete.createUrl((record, url) -> {
                        url.setSite(String.format("javascript:deleteAlter('FrmChargeTranBU.deleteBody',%s,'',deleteCall)", record.getInt("It_")));
                    });
                }

                OperaField opera2 = new OperaField(grid);
                opera2.setField("opera2");
                opera2.setValue("备注").setName("备注");
                opera2.setShortName("");
                opera2.createUrl((ds, url) -> {
                    url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", ds.dataSet().recNo()));
                });

                AbstractGridLine line1 = grid.getLine(1);
                StringField blank = new StringField(line1, "", "blank");

                StringField fdRemark = new StringField(line1, "备注", "Remark_", 2);
                fdRemark.setReadonly(status != 0);
                // 单行
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                // On PC the remark line is drawn only for records whose Remark_ is not empty.
                grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));
            }

            //底部按钮
            UIFooter bottom = jspPage.getFooter();

            //1.侧边帮助
            UISheetHelp section1 = new UISheetHelp(right);
            section1.addLine("维护物品领用单的内容");

            //2.侧边栏相关操作
            UISheetUrl section = new UISheetUrl(right);

            // Sign-off history link only while status is 2; it calls the page's showSendList with
            // the document number.
            if (status == 2) {
                section.addUrl().setName("查看签核记录").setSite(String.format("javascript:showSendList('%s')", tbNo));
            }

            //3.侧边合计
            if (dataOut.size() > 0) {
                //章节行
                UISheetLine section3 = new UISheetLine(right);
                //标题
                section3.setCaption("合计");
                //计算合计
                SumRecord sum = new SumRecord(dataOut);
                sum.addField("Num_", "OriAmount_");
                sum.run();
                new StrongItem(section3).setName("数量汇总").setValue(sum.getDouble("Num_")).setId("totalNum");
                new StrongItem(section3).setName("金额汇总").setValue(sum.getDouble("OriAmount_")).setId("totalAmount");
            }
            //4.底部添加物品按钮
            if (status == 0) {
                // New items can be added only to an editable document; the selectProduct page
                // feeds them back through appendBody.
                bottom.addButton("增加", "FrmChargeTranBU.selectProduct?tbNo=" + tbNo);
            }

            String flowIt = getRequest().getParameter("flowIt");
            // Approve and reject appear only in status 2 and only when the request carries flowIt;
            // both values pass through jsArg because they are placed inside a javascript: URL.
            if (status == 2 && flowIt != null && !"".equals(flowIt)) {
                bottom.addButton("核准", String.format("javascript:agree('%s', '%s')", jsArg(flowIt), jsArg(tbNo)));
                bottom.addButton("拒签", String.format("javascript:disAgree('%s', '%s')", jsArg(flowIt), jsArg(tbNo)));
            }

            //5.侧边打印按钮
            if (status == 1) {
                UISheetUrl section2 = new UISheetUrl(right);
                section2.setCaption("相关操作");
                UrlRecord url = section2.addUrl();
                url.setName("打印领用单");
                url.setSite("FrmChargeTranBU.printPDF");
                url.putParam("tbNo", tbNo);
                url.setTarget("_blank");
            }

            // Shows and clears any one-shot message left by a redirect from check, appendBody or
            // this method.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            // 标记购物车，表示该单据为暂存数据
            ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
            if (status == 0) {
                shop.write(TBType.BU, tbNo, dataOut.size());
            } else {
                shop.delete(TBType.BU, tbNo);
            }
        }
        return jspPage;
    }

    /**
     * Sign-off handler. It reads the fields of the hidden flow form, rejects a refusal without a
     * remark, and passes the decision to SvrMyWorkFlow.check; each path redirects back to modify
     * with a buffered message or flag.
     */
    public IPage check() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmChargeTranBU.modify")) {
            String remark = getRequest().getParameter("flowRemark");
            String isAgree = getRequest().getParameter("isAgree");
            String tbNo = getRequest().getParameter("flowTBNo");
            String it = getRequest().getParameter("flowIt");
            // Only isAgree "0" counts as a refusal, and it needs a remark; the redirect keeps
            // flowIt so the approve and reject buttons appear again.
            if ("0".equals(isAgree) && (remark == null || "".equals(remark))) {
                buff.setValue("msg", "请输入拒签备注！");
                return new RedirectPage(this, String.format("FrmChargeTranBU.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }
            DataSet dataIn = new DataSet();
            dataIn.append();
            dataIn.setValue("TBNo_", tbNo).setValue("It_", it);
            // Any isAgree other than "0", including a missing one, is sent as agreement. TB_ is
            // the first two characters of the number, e.g. BU for a BU document.
            dataIn.head().setValue("IsAgree_", !"0".equals(isAgree)).setValue("CheckRemark_", remark).setValue("TB_", tbNo.substring(0, 2));
            ServiceSign svr = TradeServices.SvrMyWorkFlow.check.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, String.format("FrmChargeTranBU.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }
            // The success flag goes into the modify buffer before redirecting back to the
            // document.
            buff.setValue("work_flow_", true);
            return new RedirectPage(this, "FrmChargeTranBU.modify?tbNo=" + tbNo);
        }
    }

    /**
     * Writes a PDF straight to the response; it returns nothing because the body is the file
     * itself.
     */
    public void printPDF() throws IOException, DocumentException {
        String tbNo = getRequest().getParameter("tbNo");
        // service明细内容
        ServiceSign svr = FinanceServices.SvrChargeTranAU.getDetailData.callLocal(this,
                DataRow.of("TBNo_", tbNo));
        if (!svr.isFail()) {
            //报表打印
            TranBUReport export = new TranBUReport(getResponse());
            export.export(svr.dataOut());
        } else {
            // 发生错误也要显示反馈
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.dataOut().message());
        }
    }

    /**
     * Saves the grid posted by saveTran. The JSON in the data parameter becomes a DataSet; its
     * head overwrites the downloaded head and each posted line updates only Price_, Remark_ and
     * Num_ of the stored line with the same It_, recomputing its amount. Early errors print the
     * ResultMessage straight to the response and return null; the normal path returns it as a
     * JsonPage.
     */
    public Object saveData() throws Exception {
        ResultMessage rm = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmChargeTranBU.modify")) {
            // 1. 判断单号是否为空
            String tbNo = buff.getString("tbNo");
            // The document number comes only from the modify buffer, so modify must have opened
            // the document first.
            if ("".equals(tbNo)) {
                rm.setMessage("单号不能为空");
                getResponse().getWriter().print(rm);
                return null;
            }

            // 车牌号不能为空
            if (ObvoroCommon.isQFDeviceOperator(this)) {
                String carNum = dataSet.head().getString("car_num_");
                if (StringUtils.isBlank(carNum)) {
                    rm.setMessage("车牌号不能为空");
                    getResponse().getWriter().print(rm);
                    return null;
                }
            }

            // 2. 读取主表
            ServiceSign svr = FinanceServices.SvrChargeTranBU.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                rm.setMessage(svr.dataOut().message());
                getResponse().getWriter().print(rm);
                return null;
            }
            DataSet dataOut = svr.dataOut();

            // Every posted head field is copied over the stored head; the header form is the
            // source of these values.
            dataOut.head().copyValues(dataSet.head());

            // Only these three fields are copied from a posted line; names, units and warehouse
            // stay as stored.
            FieldDefs defs = new FieldDefs();
            defs.add("Price_");
            defs.add("Remark_");
            defs.add("Num_");
            dataSet.first();
            while (dataSet.fetch()) {
                // 根据序号进行反查
                if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                    rm.setMessage(String.format("找不到序号为 %s 的记录", dataSet.getInt("It_")));
                    getResponse().getWriter().print(rm);
                    return null;
                }
                dataOut.copyRecord(dataSet.current(), defs);
                // Amount is recomputed from the merged values, e.g. Num_ 3 and Price_ 2.5 give
                // OriAmount_ 7.5.
                dataOut.setValue("OriAmount_", dataOut.getDouble("Num_") * dataOut.getDouble("Price_"));
            }

            // The modify service takes the head plus all lines, including those not posted, and
            // saves them together.
            DataSet dataIn = new DataSet();
            dataIn.head().copyValues(dataOut.head());
            dataIn.appendDataSet(dataOut);

            // 保存单头与单身
            svr = FinanceServices.SvrChargeTranBU.modify.callLocal(this, dataIn);
            if (svr.isFail()) {
                rm.setMessage(svr.dataOut().message());
            } else {
                rm.setResult(true);
                rm.setMessage("保存成功！");
                rm.setData("reload");
            }
            return new JsonPage(this).setData(rm);
        }
    }

    /**
     * Item picker: searches stock records and shows a checkbox per row; the footer button posts
     * the ticked values for document type BU, and they reach appendBody.
     */
    public IPage selectProduct() {
        // 打开新增零件
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmChargeTranBU", "物品领用单");
        header.addLeftMenu("FrmChargeTranBU.modify", "修改");
        header.setPageTitle("选择物品");

        UIToolbar right = jspPage.getToolBar();
        UISheetHelp section = new UISheetHelp(right);
        section.addLine("选择物品转入领用单");
        UIFooter footer = jspPage.getFooter();

        footer.setCheckAllTargetId("chkPartCode");
        footer.getOperation().getCheckAll().setCaption("全选");
        footer.addButton("添加", String.format("javascript:postPartCode(false, false, '%s')", TBType.BU.name()));
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmChargeTranBU.selectProduct")) {
            jspPage.addScriptFile("js/base/product/TWebGatherProducts-2.js");
            jspPage.addScriptCode(html -> {
                // 清除所有的hidden
                html.println("clearNearHidden();");
                html.println("trCheck();");
            });

            //查询输入框
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setSearchTitle("查询");
            search.setAction("FrmChargeTranBU.selectProduct");

            new StringField(search, "查询条件", "SearchText_");
            CodeNameField fdDeptCode = new CodeNameField(search, "部门查询", "DeptCode_");
            fdDeptCode.setPlaceholder("请选择");
            fdDeptCode.setDialog("showDepartmentDialog");
            // 仓别输入框
            new StringField(search, "仓别查询", "CWCode_").setPlaceholder("请选择").setReadonly(true).setDialog(DialogConfig.showPartStockDialog());
            new ButtonField(search.getButtons(), "查询", "submit", "search");

            // 动态查询获取获取数据集
            search.readAll();
            DataRow headIn = new DataRow();
            headIn.copyValues(search.current());
            headIn.setValue("SearchStock", true);
            ServiceSign svr = FinanceServices.SvrChargeInfo.search.callLocal(this,
                    headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            // 添加序号列
            ItField it = new ItField(grid);
            // 选择列
            CustomField select = new CustomField(grid, "选择", 2);
            select.setAlign("center").setShortName("");
            select.setValue("select");
            select.createText((ds, html) -> {
                // Checkbox value is the ware code and warehouse joined by a backtick, e.g. ware
                // A01 in warehouse W1 gives A01`W1; appendBody splits it back apart.
                html.print("<input type=\"checkbox\" name=\"chkPartCode\" value=\"%s`%s\"/>",
                        ds.getString("WareCode_"), ds.getString("CWCode_"));
            });

            StringField col1 = new StringField(grid, "名称", "WareName_", 6);
            col1.setShortName("");
            StringField col2 = new StringField(grid, "规格", "WareSpec_", 6);
            StringField col3 = new StringField(grid, "单位", "Unit_", 3);
            col3.setAlign("center");
            DoubleField col4 = new DoubleField(grid, "参考价", "CostUp_", 4);
            DoubleField col5 = new DoubleField(grid, "库存", "Stock_", 4);
            StringField col6 = new StringField(grid, "仓别", "CWCode_", 4);
            // 移动版配置
            if (getClient().isPhone()) {
                grid.addLine().addItem(select, it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6);
            }
        }

        return jspPage;
    }

    /**
     * 添加物品信息至该单据
     */
    @Override
    public void appendBody(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items) throws IOException {
        if (items.size() == 0) {
            return;
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmChargeTranBU.modify");) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            if (tbNo.trim().isEmpty()) {
                sh.addMessage("缓存出错，找不到您的物品领用单号！");
                return;
            }

            // 读单头单身
            ServiceSign svr = FinanceServices.SvrChargeTranBU.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                sh.addMessage(svr.dataOut().message());
                return;
            }
            DataSet ds = svr.dataOut();

            for (ShopRecord item : items) {
                // Splits the ware`warehouse value; without a backtick the warehouse stays empty.
                String[] split = item.getPartCode().split("`");
                String wareCode = split[0];
                String cwCode = "";
                if (split.length > 1) {
                    cwCode = split[1];
                }
                // 使用指定的物品编号查询库存
                DataRow headIn = new DataRow();
                headIn.setValue("WareCode_", wareCode);
                headIn.setValue("CWCode_", cwCode);
                svr = FinanceServices.SvrChargeInfo.search.callLocal(this, headIn);
                if (svr.isFail()) {
                    sh.addMessage(svr.dataOut().message());
                    return;
                }
                DataSet data = svr.dataOut();
                String[] sourceFields = {"WareCode_", "WareSpec_", "ClassCode_", "Unit_", "Price_", "Remark_", "CWCode_"};
                String[] targetFields = {"WareCode_", "WareSpec_", "ClassCode_", "Unit_", "Price_", "Remark_", "CWCode_"};
                // A ware and warehouse pair already on the document stops the whole batch,
                // including items already appended in memory in this loop.
                if (ds.locate("WareCode_;CWCode_", wareCode, cwCode)) {
                    sh.addMessage(String.format("物品 [%s,%s]%s, 仓别：%s 已存在！", data.getString("WareName_"), data.getString("WareSpec_"), wareCode, cwCode));
                    return;
                }

                ds.append();
                ds.copyRecord(data.current(), sourceFields, targetFields);
                // It_ takes the new row's 1-based position, e.g. a document with 3 lines gets It_
                // 4.
                ds.setValue("It_", ds.recNo());
                ds.setValue("TBNo_", tbNo);
                // Quantity starts at the looked-up Stock_ and the amount is that quantity times
                // the copied Price_.
                ds.setValue("Num_", data.getDouble("Stock_"));
                ds.setValue("Final_", false);
                ds.setValue("OriAmount_", ds.getDouble("Num_") * ds.getDouble("Price_"));
            }

            DataSet dataIn = new DataSet();
            dataIn.head().copyValues(ds.head());
            dataIn.appendDataSet(ds);

            svr = FinanceServices.SvrChargeTranBU.modify.callLocal(this, dataIn);
            if (svr.isFail()) {
                sh.addMessage(svr.dataOut().message());
                return;
            }

            // Reports success to the shopping handle with the new line count and sends the user to
            // modify, where the buffered text is shown.
            sh.addMessage("");
            sh.setResult(true);
            sh.setNum(ds.size());
            sh.setRedirectPage("FrmChargeTranBU.modify");
            buff.setValue("msg", "转入成功");

            // 更新购物车记录
            ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
            // Refreshes the shopping-list record with the new line count.
            shop.write(TBType.BU, tbNo, ds.size());
        } catch (Exception e) {
            sh.addMessage(e.getMessage());
        }
    }

    /**
     * Deletes the lines whose It_ values come in the it parameters, then saves the rest through
     * modify. It_ values not found are skipped. The answer is a ResultMessage printed to the
     * response; result is set true in every branch and the message carries the outcome.
     */
    public IPage deleteBody() throws IOException {
        JspPageDialog jspPage = new JspPageDialog(this);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmChargeTranBU.modify");) {
            String tbNo = jspPage.getValue(buff, "tbNo");

            ResultMessage rm = new ResultMessage();

            // 读取单头单身
            ServiceSign svr = FinanceServices.SvrChargeTranBU.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                rm.setMessage(svr.dataOut().message());
                rm.setResult(true);
                getResponse().getWriter().print(rm);
                return null;
            }
            DataSet ds = svr.dataOut();

            // With no it parameters nothing is deleted, but the document is still saved unchanged.
            String[] its = getRequest().getParameterValues("it");
            if (its != null) {
                for (String it : its) {
                    if (ds.locate("It_", it)) {
                        ds.delete();
                    }
                }
            }

            DataSet dataIn = new DataSet();
            dataIn.head().copyValues(ds.head());
            dataIn.appendDataSet(ds);


            // 保存单身
            svr = FinanceServices.SvrChargeTranBU.modify.callLocal(this, dataIn);
            if (svr.isFail()) {
                rm.setMessage(svr.dataOut().message());
            } else {
                rm.setMessage("删除成功");
            }
            rm.setResult(true);
            getResponse().getWriter().print(rm);

            return null;
        }
    }

    /**
     * Sign-off history view for the number in the TBNo parameter: it reads the document status,
     * then the send list, and shows who launched and checked it, plus carbon-copy recipients in a
     * pending or a finished style.
     */
    public IPage showSendList() {
        UICustomPage jspPage = new UICustomPage(this);
        // Hides the page header, since the view is meant to be shown inside another page.
        jspPage.addScriptCode(html -> html.print("$('header').hide();"));

        String tbNo = getRequest().getParameter("TBNo");
        if (Utils.isEmpty(tbNo)) {
            jspPage.setMessage("调用错误，必须传入报销单号！");
            return jspPage;
        }

        ServiceSign svr = FinanceServices.SvrChargeTranBU.download.callLocal(this, DataRow.of("TBNo_", tbNo));
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }
        //取单据状态
        int status = svr.dataOut().head().getInt("Status_");

        svr = TradeServices.SvrMyWorkFlow.getSendList.callLocal(this, DataRow.of("TBNo_", tbNo));
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }

        DataSet dataOut = svr.dataOut();

        UISheetLine section = new UISheetLine(jspPage.getContent());
        section.setCaption("");

        UIComponent line0 = new UIComponent(section);
        new UIText(line0).setText("<b>签核流程</b>：");
        UIComponent line1 = new UIComponent(section);
        // The launch and check texts are HTML fragments from the workflow service, placed as
        // given.
        new UIText(line1).setText(dataOut.getString("launch"));
        new UIText(line1).setText(dataOut.getString("check"));

        new UIText(line1).setText("<hr>");
        UIComponent line2 = new UIComponent(section);
        // 待签样式
        if (status == 2) {
            UIDiv div = new UIDiv(line2);
            div.setCssStyle("display: flex;justify-content: space-between;");

            UIDiv div1 = new UIDiv(div);
            div1.setText(String.format("<img src=%s style=\"height: 1.75em;margin-top: 0.2em;\" alt=\"\" />", ImageConfig.signStatus_pending2())).setCssStyle("display: flex;align-items: flex-start;");

            UIDiv div2 = new UIDiv(div);
            div2.setCssStyle("display: flex;flex: 1;flex-direction: column;");

            UIDiv div3 = new UIDiv(div2);
            UISpan span = new UISpan(div3);
            span.setText("<b>抄送人</b>(签核结束后消息通知)");

            UIDiv div4 = new UIDiv(div2);
            UISpan span1 = new UISpan(div4);
            span1.setText(dataOut.getString("notice")).setCssStyle("color: #999999");
        }
        // 已签样式
        else if (!Utils.isEmpty(dataOut.getString("notice")) && !"未设置".equals(dataOut.getString("notice"))) {
            // The number of people copied is the count of segments in notice, split by the &emsp;
            // separator.
            int size = dataOut.getString("notice").split("&emsp;").length;
            UIDiv div = new UIDiv(line2);
            div.setCssStyle("display: flex;justify-content: space-between;");

            UIDiv div1 = new UIDiv(div);
            div1.setText(String.format("<img src=%s style=\"height: 1.75em;margin-top: 0.2em;\" alt=\"\" />", ImageConfig.signStatus_audited())).setCssStyle("display: flex;align-items: flex-start;");

            UIDiv div2 = new UIDiv(div);
            div2.setCssStyle("display: flex;flex: 1;flex-direction: column;");

            UIDiv div3 = new UIDiv(div2);
            UISpan span = new UISpan(div3);
            // E.g. notice A&emsp;B gives the caption with 2 recipients.
            span.setText(String.format("抄送人员：(已抄送%s人)", size)).setCssStyle("display: flex;align-items: center;");

            UIDiv div4 = new UIDiv(div2);
            UISpan span1 = new UISpan(div4);
            span1.setText(dataOut.getString("notice")).setCssStyle("color: #999999");
        }
        return jspPage;
    }

    /**
     * Sends the function id on to the default dispatcher of the base form.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

    /**
     * Escapes for a JavaScript string first, then for HTML, so the value can sit in a quoted JS
     * argument inside an HTML attribute. E.g. a"b becomes a\"b and then a\&quot;b; the browser
     * decodes the attribute back to a\"b, which JS reads as a"b.
     */
    private static String jsArg(String value) {
        return StringEscapeUtils.escapeHtml4(StringEscapeUtils.escapeEcmaScript(value));
    }

    /**
     * Management number to the head row returned by appendBU, so later rows with the same number
     * add to the same document.
     */
    private Map<String, DataRow> tbNoMap = new HashMap<>();

    /**
     * Rows still to be handled for each management number; filled once from the whole import on
     * the first importExecute call.
     */
    private Map<String, AtomicLong> count = new HashMap<>();

    /**
     * Management numbers with at least one failed row; such documents are never set effective.
     */
    private Set<String> failManage = new HashSet<>();

    /**
     * Import template page; columns marked * are the ones importExecute rejects when empty, and
     * the car-plate variant replaces the worker code with a plate column.
     */
    public IPage importExcel() throws Exception {
        ImportExcelPage page = new ImportExcelPage(this);
        page.setMenuCode(this.getId());
        page.setFuncCode("importExcel");
        page.addColumn("ManageNo_", "管理编号*");
        page.addColumn("TBDate_", "单据日期");

        try {
            // isQFDeviceOperator throws a checked exception, which is wrapped because the column
            // list is built here.
            if (ObvoroCommon.isQFDeviceOperator(this)) {
                page.addColumn("CarNum_", "车牌号*");
            } else {
                page.addColumn("HCode_", "员工代码");
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        page.addColumn("DeptCode_", "部门代码");
        page.addColumn("Type_", "类别(0.杂项费用1.制造费用2.管理费用3.销售费用)");
        page.addColumn("HRemark_", "单头备注");
        page.addColumn("WareCode_", "物品代码*");
        page.addColumn("CWCode_", "仓别*");
        page.addColumn("WareName_", "物品名称");
        page.addColumn("WareSpec_", "物品规格");
        page.addColumn("Num_", "数量");
        page.addColumn("BRemark_", "单身备注");
        return page.show();
    }

    @Override
    public void importBefore(IHandle handle) throws Exception {

    }

    /**
     * Handles one Excel row. It validates the fields, checks the plate in the car-plate variant,
     * looks up the ware in its warehouse, copies item details onto the row, and appends it to the
     * document for its management number under a Redis lock. The finally block counts rows down
     * per number and sets the document effective after its last row when none failed.
     */
    @Override
    public ImportResult importExecute(IHandle handle, DataRow current) {
        String manageNo = current.getString("ManageNo_");

        try {
            // On the first call the counts come from grouping all rows of the import by ManageNo_,
            // e.g. rows M1, M1, M2 give M1=2 and M2=1.
            if (count.isEmpty()) {
                current.dataSet().records().stream().collect(Collectors.groupingBy(ds -> ds.getString("ManageNo_"), Collectors.counting())).forEach((k, v) -> {
                    count.put(k, new AtomicLong(v));
                });
            }

            String wareCode = current.getString("WareCode_");
            String num = current.getString("Num_");
            String cwCode = current.getString("CWCode_");
            String carNum = current.getString("CarNum_");

            if (ObvoroCommon.isQFDeviceOperator(handle)) {
                if (!current.hasValue("CarNum_")) {
                    throw new WorkingException("车牌号不能为空");
                }
                // The plate must exist for this corporation in p_car_registration; backslashes and
                // single quotes are doubled so the value stays inside its quoted SQL literal.
                MysqlQuery dsB = new MysqlQuery(handle);
                dsB.add("select par.car_num_,par.car_no_ from %s par", "p_car_registration");
                dsB.add("where par.corp_no_='%s' and par.car_num_='%s'", handle.getCorpNo(),
                        carNum.replace("\\", "\\\\").replace("'", "''"));
                dsB.openReadonly();
                if (dsB.eof()) {
                    throw new WorkingException("车牌号不存在");
                }
            }


            if (Utils.isEmpty(manageNo)) {
                throw new WorkingException("管理编号不能为空");
            }
            if (Utils.isEmpty(wareCode)) {
                throw new WorkingException("物品代码不能为空");
            }
            if (Utils.isEmpty(cwCode)) {
                throw new WorkingException("仓别不能为空");
            }
            // Quantity may be empty; a non-empty quantity must be numeric.
            if (!Utils.isNumeric(num) && !Utils.isEmpty(num)) {
                throw new WorkingException("数量必须为数字");
            }


            ServiceSign svr = FinanceServices.SvrChargeInfo.search
                    .callLocal(handle, DataRow.of("WareCode_", wareCode, "CWCode_", cwCode));
            DataSet dataSet = svr.dataOut();

            // No stock record for the ware and warehouse pair fails this row.
            if (dataSet.eof()) {
                throw new WorkingException(String.format("物品代码 %s 在仓别 %s 中不存在", wareCode, cwCode));
            }

            // Item spec, class, unit, price, remark and name come from the stock record, not from
            // the sheet.
            current.copyValues(dataSet.current(), "WareSpec_", "ClassCode_", "Unit_", "Price_", "Remark_", "WareName_");

            // Lock key joins corporation, import file id and management number with backticks, so
            // rows with one number in one file are appended one at a time.
            String lockKey = String.join("`", handle.getCorpNo(), current.getString("file_id_"), manageNo);

            DataRow dataOut = importData(handle, current, lockKey, manageNo);
            // The UID_ of the appended line is reported with the success.
            return ImportResult.succeed(dataOut.getInt("UID_"), "导入成功");
        } catch (Exception e) {
            // Any failure marks the whole management number, so its document stays at its current
            // status.
            failManage.add(manageNo);
            return ImportResult.fail(e.getMessage());
        } finally {
            AtomicLong item = count.get(manageNo);
            if (count.get(manageNo).get() - 1 <= 0 && !failManage.contains(manageNo)) {
                try {
                    UpdateStatus(handle, tbNoMap.get(manageNo).getString("TBNo_"));
                } catch (WorkingException e) {
                    return ImportResult.fail(e.getMessage());
                }
            } else {
                item.decrementAndGet();
            }
        }
    }

    @Override
    public void importAfter(IHandle iHandle, DataSet dataSet, ImportFileEntity importFileEntity, ResultMessage resultMessage) throws Exception {

    }

    /**
     * Appends one row to its document while holding the Redis lock; the first row for a number
     * gets a new BU number and later rows reuse the one stored in tbNoMap.
     */
    private DataRow importData(IHandle handle, DataRow current, String lockKey, String manageno) throws Exception {
        try (Jedis redis = JedisFactory.getJedis()) {
            // SET with NX returns null unless the caller created the key, so this spins every 100
            // ms until the key is free. The 5 second expiry is set in the same command as the lock.
            while (redis.set(lockKey, "lock", SetParams.setParams().nx().ex(5)) == null) {
                TimeUnit.MILLISECONDS.sleep(100);
            }

            String tbNo = "";
            try {
                if (tbNoMap.containsKey(manageno)) {
                    tbNo = tbNoMap.get(manageno).getString("TBNo_");
                } else {
                    // A new document number is built only when this management number has no
                    // stored head yet.
                    tbNo = BuildTBNo.CreateOfTB(handle, TBType.BU);
                }
                current.setValue("TBNo_", tbNo);
                // getHeadOutElseThrow throws on service failure, so the error reaches
                // importExecute's catch and the row is marked failed.
                DataRow headOut = FinanceServices.SvrChargeTranBU.appendBU.callLocal(handle, current).getHeadOutElseThrow();
                tbNoMap.put(manageno, headOut);
                return headOut;
            } catch (Exception e) {
                throw e;
            } finally {
                // The lock is released whether or not the append succeeded; the 5-second expiry
                // frees it if this delete never runs.
                redis.del(lockKey);
            }
        }
    }

    /**
     * Sets an imported document to status 1, with isAuto passed to the service, and turns a
     * failure into a WorkingException carrying the service's message.
     */
    private void UpdateStatus(IHandle handle, String tbNo) throws WorkingException {
        ServiceSign svr = FinanceServices.SvrChargeTranBU.update_status.callLocal(handle, DataRow.of("Status_", 1, "TBNo_", tbNo, "isAuto", true));
        if (svr.isFail()) {
            throw new WorkingException(String.format("生效失败，%s", svr.dataOut().message()));
        }
    }
}
