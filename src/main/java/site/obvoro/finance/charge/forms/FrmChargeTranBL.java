/*
 * Web form for item scrap documents (报废单). It lists documents that match search criteria, creates
 * a new document, edits one document's head and lines, imports lines from requisition documents
 * (领用单), prints a PDF and deletes lines. Each action calls a local finance service such as search,
 * append, download, modify or update_status and renders what it returns. State between requests
 * lives in per-user MemoryBuffer entries: the list buffer carries a "msg" across redirects, and
 * the "FrmChargeTranBL.modify" buffer holds "tbNo". saveData and copyBUToBL read "tbNo" only from
 * that buffer, so they act on the document the user last opened in modify.
 */
package site.obvoro.finance.charge.forms;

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
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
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
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.SsrGridStyleDefault;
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

import site.obvoro.common.ObvoroCommon;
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
import site.obvoro.finance.charge.report.TranBLReport;

/**
 * Registers the class as a web form under the charge-management module, guarded by the
 * acc.tran.charge.bl permission. Spring's prototype scope gives each lookup its own instance, so
 * per-request state on the form is not shared between users.
 */
@Webform(module = "FrmChargeManage", name = "物品报废单", group = MenuGroupEnum.日常操作)
@Description("通过生成报废单,减少库存,对物品进行报废处理")
@Permission("acc.tran.charge.bl")
@Component
@Scope("prototype")
@LastModified(name = "李明", date = "2024-04-16")
public class FrmChargeTranBL extends CustomForm {

