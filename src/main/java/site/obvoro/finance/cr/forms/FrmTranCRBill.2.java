package site.obvoro.finance.cr.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UISpan;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.TBStatusEnum;
import site.obvoro.common.admin.Original;
import site.obvoro.common.admin.entity.OurInfoEntity;
import site.obvoro.common.admin.options.corp.EnableDetailCreateCRCP;
import site.obvoro.common.admin.options.user.TranAutoSave;
import site.obvoro.common.cache.OurInfoList;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.other.IimportExcel;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.finance.FinanceTools;
import site.obvoro.common.finance.entity.CRBillBEntity;
import site.obvoro.common.finance.entity.CRBillHEntity;
import site.obvoro.common.oa.workflow.WorkflowConfig;
import site.obvoro.common.pdm.bo.GridColumnsManager;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.utils.SsrTemplateUtils;
import site.obvoro.finance.ARAPSearchCondition;
import site.obvoro.finance.cp.services.SvrTranCPBill;

@Webform(module = "FrmARManage", name = "应收对账单", group = MenuGroupEnum.选购菜单)
@Permission("acc.ar.manage")
@Component
@Scope("prototype")
@LastModified(main = "王明", name = "陈亮", date = "2024-04-18")
public class FrmTranCRBill extends CustomForm implements IimportExcel {

