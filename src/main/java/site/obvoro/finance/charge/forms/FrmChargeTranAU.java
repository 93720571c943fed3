/*
 * Runs the web pages for stock-in slips whose lines come from purchase-request lines: a searchable
 * list, a two-step create that picks a supplier first, an edit page, an import picker, and
 * endpoints that save, delete, change status and print. Handlers do not touch the database
 * themselves; each calls FinanceServices (SvrChargeTranAU and SvrChargeTranFC) and turns the
 * result into a page, a JSON reply or a PDF. The edit-side handlers share a per-user MemoryBuffer
 * named "FrmChargeTranAU.modify" that holds the current slip number and a one-shot "msg". So
 * modify must be opened for a slip before impFromFC, copyFCToAU, saveData or deleteBody are
 * called. The list page reads its own buffer, where append leaves its error message.
 */
package site.obvoro.finance.charge.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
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
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.mvc.IMenuBar;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock3201;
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

import site.obvoro.common.admin.options.user.TranAutoSave;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.finance.FinanceServices;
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
import site.obvoro.finance.charge.report.TranAUReport;

/**
 * Web form for stock-in slips, registered under the FrmChargeManage module and guarded by the
 * acc.tran.charge.au permission. It is a prototype-scoped bean, so each request gets its own
 * instance and no state is kept in fields between calls.
 */
@Webform(module = "FrmChargeManage", name = "物品入库单", group = MenuGroupEnum.日常操作)
@Description("通过导入请购单,对请购物品进行再次确认后入库")
@Permission("acc.tran.charge.au")
@Component
@Scope("prototype")
@LastModified(name = "张三", date = "2024-04-16")
public class FrmChargeTranAU extends CustomForm {

