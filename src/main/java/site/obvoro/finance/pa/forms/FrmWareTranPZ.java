/*
 * Serves the asset change document (资产变动单) pages: a searchable list, creating a new header,
 * editing one document, picking assets to add, and JSON endpoints that delete or save lines.
 * execute lists documents through SvrWareTranPZ.search. appendHead creates a header and redirects
 * to modify with the new number. modify shows the header, status buttons and line grid for the
 * tbNo it reads from the per-user buffer named "FrmWareTranPZ.modify". appendBody, deleteBody and
 * saveData read tbNo from that same buffer, so modify must have been opened for a document before
 * they can work. Each of them downloads the whole document, changes it in memory and writes it
 * back through SvrWareTranPZ.modify, and messages cross redirects through a "msg" buffer key.
 */
package site.obvoro.finance.pa.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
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
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.VuiGrid;
import cn.cerc.ui.vcl.UIForm;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.user.TranAutoSave;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.WarePzhEntity;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.finance.pa.core.AssetStatus;
import site.obvoro.common.mall.ShoppingImpl;
import site.obvoro.common.style.SsrGridStyleCommon;
import site.obvoro.common.trade.purchase.ShopRecord;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.trade.purchase.ShoppingHandle;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.StatusField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;

/**
 * The form is registered in module pa and guarded by permission ware.tran.bf. Prototype scope
 * gives each request its own instance. Implementing ShoppingForm is what routes assets picked on
 * selectProduct into appendBody.
 */
@Webform(module = "pa", name = "资产变动单登记", group = MenuGroupEnum.日常操作)
@Description("选择资产资料添加资产变动单登记")
@Permission("ware.tran.bf")
@Component
@Scope("prototype")
@LastModified(main = "张三", name = "王五",date = "2024-04-08")
public class FrmWareTranPZ extends CustomForm implements ShoppingForm {