    private Map<String, DataRow> items = new ConcurrentHashMap<>();
    /**
     * Plugin hook that lets extensions add their own totals to the summary line; it is called once
     * per plugin, only when the bill has body rows.
     */
    public interface FrmTranCRBill_modifyImpl extends PluginsImpl {
        void modify_addSheetTotal(UISheetLine acSheetLine, DataSet dataOut);
    }
    /**
     * Edit/detail page for one receivable statement. The order matters: status buttons are handled
     * first, the bill is downloaded again, and then the page is built from that fresh data.
     */
    public IPage modify() {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.addLeftMenu("FrmTranCRBill", "应收对账单");
        // isFPL stays false when the corp has no cached info, so the checkbox column, pound
        // quantity and selection footer are all left out.
        boolean isFPL = false;
        Optional<OurInfoEntity> ourInfo = OurInfoList.get(getCorpNo());
        if(ourInfo.isPresent()) {
            OurInfoEntity ourInfoEntity = ourInfo.get();
            isFPL = ourInfoEntity.getOriginal_() == Original.FPL;
        }
        // The buffer holds tbNo across redirects and carries the one-shot "msg" between requests.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "FrmTranCRBill.modify")) {
            // 根据tbNo下载应收对账单
            String tbNo = page.getValue(buff, "tbNo");
            // An empty bill number cannot be downloaded, so the page stops here with only a
            // message.
            if ("".equals(tbNo)) {
                page.setMessage("单号为空，请重新进入该页面！");
                return page;
            }

            ServiceSign call = FinanceServices.SvrTranCRBill.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (call.isFail()) {
                page.setMessage(call.message());
                return page;
            }
            // This first download is used only to decide which revoke/change buttons to build; it
            // is read before any status change below runs.
            DataSet preDataOut = call.dataOut();

            // 搜索区域
            UIFormHorizontal search = page.createSearch(buff);
            search.setCssClass("modify");
            search.setId("search");
            page.setSearchWaitingId(search.getId());
            AbstractField field = new StringField(search, "单别", "TB_").setHidden(true);
            // The hidden bill type is forced to CR so the search record always carries the correct
            // type.
            search.current().setValue(field.getField(), TBType.CR.name());
            new StringField(search, "单据状态", "Status_").setHidden(true);
            new StringField(search, "对账单号", "TBNo_").setReadonly(true);
            new CodeNameField(search, "客户简称", "CusCode_").setNameField("CusName_").setReadonly(true);
            new DateField(search, "对账日期", "TBDate_").setDialog(DialogConfig.showDateDialog())
                    .setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}");
            new DateField(search, "预估收款日", "DueDate_").setDialog(DialogConfig.showDateDialog())
                    .setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}");
            new DoubleField(search, "本期应收", "Amount_").setReadonly(true);
            new DoubleField(search, "未税金额", "NotAmount_").setReadonly(true);
            new DoubleField(search, "冲账金额", "BillAmount_").setReadonly(true);
            new DoubleField(search, "已开票金额", "IVAmount_").setReadonly(true);
            new CodeNameField(search, "应收类型", "CrBillType_").setNameField("CrBillTypeName_")
                    .setDialog("showCrbillTypeDialog").setReadonly(true);
            new OptionField(search, "生成方式", "CreateType_").copyValues(FinanceTools.CreateType.values()).setReadonly(true);
            new OptionField(search, "开票状态", "InvoiceStatus_")
                    .copyValues(CRBillHEntity.InvoiceStatusEnum.values()).setReadonly(true);
            new StringField(search, "发票号", "InvoiceNo_").setReadonly(true);
            new StringField(search, "管理编号", "ManageNo_");
            new StringField(search, "备注", "Remark_");
            new StringField(search, "变更版本", "Version_");
            new UserField(search, "更新人员", "UpdateUser_", "UpdateName_").setReadonly(true);
            new UserField(search, "建档人员", "AppUser_", "AppName_").setReadonly(true);
            // 按钮区域
            ButtonField bt0 = new ButtonField(search.getButtons(), "保存", "status", "save");
            bt0.setType("button")
                    .setOnclick("saveTran('FrmTranCRBill.saveData',this)");
            ButtonField bt1 = new ButtonField(search.getButtons(), "生效", "status",
                    String.valueOf(TBStatusEnum.已生效.ordinal()));
            bt1.setOnclick("updateStatus()");
            ButtonField bt2 = new ButtonField(search.getButtons(), "作废", "status",
                    String.valueOf(TBStatusEnum.已作废.ordinal()));
            bt2.setType("button").setOnclick("cancelAlter(this)");
            ButtonField bt3;
            ButtonField bt5 = null;
            // A bill already sent for sign-off gets a revoke that posts the sent-for-sign-off
            // ordinal and no change button. Any other status revokes back to not-effective and
            // also allows change.
            if (preDataOut.head().getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已送签) {
                bt3 = new ButtonField(search.getButtons(), "撤销", "status", String.valueOf(TBStatusEnum.已送签.ordinal()));
            } else {
                bt3 = new ButtonField(search.getButtons(), "撤销", "status", String.valueOf(TBStatusEnum.未生效.ordinal()));
                bt5 = new ButtonField(search.getButtons(), "变更", "status", "change");
            }
            bt3.setOnclick("updateStatus()");
            bt3.setCSSClass_phone("revoke");
            ButtonField bt = search.readAll();
            if (bt != null) {
                // "change" is the only non-numeric button value. Every other value must parse as
                // an int or parseInt throws.
                if ("change".equals(bt.getData())) {
                    // 跳往单头变更
                    RedirectPage pages = new RedirectPage(this, "FrmTranCRBill.changeCRHead");
                    pages.put("TBNo_", tbNo);
                    return pages;
                } else {
                    int newStatus = Integer.parseInt(bt.getData());
                    // 送签
                    if (newStatus == TBStatusEnum.已送签.ordinal()) {
                        ServiceSign callUFH_B = FinanceServices.SvrTranCRBill.updateFlowH_B.callLocal(this,
                                DataRow.of("TBNo_", tbNo));
                        if (callUFH_B.isFail()) {
                            page.setMessage(String.format("单据%s失败，原因：%s", bt.getName(), callUFH_B.message()));
                        } else {
                            page.setMessage(String.format("单据%s成功！", bt.getName()));
                        }
                    } else {
                        ServiceSign callUS = FinanceServices.SvrTranCRBill.updateStatus.callLocal(this,
                                DataRow.of("Status_", newStatus, "TBNo_", tbNo));
                        if (callUS.isFail()) {
                            page.setMessage(String.format("单据%s失败，原因：%s", bt.getName(), callUS.message()));
                        } else {
                            // 判断是否进入审批流程中
                            DataSet dataSet = callUS.dataOut();
                            // When the status change started a workflow, the message is parked in
                            // the buffer and the page redirects to itself, so the new flow state
                            // is shown on a clean load.
                            boolean isWorkFlow = dataSet.head().getBoolean("WorkFlow_");
                            if (isWorkFlow) {
                                buff.setValue("msg", "单据送签成功！");
                                RedirectPage rp = new RedirectPage(this, "FrmTranCRBill.modify");
                                rp.put("tbNo", tbNo);
                                return rp;
                            } else {
                                page.setMessage(String.format("单据%s成功！", bt.getName()));
                            }
                        }
                    }
                }
            }
            // 重新下载单据数据
            DataRow headIn = new DataRow();
            headIn.setValue("TBNo_", tbNo);
            // Note that header, not this form, is passed as the call handle here.
            ServiceSign callHand = FinanceServices.SvrTranCRBill.download.callLocal(header, headIn);
            if (callHand.isFail()) {
                page.setMessage(callHand.message());
                return page;
            }
            // 数据显示区域
            DataSet dataOut = callHand.dataOut();
            // 读取数据到搜索区域对应字段中
            search.setRecord(dataOut.head());
            TBStatusEnum status = dataOut.head().getEnum("Status_", TBStatusEnum.class);

            page.addScriptFile("js/modifyDocument-7.js");
            page.addScriptFile("js/arap/ar/FrmTranCRBill_modify.js");
            page.addScriptCode(html -> {
                // The status ordinal is passed to the page script, so the script and the Java side
                // must agree on the enum order.
                html.println("page_main(%s);", status.ordinal());
                html.println("trPosition();");
                html.println("trCheck();");
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
                html.println("offCheckboxChange();");
            });

            // append link html
            page.appendContent(html -> {
                html.println("<div id='append' style='display: none;'>");
                html.println("<form method='post' action='FrmTranCRBill.appendBody'>");
                html.println("<div>摘要：<input type='text' id='subject' name='subject' required='required'></div>");
                html.println("<div>金额：<input type='text' name='amount' required='required'></div>");
                html.println("<div style='margin: 0.5em;'>");
                html.println("<button name='append'>添加</button>");
                html.println("</div>");
                html.println("</form>");
                html.println("</div>");
            });

            // 签核审批
            page.appendContent(html -> {
                html.println("<div id='checkRemarkHtml' style='display: none;'>");
                html.println("<div style='margin-top: 2em;'>");
                html.println("签核备注：<input id='checkRemark' name='checkRemark'");
                html.println("placeholder='在此输入签核备注' />");
                html.println("</div>");
                html.println("<div style='margin: 1.5em;'>");
                html.println("<p style='color:red;' id='checkMsg'></p>");
                html.println("<button onclick='submitCheck(\"%s\")'>确认</button>", "FrmTranCRBill.check");
                html.println("</div>");
                html.println("</div>");
            });
            // A non-null result from the workflow alert replaces this page entirely, and the rest
            // of the page is not built.
            UICustomPage result = ObvoroCommon.workFlowAltert(page, buff);
            if (result != null)
                return result;
            // A not-effective bill is editable: save, effective and void stay, while revoke and
            // change go. Any other status is read-only. remove(bt5) may receive null, because bt5
            // is only built when the bill was not sent for sign-off.
            if (status == TBStatusEnum.未生效) {
                header.setPageTitle("修改");
                search.getButtons().remove(bt3);
                search.getButtons().remove(bt5);
            } else {
                header.setPageTitle("详请");
                search.getButtons().remove(bt0);
                search.getButtons().remove(bt1);
                search.getButtons().remove(bt2);
                // A void bill keeps no action buttons at all.
                if (status == TBStatusEnum.已作废) {
                    //不显示变更和撤销
                    search.getButtons().remove(bt3);
                    search.getButtons().remove(bt5);
                }
            }

            UIForm acForm = new UIForm(page.getContent());
            acForm.setId("deleteBody");
            acForm.setAction("FrmTranCRBill.deleteBody");
            // These hidden fields are filled by page scripts for delete, change-customer and
            // workflow actions that post through this form.
            acForm.addHidden("tbNo", tbNo);
            acForm.addHidden("changeCus", "");
            acForm.addHidden("changeReason", "");
            acForm.addHidden("isAgree", "");
            acForm.addHidden("flowRemark", "");
            acForm.addHidden("flowIt", "");
            acForm.addHidden("flowTBNo", "");

            List<SvrTranCPBill.SvrTranCPBill_downloadImpl> pluginsList = PluginsFactory
                    .getPluginsList(this, SvrTranCPBill.SvrTranCPBill_downloadImpl.class);

            // Phone clients get block cards instead of the grid. The delete link and the pound
            // quantity follow the same status and plugin rules as the desktop grid.
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(page.getContent());
                chunk.dataSet(dataOut);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();
                VuiBlock310101 block = new VuiBlock310101(chunk);
                block.slot0(chunkStyle.getIt());
                block.slot1(chunkStyle2.getCustomRowString("业务单号", "SrcNo_",
                        () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "SrcNo_")));
                if (status == TBStatusEnum.未生效) {
                    block.slot2(chunkStyle2.getCustomString("", "opera", () -> {
                        UrlRecord url = new UrlRecord();
                        url.setSite(String.format("javascript:deleteAlter('FrmTranCRBill.deleteBody',%s)", dataOut.getInt("It_")));
                        return String.format("<a href=\"%s\">删除</a>", url.getUrl());
                    }));
                }
                VuiBlock1101 block1 = new VuiBlock1101(chunk);
                block1.slot0(chunkStyle.getRowString2("摘要", "Subject_"));
                VuiBlock3201 block2 = new VuiBlock3201(chunk);
                block2.slot0(chunkStyle.getString2("单据类型", "TBName_"));
                // A scale of -2 in getDouble rounds to two decimals, for example 12.345 becomes
                // 12.35 (depending on the rounding mode).
                block2.slot1(chunkStyle2.getCustomString("增加额", "AddAmount_", () -> dataOut.getDouble("AddAmount_", -2) + ""));
                block2.slot2(chunkStyle2.getCustomString("减少额", "ReduceAmount_", () -> dataOut.getDouble("ReduceAmount_", -2) + ""));
                VuiBlock3201 block3 = new VuiBlock3201(chunk);
                block3.slot0(chunkStyle2.getCustomString("本期应收", "Amount_", () -> dataOut.getDouble("Amount_", -2) + ""));
                block3.slot1(chunkStyle.getNumber("冲账状态", "ARStatus_").toList(CRBillBEntity.ARStatusEnum.values()));
                block3.slot2(chunkStyle2.getCustomString("收款单号", "ARNo_",
                        () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "ARNo_")));

                VuiBlock3201 block4 = new VuiBlock3201(chunk);
                block4.slot0(chunkStyle2.getCustomString("销项税", "TaxAmount_", () -> dataOut.getDouble("TaxAmount_", -2) + ""));
                block4.slot1(chunkStyle2.getCustomString("冲账金额", "BillAmount_", () -> dataOut.getDouble("BillAmount_", -2) + ""));
                block4.slot2(chunkStyle2.getCustomString("发票金额", "IVAmount_", () -> {
                    // Invoice amount becomes a link only when it is non-zero. The crNo parameter
                    // is the bill number and line joined by "-", for example "CR001-3".
                    if (dataOut.getDouble("IVAmount_") != 0) {
                        UrlRecord url = new UrlRecord();
                        url.setSite("FrmTranCRInvoice.showIVDetail");
                        url.putParam("crNo", dataOut.getString("TBNo_") + "-"
                                + dataOut.getString("It_"));
                        url.setTarget("FrmTranCRInvoice.showIVDetail");
                        return String.format("<a href=\"%s\">%s</a>", url.getUrl(), dataOut.getDouble("IVAmount_", -2));
                    } else {
                        return dataOut.getDouble("IVAmount_", -2) + "";
                    }
                }));
                if (pluginsList.size() > 0) {
                    VuiBlock1101 block5 = new VuiBlock1101(chunk);
                    block5.slot0(chunkStyle2.getCustomRowString("结算数量", "unload_pound_list_",
                            () -> dataOut.getDouble("unload_pound_list_", -2) + ""));
                }
                VuiBlock1101 block5 = new VuiBlock1101(chunk);
                block5.slot0(chunkStyle.getRowString2("备注", "Remark_"));
            } else {
                DataGrid grid = new DataGrid(acForm);
                grid.setDataSet(dataOut);
                grid.setId("grid");
                // The page size of 10000 keeps the whole statement on one page, so the checkbox
                // totals and grid scripts see every row.
                grid.getPages().setPageSize(10000);
                if (isFPL) {
                    StringField fdSelect = new StringField(grid, "选择", "checkbox", 3);
                    fdSelect.setAlign("center").setShortName("").createText((ds, html) -> {
                        // The checkbox value is "It_`SrcNo_", with a backtick separator that the
                        // page script is expected to split.
                        html.print("<input type='checkbox' id='checkBoxName' name='checkBoxName' value='%s`%s'/>",
                                ds.getString("It_"), ds.getString("SrcNo_"));
                    });
                }
                StringField it = new StringField(grid, "序", "It_", 3);
                it.setAlign("center");
                StringField col1 = new StringField(grid, "单据类型", "TBName_", 4);
                col1.setAlign("center");
                TBLinkField col2 = null;
                // With the corp option on, the source link also carries the source line number.
                if (EnableDetailCreateCRCP.isOn(this)) {
                    col2 = new TBLinkField(grid, "业务单号", "SrcNo_", "SrcIt_");
                } else {
                    col2 = new TBLinkField(grid, "业务单号", "SrcNo_");
                }
                col2.setShortName("");
                StringField col3 = new StringField(grid, "摘要", "Subject_", 10);
                col3.setReadonly(status != TBStatusEnum.未生效);

                // When a download plugin is present and isFPL is also true, the pound quantity
                // column is added twice.
                if (pluginsList.size() > 0) {
                    new DoubleField(grid, "结算数量", "unload_pound_list_");
                }
                //过磅单
                if (isFPL) {
                    DoubleField col17_1 = new DoubleField(grid, "结算数量", "unload_pound_list_");
                    col17_1.createText((ds, html) -> {
                        // An empty pound quantity shows as "0". The totalNum/totalAmount span
                        // classes are presumably what the selection footer sums up.
                        String unloadPound = ds.hasValue("unload_pound_list_") ? ds.getString("unload_pound_list_") : "0";
                        html.println("<span class='totalNum'>%s</span>", unloadPound);
                    });
                }
                new DoubleField(grid, "增加额","AddAmount_");
                new DoubleField(grid, "减少额","ReduceAmount_");
                new DoubleField(grid, "未税金额", "NotAmount_");
                DoubleField col6 = new DoubleField(grid, "本期应收", "Amount_");
                if (isFPL) {
                    col6.createText((ds, html) -> html.println("<span class='totalAmount'>%s</span>", ds.getString("Amount_")));
                }
                new DoubleField(grid, "冲账金额", "BillAmount_");
                new DoubleField(grid, "销项税", "TaxAmount_");
                RadioField col8r = new RadioField(grid, "冲账状态", "ARStatus_", 4);
                col8r.add(CRBillBEntity.ARStatusEnum.values()).setAlign("center");
                StringField col13 = new StringField(grid, "发票金额", "IVAmount_", 4);
                col13.setAlign("center").createUrl((ds, url) -> {
                    if (ds.getDouble("IVAmount_") != 0) {
                        url.setSite("FrmTranCRInvoice.showIVDetail");
                        url.putParam("crNo", ds.getString("TBNo_") + "-"
                                + ds.getString("It_"));
                        url.setTarget("FrmTranCRInvoice.showIVDetail");
                    }
                });
                new TBLinkField(grid, "收款单号", "ARNo_");

                StringField col9 = new StringField(grid, "户名", "BankAccount_", 4);
                StringField col10 = new StringField(grid, "银行账号", "BankNo_", 10);
                StringField col11 = new StringField(grid, "银行名称", "BankName_", 5);


                // The management number column shows only when an ARAPSearchCondition bean is
                // registered.
                if (Application.containsBean(ARAPSearchCondition.class) && Application.getBean(ARAPSearchCondition.class) != null) {
                    new StringField(grid, "管理编号", "ManageNo_", 5);
                }

                OperaField fdDelete = null;
                if (status == TBStatusEnum.未生效) {
                    fdDelete = new OperaField(grid);
                    fdDelete.setField("fdDelete").setValue("删除").setShortName("");
                    fdDelete.createUrl((ds, url) -> url.setSite(String.format("javascript:deleteAlter('%s',%s)",
                            "FrmTranCRBill.deleteBody", ds.getInt("It_"))));
                }
                OperaField opera2 = new OperaField(grid);
                opera2.setField("opera2").setShortName("");
                opera2.setValue("备注").setName("备注");
                // Each remark toggle targets the id 'tr<recNo>_1', which matches the second grid
                // line that holds the remark.
                opera2.createUrl((ds, url) -> url.setSite(String.format("javascript:displaySwitchID('tr%d_%d')", ds.dataSet().recNo(), 1)));
                AbstractGridLine line_1 = grid.getLine(1);
                new StringField(line_1, "", "blank");
                StringField col14 = new StringField(line_1, "备注", "Remark_", 2);
                col14.setReadonly(status != TBStatusEnum.未生效);
                //设置备注占多少列
                line_1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

                // 自定义表格
                List<AbstractField> items = new ArrayList<>();
                items.add(col9);
                items.add(col10);
                items.add(col11);
                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                gcm.loadFromMongo("FrmTranCRBill.modify", items, true);
                grid.setBeforeOutput(e -> {
                    // The remark line is hidden for rows whose remark is empty.
                    e.setVisible(!"".equals(e.dataSet().getString("Remark_")));
                });
            }
            UIToolbar toolbar = page.getToolBar(this);

            UIFooter footer = page.getFooter();

            UISheetHelp helpSection = new UISheetHelp(toolbar);
            helpSection.addLine("维护对账单内容，将客户对账日期之前未对账的销售单、退货单、调整单、收款单等导入进来");

            UISheetUrl section = new UISheetUrl(toolbar);
            section.addUrl().setSite("FrmTranCRInvoice").setName("销项发票管理");

            section.addUrl().setSite("FrmTranCRBill.uploadFile").setName("夹带附档")
                    .putParam("tbNo", tbNo).putParam("status", String.valueOf(status.ordinal()))
                    .setTarget("_blank");
            if (!getClient().isPhone())
                section.addUrl().setName("表格自定义").setSite("FrmTranCRBill.setExecuteCustomGrid");
            if (status == TBStatusEnum.未生效) {
                section.addUrl().setName("导入对账单").setSite("FrmTranCRBill.selectSource?tbNo=%s", tbNo);
            }
            if (status == TBStatusEnum.已生效) {
                section.addUrl().setName("客户变更记录").setSite("FrmTranCRBill.QFConversionInfo?tbNo=%s", tbNo);
            }
            // Change customer is offered only on effective, non-initial bills, and never on the
            // master server. Manual add is offered only on not-effective initial bills.
            if (status == TBStatusEnum.已生效 && !dataOut.head().getBoolean("enable_init_")) {
                if (!ServerConfig.isServerMaster()) {
                    footer.addButton("变更客户", String.format("javascript:showCus('%s','%s')", ImageConfig.SEARCH_ICON(), acForm.getId()));
                }
            } else if (status == TBStatusEnum.未生效 && dataOut.head().getBoolean("enable_init_")) {
                footer.addButton("增加", "javascript:appendCR()");
            }
            // flowIt comes straight from the request and is passed to the workflow buttons for the
            // current step.
            String flowIt = getRequest().getParameter("flowIt");
            if (status == TBStatusEnum.已送签) {
                section.addUrl().setName("查看签核记录").setSite(String.format("javascript:showFlowRecordCR('%s')", tbNo));
                page.addCssFile("css/FrmMyWorkFlow.css");
                page.addScriptFile("js/jSignature/jSignature.min.js");
                WorkflowConfig.addWorkflowButton(this, tbNo, flowIt, footer, acForm, "FrmTranCRBill.check");

            }
            if (isFPL) {
                footer.setCssClass("selectFooter");
                footer.setCheckAllTargetId("checkBoxName");
                footer.addComponent(new UISpan().setId("sumInfo").setCssStyle("margin-right: 0.32rem"));
            }
            // Totals and printing appear only when the bill has lines. The pending amount is the
            // current receivable minus the write-off, rounded to two decimals, for example 1000.00
            // - 250.50 = 749.50.
            if (dataOut.size() > 0) {
                // 前端显示
                UISheetLine acSheetLine = new UISheetLine(toolbar);
                acSheetLine.setCaption("数据合计");
                SumRecord sum = new SumRecord(dataOut);
                sum.addField("Amount_", "AddAmount_", "ReduceAmount_", "BillAmount_");
                sum.run();
                new StrongItem(acSheetLine).setName("增加额").setValue(sum.getDouble("AddAmount_"));
                new StrongItem(acSheetLine).setName("减少账").setValue(sum.getDouble("ReduceAmount_"));
                new StrongItem(acSheetLine).setName("本期应收").setValue(sum.getDouble("Amount_"));
                new StrongItem(acSheetLine).setName("冲账金额").setValue(sum.getDouble("BillAmount_"));
                new StrongItem(acSheetLine).setName("待冲金额").setValue(Utils.roundTo(sum.getDouble("Amount_") - sum.getDouble("BillAmount_"), -2));

                List<FrmTranCRBill_modifyImpl> modifyPlugins = PluginsFactory.getPluginsList(this, FrmTranCRBill_modifyImpl.class);
                modifyPlugins.forEach(plugin -> {
                    plugin.modify_addSheetTotal(acSheetLine, dataOut);
                });
                UISheetUrl printSection = new UISheetUrl(page.getToolBar());
                printSection.setCaption("打印报表");
                UrlRecord url = printSection.addUrl();
                url.setName("打印对账单");
                url.setSite("FrmTranCRBill.sendPrint");
                url.putParam("tbNo", tbNo);
                url.putParam("status", String.valueOf(status.ordinal()));
                url.putParam("printClassName", "TRptTranCR");
            }
            String msg = page.getValue(buff, "msg");
            // The parked message is shown once and then cleared, so a later refresh does not
            // repeat it.
            if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
            return page;
        }
    }
}