    /**
     * Builds the slip list page: a search form with defaults, a service search, and then either
     * mobile blocks or a desktop grid over the rows returned.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage page = new UICustomPage(this);

        UIToolbar sheet = page.getToolBar();
        UISheetHelp sheetHelp = new UISheetHelp(sheet);
        sheetHelp.addLine("物品入库单维护");

        UIFooter footer = page.getFooter();
        // The footer "Add" button starts creation at appendStep1, not at append, so that a
        // supplier is chosen before any slip exists.
        footer.addButton("增加", "FrmChargeTranAU.appendStep1");

        // This buffer is keyed by the simple class name, the same key append uses to leave a
        // failure message before it redirects back here.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmChargeTranAU.class.getSimpleName())) {
            page.addScriptCode(html -> html.println("clearNearHidden();"));

            //初始化值
            DataRow headIn = new DataRow();
            // Default search window runs from the first day of the current month to today. TBNo_
            // defaults to the "AU*" pattern, and an empty PayType_ matches the "all" option of the
            // pay-type block below.
            headIn.setValue("TBDate_From", new FastDate().toMonthBof());
            headIn.setValue("TBDate_To", new FastDate());
            headIn.setValue("TBNo_", "AU*");
            headIn.setValue("PayType_", "");
            headIn.setValue("Status_", "-2");

            VuiForm vlist = new VuiForm(page.getContent());
            vlist.action("FrmChargeTranAU");
            vlist.dataRow(headIn);
            vlist.buffer(buff);

            // On phones the optional search blocks start hidden; on other clients they switch to
            // selectable display and use the "_pc" template.
            int display = ViewDisplay.默认隐藏.ordinal();
            vlist.templateId(this.getClass().getSimpleName() + "_execute_search");

            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                vlist.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            vlist.strict(false);

            SsrFormStyleDefault gridStyle = vlist.defaultStyle();

            // 搜索框
            vlist.addBlock(gridStyle.getSearchTextButton().field("SearchText_").autofocus(true));

            // 入库单号
            vlist.addBlock(gridStyle.getString("入库单号", "TBNo_")).display(display);

            // 日期区间
            vlist.addBlock(gridStyle.getDateRange("入库日期", "TBDate_From", "TBDate_To")
                    .patten("\\d{4}-\\d{2}-\\d{2}").placeholder("yyyy-MM-dd").required(true)).fixed(vlist);

            // 部门查询
            vlist.addBlock(gridStyle.getCodeName("部门查询", "DeptCode_", "showDepartmentDialog")).display(display);

            // 进库人
            vlist.addBlock(gridStyle.getCodeName("进库人", "HCode_", "showWorker")).display(display);

            // 付款类别
            vlist.addBlock(gridStyle.getString("付款类别", "PayType_").toMap("", "全部").toMap("0", "个人").toMap("1", "企业")).display(display);

            // 状态
            vlist.addBlock(StatusField.get("Status_"));

            //设置配置
            vlist.loadConfig(this);

            //设置读取数据源
            vlist.readAll(getRequest(), "submit");

            // SsrForm表单提交查询，返回SvrService服务对象
            ServiceSign svr = FinanceServices.SvrChargeTranAU.search.callLocal(this, vlist.dataRow());
            if (svr.isFail()) {
                page.setMessage(svr.dataOut().message());
                return page;
            }

            // 获取明细数据
            ServiceSign sign = FinanceServices.SvrChargeTranAU.getDetailData.callLocal(this, vlist.dataRow());
            if (sign.isFail()) {
                page.setMessage(sign.dataOut().message());
                return page;
            }

            DataSet dataOut = svr.dataOut();
            // The layout depends on the client: phones get stacked chunk blocks per row, other
            // clients get one grid.
            if (getClient().isPhone()) {
                VuiChunk vui = new VuiChunk(page.getContent());
                vui.dataSet(dataOut);
                SsrBlockStyleDefault blockUi = vui.defaultStyle();
                SsrChunkStyleCommon chunkUi = new SsrChunkStyleCommon();

                VuiBlock2101 b0 = new VuiBlock2101(vui);
                b0.slot0(blockUi.getIt());
                // The slip number links to modify with the tbNo parameter, which is how a slip
                // from the list is opened for editing or viewing.
                b0.slot1(chunkUi.getTBNo(dataOut, "", "TBNo_", "Status_", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmChargeTranAU.modify");
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    return url.getUrl();
                }));

                VuiBlock3201 b1_1 = new VuiBlock3201(vui);
                b1_1.slot0(blockUi.getString2("进库时间", "TBDate_"));
                b1_1.slot1(chunkUi.getCustomString("金额", "TOriAmount_",
                        () -> String.valueOf(dataOut.getDouble("TOriAmount_"))));
                // Supplier short name links to the SupInfo page keyed by the row's SupCode_, not
                // by the name shown.
                b1_1.slot2(blockUi.getString2("供应商简称", "SupName_").url(() -> {
                                    UrlRecord url = new UrlRecord();
                                    url.setSite("SupInfo");
                                    url.putParam("code", dataOut.getString("SupCode_"));
                                    return url.getUrl();
                                }));

                VuiBlock2201 b2 = new VuiBlock2201(vui);
                b2.slot0(blockUi.getString2("部门", "DeptName_"));
                b2.slot1(blockUi.getString2("进库人", "HrName_"));
                b2.ratio(1, 2);

                VuiBlock1101 b3 = new VuiBlock1101(vui);
                b3.slot0(blockUi.getRowString2("备注", "Remark_"));
            } else {
                VuiGrid vlist1 = new VuiGrid(page.getContent());
                vlist1.templateId(this.getClass().getSimpleName() + "execute_grid");
                vlist1.dataSet(dataOut);
                SsrGridStyleDefault gridUi = vlist1.defaultStyle();
                SsrGridStyleCommon common = new SsrGridStyleCommon();

                // 序号
                vlist1.addBlock(gridUi.getIt());

                // 入库单号
                vlist1.addBlock(common.getTBNo(dataOut, "入库单号", "TBNo_", "Status_", 6, () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmChargeTranAU.modify");
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    return url.getUrl();
                }));

                // 入库日期
                vlist1.addBlock(gridUi.getDate("进库时间", "TBDate_"));

                // 供应商简称
                vlist1.addBlock(gridUi.getString("厂家简称", "SupName_", 4).url(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("SupInfo");
                    url.putParam("code", dataOut.getString("SupCode_"));
                    return url.getUrl();
                }));

                //付款类别 0个人 1企业
                vlist1.addBlock(common.getCustomString("付款类别", "PayType_", () -> {
                    return dataOut.getInt("PayType_") == 0 ? "个人" : "企业";
                }, 4));

                // 进库部门
                vlist1.addBlock(gridUi.getString("部门", "DeptName_", 4));

                // 金额汇总
                vlist1.addBlock(gridUi.getDouble("金额", "TOriAmount_"));

                // 进库人员
                vlist1.addBlock(gridUi.getString("进库人", "HrName_", 4));

                // 备注
                vlist1.addBlock(gridUi.getString("备注", "Remark_", 10));

                vlist1.loadConfig(this);
            }

            // Shows a message left in the buffer, for example by a failed append, and then blanks
            // it so it appears only once.
            String msg = page.getValue(buff, "msg");
            if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return page;
    }

    //新增步骤一
    public IPage appendStep1() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "SelectSupInfo")) {
            buff.setValue("selectTarget", "FrmChargeTranAU.append");
            buff.setValue("proirPage", FrmChargeTranAU.class.getSimpleName());
            buff.setValue("selectTitle", "第1步：选择供应商");
        }
        return new RedirectPage(this, "SelectSupInfo");
    }

    //新增步骤二
    public IPage append() {
        String tbNo = "";
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), FrmChargeTranAU.class.getSimpleName())) {
            String supCode = getRequest().getParameter("code");

            // 开始创建入库单
            ServiceSign svr = FinanceServices.SvrChargeTranAU.append.callLocal(this, DataRow.of("SupCode_", supCode));
            // On failure the message goes into the list page's buffer and the user is sent back to
            // the list, where execute shows it once.
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "FrmChargeTranAU");
            }
            // The new slip number comes from the head of the service reply and is passed to modify
            // as tbNo.
            tbNo = svr.dataOut().head().getString("TBNo_");
        }
        return new RedirectPage(this, String.format("FrmChargeTranAU.modify?tbNo=%s", tbNo));
    }

    //修改入库单
    public IPage modify() {
        UICustomPage page = new UICustomPage(this);

        UIHeader header = page.getHeader();
        header.addLeftMenu("FrmChargeTranAU", "物品入库单");

        UIToolbar sheet = page.getToolBar();

        // This buffer is shared with impFromFC, copyFCToAU, saveData and deleteBody, which read
        // "tbNo" from it directly and therefore work on the slip last opened here.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "FrmChargeTranAU.modify")) {

            //获取入库单号
            String tbNo = page.getValue(buff, "tbNo");
            // Without a slip number nothing is downloaded; the page carries only a prompt to
            // re-enter.
            if ("".equals(tbNo)) {
                page.setMessage("单号为空，请重新进入该页面！");
                return page;
            }

            UIFormSearch fmHead = page.createSearch();
            fmHead.setSearchTitle("查询");
            fmHead.setCssClass("modify");
            fmHead.setId("search");
            page.setSearchWaitingId(fmHead.getId());

            //主表数据集
            ServiceSign sign = FinanceServices.SvrChargeTranAU.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (sign.isFail()) {
                page.setMessage(sign.dataOut().message());
                return page;
            }
            DataSet dataOut = sign.dataOut();

            new StringField(fmHead, "单据状态", "Status_").setHidden(true);
            new StringField(fmHead, "单据单号", "TBNo_").setReadonly(true);

            new DateField(fmHead, "单据日期", "TBDate_").setDialog(DialogConfig.showDateDialog())
                    .setPlaceholder("yyyy-MM-dd")
                    .setPattern("\\d{4}-\\d{2}-\\d{2}")
                    .setRequired(true);

            new CodeNameField(fmHead, "入库部门", "DeptCode_").setNameField("DeptName_").setReadonly(true);

            //付款类别 0个人 1企业
            OptionField fdPayType = new OptionField(fmHead, "付款类别", "PayType_");
            fdPayType.put("0", "个人");
            fdPayType.put("1", "企业");

            //供应商
            CodeNameField fdObjCode = new CodeNameField(fmHead, "供应商简称", "SupCode_");
            fdObjCode.setNameField("SupName_");
            // The supplier picker dialog is attached only when the downloaded set is at eof;
            // otherwise the supplier field has no dialog.
            if (dataOut.eof()) {
                fdObjCode.setPlaceholder("请点击获取供应商");
                fdObjCode.setDialog(DialogConfig.showSupDialog());
            }

            //进库人
            new CodeNameField(fmHead, "进库人", "HCode_").setNameField("HrName_")
                    .setDialog("showWorker")
                    .setPlaceholder("请点击选择获取员工");

            new DoubleField(fmHead, "总金额", "TOriAmount_").setReadonly(true);
            new StringField(fmHead, "备注", "Remark_");
            new StringField(fmHead, "对账单号", "BillNo_").setReadonly(true);

            new UserField(fmHead, "更新人员", "UpdateUser_", "UpdateName_").setReadonly(true);
            new UserField(fmHead, "建档人员", "AppUser_", "AppName_").setReadonly(true);

            // Each button's data is the status it requests: Take effect sends 1, Void sends -1 and
            // Revoke sends 0. Save is a plain button that runs saveTran against saveData instead
            // of submitting the form.
            ButtonField bt0 = new ButtonField(fmHead.getButtons(), "保存", "status", "save");
            bt0.setType("button").setOnclick("saveTran('FrmChargeTranAU.saveData',this)");
            ButtonField bt1 = new ButtonField(fmHead.getButtons(), "生效", "status", "1");
            bt1.setOnclick("updateStatus()");
            ButtonField bt2 = new ButtonField(fmHead.getButtons(), "作废", "status", "-1");
            bt2.setType("button").setOnclick("cancelAlter(this)");
            ButtonField bt3 = new ButtonField(fmHead.getButtons(), "撤销", "status", "0");
            bt3.setOnclick("updateStatus()");
            bt3.setCSSClass_phone("revoke");

            // 更新状态
            ButtonField submit = fmHead.readAll();
            // readAll returns the button that submitted the form, or null on a plain visit, so the
            // status update runs only after a button press.
            if (submit != null) {
                // The button data is parsed as the new status; for example Take effect gives 1,
                // and update_status is called with Status_ 1 and the slip number.
                int updateStatus = Integer.valueOf(submit.getData());

                // 更新状态
                DataRow headIn = new DataRow();
                headIn.setValue("Status_", updateStatus);
                headIn.setValue("TBNo_", tbNo);
                ServiceSign svr = FinanceServices.SvrChargeTranAU.update_status.callLocal(this, headIn);
                if (svr.isFail()) {
                    page.setMessage(String.format("单据%s失败，原因：%s",
                            submit.getName(), svr.dataOut().message()));
                } else {
                    page.setMessage(String.format("单据%s成功！", submit.getName()));
                    dataOut.head().setValue("Status_", updateStatus);
                }
            }

            DataRow headIn = new DataRow();
            headIn.setValue("TBNo_", tbNo);

            // 根据状态展示对应的菜单
            ServiceSign sign2 = FinanceServices.SvrChargeTranAU.download.callLocal(this, headIn);
            if (sign2.isFail()) {
                page.setMessage(sign2.dataOut().message());
                return page;
            }

            dataOut = sign2.dataOut();
            fmHead.setRecord(dataOut.head());

            int status = dataOut.head().getInt("Status_");

            page.addScriptFile("js/modifyDocument-7.js");
            page.addScriptFile("js/charge/FrmCharge_modify.js");
            // Passes the current status to the page script, together with the auto-save interval
            // read from the user's TranAutoSave option.
            page.addScriptCode(html -> {
                html.println("page_main(%s);", status);
                html.println("trPosition();");
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
            });

            // Status 0 is the editable state: it keeps Save, Take effect and Void and drops
            // Revoke. Any other status drops those three, and -1 also drops Revoke, so only
            // statuses other than 0 and -1 still offer Revoke.
            if (status == 0) {
                header.setPageTitle("修改物品入库单");
                fmHead.getButtons().remove(bt3);
            } else {
                header.setPageTitle("查看物品入库单");
                fmHead.getButtons().remove(bt0);
                fmHead.getButtons().remove(bt1);
                fmHead.getButtons().remove(bt2);
                if (status == -1) { //已经作废，不显示撤销按钮
                    fmHead.getButtons().remove(bt3);
                }
            }

            UIForm acform = new UIForm(page.getContent());
            acform.setId("deleteBody");
            acform.setAction("FrmChargeTranAU.deleteBody");

            //明细
            DataGrid grid = new DataGrid(acform);
            grid.setDataSet(dataOut);
            grid.setId("grid");
            // A page size of 10000 keeps the slip's detail lines on a single grid page.
            grid.getPages().setPageSize(10000);

            new StringField(grid, "IsSerialNumber_", "IsSerialNumber_");

            // 序号
            StringField it = new StringField(grid, "序", "It_", 2);
            it.setAlign("center").setShortName("");

            //物品
            StringField col1 = new StringField(grid, "名称", "WareName_", 6);
            col1.setShortName("").setReadonly(true);

            //物品规格
            StringField col2 = new StringField(grid, "规格", "WareSpec_", 6);
            // Spec, quantity, warehouse, price and remark are editable only at status 0; name,
            // unit and amount are read-only in every status.
            col2.setReadonly(status != 0);

            //数量
            DoubleField col4 = new DoubleField(grid, "数量", "Num_");
            col4.setReadonly(status != 0);

            //单位
            StringField col3 = new StringField(grid, "单位", "Unit_", 3);
            col3.setAlign("center");
            col3.setReadonly(true);

            //仓别
            StringField col7 = new StringField(grid, "仓别", "CWCode_", 4);
            col7.setOnclick("selectPartCWCode(this)");
            col7.setReadonly(status != 0);

            //单价
            DoubleField col5 = new DoubleField(grid, "单价", "Price_");
            col5.setReadonly(status != 0);
            // Editing the price triggers onGridEdit in the page script; the stored amount is
            // recalculated on save in saveData.
            col5.getEditor().setOnUpdate("onGridEdit()");

            //金额
            DoubleField col6 = new DoubleField(grid, "金额", "OriAmount_");
            col6.setReadonly(true);

            //操作 删除
            OperaField fdDelete = null;
            // The delete column exists only at status 0. Its link passes the line's It_ to
            // deleteAlter, which targets deleteBody.
            if (status == 0) {
                fdDelete = new OperaField(grid);
                fdDelete.setField("fdDelete").setValue("刪除").setShortName("");
                fdDelete.createUrl((record, url) -> url.setSite(String.format(
                        "javascript:deleteAlter('FrmChargeTranAU.deleteBody',%s,'',deleteCall)",
                        record.getInt("It_"))));
            }

            //操作 备注
            OperaField opera2 = new OperaField(grid);
            opera2.setField("opera2");
            opera2.setValue("备注").setName("备注");
            opera2.setShortName("");
            // The remark toggle uses the record number in the row id; for example the third record
            // toggles 'tr3_1'.
            opera2.createUrl((ds, url) -> url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", ds.dataSet().recNo())));

            // The grid's second line holds the remark under a blank first cell.
            AbstractGridLine line = grid.getLine(1);
            new StringField(line, "", "blank");

            //备注
            StringField col12 = new StringField(line, "备注", "Remark_", 2);
            col12.setReadonly(status != 0);

            // The remark cell spans all master fields but one, because the blank cell takes the
            // first column.
            line.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

            // On phones the fields are regrouped into stacked lines, and the delete field is added
            // only at status 0, because fdDelete stays null otherwise.
            if (getClient().isPhone()) {

                if (status == 0) {
                    grid.addLine().addItem(it, col1, fdDelete);
                } else {
                    grid.addLine().addItem(it, col1);
                }
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col12).setTable(true);
            } else {
                //如果备注为空则隐藏备注行
                grid.setBeforeOutput(line1 -> line1.setVisible(!"".equals(line1.dataSet().getString("Remark_"))));
            }

            //底部
            UIFooter footer = page.getFooter();

            //右侧
            UISheetHelp sheetHelp = new UISheetHelp(sheet);
            sheetHelp.addLine("维修物品入库单的內容");

            // Totals are added only when the slip has detail rows. SumRecord adds Num_ and
            // OriAmount_ over every row; for example two rows of 2 and 3 give a quantity total of
            // 5.
            if (dataOut.size() > 0) {
                UISheetLine section = new UISheetLine(sheet);
                section.setCaption("合计");
                SumRecord sr = new SumRecord(dataOut);
                sr.addField("Num_", "OriAmount_");
                sr.run();

                new StrongItem(section).setName("数量汇总").setValue(sr.getDouble("Num_")).setId("totalNum");
                new StrongItem(section).setName("金额汇总").setValue(sr.getDouble("OriAmount_")).setId("totalAmount");
            }

            //如果单据为编辑状态,则展示导入请购单的按钮
            if (status == 0) {
                // Importing request lines is offered only in the editable state, and the slip
                // number travels as the TBNo parameter read by impFromFC.
                footer.addButton("导入请购单", "FrmChargeTranAU.impFromFC?TBNo=" + dataOut.head().getString("TBNo_"));
            }

            // The print link appears only at status 1 and opens printPDF for this slip in a new
            // window.
            if (status == 1) {
                UISheetUrl urlPrint = new UISheetUrl(sheet);
                urlPrint.setCaption("相关操作");
                UrlRecord urlRecord = urlPrint.addUrl();
                urlRecord.setName("打印入库单");
                urlRecord.setSite("FrmChargeTranAU.printPDF");
                urlRecord.putParam("tbNo", tbNo);
                urlRecord.setTarget("_blank");
            }

            //判断，保存，进行回显提示
            String msg = page.getValue(buff, "msg");
            if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }

            ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
            // While the slip is editable it is written to the shopping store with its line count;
            // in any other status its entry is removed.
            if (status == 0) {
                shop.write(TBType.AU, tbNo, dataOut.size());
            } else {
                shop.delete(TBType.AU, tbNo);
            }
        }

        return page;
    }

    //从采购申请单导入新增
    public IPage impFromFC() throws WorkingException {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.addLeftMenu("FrmChargeTranAU", "物品入库单");
        header.addLeftMenu("FrmChargeTranAU.modify", "修改入库单");
        header.setPageTitle("从请购单导入");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "FrmChargeTranAU.modify")) {

            page.addScriptCode(html -> {
                html.println("trCheck();");
                html.println("trPosition();");
            });

            UIFormHorizontal search = page.createSearch(buff);
            search.setSearchTitle("查询");
            search.setAction("FrmChargeTranAU.impFromFC");

            //获取主表数据集
            ServiceSign svrHead = FinanceServices.SvrChargeTranAU.search.callLocal(this, DataRow.of("TBNo_", page.getValue(buff, "TBNo")));
            if (svrHead.isFail()) {
                page.setMessage(svrHead.dataOut().message());
                return page;
            }

            // 将旧入库单中的供应商、付款类别、部门等信息，用于刷选请购单
            if (Utils.isEmpty(svrHead.dataOut().getString("SupName_"))) {
                buff.setValue("msg", "供应商简称不允许为空");
                return new RedirectPage(this, "FrmChargeTranAU.modify");
            }

            DataSet dataHead = svrHead.dataOut();

            AbstractField fdPayType = new StringField(search, "付款类别", "PayType").setReadonly(true);
            fdPayType.setValue(dataHead.getInt("PayType_") == 0 ? "个人" : "企业");

            StringField fdName = new StringField(search, "供应商简称", "SupName_");
            fdName.setReadonly(true);
            fdName.setValue(dataHead.getString("SupName_"));

            StringField fdDeptName = new StringField(search, "入库部门", "DeptName_");
            fdDeptName.setReadonly(true);
            fdDeptName.setValue(dataHead.getString("DeptName_"));

            DateField fdDateFrom = new DateField(search, "请购起始", "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            // Request dates default to the current month's first and last day and the request
            // number to "FC*". These defaults are set before search.readAll, so submitted values
            // replace them.
            search.current().setValue(fdDateFrom.getField(), new Datetime().toMonthBof().toFastDate().toString());

            DateField fdDateTo = new DateField(search, "请购截止", "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new Datetime().toMonthEof().toFastDate().toString());

            //采购申请单号
            StringField fdTBNo_DA = new StringField(search, "请购单号", "TBNo_");
            search.current().setValue(fdTBNo_DA.getField(), "FC*");

            StringField fdSearchText = new StringField(search, "查询条件", "SearchText_");
            fdSearchText.setPlaceholder("物品名称、代码、规格");
            fdSearchText.setAutofocus(true);

            //人员
            new CodeNameField(search, "请购人员", "HCode_").setNameField("HrName_")
                    .setDialog("showWorker")
                    .setPlaceholder("请点击选择获取员工");


            //仓别
            StringField fdCWCode = new StringField(search, "仓别", "CWCode_");
            fdCWCode.setDialog(DialogConfig.showPartStockDialog());
            fdCWCode.setPlaceholder("请点击选择仓别");

            StringField fdMaxRecord = new StringField(search, "载入笔数", "MaxRecord_");
            // At most 500 rows are loaded unless the user changes the row-count field.
            search.current().setValue(fdMaxRecord.getField(), 500);

            new ButtonField(search.getButtons(), "查询", "submit", "search");

            page.add("search", search);

            /// 点击查询后,显示对应的请购单数据
            search.readAll();

            UIFooter footer1 = page.getFooter();
            footer1.setCheckAllTargetId("chkPartCode");
            footer1.getOperation().getCheckAll().setCaption("全选");

            // The add button hands the checked chkPartCode boxes, the FC and AU type names, and
            // modify as the charge URL to shop_addTBNo in the page script.
            footer1.addButton("加入单据明细", String.format(
                    "javascript:shop_addTBNo($(getParams('%s', '%s', 'chkPartCode')).attr('chargeUrl','FrmChargeTranAU.modify')[0])", TBType.FC.name(), TBType.AU.name()));

            UIToolbar sheet = page.getToolBar();
            UISheetHelp sheetHelp = new UISheetHelp(sheet);
            sheetHelp.addLine("从请购单导入");

            // 将旧单头中的信息，防止在新的请购界面上找不到
            DataRow head = new DataRow();
            // The filter row starts from the submitted search values, then forces the slip's pay
            // type and supplier code. TB_ is set to AU, so only lines matching this slip are
            // listed.
            head.copyValues(search.current());
            head.setValue("TB_", TBType.AU.name());
            head.setValue("PayType_", dataHead.getInt("PayType_"));
            head.setValue("SupCode_", dataHead.getString("SupCode_"));

            ServiceSign svr = FinanceServices.SvrChargeTranFC.searchFC.callLocal(this, head);
            if (svr.isFail()) {
                page.setMessage(svr.dataOut().message());
                return page;
            }
            DataSet dataOut = svr.dataOut();

            DataGrid grid = page.createGrid(page.getContent(), dataOut);

            ItField it = new ItField(grid);

            AbstractField select = new CustomField(grid, "选择", 3).setAlign("center").setShortName("");
            select.setValue("selectField");
            select.createText((ds, html) -> {
                // Each checkbox value is "requestNo`line", for example "FC001`2", the format
                // copyFCToAU splits back apart.
                html.print(String.format("<input type='checkbox' name='chkPartCode' value='%s`%s'/>", ds.getString("TBNo_"), ds.getInt("It_")));
            });

            StringField col1 = new StringField(grid, "请购单号", "TBNo_", 6);

            AbstractField col2 = new StringField(grid, "单序", "It_", 3);
            col2.setAlign("center");

            StringField col3 = new StringField(grid, "名称", "Code_", 8);
            // The name column prints the ware name and spec joined by a comma instead of the Code_
            // field it is bound to.
            col3.setShortName("").createText((record1, html) -> {
                html.println(record1.getString("WareName_") + "," + record1.getString("WareSpec_"));
            });

            AbstractField col10 = new DoubleField(grid, "单价", "Price_", 4);

            DoubleField col14 = new DoubleField(grid, "数量", "Num_");
            col14.setReadonly(true);
            StringField col12 = new StringField(grid, "仓别", "CWCode_", 4);
            new StringField(grid, "付款类别", "PayType_").setHidden(true);
            StringField col13 = new StringField(grid, "供应商", "SupName_", 4);

            AbstractGridLine line = grid.getLine(1);
            new StringField(line, "", "blank");
            StringField col11 = new StringField(line, "备注", "Remark_", 12);

            // Here the remark cell spans the full count of master fields.
            line.getCell(1).setColSpan(grid.getMasterLine().getFields().size());

            // 手机端展示信息
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, select, col3);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col10, col14).setTable(true);
                grid.addLine().addItem(col12, col13).setTable(true);
                grid.addLine().addItem(col11);
            } else {
                //如果备注为空则隐藏备注行
                grid.setBeforeOutput(line1 -> line1.setVisible(!"".equals(line1.dataSet().getString("Remark_"))));
            }
        }

        return page;
    }

    /**
     * Adds the posted request lines to the current slip and saves the whole slip through the
     * modify service. It replies with JSON: an empty msg plus the line count and a rebuilt menu on
     * success, or a message on the first failure.
     */
    public IPage copyFCToAU() throws IOException, WorkingException {
        JspPageDialog jspPage = new JspPageDialog(this);

        Map<String, Object> map = new HashMap<>();

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "FrmChargeTranAU.modify")) {

            // The slip number is taken from the buffer written when modify was opened, not from
            // the request.
            String tbNo = buff.getString("tbNo");

            // 获取入库单单据信息
            ServiceSign svr = FinanceServices.SvrChargeTranAU.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                map.put("msg", svr.dataOut().message());
                getResponse().getWriter().print(new Gson().toJson(map));
                return null;
            }

            DataSet ds = svr.dataOut();

            // Each "products" value is a checkbox value from impFromFC in "requestNo`line" form.
            String[] products = getRequest().getParameterValues("products");
            if (products == null) {
                map.put("msg", "提交的数据为空！");
                getResponse().getWriter().print(new Gson().toJson(map));
                return null;
            }

            // 获取选中的物品信息
            for (String item : products) {
                String tbNoFC = item.split("`")[0];
                String tbNoFC_it = item.split("`")[1];

                DataRow head = new DataRow();
                head.setValue("TBNo_", tbNoFC);
                head.setValue("It_", tbNoFC_it);
                head.setValue("Import", true);

                // Import=true with a request number and line makes searchFC return that single
                // request line, whose fields are copied below.
                ServiceSign sign = FinanceServices.SvrChargeTranFC.searchFC.callLocal(this, head);
                if (sign.isFail()) {
                    map.put("msg", sign.dataOut().message());
                    getResponse().getWriter().print(new Gson().toJson(map));
                    return null;
                }

                DataSet data = sign.dataOut();

                String[] sourceFields = {"WareCode_", "WareSpec_", "ClassCode_", "Unit_", "Price_", "Remark_", "CWCode_"};
                String[] targetFields = {"WareCode_", "WareSpec_", "ClassCode_", "Unit_", "Price_", "Remark_", "CWCode_"};
                String wareCode = data.getString("WareCode_");

                // 不允许插入同一物品
                if (ds.locate("WareCode_", wareCode)) {
                    map.put("msg", String.format("物品【 %s,%s】%s 已存在！", data.getString("WareName_"), data.getString("WareSpec_"), wareCode));
                    getResponse().getWriter().print(new Gson().toJson(map));
                    return null;
                }
                // The source and target field lists match name for name, so copyRecord copies
                // these seven fields by position unchanged.
                ds.append();
                ds.copyRecord(data.current(), sourceFields, targetFields);

                ds.setValue("TBNo_", tbNo);
                // The new line takes its record number as It_; for example with three existing
                // lines the appended line gets 4.
                ds.setValue("It_", ds.recNo());
                ds.setValue("Num_", data.getDouble("Num_"));
                ds.setValue("OriAmount_", data.getDouble("OriAmount_"));

                ds.setValue("Final_", false);
                // FCNo_ and FCIt_ keep the link from the stock-in line back to the request line it
                // came from.
                ds.setValue("FCNo_", tbNoFC);
                ds.setValue("FCIt_", tbNoFC_it);
                ds.setValue("SupName_", data.getString("SupName_"));
                ds.head().setValue("HCode_", svr.dataOut().head().getString("HCode_"));
            }

            // 将DataSet 放进新的对象中（两次不一样的,可能ds中含有deleted状态，这样保存时，主表保存不成功）
            DataSet dataIn = new DataSet();
            dataIn.head().copyValues(ds.head());
            // first() moves to the start and fetch() stops after the last, so every live detail
            // row, old or newly imported, ends up in dataIn.
            ds.first();
            while (ds.fetch()) {
                dataIn.append();
                dataIn.copyRecord(ds.current());
            }

            // The modify service receives the head and every row copied into dataIn, so the saved
            // slip holds both the old and the newly imported lines.
            ServiceSign sign = FinanceServices.SvrChargeTranAU.modify.callLocal(this, dataIn);
            if (sign.isFail()) {
                map.put("msg", sign.dataOut().message());
                getResponse().getWriter().print(new Gson().toJson(map));
                return null;
            }

            ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
            // The shopping entry is refreshed with the new line count, as modify does for an
            // editable slip.
            shop.write(TBType.AU, tbNo, ds.size());

            map.put("msg", "");
            map.put("num", ds.size());
            IMenuBar menuBar = Application.getBean(IMenuBar.class);
            map.put("menu", menuBar.buildMenusBar(this));

            // The success message is left in the buffer for modify to show once after the script
            // reloads it.
            buff.setValue("msg", "导入成功");
            getResponse().getWriter().print(new Gson().toJson(map));
        }

        return jspPage;
    }

    /**
     * Streams the slip as a PDF: when getDetailData succeeds, TranAUReport writes the rows with
     * the requested type; otherwise ExportPdf writes the service message into the response.
     */
    public void printPDF() throws IOException, DocumentException {

        String tbNo = getRequest().getParameter("tbNo");
        String type = getRequest().getParameter("type");

        ServiceSign sign = FinanceServices.SvrChargeTranAU.getDetailData.callLocal(this, DataRow.of("TBNo_", tbNo));
        if (!sign.isFail()) {
            TranAUReport export = new TranAUReport(getResponse(), type);
            export.export(sign.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(sign.dataOut().message());
        }

    }

    /**
     * Saves edits posted as JSON in "data" over the stored slip. Only the head values and five
     * line fields are taken from the post, and each line amount is recalculated from quantity and
     * price before the whole slip is sent to the modify service.
     */
    public Object saveData() throws IOException {
        ResultMessage rm = new ResultMessage();
        String val = getRequest().getParameter("data");

        // 将提交的数据转成dataSet数据
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "FrmChargeTranAU.modify")) {
            // As in copyFCToAU, the slip number comes from the shared buffer, so the save applies
            // to the slip last opened in modify.
            String tbNo = buff.getString("tbNo");
            if ("".equals(tbNo)) {
                rm.setMessage("单号不能为空");
                getResponse().getWriter().print(rm);
                return null;
            }

            // 获取主表数据集
            ServiceSign sign = FinanceServices.SvrChargeTranAU.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (sign.isFail()) {
                rm.setMessage(sign.dataOut().message());
                getResponse().getWriter().print(rm);
                return null;
            }
            DataSet dataOut = sign.dataOut();

            // 更新单头
            dataOut.head().copyValues(dataSet.head());

            // 更新单身
            FieldDefs defs = new FieldDefs();
            defs.add("Price_");
            defs.add("WareSpec_");
            defs.add("Remark_");
            defs.add("Num_");
            defs.add("CWCode_");

            dataSet.first();
            while (dataSet.fetch()) {
                // Posted lines are matched by It_. An unknown It_ stops the whole save before
                // modify is called, and stored lines that were not posted stay as they were.
                if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                    rm.setMessage(String.format("找不到序号为 %s 的记录", dataSet.getInt("It_")));
                    getResponse().getWriter().print(rm);
                    return null;
                }
                dataOut.copyRecord(dataSet.current(), defs);
                // 更新金额
                dataOut.setValue("OriAmount_", dataOut.getDouble("Num_") * dataOut.getDouble("Price_"));
            }

            // 将数据合并为一个对象
            DataSet dataIn = new DataSet();
            dataIn.head().copyValues(dataOut.head());
            dataIn.appendDataSet(dataOut);

            ServiceSign svr = FinanceServices.SvrChargeTranAU.modify.callLocal(this, dataIn);
            if (!svr.isFail()) {
                rm.setResult(true);
                rm.setMessage("保存成功！");
                rm.setData("reload");
            } else {
                rm.setMessage(svr.dataOut().message());
            }

            // The reply is JSON: on success the result is true with "reload" as data for the page
            // script, otherwise only the service message.
            return new JsonPage(this).setData(rm);
        }
    }

    /**
     * Deletes the slip lines whose It_ values are posted as "it" and saves the remaining lines
     * through the modify service. The outcome is written straight to the response and the method
     * returns null.
     */
    public IPage deleteBody() throws IOException {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "FrmChargeTranAU.modify")) {
            // The slip number is resolved through the page from the shared
            // "FrmChargeTranAU.modify" buffer.
            String tbNo = jspPage.getValue(buff, "tbNo");

            ResultMessage rm = new ResultMessage();
            // 获取主表数据集
            ServiceSign sign = FinanceServices.SvrChargeTranAU.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (sign.isFail()) {
                rm.setMessage(sign.dataOut().message());
                rm.setResult(true);
                getResponse().getWriter().print(rm);
                return null;
            }
            DataSet dsAU = sign.dataOut();

            String[] its = getRequest().getParameterValues("it");
            // With no "it" values nothing is deleted, but the slip is still saved unchanged.
            if (its != null) {
                for (String it : its) {
                    // Each posted number removes at most the line it locates; numbers with no
                    // matching line are passed over.
                    if (dsAU.locate("It_", it)) {
                        dsAU.delete();
                    }
                }
            }

            // 将数据合并为一个对象
            DataSet dataIn = new DataSet();
            dataIn.head().copyValues(dsAU.head());
            dataIn.appendDataSet(dsAU);

            ServiceSign sign2 = FinanceServices.SvrChargeTranAU.modify.callLocal(this, dataIn);
            if (sign2.isFail()) {
                rm.setMessage(sign2.dataOut().message());
            } else {
                rm.setMessage("删除成功!");
            }

            rm.setResult(true);
            getResponse().getWriter().print(rm);
        }
        return null;
    }

    /**
     * Dispatches the named function, for example "modify" or "saveData", through the base form's
     * default handler.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