    /**
     * Builds the list page in five steps: help text, the optional add button, a buffered search
     * form, the SvrWareTranPZ.search call, and then either phone chunks or a PC grid over the
     * results.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("资产变动单登记");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        // This red warning is also repeated on the modify page, so both copies must be changed
        // together.
        section1.addLine("<span style=\"color: red;\">如科目挂了部门为辅助核算，需要同时变动科目信息，否则会引起资产与总账期末对账不平。</span>");
        
        // The "增加单据" button posts to appendHead, and it is shown only when the user's passport for
        // ware.tran.bf allows appending.
        var ps = new PassportRecord(this, "ware.tran.bf");
        if (ps.isAppend()) {
            UIFooter footer = jspPage.getFooter();
            footer.addButton("增加单据", "FrmWareTranPZ.appendHead");
        }

        // The buffer is keyed by user code and "FrmWareTranPZ". It keeps the search conditions
        // between visits and carries the "msg" that appendHead leaves on failure.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWareTranPZ")) {
            jspPage.addScriptCode(html -> {
                html.println("clearNearHidden();");
            });

            // These defaults (both dates today, status_ "-2") are only starting values. readAll
            // below replaces them with buffered or submitted ones, so dataRow must be set before
            // readAll.
            DataRow headIn = new DataRow();
            headIn.setValue("tb_date_from", new FastDate());
            headIn.setValue("tb_date_to", new FastDate());
            headIn.setValue("status_", "-2");
            var form = new VuiForm(jspPage.getContent());
            form.action("FrmWareTranPZ");
            form.buffer(buff);
            form.dataRow(headIn);
            form.strict(false);
            // On phones the secondary fields start hidden. On PC they become user-selectable, and
            // a separate template id lets the two layouts keep their own saved configuration.
            int display = ViewDisplay.默认隐藏.ordinal();
            form.templateId(getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                form.templateId(getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault style = form.defaultStyle();
            form.addBlock(style.getSearchTextButton().field("search_text_"));
            form.addBlock(style.getString("变动单号", "tb_no_")).display(display);
            form.addBlock(style.getDate("起始日期", "tb_date_from")
                    .placeholder("yyyy-MM-dd")
                    .pattern("\\d{4}-\\d{2}-\\d{2}")
                    .required(true)).fixed(form);
            form.addBlock(style.getDate("截止日期", "tb_date_to")
                    .placeholder("yyyy-MM-dd")
                    .pattern("\\d{4}-\\d{2}-\\d{2}")
                    .required(true)).fixed(form);
            form.addBlock(style.getCodeName("部门查询", "dept_code_", "showDepartmentDialog")).display(display);
            // The change-method filter lists the enum values, and the _addAll option adds an entry
            // that matches every method.
            form.addBlock(style.getNumber("变更方式", "change_method_").toList(WarePzhEntity.ChangeMethodEnum.values())).option("_addAll", "true").display(display);
            form.addBlock(StatusField.get("status_"));
            form.addBlock(style.getCodeName("经手人", "h_code_", DialogConfig.showstaffSupDialog())).display(display);
            form.loadConfig(this);
            // After readAll, form.dataRow() holds the merged request and buffer values, and that
            // whole row is passed to the search service as its filter.
            form.readAll(getRequest(), "submit");

            // If the search fails, its message is shown and the page is returned without any list.
            ServiceSign svr = FinanceServices.SvrWareTranPZ.search.callLocal(this, form.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            // form2 wraps the results. Its action is appendHead, and it carries an empty
            // changeMethod hidden field for the page script to fill.
            UIForm acForm = new UIForm(jspPage.getContent());
            acForm.setId("form2");
            acForm.setAction("FrmWareTranPZ.appendHead");
            acForm.addHidden("changeMethod", "");
            // Maps each change method's ordinal, as text, to its name, for example "0" to the
            // first constant's name. The PC grid uses it to show a name instead of the stored
            // number. LinkedHashMap keeps the enum order.
            Map<String, String> methodMap = new LinkedHashMap<>();
            WarePzhEntity.ChangeMethodEnum[] cmes = WarePzhEntity.ChangeMethodEnum.values();
            for (Enum<WarePzhEntity.ChangeMethodEnum> item : cmes) {
                methodMap.put("" + item.ordinal(), item.name());
            }

            // The phone branch lays each record out as stacked blocks: line number and bill
            // number, then date, handler and department, then method and amount, then remark.
            if (getClient().isPhone()) {
                var chunk = new VuiChunk(acForm);
                chunk.dataSet(dataOut);
                chunk.strict(false);
                var blockStyle =  chunk.defaultStyle();
                var chunkStyle = new SsrChunkStyleCommon();
                var block11 = new VuiBlock2101(chunk);
                block11.slot0(blockStyle.getIt());
                // The URL supplier runs while rendering. It reads tb_no_ from whichever record
                // dataOut is on at that moment, so each row links to modify with its own number.
                block11.slot1(chunkStyle.getTBNo(dataOut, "", "tb_no_", "status_", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmWareTranPZ.modify");
                    url.putParam("tbNo", dataOut.getString("tb_no_"));
                    return url.getUrl();
                }));
                var block21 = new VuiBlock3201(chunk);
                block21.slot0(blockStyle.getString2("单据日期","tb_date_"));
                block21.slot1(blockStyle.getString2("经手人","user_name_"));
                block21.slot2(blockStyle.getString2("部门","dept_name_"));
                
                var block31 = new VuiBlock2201(chunk);
                block31.slot0(blockStyle.getNumber("变动方式","change_method_").toList(WarePzhEntity.ChangeMethodEnum.values()));
                block31.slot1(blockStyle.getString2("变动的值","t_ori_amount_"));
                // Gives the amount slot twice the width of the method slot.
                block31.ratio(1, 2);

                var block41 = new VuiBlock1101(chunk);
                block41.slot0(blockStyle.getRowString2("备注", "remark_"));
            } else {
                var grid = new VuiGrid(acForm);
                grid.templateId(getClass().getSimpleName() + "execute_grid");
                grid.dataSet(dataOut);
                var gridStyle = grid.defaultStyle();
                var commonGridStyle = new SsrGridStyleCommon();
                grid.addBlock(gridStyle.getIt());
                // The bill number column opens modify for the row's tb_no_, built the same way as
                // the phone link above.
                grid.addBlock(commonGridStyle.getTBNo(dataOut,
                        "单据编号", "tb_no_", "status_", 6, () -> {
                            UrlRecord url = new UrlRecord();
                            url.setSite("FrmWareTranPZ.modify");
                            url.putParam("tbNo", dataOut.getString("tb_no_"));
                            return url.getUrl();
                        }));
                grid.addBlock(gridStyle.getDate("单据日期", "tb_date_"));
                grid.addBlock(gridStyle.getString("部门", "dept_name_", 4));
                grid.addBlock(gridStyle.getString("经手人", "user_name_", 4));
                // change_method_ is stored as an ordinal, so toMap(methodMap) is needed to print
                // the method name.
                grid.addBlock(gridStyle.getString("变动方式", "change_method_", 4).toMap(methodMap));
                grid.addBlock(gridStyle.getDouble("变动的值", "t_ori_amount_"));
                grid.addBlock(gridStyle.getString("备注", "remark_", 10));
                grid.loadConfig(this);
            }
            
            // A message left in the buffer, for example by a failed appendHead, is shown once and
            // then cleared so it does not appear again on the next visit.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Creates an empty header through the appendHead service, which takes no input. On failure the
     * message goes to the list page's buffer and the user is redirected to the list, where execute
     * shows it. On success the user lands on modify for the new number.
     */
    public IPage appendHead() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWareTranPZ")) {
            ServiceSign svr = FinanceServices.SvrWareTranPZ.appendHead.callLocal(this);
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "FrmWareTranPZ");
            }
            // The new document number is read from tb_no_ of the service output.
            String seqNo = svr.dataOut().getString("tb_no_");
            return new RedirectPage(this, String.format("FrmWareTranPZ.modify?tbNo=%s", seqNo));
        }
    }

    /**
     * Receives the assets chosen on selectProduct and adds one line per asset to the current
     * document. Results are reported only through sh, by messages, setResult and setNum. An empty
     * list returns quietly and leaves the result unset.
     */
    @Override
    public void appendBody(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items) throws IOException {
        if (items.size() == 0)
            return;

        // This uses the buffer of the modify page, which is where the document number being edited
        // lives.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWareTranPZ.modify")) {
            String seqNo = jspPage.getValue(buff, "tbNo");
            if (Utils.isEmpty(seqNo)) {
                sh.addMessage("缓存出错，找不到您的资产变动单单号！");
                return;
            }

            // The full document (head and lines) is loaded so that new lines are appended to it
            // and the complete set is written back in a single modify call.
            ServiceSign svrDownload = FinanceServices.SvrWareTranPZ.download.callLocal(this, DataRow.of("tb_no_", seqNo));
            if (svrDownload.isFail()) {
                sh.addMessage(svrDownload.message());
                return;
            }
            DataSet dataPZ = svrDownload.dataOut();

            // The change method in the header decides which asset field is copied into each new
            // line.
            var changeMethod = dataPZ.head().getEnum("change_method_", WarePzhEntity.ChangeMethodEnum.class);
            if (Utils.isEmpty(changeMethod.name())) {
                sh.addMessage("资产变动方式不允许为空！");
                return;
            }

            // Any failed check below returns before the modify call. A batch with one bad asset
            // therefore saves none of its assets.
            for (ShopRecord item : items) {
                String assetNo = item.getPartCode();
                // 查出资产基本信息
                ServiceSign svr = FinanceServices.SvrWareInfo.search.callLocal(this,
                        DataRow.of("AssetNo_", assetNo));
                if (svr.isFail()) {
                    sh.addMessage(svr.message());
                    return;
                }
                DataSet data = svr.dataOut();
                // A search by one asset number that returns several rows is rejected as duplicated
                // asset numbers.
                if (data.size() > 1) {
                    sh.addMessage("查询条件错误，出现重复的固定资产编号");
                    return;
                }
                // 资产是否已在单据中
                if (dataPZ.locate("asset_no_", assetNo)) {
                    sh.addMessage(String.format("资产 [%s,%s] %s 已存在！", data.getString("WareName_"), data.getString("WareSpec_"), assetNo));
                    return;
                }

                // 资产不在单据中，添加到数据集中
                dataPZ.append();
                // it_ is set from the record's position given by recNo(), so line numbers follow
                // the order of appending.
                dataPZ.setValue("it_", dataPZ.recNo());
                dataPZ.setValue("tb_no_", seqNo);
                dataPZ.setValue("class_code_",  data.getString("ClassCode_"));
                dataPZ.setValue("ware_code_", data.getString("WareCode_"));
                dataPZ.setValue("ware_spec_", data.getString("WareSpec_"));
                dataPZ.setValue("unit_", data.getString("Unit_"));
                dataPZ.setValue("asset_no_", assetNo);

                // For most methods the before and after values start equal, and the user edits
                // after_value_ on modify. Use status is the exception: its after value is preset
                // to the opposite state.
                switch (changeMethod) {
                    case 原值增加:
                    case 原值减少:
                        double value = data.getDouble("OriginalValue_");
                        dataPZ.setValue("before_value_", value);
                        dataPZ.setValue("after_value_", value);
                        break;
                    case 使用状况调整:
                        int useStatus = data.getInt("UseStatus_");
                        dataPZ.setValue("before_value_",useStatus);
                        // If the asset's UseStatus_ equals the ordinal of 停用中, after_value_
                        // becomes 0. Any other status gives the ordinal of 停用中.
                        dataPZ.setValue("after_value_", useStatus == AssetStatus.停用中.ordinal() ? 0 : AssetStatus.停用中.ordinal());
                        break;
                    case 折旧月份调整:
                        BigDecimal value2 = data.getBigDecimal("TotalDeprecationMonth_");
                        dataPZ.setValue("before_value_", value2);
                        dataPZ.setValue("after_value_", value2);
                        break;
                    case 净残值调整:
                        BigDecimal value3 = data.getBigDecimal("NetSalvage_");
                        dataPZ.setValue("before_value_", value3);
                        dataPZ.setValue("after_value_", value3);
                        break;
                    // Department changes use their own beforeDeptCode and afterDeptCode fields
                    // instead of before_value_ and after_value_. The modify grid's department
                    // picker and saveData both rely on this.
                    case 部门调整:
                        String deptCode = data.getString("DeptCode_");
                        dataPZ.setValue("beforeDeptCode", deptCode);
                        dataPZ.setValue("afterDeptCode", deptCode);
                        break;
                    // Any method not handled above stops the whole batch with an error message.
                    default:
                        sh.addMessage(String.format("变动方式： %s 有误！", changeMethod));
                        return;
                }
                
                // Each new line starts with an empty remark, and final_ is set to false.
                dataPZ.setValue("remark_", "");
                dataPZ.setValue("final_", false);
            }

            // The whole document, old lines plus new ones, is saved. If this fails, nothing from
            // the batch is kept.
            ServiceSign svrModify = FinanceServices.SvrWareTranPZ.modify.callLocal(this, dataPZ);
            if (svrModify.isFail()) {
                sh.addMessage(svrModify.message());
                return;
            }

            sh.addMessage(String.format("已添加商品至单据 %s", seqNo));
            sh.setResult(true);
            // The count reported, and the one written to the cart, is the total number of lines in
            // the document, not the number just added.
            sh.setNum(dataPZ.size());
            ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
            shop.write(TBType.PZ, seqNo, dataPZ.size());
        } catch (Exception e) {
            sh.addMessage(e.getMessage());
        }
    }

    // 修改单据
    public IPage modify() {
        // Loads one document by the tbNo held in the modify buffer. A submitted status button is
        // applied before the document is downloaded, so the page always renders the status after
        // the update. Buttons, editable columns and the cart entry are then set according to that
        // status and the change method.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmWareTranPZ", "资产变动单登记");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWareTranPZ.modify")) {

            String tbNo = jspPage.getValue(buff, "tbNo");
            if (Utils.isEmpty(tbNo)) {
                return jspPage.setMessage("单号为空，请重新进入该页面！");
            }
            // The search area holds the header fields and the status buttons. Its id is registered
            // so the page can show a waiting state while it submits.
            var search = jspPage.createSearch();
            search.setCssClass("modify");
            search.setId("search");
            jspPage.setSearchWaitingId(search.getId());

            StringField fdTBNO = new StringField(search, "单号", "tb_no_");
            fdTBNO.setReadonly(true);
            new DateField(search, "单据日期", "tb_date_")
                    .setDialog(DialogConfig.showDateDialog())
                    .setPlaceholder("yyyy-MM-dd")
                    .setPattern("\\d{4}-\\d{2}-\\d{2}")
                    .setRequired(true);

            CodeNameField fdDeptCode = new CodeNameField(search, "部门", "dept_code_");
            fdDeptCode.setNameField("dept_name_");
            fdDeptCode.setPlaceholder("请点击获取部门");
            fdDeptCode.setDialog("showDepartmentDialog");
            fdDeptCode.setReadonly(false);

            CodeNameField fdAppUser = new CodeNameField(search, "经手人", "user_code_");
            fdAppUser.setNameField("user_name_");
            fdAppUser.setPlaceholder("请点击选取业务人员");
            fdAppUser.setDialog("showWorker");

            // The options come from the change-method enum. Below, the selected value is read as
            // an int and used as an index into values(), so the stored value is treated as the
            // ordinal.
            OptionField fdChangeM = new OptionField(search, "变动方式", "change_method_");
            fdChangeM.copyValues(WarePzhEntity.ChangeMethodEnum.values());

            DoubleField fdAmount = new DoubleField(search, "变动的值", "t_ori_amount_");
            fdAmount.setReadonly(true);
            BooleanField fdchange = new BooleanField(search, "是否本期生效", "change_period_final_");

            new StringField(search, "备注","remark_");
            new UserField(search, "更新人员", "update_user_", "update_name_").setReadonly(true);
            new UserField(search, "建档人员", "app_user_", "app_name_").setReadonly(true);
            // 单据 按钮
            ButtonField bt0 = new ButtonField(search.getButtons(), "保存", "status", "save");
            bt0.setType("button").setOnclick("saveTran('FrmWareTranPZ.saveData',this)");
            ButtonField bt1 = new ButtonField(search.getButtons(), "生效", "status", "1");
            bt1.setOnclick("updateStatus()");
            ButtonField bt2 = new ButtonField(search.getButtons(), "作废", "status", "-1");
            bt2.setType("button").setOnclick("cancelAlter(this)");
            ButtonField bt3 = new ButtonField(search.getButtons(), "撤销", "status", "0");
            bt3.setOnclick("updateStatus()").setCSSClass_phone("revoke");
            // When the request carries status=2, the revoke button sends 2 instead of its default
            // 0.
            String statusStr = getRequest().getParameter("status");
            if (!Utils.isEmpty(statusStr)) {
                if ("2".equals(statusStr)) {
                    bt3.setData(statusStr);
                }
            }

            // 处理提交事件
            ButtonField submit = search.readAll();
            if (submit != null) {
                int updateStatus = Integer.parseInt(submit.getData());
                // The status change is requested for this tbNo only. The result is shown as a
                // success or failure message that uses the button's label.
                ServiceSign svr = FinanceServices.SvrWareTranPZ.updateStatus.callLocal(this,
                        DataRow.of("status_", updateStatus, "tb_no_", tbNo));
                if (svr.isFail()) {
                    jspPage.setMessage(String.format("单据%s失败，原因：%s", submit.getName(), svr.message()));
                } else {
                    jspPage.setMessage(String.format("单据%s成功！", submit.getName()));
                }
            }

            // 数据显示
            ServiceSign svr = FinanceServices.SvrWareTranPZ.download.callLocal(this,
                    DataRow.of("tb_no_", tbNo));
            // If the download fails, its message is shown and the page stops before any grid is
            // built.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            // 判断单据是不是已经生效
            DataSet dataOut = svr.dataOut();
            // Header values fill the search fields. The enum and checkbox fields read their values
            // back from this record further down.
            search.setRecord(dataOut.head());
            int status = dataOut.head().getInt("status_");
            // The same rule as the request parameter above: a document with status 2 makes revoke
            // send 2.
            if (status == 2) {
                bt3.setData("2");
            }

            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/ware/FrmWareTranPZ_modify.js");
            jspPage.addScriptCode(html -> {
                // The page script receives the status and the auto-save interval returned by
                // TranAutoSave.getSecond.
                html.println("page_main(%s);trPosition();initTran('%s');", status, TranAutoSave.getSecond(this));
            });

            // 已有明细则不可更改变动方式
            fdChangeM.setReadonly(dataOut.size() > 0 ? true : false);
            // The method becomes read-only once any line exists, because appendBody filled the
            // existing lines' values according to the old method.
            int changeMethodNum = fdChangeM.getInt();
            // Change methods with ordinal 2 or 5 hide the amount field.
            if (changeMethodNum == 2 || changeMethodNum == 5) {
                fdAmount.setHidden(true);
            }
            // The "effective this period" box is editable only for status 0 and only when the
            // method is not use-status adjustment.
            fdchange.setReadonly(status != 0 || changeMethodNum == WarePzhEntity.ChangeMethodEnum.使用状况调整.ordinal() ? true : false);

            // The ordinal indexes values() directly, so a stored number outside the enum range
            // throws here.
            String changeMethod = WarePzhEntity.ChangeMethodEnum.values()[changeMethodNum].name();
            // The title shows the change method while the document is a draft (status 0), and "详请"
            // otherwise.
            header.setPageTitle(status == 0 ? changeMethod : "详请");
            
            // 按钮分配
            search.getButtons().remove(status == 0 ? null : bt0);
            search.getButtons().remove(status == 0 ? null : bt1);
            search.getButtons().remove(status == 0 ? null : bt2);
            search.getButtons().remove((status == 0) ? bt3 : status == -1 ? bt3 : null);

            // 明细显示
            UIForm acform = new UIForm(jspPage.getContent());
            acform.setId("form2");
            DataGrid grid = new DataGrid(acform);

            grid.setDataSet(dataOut);
            grid.setId("grid");
            StringField it = new StringField(grid, "序", "it_", 2);
            it.setAlign("center");
            StringField col1 = new StringField(grid, "资产编号", "asset_no_", 4);
            // The asset number links to the asset card page for the same asset.
            col1.createUrl((record, url) -> url.setSite("FrmWareCardManage.modify")
                        .putParam("assetNo", record.getString("asset_no_")));
            StringField col2 = new StringField(grid, "类别名称", "class_name_", 4);
            StringField col3 = new StringField(grid, "资产名称", "ware_name_", 4);
            StringField col4 = new StringField(grid, "型号", "ware_spec_", 4);
            StringField col5 = new StringField(grid, "单位", "unit_", 4);
            StringField col7 = new StringField(grid, "变更前的值", "before_value_", 4);
            // For use-status changes the stored number is printed as text: 3 shows 停用, and any
            // other value shows 启用.
            if (changeMethodNum == WarePzhEntity.ChangeMethodEnum.使用状况调整.ordinal()) {
                col7.createText((record, html) -> {
                    int value = record.getInt("before_value_");
                    if (value == 3){
                        html.println("<span>停用</span>");
                    }else html.println("<span>启用</span>");
                });
            }

            StringField col8 = new StringField(grid, "变更后的值", "after_value_", 4);
            if (changeMethodNum == WarePzhEntity.ChangeMethodEnum.使用状况调整.ordinal()) {
                col8.createText((record, html) -> {
                    int value = record.getInt("after_value_");
                    if (value == 3){
                        html.println("停用");
                    }else html.println("启用");
                });
            } else if (changeMethodNum == WarePzhEntity.ChangeMethodEnum.部门调整.ordinal()){
                StringField col9 = new StringField(grid, "", "afterDeptCode");
                col9.setReadonly(false);
                col8.setOnclick(String.format("selectDept(this,'%s','%s')", col9.getField(), col8.getField()));
                col8.setReadonly(false);
            } else {
                // For other methods, after_value_ is edited inline, and each edit calls
                // onGridEdit.
                col8.getEditor().setOnUpdate("onGridEdit()");
                col8.setReadonly(false);
            }

            // 动态生成备注字段
            OperaField opera2 = new OperaField(grid);
            opera2.setField("opera2");
            opera2.setValue("备注").setName("备注");
            opera2.setShortName("");
            opera2.createUrl((record, url) ->
                    url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo())));

            AbstractGridLine line1 = grid.getLine(1);
            StringField blank = new StringField(line1, "", "blank");
            StringField col12 = new StringField(line1, "备注", "remark_", 2);
            // Remarks are editable only while the document is a draft.
            col12.setReadonly(status != 0);
            line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
            
            OperaField fdDelete = null;
            // The delete link exists only for drafts. It passes the line's it_ to deleteAlter,
            // which calls deleteBody.
            if (status == 0) {
                fdDelete = new OperaField(grid);
                fdDelete.setWidth(2);
                fdDelete.setField("fdDelete");
                fdDelete.setValue("删除");
                fdDelete.setShortName("");
                fdDelete.createUrl((record, url) 
                        -> url.setSite(String.format("javascript:deleteAlter('FrmWareTranPZ.deleteBody',%s)",
                                record.getInt("it_"))));
            }

            // The phone layout stacks the cells and replaces the display of the after value and
            // the remark with raw input elements.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                col8.createText((record, html) -> {
                    String field = col8.getField();
                    // role carries the field name, and data-after_value_ carries it_, so
                    // onGridEdit_phone can tell which line and field changed. The value is passed
                    // through encodeAttr before it goes into the attribute.
                    String input = "<input type='text' role='%s' value='%s' style='width: 5em' onclick='this.select()' oninput='onGridEdit_phone(this)') data-%s='{\"it_\":\"%s\"}'/>";
                    html.println(input, field, encodeAttr(record.getString(field)), field, record.getInt("it_"));
                });

                col12.createText((record, html) -> {
                    String input = "<input type='text' role='%s' value='%s' style='width: 20em' onclick='this.select()' oninput='onGridEdit_phone(this)')/>";
                    html.println(input, col12.getField(), encodeAttr(record.getString(col12.getField())));
                });

                grid.addLine().addItem(col7, col8).setTable(true);
                grid.addLine().addItem(col12).setTable(true);
            } else {
                // On PC, lines are hidden when the record's remark_ is empty. The remark link
                // above shows them again.
                grid.setBeforeOutput(line -> {
                    line.setVisible(!("".equals(line.dataSet().getString("remark_"))));
                });
            }

            // 说明
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine("资产变动单登记");
            section1.addLine("<span style=\"color: red;\">如科目挂了部门为辅助核算，需要同时变动科目信息，否则会引起资产与总账期末对账不平。</span>");
            section1.addLine("注：存在单身不可更改变动方式！");
            section1.addLine("资产变动单凭证：单据生效后自动抛转到会计总账待抛转业务凭证");

            UIFooter footer = jspPage.getFooter();
            // The add link, which leads to selectProduct, is offered only for drafts. It passes
            // tbNo along.
            if (status == 0) {
                footer.addButton("增加", "FrmWareTranPZ.selectProduct?tbNo=" + tbNo);
            }

            // 未作废且是原值变动，已抛转时新增跳转到凭证链接
            if (status >= 0 && (changeMethodNum == WarePzhEntity.ChangeMethodEnum.原值增加.ordinal() 
                || changeMethodNum ==WarePzhEntity.ChangeMethodEnum.原值减少.ordinal())) {
                // Among non-voided original-value changes that have lines, the voucher link
                // appears only when to_acc_ is 1. The link target appends "-1" to to_acc_no_, so a
                // value X opens X-1.
                if (dataOut.size() > 0) {
                    UISheetUrl section3 = new UISheetUrl(toolbar);
                    if (dataOut.head().getInt("to_acc_") == 1) {
                        section3.addUrl().setName("跳转到会计凭证").setSite("TFrmAccBook.modify").putParam("tbNo", String.format("%s-1", dataOut.head().getString("to_acc_no_")));
                    }
                }
            }

            // Shows the buffered message once and then clears it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            // 写入购物车
            ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
            // A draft stays in the shopping cart with its current line count, so the asset picker
            // can add to it. Any other status removes the document from the cart.
            if (status == 0) {
                shop.write(TBType.PZ, tbNo, dataOut.size());
            } else {
                shop.delete(TBType.PZ, tbNo);
            }
            return jspPage;
        }
    }

    // 资产添加选择
    public IPage selectProduct() {
        // Lists assets the user can tick and add to the current document. The footer's add button
        // posts the ticked AssetNo_ values through postPartCode with the PZ document type, and
        // this form receives them in appendBody.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmWareTranPZ", "资产变动单登记");
        header.addLeftMenu("FrmWareTranPZ.modify", "资产变动单登记修改");
        header.setPageTitle("选择资产资料");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("选择资产资料添加资产变动单登记明细");

        UIFooter footer = jspPage.getFooter();
        // The check-all box toggles every checkbox named chkPartCode, which are the ones rendered
        // in the select column.
        footer.setCheckAllTargetId("chkPartCode");
        footer.addButton("添加", String.format("javascript:postPartCode(false, false, '%s')", TBType.PZ.name()));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWareTranPZ.selectProduct")) {
            jspPage.addScriptFile("js/base/product/TWebGatherProducts-2.js");
            jspPage.addScriptCode(html -> {
                html.println("clearNearHidden();");
                html.println("trCheck();");
            });

            var search = new VuiForm(jspPage.getContent());
            // AssetType_ defaults to 1, and readAll may replace that with buffered or submitted
            // values.
            search.action("FrmWareTranPZ.selectProduct")
                    .buffer(buff)
                    .dataRow(DataRow.of("AssetType_", 1))
                    .strict(false);
            search.templateId(getClass().getSimpleName() + "_selectProduct_search");
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(formStyle.getSearchTextButton().field("SearchText_"));
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            DataRow headIn = new DataRow();
            // UseStatus_ and Finish_ are set after copying the search row, so user input can never
            // override them. The status filter is a comma-joined list of three ordinals: 可领用, 被领用
            // and 停用中.
            headIn.copyValues(search.dataRow());
            headIn.setValue("UseStatus_", AssetStatus.可领用.ordinal() + "," + AssetStatus.被领用.ordinal() + "," + AssetStatus.停用中.ordinal());
            headIn.setValue("Finish_", 0);

            // 只显示可领用、被领用和停用中状况的资产
            ServiceSign svr = FinanceServices.SvrWareInfo.search.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            AbstractField select = new CustomField(grid, "选择", 2).setAlign("center").setShortName("");
            select.setField("select");
            // The checkbox value is the asset number, which appendBody later reads back through
            // getPartCode.
            select.createText((ds, html) -> html.print("<input type=\"checkbox\" name=\"chkPartCode\" value=\"%s\"/>", ds.getString("AssetNo_")));
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, "资产编号", "AssetNo_", 4);
            StringField col3 = new StringField(grid, "资产名称", "WareName_", 6);
            col3.setShortName("");
            StringField col4 = new StringField(grid, "型号", "WareSpec_", 6);
            StringField col5 = new StringField(grid, "单位", "Unit_", 3);
            DoubleField col6 = new DoubleField(grid, "原值", "OriginalValue_", 4);

            // Only phones get an explicit multi-line layout. The PC grid uses the columns in the
            // order they were created.
            if (getClient().isPhone()) {
                grid.addLine().addItem(select, it, col1);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5,col6).setTable(true);
            }
        }
        return jspPage;
    }

    // 主表明细删除操作
    public IPage deleteBody() throws WorkingException {
        // Deletes the posted lines and answers with a JSON ResultMessage.
        JsonPage jsonPage = new JsonPage(this);
        ResultMessage rm = new ResultMessage();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWareTranPZ.modify")) {
            // tbNo is read straight from the modify buffer, not from the request. An empty value
            // throws WorkingException, which this method declares and does not catch.
            String tbNo = buff.getString("tbNo");
            if (Utils.isEmpty(tbNo)) {
                throw new WorkingException("缓存出错，找不到资产变动单单号！");
            }

            DataSet dataIn = FinanceServices.SvrWareTranPZ.download.callLocal(this,
                    DataRow.of("tb_no_", tbNo)).getDataOutElseThrow();

            // Each it value is matched against it_, and a match is deleted. Values that match
            // nothing are ignored, so a duplicated value deletes only once. With no it parameter
            // nothing is removed, but the document is still saved.
            String[] its = getRequest().getParameterValues("it");
            if (its != null) {
                for (String it : its) {
                    if (dataIn.locate("it_", it)) {
                        dataIn.delete();
                    }
                }
            }

            // A failed save throws ServiceExecuteException, which becomes a "删除失败" message.
            FinanceServices.SvrWareTranPZ.modify.callLocal(this, dataIn).isOkElseThrow();
            rm.setResult(true);
            rm.setMessage("删除成功！");
        } catch (ServiceExecuteException e) {
            rm.setMessage(String.format("删除失败：%s", e.getMessage()));
        }
        return jsonPage.setData(rm);
    }

    // 保存数据
    public IPage saveData() throws IOException {
        // Applies the page's edits to the stored document and answers with a JSON ResultMessage.
        JsonPage jsonPage = new JsonPage(this);
        ResultMessage rm = new ResultMessage();
        // data is JSON with a head and one record per line. The head is copied onto the document
        // head, but only after_value_, afterDeptCode and remark_ are copied from each line.
        DataSet dataSet = new DataSet().setJson(getRequest().getParameter("data"));
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWareTranPZ.modify")) {
            String tbNo = buff.getString("tbNo");
            // An empty tbNo throws here, and the catch below turns it into a "保存失败" message.
            DataValidateException.stopRun("缓存出错，找不到资产变动单单号！", "".equals(tbNo));
            DataSet ds = FinanceServices.SvrWareTranPZ.download.callLocal(this,
                    DataRow.of("tb_no_", tbNo)).getDataOutElseThrow();

            ds.head().copyValues(dataSet.head());
            dataSet.first();
            while (dataSet.fetch()) {
                // Lines are matched by it_. The first unknown it_ writes the message straight to
                // the response and returns null, so nothing from that request is saved.
                if (ds.locate("it_", dataSet.getInt("it_"))) {
                    ds.copyRecord(dataSet.current(), new String[] {
                        "after_value_",
                        "afterDeptCode",
                        "remark_",
                    });
                } else {
                    rm.setMessage(String.format("找不到序号为 %s 的记录", dataSet.getInt("it_")));
                    getResponse().getWriter().print(rm);
                    return null;
                }
            }
            // Only after every line has matched is the merged document written back. A failure
            // becomes a "保存失败" message.
            FinanceServices.SvrWareTranPZ.modify.callLocal(this, ds).isOkElseThrow();
            rm.setResult(true);
            rm.setMessage("保存成功！");
        } catch (Exception e) {
            rm.setMessage(String.format("保存失败：%s", e.getMessage()));
        }
        return jsonPage.setData(rm);
    }

    /**
     * Routes every function code to the default dispatch of the parent class.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }

    /**
     * Escapes the five characters that are special in HTML attributes. & is replaced first so the
     * entities added later are not escaped again. For example, a'<b becomes a&#39;&lt;b. null
     * gives "".
     */
    private static String encodeAttr(String value) {
        if (value == null)
            return "";
        return value.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

}