    /**
     * Builds the list page: a search form with saved conditions, a call to the search service, and
     * either a phone card layout or a PC grid over the results, followed by any message left in
     * the buffer by appendHead.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        // 菜单加载
        UIToolbar right = jspPage.getToolBar();
        UISheetHelp section = new UISheetHelp(right);
        section.addLine("物品报废单维护");

        UIFooter bottom = jspPage.getFooter();
        // 作单选项
        bottom.addButton("增加单据", "FrmChargeTranBL.appendHead");

        // 获取查询条件
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmChargeTranBL")) {
            // Emitted as a client script that runs when the page loads.
            jspPage.addScriptCode(html -> {
                html.println("clearNearHidden();");
            });

            // These defaults cover the first day of the current month through today, the
            // document-number pattern BL* and Status_ -2. The form is bound to the buffer and read
            // from the request below, so request or buffered values can replace them before the
            // service is called.
            DataRow current = new DataRow();
            // 默认显示本月初至今天的数据
            current.setValue("TBDate_From", new FastDate().toMonthBof());
            current.setValue("TBDate_To", new FastDate());
            current.setValue("TBNo_", "BL*");
            current.setValue("Status_", "-2");
            // 条件
            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("FrmChargeTranBL");
            search.dataRow(current);
            search.buffer(buff);
            // 供手机端条件隐藏
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!this.isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            // 查询字段是否检测
            search.strict(false);

            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getSearchTextButton().field("SearchText_").autofocus(true));
            // Uses the display mode chosen above, so this condition is hidden by default on
            // phones.
            search.addBlock(style.getString("报废单号", "TBNo_")).display(display);
            // 日期筛选
            search.addBlock(style.getDateRange("报废时间", "TBDate_From", "TBDate_To").patten("\\d{4}-\\d{2}-\\d{2}")
                            .placeholder("yyyy-MM-dd").required(true))
                    .fixed(search);
            // 部门查询条件
            search.addBlock(style.getCodeName("部门查询", "DeptCode_", new String[]{"showDepartmentDialog"}))
                    .display(display);
            // 报废人或车牌号
            if (ObvoroCommon.isQFDeviceOperator(this)) {
                search.addBlock(style.getCodeName("车牌号", "car_num_", new String[]{"showNumberPlateHrCodeDialog"}))
                        .display(display);
            } else {
                search.addBlock(style.getCodeName("报废人", "HCode_", new String[]{"showWorker"}))
                        .display(display);
            }
            search.addBlock(StatusField.get("Status_"));
            // The saved configuration is loaded before the request is read, so the values
            // submitted in this request are applied on top of it.
            search.loadConfig(this);
            // Copies the submitted values into search.dataRow() when the request carries the
            // "submit" marker. That row is exactly what the search service receives next.
            search.readAll(getRequest(), "submit");


            // 内容
            // 获取服务，并查询内容
            ServiceSign svr = FinanceServices.SvrChargeTranBL.search.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // 手机端显示内容
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                // 获取样式
                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle = new SsrChunkStyleCommon();

                VuiBlock2101 block1 = new VuiBlock2101(chunk);
                block1.slot0(blockStyle.getIt());
                // The URL supplier reads TBNo_ from dataOut's current record when it is called. It
                // relies on the renderer moving dataOut's cursor row by row, so each card links to
                // its own document through the tbNo parameter of modify.
                block1.slot1(chunkStyle.getTBNo(dataOut, "", "TBNo_", "Status_", () -> {
                    UrlRecord url = new UrlRecord();
                    // 点击时跳转的界面
                    url.setSite("FrmChargeTranBL.modify");
                    // 传参
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    return url.getUrl();
                }));

                VuiBlock2101 block4 = new VuiBlock2101(chunk);
                block4.slot0(blockStyle.getRowString2("报废时间", "TBDate_"));
                if (ObvoroCommon.isQFDeviceOperator(this)) {
                    // For operators the card shows TransferCode_ as the plate, while the search
                    // condition above uses car_num_.
                    block4.slot1(blockStyle.getRowString2("车牌号", "TransferCode_"));
                } else {
                    block4.slot1(blockStyle.getRowString2("报废人", "HrName_"));
                }

                VuiBlock2101 block3 = new VuiBlock2101(chunk);
                block3.slot0(blockStyle.getRowString2("部门", "DeptName_"));
                // The amount is rendered with String.valueOf on the double. For example, 12.5
                // shows as "12.5" and 100 shows as "100.0", with no currency formatting.
                block3.slot1(chunkStyle.getCustomRowString("金额", "TOriAmount_", () -> {
                    return String.valueOf(dataOut.getDouble("TOriAmount_"));
                }));

                VuiBlock1101 block5 = new VuiBlock1101(chunk);
                block5.slot0(blockStyle.getRowString2("备注", "Remark_"));
            } else {
                // PC layout: one grid row per document, and the number column links to modify in
                // the same way as on phones.
                VuiGrid grid = new VuiGrid(jspPage.getContent());
                grid.templateId(this.getClass().getSimpleName() + "execute_grid");
                grid.dataSet(dataOut);

                SsrGridStyleDefault gridStyle = grid.defaultStyle();
                SsrGridStyleCommon gridStyleCommon = new SsrGridStyleCommon();

                grid.addBlock(gridStyle.getIt());
                // 单号字段，使用通用单号字段
                grid.addBlock(gridStyleCommon.getTBNo(dataOut, "报废单号", "TBNo_", "Status_", 6, () -> {
                    UrlRecord url = new UrlRecord();
                    // 点击时跳转的界面
                    url.setSite("FrmChargeTranBL.modify");
                    // 传参
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    return url.getUrl();
                }));
                grid.addBlock(gridStyle.getDate("报废时间", "TBDate_"));
                grid.addBlock(gridStyle.getString("部门", "DeptName_", 4));
                if (ObvoroCommon.isQFDeviceOperator(this)) {
                    grid.addBlock(gridStyle.getString("车牌号", "TransferCode_", 4));
                } else {
                    grid.addBlock(gridStyle.getString("报废人", "HrName_", 4));
                }

                // Amount is added as a string column here, unlike the phone card, which formats it
                // through a supplier.
                grid.addBlock(gridStyle.getString("金额", "TOriAmount_", 4));
                grid.addBlock(gridStyle.getString("备注", "Remark_", 10));

                // 是否展示字段
                grid.loadConfig(this);
            }

            // 获取消息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 作单
    public IPage appendHead() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmChargeTranBL")) {
            // 作单
            ServiceSign svr = FinanceServices.SvrChargeTranBL.append.callLocal(this, new DataRow());
            if (svr.isFail()) {
                // 传递消息
                buff.setValue("msg", svr.dataOut().message());
                // 重定向
                return new RedirectPage(this, "FrmChargeTranBL");
            }

            // 获取新建单单号，跳转
            String tbNo = svr.dataOut().head().getString("TBNo_");
            // The new number is passed as the tbNo query parameter, which modify reads through its
            // own buffer.
            return new RedirectPage(this, "FrmChargeTranBL.modify?tbNo=" + tbNo);
        }
    }

    /**
     * Shows one document for editing or viewing. It reads tbNo, builds the head form and buttons,
     * applies a pressed status button through update_status, and downloads the document again. It
     * then shapes buttons, grid columns, the import link, the print link and browse history
     * according to Status_: 0 is editable, -1 is voided and 1 is effective.
     */
    public IPage modify() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        // 菜单加载
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmChargeTranBL", "报废单");
        UIToolbar right = jspPage.getToolBar();

        // Uses the "FrmChargeTranBL.modify" buffer key, which is the key saveData, deleteBody and
        // copyBUToBL open to recover the same tbNo.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmChargeTranBL.modify")) {
            // 判断是否拿到单号
            String tbNo = jspPage.getValue(buff, "tbNo");
            // Without a document number nothing can be downloaded, so the page returns with only
            // the message.
            if ("".equals(tbNo)) {
                jspPage.setMessage("单号为空，请重新进入该页面！");
                return jspPage;
            }

            // 单头
            UIFormSearch search = jspPage.createSearch();
            search.setSearchTitle("查询");
            search.setCssClass("modify");
            search.setId("search");
            jspPage.setSearchWaitingId(search.getId());
            // 单据状态字段（隐藏）
            new StringField(search, "单据状态", "Status_").setHidden(true);
            // 单据单号
            new StringField(search, "单据单号", "TBNo_").setReadonly(true);
            new DateField(search, "单据日期", "TBDate_").setDialog(DialogConfig.showDateDialog())
                    .setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}")
                    .setRequired(true);
            // Operators pick a plate through a dialog and the department is filled read-only.
            // Other users pick an employee, and the department is shown read-only without its own
            // dialog.
            if (ObvoroCommon.isQFDeviceOperator(this)) {
                CodeNameField fdcar = new CodeNameField(search, "车牌号", "car_no_");
                fdcar.setShowStar(true);
                fdcar.setReadonly(true);
                fdcar.setNameField("car_num_");
                fdcar.setPlaceholder("请点击获取车牌号");
                fdcar.setDialog("showNumberPlateHrCodeDialog");
                new CodeNameField(search, "报废部门", "DeptCode_").setNameField("DeptName_")
                        .setDialog("showDepartmentDialog").setReadonly(true);
            } else {
                // 报废人员/部门
                new CodeNameField(search, "报废人员", "HCode_").setNameField("HrName_").setDialog("showWorker")
                        .setPlaceholder("请点击选择获取员工");
                new CodeNameField(search, "报废部门", "DeptCode_").setNameField("DeptName_").setReadonly(true);
            }
            // 总金额
            new DoubleField(search, "总金额", "TOriAmount_").setReadonly(true);
            new StringField(search, "备注", "Remark_");

            // 更新人员
            new UserField(search, "更新人员", "UpdateUser_", "UpdateName_").setReadonly(true);
            // 建档人员
            new UserField(search, "建档人员", "AppUser_", "AppName_").setReadonly(true);

            // 按钮
            ButtonField bt0 = new ButtonField(search.getButtons(), "保存", "status", "save");
            // A plain button, not a submit. The client-side saveTran posts the grid as JSON to
            // saveData, so saving does not go through the status handling below.
            bt0.setType("button").setOnclick("saveTran('FrmChargeTranBL.saveData',this)");

            // The value of each status button is the target Status_ sent to update_status when the
            // form submits: 1 makes the document effective, -1 voids it and 0 revokes it.
            ButtonField bt1 = new ButtonField(search.getButtons(), "生效", "status", "1");
            bt1.setOnclick("updateStatus()");


            ButtonField bt2 = new ButtonField(search.getButtons(), "作废", "status", "-1");
            // Void is also a plain button, so cancelAlter on the client decides whether and how
            // the form is submitted.
            bt2.setType("button").setOnclick("cancelAlter(this)");

            ButtonField bt3 = new ButtonField(search.getButtons(), "撤销", "status", "0");
            bt3.setOnclick("updateStatus()");
            bt3.setCSSClass_phone("revoke");

            // 获取数据
            ServiceSign svr1 = FinanceServices.SvrChargeTranBL.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr1.dataOut();
            // 更新单据状态
            ButtonField submit = search.readAll();
            if (submit != null) {
                int updateStatus = Integer.valueOf(submit.getData());

                DataRow headIn2 = new DataRow();
                headIn2.setValue("Status_", updateStatus);
                headIn2.setValue("TBNo_", tbNo);
                ServiceSign svr2 = FinanceServices.SvrChargeTranBL.update_status.callLocal(this, headIn2);
                if (svr2.isFail()) {
                    // Both outcomes only set a message. The page continues rendering either way,
                    // so a failed change still shows the document.
                    jspPage.setMessage(String.format("单据%s失败，原因：%s", submit.getName(), svr2.dataOut().message()));
                } else {
                    jspPage.setMessage(String.format("单据%s成功！", submit.getName()));
                    // 更新界面信息
                    dataOut.head().setValue("Status_", updateStatus);
                }
            }
            // 重新获取数据
            ServiceSign svr3 = FinanceServices.SvrChargeTranBL.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr3.isFail()) {
                jspPage.setMessage(svr3.dataOut().message());
                return jspPage;
            }
            dataOut = svr3.dataOut();
            // 填入内容
            search.setRecord(dataOut.head());
            // 资料状态码
            int status = dataOut.head().getInt("Status_");

            // 页面用js
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/charge/FrmCharge_modify.js");
            // The client script receives the current status, and initTran receives the user's
            // auto-save interval in seconds from TranAutoSave.
            jspPage.addScriptCode(html -> {
                // 状态码
                html.println("page_main(%s);", status);
                html.println("trPosition();");
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
            });

            // 0编辑  -1作废  1生效
            if (status == 0) {
                // 更改标题
                header.setPageTitle("修改物品报废单");
                // 部分按钮不显示
                search.getButtons().remove(bt3);
            } else {
                header.setPageTitle("查看物品报废单");
                // 按钮不显示
                search.getButtons().remove(bt0);
                search.getButtons().remove(bt1);
                search.getButtons().remove(bt2);
                if (status == -1) {
                    search.getButtons().remove(bt3);
                }
            }

            // 单身
            UIForm acform = new UIForm(jspPage.getContent());
            // 供删除明细的函数使用
            acform.setId("deleteBody");
            acform.setAction("FrmChargeTranBL.deleteBody");
            // 表格
            DataGrid grid = new DataGrid(acform);
            grid.setDataSet(dataOut);
            grid.setId("grid");
            // 最大显示行数
            grid.getPages().setPageSize(10000);

            // 序号
            StringField it = new StringField(grid, "序", "It_", 2);
            it.setAlign("center").setShortName("");

            // 名称
            StringField col1 = new StringField(grid, "名称", "WareName_", 6);
            col1.setShortName("").setReadonly(true);

            // 规格
            StringField col2 = new StringField(grid, "规格", "WareSpec_", 6);
            col2.setReadonly(true);

            // 数量
            DoubleField col4 = new DoubleField(grid, "数量", "Num_");
            // 非编辑状态时不能编辑
            col4.setReadonly(status != 0);

            // 单位
            StringField col3 = new StringField(grid, "单位", "Unit_", 3);
            col3.setAlign("center");
            col3.setReadonly(true);

            // 仓别
            StringField col7 = new StringField(grid, "仓别", "CWCode_", 4);

            // 单价
            DoubleField col5 = new DoubleField(grid, "单价", "Price_");
            col5.setReadonly(true);

            // 金额
            DoubleField col6 = new DoubleField(grid, "金额", "OriAmount_");
            col6.setReadonly(true);

            // 删除字段
            OperaField fdDelete = null;
            // fdDelete stays null unless status is 0. That is why the phone layout below adds it
            // only in the status 0 branch.
            if (status == 0) {
                fdDelete = new OperaField(grid);
                fdDelete.setField("fdDelete").setValue("删除").setShortName("");
                // Each row's delete link passes its It_ to deleteAlter, which posts it to
                // deleteBody as the "it" parameter.
                fdDelete.createUrl((record, url) -> {
                    url.setSite(String.format("javascript:deleteAlter('FrmChargeTranBL.deleteBody',%s,'',deleteCall)",
                            record.getInt("It_")));
                });
            }

            // 备注
            OperaField opera2 = new OperaField(grid);
            opera2.setField("opera2");
            opera2.setValue("备注").setName("备注");
            opera2.setShortName("");
            // The link toggles the row's remark line by element id. For the third record, recNo is
            // 3, so it toggles "tr3_1".
            opera2.createUrl((ds, url) -> {
                // 切换显示备注行
                url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", ds.dataSet().recNo()));
            });

            // 双行显示
            AbstractGridLine line1 = grid.getLine(1);
            new StringField(line1, "", "blank");
            // 备注
            StringField col12 = new StringField(line1, "备注", "Remark_", 2);
            // 非编辑状态时不能编辑
            col12.setReadonly(status != 0);
            // The span is one less than the master line's field count because the blank cell
            // occupies the first column. With 10 master fields, the remark spans 9 cells, giving
            // 10 columns in total.
            line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

            if (this.getClient().isPhone()) {
                // 手机端显示
                if (status == 0) {
                    // The phone layout regroups the same fields into four compact lines per
                    // record: number, name and delete, then spec and unit, quantity and price, and
                    // amount and warehouse.
                    grid.addLine().addItem(it, col1, fdDelete);
                } else {
                    grid.addLine().addItem(it, col1);
                }
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
            } else {
                // 电脑端, 默认不展示备注为空的内容
                grid.setBeforeOutput(line -> {
                    // line.dataSet() is positioned on the record being output, so each record's
                    // remark line is hidden when that record's Remark_ is empty.
                    line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                });
            }

            // 底部按钮
            UIFooter bottom = jspPage.getFooter();

            // 帮助信息
            UISheetHelp section1 = new UISheetHelp(right);
            section1.addLine("维护物品报废单的内容");
            // 合计信息
            if (dataOut.size() > 0) {
                UISheetLine section3 = new UISheetLine(right);
                section3.setCaption("合计");
                SumRecord sum = new SumRecord(dataOut);
                sum.addField(new String[]{"Num_", "OriAmount_"});
                sum.run();

                new StrongItem(section3).setName("数量汇总")
                        .setValue(sum.getDouble("Num_")).setId("totalNum");
                new StrongItem(section3).setName("金额汇总").setValue(sum.getDouble("OriAmount_"))
                        .setId("totalAmount");
            }
            // 作单时可以按照领用单导入
            if (status == 0) {
                // Operators pass the head's plate code and other users pass the employee code.
                // Together with DeptCode_, this becomes the objCode and deptCode parameters that
                // impFromBU reads.
                String objCode;
                if (ObvoroCommon.isQFDeviceOperator(this)) {
                    objCode = dataOut.head().getString("car_num_");
                } else {
                    objCode = dataOut.head().getString("HCode_");
                }
                String cosUrl = UrlRecord.builder("FrmChargeTranBL.impFromBU")
                        .put("deptCode", dataOut.head().getString("DeptCode_"))
                        .put("objCode", objCode).build().getUrl();
                bottom.addButton("导入领用单", cosUrl);
            }
            // 相关操作
            if (status == 1) {
                UISheetUrl section3 = new UISheetUrl(right);
                section3.setCaption("相关操作");
                UrlRecord url = section3.addUrl();
                url.setName("打印报废单");
                url.setSite("FrmChargeTranBL.printPDF");
                url.putParam("tbNo", tbNo);
            }

            // 获取消息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            // 写入浏览历史
            ShoppingImpl shop = (ShoppingImpl) Application.getBean(this, ShoppingImpl.class);
            if (status == 0) {
                shop.write(TBType.BL, tbNo, dataOut.size());
            } else {
                shop.delete(TBType.BL, tbNo);
            }
        }
        return jspPage;
    }

    /**
     * 打印报废单
     */
    public void printPDF() throws IOException, DocumentException {
        // tbNo comes only from the request parameter, not from the buffer.
        String tbNo = this.getRequest().getParameter("tbNo");

        // 通过服务获取数据
        ServiceSign svr = FinanceServices.SvrChargeTranAU.getDetailData.callLocal(this, DataRow.of("TBNo_", tbNo));
        // The detail data comes from SvrChargeTranAU.getDetailData. On success TranBLReport writes
        // the PDF to the response, and on failure ExportPdf writes the service message as the PDF
        // instead. The method returns nothing because the response body is already written.
        if (!svr.isFail()) {
            TranBLReport export = new TranBLReport(this.getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, this.getResponse());
            export.export(svr.dataOut().message());
        }
    }

    /**
     * 领用单导入
     */
    public IPage impFromBU() throws Exception {
        // Import picker. It shows requisition lines found by searchBU for the department and
        // object passed from modify, with a checkbox per line. The footer button hands the checked
        // values, tagged with the BU and BL types and the modify URL, to the client-side
        // shop_addTBNo.
        UICustomPage jspPage = new UICustomPage(this);

        // 菜单
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmChargeTranBL", "报废单");
        header.addLeftMenu("FrmChargeTranBL.modify", "修改报废单");
        header.setPageTitle("从领用单导入");

        // 底部按钮
        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("chkPartCode");
        footer.getOperation().getCheckAll().setCaption("全选");
        footer.addButton("加入单据明细",
                String.format("javascript:shop_addTBNo($(getParams('%s', '%s', 'chkPartCode')).attr('chargeUrl','FrmChargeTranBL.modify')[0])",
                        TBType.BU.name(), TBType.BL.name()));

        // 菜单栏
        UIToolbar right = jspPage.getToolBar();

        UISheetHelp section = new UISheetHelp(right);
        section.addLine("从领用单导入");

        // This page keeps its own buffer key, so deptCode and objCode read through getValue below
        // persist for later searches on this page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmChargeTranBL.impFromBU")) {

            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
                html.println("trPosition();");
            });

            // 查询条件
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setSearchTitle("查询");
            search.setAction("FrmChargeTranBL.impFromBU");
            // 部门
            String deptCode = jspPage.getValue(buff, "deptCode");
            BatchCache<DeptEntity> deptList = EntityQuery.findBatch(this, DeptEntity.class);

            String deplName = deptList.getOrDefault(DeptEntity::getName_, deptCode);
            // 员工
            String objCode = jspPage.getValue(buff, "objCode");
            String hrName = "";
            // An employee name is looked up only for non-operators. Operators see the raw objCode,
            // which holds the plate, in the read-only field below.
            if (!ObvoroCommon.isQFDeviceOperator(this)) {
                BatchCache<PhrEntity> hrList = EntityQuery.findBatch(this, PhrEntity.class);
                hrName = hrList.getOrDefault(PhrEntity::getName_, objCode);
            }

            AbstractField fdSupName = new StringField(search, "部门", "DeptName").setReadonly(true);
            // The resolved department name is put both into the form row and into the buffer, so
            // it stays filled when the form is resubmitted.
            search.current().setValue(fdSupName.getField(), deplName);
            buff.setValue(fdSupName.getField(), deplName);

            // 日期str
            DateField fdDateFrom = new DateField(search, "领用起始", "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);

            // 默认本月第一天
            search.current().setValue(fdDateFrom.getField(), new Datetime().toMonthBof().toFastDate().toString());

            DateField fdDateTo = new DateField(search, "领用截止", "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new Datetime().toMonthEof().toFastDate().toString());

            // 领用单号
            StringField fdTBNo_DA = new StringField(search, "领用单号", "TBNo_");
            // The default number pattern BU* and the row limit of 500 are sent to searchBU as part
            // of the copied search row.
            search.current().setValue(fdTBNo_DA.getField(), "BU*");

            // 查询条件
            StringField fdSearchText = new StringField(search, "查询条件", "SearchText_");
            fdSearchText.setAutofocus(true);
            // 员工
            if (ObvoroCommon.isQFDeviceOperator(this)) {
                AbstractField hCodeName = new StringField(search, "车牌号", "HCodeName_").setReadonly(true);
                hCodeName.setValue(objCode);
            } else {
                AbstractField hCodeName = new StringField(search, "领用人员", "HCodeName_").setReadonly(true);
                hCodeName.setValue(hrName);
            }

            StringField fdMaxRecord = new StringField(search, "显示单数", "MaxRecord_");
            search.current().setValue(fdMaxRecord.getField(), 500);

            // 工具栏
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            jspPage.add("search", search);
            search.readAll();

            // The service input is the search row plus TB_ set to BL and ObjCode_. The object code
            // is taken from the buffered parameter, not from a form field.
            DataRow head = new DataRow();
            head.copyValues(search.current());
            head.setValue("TB_", TBType.BL.name());
            head.setValue("ObjCode_", objCode);

            ServiceSign svr = FinanceServices.SvrChargeTranBU.searchBU.callLocal(this, head);
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // 单身
            // 创建表格
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            // 添加编辑序行列
            ItField it = new ItField(grid);
            // 添加可以勾选字段
            AbstractField select = new CustomField(grid, "选择", 3).setAlign("center").setShortName("");
            select.setValue("selectField");
            select.createText((ds, html) -> {
                html.print("<input type=\"checkbox\" name=\"chkPartCode\" value=\"%s`%s\"/>",
                        ds.getString("TBNo_"), ds.getInt("It_"));
            });

            // 领用单号
            StringField col1 = new StringField(grid, "领用单号", "TBNo_", 6);

            // 单序
            AbstractField col2 = new StringField(grid, "单序", "It_", 3);
            col2.setAlign("center");

            // 物品名称
            StringField col3 = new StringField(grid, "物品名称", "Code_", 8);
            // The column is bound to Code_ but displays "WareName_,WareSpec_" instead of the code.
            col3.setShortName("").createText((record, html) -> {
                html.println(record.getString("WareName_") + "," + record.getString("WareSpec_"));
            });

            // 领用数量
            AbstractField col6 = new DoubleField(grid, "领用数量", "Num_");

            // 单价
            AbstractField col10 = new DoubleField(grid, "单价", "Price_");

            // 金额
            AbstractField col11 = new DoubleField(grid, "金额", "OriAmount_");

            // 仓别
            StringField col12 = new StringField(grid, "仓别", "CWCode_", 4);

            // 双行显示
            AbstractGridLine line1 = grid.getLine(1);
            new StringField(line1, "", "blank");
            // 备注
            new StringField(line1, "备注", "Remark_", 12);
            // Here the remark cell spans the master line's full field count, without subtracting
            // the blank cell as modify does.
            line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size());

            // The phone layout groups the checkbox with the sequence and item name so it stays on
            // the first line of each record.
            if (this.getClient().isPhone()) {
                // 添加表格线条
                AbstractGridLine line = grid.addLine();
                line.addItem(it, select, col3);

                line = grid.addLine();
                line.addItem(col1, col2).setTable(true);

                line = grid.addLine();
                line.addItem(col6, col12).setTable(true);

                line = grid.addLine();
                line.addItem(col10, col11).setTable(true);
            } else
                // 电脑端, 默认不展示备注为空的内容
                grid.setBeforeOutput(line -> {
                    line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                });

        }
        return jspPage;
    }

    /**
     * 从领用单带入物品编码
     */
    public IPage copyBUToBL() throws IOException {
        JspPageDialog jspPage = new JspPageDialog(this);
        Map<String, Object> map = new HashMap<>();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmChargeTranBL.modify")) {
            // 获取当前单号
            String tbNo = buff.getString("tbNo");
            // 获取服务
            ServiceSign svr1 = FinanceServices.SvrChargeTranBL.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                map.put("msg", svr1.dataOut().message());
                getResponse().getWriter().print(new Gson().toJson(map));
                return null;
            }
            // 单据内容
            DataSet ds = svr1.dataOut();
            // 导入物品的单号+项次
            String[] products = this.getRequest().getParameterValues("products");
            // "products" holds the checkbox values from impFromBU. If none were posted, the
            // response carries only the message.
            if (products == null) {
                map.put("msg", "提交的数据为空！");
                getResponse().getWriter().print(new Gson().toJson(map));
                return null;
            } else {
                // 循环添加
                for (String item : products) {
                    // 领用单号
                    String tbNoBU = item.split("`")[0];
                    String tbNoBU_it = item.split("`")[1];
                    // 获取服务，以领用单号和项次作为查询条件
                    DataRow head = new DataRow();
                    head.setValue("TBNo_", tbNoBU);
                    head.setValue("It_", tbNoBU_it);
                    // Fetches exactly one requisition line by TBNo_ and It_. The fields read below
                    // come from its current record.
                    ServiceSign svr = FinanceServices.SvrChargeTranBU.searchBU.callLocal(this, head);
                    if (svr.isFail()) {
                        map.put("msg", svr.dataOut().message());
                        getResponse().getWriter().print(new Gson().toJson(map));
                        return null;
                    }
                    // 领用单明细
                    DataSet data = svr.dataOut();
                    // 需要复制的字段
                    String[] sourceFields = {"WareCode_", "WareSpec_",
                            "ClassCode_", "Unit_", "Price_", "Remark_", "Num_", "OriAmount_", "CWCode_"};
                    // Source and target field lists are identical, so the nine fields are copied
                    // by name unchanged.
                    String[] targetFields = {"WareCode_", "WareSpec_",
                            "ClassCode_", "Unit_", "Price_", "Remark_", "Num_", "OriAmount_", "CWCode_"};
                    // 判断是否已在单据中存在
                    String wareCode = data.getString("WareCode_");
                    // The check runs against ds, which already includes lines appended earlier in
                    // this loop. A second selection of the same WareCode_ in one request is
                    // therefore rejected too.
                    if (ds.locate("WareCode_", wareCode)) {
                        map.put("msg", String.format("物品【 %s,%s】%s 已存在！",
                                data.getString("WareName_"), data.getString("WareSpec_"), wareCode));
                        getResponse().getWriter().print(new Gson().toJson(map));
                        return null;
                    }
                    ds.append();
                    ds.copyRecord(data.current(), sourceFields, targetFields);
                    ds.setValue("TBNo_", tbNo);
                    // The new line number is its record position. A document with 4 lines gives
                    // the appended line It_ 5.
                    ds.setValue("It_", ds.recNo());
                    ds.setValue("Final_", false);
                    // 领用单号
                    ds.setValue("BUNo_", tbNoBU);
                    // 领用单项次
                    ds.setValue("BUIt_", tbNoBU_it);
                }
            }
            // 整理入参
            DataSet dataIn = new DataSet();
            // The service input is rebuilt as the current head plus every line of ds, old and new.
            dataIn.head().copyValues(ds.head());
            while (ds.fetch())
                dataIn.append()
                        .copyRecord(ds.current());

            // 提交给后台服务
            ServiceSign svr = FinanceServices.SvrChargeTranBL.modify.callLocal(this, dataIn);
            if (svr.isFail()) {
                map.put("msg", svr.dataOut().message());
                getResponse().getWriter().print(new Gson().toJson(map));
                return null;
            }

            // An empty "msg" signals success to the client. The buffered "转入成功" is shown once when
            // modify next renders.
            map.put("msg", "");
            map.put("num", ds.size());
            buff.setValue("msg", "转入成功");
            // 浏览历史记录
            ShoppingImpl shop = (ShoppingImpl) Application.getBean(this, ShoppingImpl.class);
            shop.write(TBType.BL, tbNo, ds.size());
            getResponse().getWriter().print(new Gson().toJson(map));
        }
        return jspPage;
    }

    // 物品报废单数据保存
    public Object saveData() throws IOException {
        ResultMessage rm = new ResultMessage();

        // 传过来的json数据
        String val = this.getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmChargeTranBL.modify")) {
            // 获取当前单号
            String tbNo = buff.getString("tbNo");
            // An empty buffered number means modify was not opened for a document, so nothing is
            // downloaded or saved.
            if ("".equals(tbNo)) {
                rm.setMessage("单号不能为空");
                getResponse().getWriter().print(rm);
                return null;
            }

            // 获取服务
            ServiceSign svr1 = FinanceServices.SvrChargeTranBL.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                rm.setMessage(svr1.dataOut().message());
                getResponse().getWriter().print(rm);
                return null;
            }
            DataSet dataOut = svr1.dataOut();

            // 用提交数据的单头覆盖后台数据的单头
            dataOut.head().copyValues(dataSet.head());

            // 备注字段
            FieldDefs defs = new FieldDefs();
            // Remark_ and Num_ are copied from the submitted lines, so quantity edits made in the
            // grid are taken from this path, and the amount below uses the submitted Num_.
            defs.add("Remark_");
            defs.add("Num_");
            dataSet.first();
            while (dataSet.fetch()) {
                // A submitted It_ that does not match a stored line aborts the save with a
                // message, and nothing is sent to the service.
                if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                    rm.setMessage(String.format("找不到序号为 %s 的记录", dataSet.getInt("It_")));
                    getResponse().getWriter().print(rm);
                    return null;
                }
                dataOut.copyRecord(dataSet.current(), defs);
                // 计算金额
                dataOut.setValue("OriAmount_", dataOut.getDouble("Num_") * dataOut.getDouble("Price_"));
            }

            // 整理入参
            DataSet dataIn = new DataSet();
            dataIn.head().copyValues(dataOut.head());
            // 提交内容给后台服务
            dataIn.appendDataSet(dataOut);

            // 通过服务保存数据
            ServiceSign svr = FinanceServices.SvrChargeTranBL.modify.callLocal(this, dataIn);
            if (!svr.isFail()) {
                rm.setResult(true);
                rm.setMessage("保存成功！");
                // "reload" in the result data, together with result true, tells the client to
                // reload after a successful save.
                rm.setData("reload");
            } else {
                rm.setMessage(svr.dataOut().message());
            }
            // Service success and failure both return the message as a JSON page. The earlier
            // error branches instead write the message to the writer and return null.
            return new JsonPage(this).setData(rm);
        }
    }

    // 物品报废单删除
    public IPage deleteBody() throws IOException {
        JspPageDialog jspPage = new JspPageDialog(this);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmChargeTranBL.modify")) {
            // 获取当前单号
            String tbNo = jspPage.getValue(buff, "tbNo");

            ResultMessage rm = new ResultMessage();
            // 获取服务
            ServiceSign svr1 = FinanceServices.SvrChargeTranBL.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                rm.setMessage(svr1.dataOut().message());
                // Result is set to true even on failure, here and after the save, so the client
                // relies on the message text to tell outcomes apart.
                rm.setResult(true);
                getResponse().getWriter().print(rm);
                return null;
            }
            // 单据内容
            DataSet ds = svr1.dataOut();

            // 根据单号和序号删除（可能选择多个）
            String[] its = this.getRequest().getParameterValues("it");
            // Numbers that match no line are skipped silently. With no "it" parameters at all, the
            // unchanged document is still sent to modify.
            if (its != null)
                for (String it : its) {
                    if (ds.locate("It_", it))
                        ds.delete();
                }

            // 整理入参
            DataSet dataIn = new DataSet();
            dataIn.head().copyValues(ds.head());
            // The saved document is the downloaded head plus the remaining lines. Deleted records
            // are no longer in ds when it is copied.
            dataIn.appendDataSet(ds);
            // 提交给后台服务
            ServiceSign svr = FinanceServices.SvrChargeTranBL.modify.callLocal(this, dataIn);
            if (svr.isFail()) {
                rm.setMessage(svr.dataOut().message());
            } else {
                rm.setMessage("删除成功！");
            }
            rm.setResult(true);
            getResponse().getWriter().print(rm);
        }
        return null;
    }

    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
