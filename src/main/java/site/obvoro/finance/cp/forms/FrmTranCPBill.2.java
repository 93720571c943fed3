package site.obvoro.finance.cp.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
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
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.vcl.UIForm;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.TBStatusEnum;
import site.obvoro.common.admin.options.corp.EnableDetailCreateCRCP;
import site.obvoro.common.admin.options.user.TranAutoSave;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.other.IimportExcel;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.finance.FinanceTools;
import site.obvoro.common.finance.entity.CPBillBEntity;
import site.obvoro.common.finance.entity.CRBillHEntity;
import site.obvoro.common.oa.workflow.WorkflowConfig;
import site.obvoro.common.pdm.bo.GridColumnsManager;
import site.obvoro.common.plugins.Plugins;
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
import site.obvoro.finance.plugins.FrmThreeMergeWay_Execute;

@Webform(module = "FrmAPManage", name = "应付对账单", group = MenuGroupEnum.选购菜单)
@Permission("acc.ap.manage")
@Component
@Scope("prototype")
@LastModified(main = "张三", name = "张三", date = "2024-04-15")
public class FrmTranCPBill extends CustomForm implements IimportExcel {

    private Map<String, DataRow> items = new ConcurrentHashMap<>();

    /**
     * Builds the edit or view page for one payable reconciliation bill whose number is read from
     * the per-user buffer. The steps run in this order: download the head, build fields and
     * buttons, apply any submitted button action, download again, then hide buttons and build the
     * detail grid or phone chunks by status.
     */
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranCPBill", "应付对账单");

        // 定义缓冲区对象
        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmTranCPBill.modify");
        try {
            // 读取单号
            String tbNo = jspPage.getValue(buff, "tbNo");
            // An empty number means the page was opened without going through a bill link; nothing
            // can be downloaded, so the page returns with only the message.
            if ("".equals(tbNo)) {
                jspPage.setMessage("单号为空，请重新进入该页面！");
                return jspPage;
            }

            var svr = FinanceServices.SvrTranCPBill.download;
            ServiceSign callLocal = svr.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (callLocal.isFail()) {
                jspPage.setMessage(callLocal.message());
                return jspPage;
            }
            DataSet downloadOut = callLocal.dataOut();

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setId("search");
            search.setCssClass("modify");
            jspPage.setSearchWaitingId(search.getId());

            // The hidden document type is fixed to CP so the page script and submitted search form
            // always carry the payable bill type.
            AbstractField list_TB = new StringField(search, "单别", "TB_").setHidden(true);
            search.current().setValue(list_TB.getField(), TBType.CP.name());

            // 表头字段信息
            new StringField(search, "单据状态", "Status_").setHidden(true);
            new StringField(search, "对账批号", "TBNo_").setReadonly(true);
            new DateField(search, "对账日期", "TBDate_")
                    .setDialog(DialogConfig.showDateDialog())
                    .setPlaceholder("yyyy-MM-dd")
                    .setPattern("\\d{4}-\\d{2}-\\d{2}");
            new CodeNameField(search, "供应商简称", "SupCode_").setNameField("SupName_").setReadonly(true);
            new DateField(search, "预估付款日", "DueDate_")
                    .setDialog(DialogConfig.showDateDialog())
                    .setPlaceholder("yyyy-MM-dd")
                    .setPattern("\\d{4}-\\d{2}-\\d{2}");
            new DoubleField(search, "本期应付", "Amount_").setReadonly(true);
            new DoubleField(search, "未税金额", "NotAmount_").setReadonly(true);
            new DoubleField(search, "冲账金额", "BillAmount_").setReadonly(true);
            new DoubleField(search, "已开票金额", "IVAmount_").setReadonly(true);

            new CodeNameField(search, "应付类型", "CpBillType_").setNameField("CpBillTypeName_").setDialog("showCpbillTypeDialog").setReadonly(true);
            new OptionField(search, "生成方式", "CreateType_").copyValues(FinanceTools.CreateType.values()).setReadonly(true);
            new OptionField(search, "开票状态", "InvoiceStatus_").copyValues(CRBillHEntity.InvoiceStatusEnum.values()).setReadonly(true);

            new StringField(search, "发票号", "InvoiceNo_");
            new StringField(search, "管理编号", "ManageNo_");
            new StringField(search, "备注", "Remark_");
            new StringField(search, "变更版本", "Version_");
            new UserField(search, "更新人员", "UpdateUser_", "UpdateName_").setReadonly(true);
            new UserField(search, "建档人员", "AppUser_", "AppName_").setReadonly(true);

            ButtonField btnSave = new ButtonField(search.getButtons(), "保存", "status", "save");
            btnSave.setType("button").setOnclick("saveTran('FrmTranCPBill.saveData',this)");

            ButtonField btnEffect = new ButtonField(search.getButtons(), "生效", "status", String.valueOf(TBStatusEnum.已生效.ordinal()));
            btnEffect.setOnclick("updateStatus()");

            ButtonField btnCancelAlter = new ButtonField(search.getButtons(), "作废", "status", String.valueOf(TBStatusEnum.已作废.ordinal()));
            btnCancelAlter.setType("button").setOnclick("cancelAlter(this)");

            ButtonField btnChange = null;
            ButtonField btnRevoke;
            // The revoke button's value depends on the stored status: for a bill awaiting sign-off
            // it carries the 已送签 ordinal, which routes the click to updateFlowH_B below; otherwise
            // it carries the 未生效 ordinal and goes through updateStatus. The change button exists
            // only in the second branch, so btnChange stays null for a bill awaiting sign-off.
            if ((downloadOut.head().getEnum("Status_", TBStatusEnum.class) == TBStatusEnum.已送签)) {
                btnRevoke = new ButtonField(search.getButtons(), "撤销", "status", String.valueOf(TBStatusEnum.已送签.ordinal()));
            } else {
                btnRevoke = new ButtonField(search.getButtons(), "撤销", "status", String.valueOf(TBStatusEnum.未生效.ordinal()));
                btnChange = new ButtonField(search.getButtons(), "变更", "status", "change");
            }

            btnRevoke.setOnclick("updateStatus()");
            btnRevoke.setCSSClass_phone("revoke");

            // 处理表头按钮的提交
            ButtonField bButton = search.readAll();
            if (bButton != null) {
                if ("change".equals(bButton.getData())) {
                    return new RedirectPage(this, "FrmTranCPBill.changeCPHead").put("TBNo_", tbNo);
                }
                // Every button value other than "change" is a status ordinal, so parseInt is
                // expected to succeed here; the "save" value is never submitted through readAll
                // because the save button calls saveTran in script with type "button".
                int status = Integer.parseInt(bButton.getData());

                // 已送签状态的单据
                if (status == TBStatusEnum.已送签.ordinal()) {
                    ServiceSign callLocalStatus = FinanceServices.SvrTranCPBill.updateFlowH_B.callLocal(this, DataRow.of("TBNo_", tbNo));
                    if (callLocalStatus.isFail()) {
                        jspPage.setMessage(String.format("单据%s失败，原因：%s", bButton.getName(), callLocalStatus.message()));
                    } else {
                        jspPage.setMessage(String.format("单据%s成功！", bButton.getName()));
                    }

                } else {
                    callLocal = FinanceServices.SvrTranCPBill.updateStatus.callLocal(this, DataRow.of("Status_", status, "TBNo_", tbNo));
                    if (callLocal.isFail()) {
                        jspPage.setMessage(String.format("单据%s失败，原因：%s", bButton.getName(), callLocal.message()));
                    } else {
                        if (callLocal.dataOut().head().getBoolean("WorkFlow_")) {
                            buff.setValue("msg", "单据送签成功！");
                            // After a successful send for sign-off the message goes into the user
                            // buffer and the page redirects to itself, so the message is shown on
                            // a fresh GET and a browser refresh does not resubmit the status
                            // change.
                            return new RedirectPage(this, "FrmTranCPBill.modify").put("tbNo", tbNo);
                        }
                        jspPage.setMessage(String.format("单据%s成功！", bButton.getName()));
                    }
                }
            }

            // The bill is downloaded a second time because a button action above may have changed
            // its status; the first download only decided which revoke and change buttons to
            // build, and the page must render the state after the action.
            callLocal = svr.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (callLocal.isFail()) {
                jspPage.setMessage(callLocal.message());
                return jspPage;
            }
            DataSet dataOut = callLocal.dataOut();
            search.setRecord(dataOut.head());
            TBStatusEnum status = dataOut.head().getEnum("Status_", TBStatusEnum.class);

            // 加载页面脚本
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/arap/ap/FrmTranCPBill_modify.js");
            jspPage.addScriptCode(html -> {
                html.println("page_main(%s);", status.ordinal());
                html.println("trPosition();");
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
            });

            // 增加明细的弹出表单
            jspPage.appendContent(html -> {
                html.println("<div id='append' style='display: none;'>");
                html.println("<form method='post' action='FrmTranCPBill.appendBody'>");
                html.println("<div>摘要：<input type='text' id='subject' name='subject' required='required'></div>");
                html.println("<div>金额：<input type='text' name='amount' required='required'></div>");
                html.println("<div style='margin: 0.5em;'>");
                html.println("<button name='append'>添加</button>");
                html.println("</div>");
                html.println("</form>");
                html.println("</div>");
            });

            jspPage.appendContent(html -> {
                html.println("<div id='checkRemarkHtml' style='display: none;'>");
                html.println("<div style='margin-top: 2em;'>");
                html.println("签核备注：<input id='checkRemark' name='checkRemark'");
                html.println("placeholder='在此输入签核备注' />");
                html.println("</div>");

                html.println("<div style='margin: 1.5em;'>");
                html.println("<p style='color:red;' id='checkMsg'></p>");
                html.println("<button onclick='submitCheck(\"FrmTranCPBill.check\")'>确认</button>");
                html.println("</div>");
                html.println("</div>");
            });

            // 工作流提示信息
            UICustomPage rsWorkFlowAltert = ObvoroCommon.workFlowAltert(jspPage, buff);
            if (rsWorkFlowAltert != null) {
                return rsWorkFlowAltert;
            }

            // 根据状态呈现不同的页面
            if (status == TBStatusEnum.未生效) {
                header.setPageTitle("修改");
                search.getButtons().remove(btnRevoke);
                search.getButtons().remove(btnChange);
            } else {
                header.setPageTitle("查看应付对账单");
                search.getButtons().remove(btnSave);
                search.getButtons().remove(btnEffect);
                search.getButtons().remove(btnCancelAlter);
                if (status == TBStatusEnum.已作废) {
                    search.getButtons().remove(btnRevoke);
                    search.getButtons().remove(btnChange);
                }
            }

            // 定制表格
            UIForm acForm = new UIForm(jspPage.getContent());
            acForm.setId("deleteBody");
            acForm.setAction("FrmTranCPBill.deleteBody");

            // 工作流签核用的隐藏字段
            acForm.addHidden("isAgree", "");
            acForm.addHidden("flowRemark", "");
            acForm.addHidden("flowIt", "");
            acForm.addHidden("flowTBNo", "");

            // The settlement-quantity column appears on both phone and desktop only when at least
            // one download plugin is registered, since that plugin supplies unload_pound_list_.
            var plugins = PluginsFactory.getPluginsList(this, SvrTranCPBill.SvrTranCPBill_downloadImpl.class);
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(acForm);
                chunk.strict(false);
                chunk.dataSet(dataOut);
                SsrBlockStyleDefault columns = chunk.defaultStyle();
                SsrChunkStyleCommon common = new SsrChunkStyleCommon();
                VuiBlock310101 headBlock = new VuiBlock310101(chunk);
                headBlock.slot0(columns.getIt());
                headBlock.slot1(common.getCustomString("", "SrcNo_", () -> {
                    return SsrTemplateUtils.getTBlinkField(dataOut.current(), "SrcNo_");
                }));
                headBlock.slot2(common.getCustomString("", "fdDelete", () -> {
                    String result = "";
                    if (status == TBStatusEnum.未生效) {
                        UrlRecord url = new UrlRecord();
                        // The delete link passes the line's It_ so the script can post it to
                        // deleteBody through the deleteBody form.
                        url.setSite(String.format("javascript:deleteAlter('FrmTranCPBill.deleteBody',%s)", dataOut.getInt("It_")));
                        result = String.format("<a href=\"%s\">删除</a>", url.getUrl());
                    }
                    return result;
                }));
                VuiBlock1101 block1101 = new VuiBlock1101(chunk);
                block1101.slot0(columns.getRowString2("摘要", "Subject_"));
                VuiBlock2101 DocType = new VuiBlock2101(chunk);
                DocType.slot0(columns.getRowString2("单据类型", "TBName_"));
                DocType.slot1(columns.getRowNumber("增加额", "AddAmount_"));
                VuiBlock2101 addAmount = new VuiBlock2101(chunk);
                addAmount.slot0(columns.getRowNumber("减少额", "ReduceAmount_"));
                addAmount.slot1(columns.getRowNumber("本期应付", "Amount_"));
                VuiBlock2101 reduceAmount = new VuiBlock2101(chunk);
                reduceAmount.slot0(columns.getRowNumber("冲账状态", "APStatus_").toList(CPBillBEntity.APStatusEnum.values()));
                reduceAmount.slot1(common.getCustomRowString("付款单号", "APNo_", () -> {
                    return SsrTemplateUtils.getTBlinkField(dataOut.current(), "APNo_");
                }));
                VuiBlock2101 accAmount = new VuiBlock2101(chunk);
                accAmount.slot0(columns.getRowNumber("冲账金额", "BillAmount_"));
                accAmount.slot1(columns.getRowNumber("进项税", "TaxAmount_"));

                VuiBlock1101 rqMoney = new VuiBlock1101(chunk);
                rqMoney.slot0(columns.getRowString2("发票金额", "IVAmount_").url(() -> {
                    UrlRecord res = new UrlRecord();
                    if (dataOut.getDouble("IVAmount_") != 0) {
                        res.setSite("FrmTranCPInvoice.showIVDetail");
                        // The invoice detail key joins bill number and line number with a dash,
                        // e.g. bill CP001 line 3 gives "CP001-3". A zero invoice amount leaves the
                        // URL empty, so no link is shown.
                        res.putParam("crNo", dataOut.getString("TBNo_") + "-" + dataOut.getString("It_"));
                    }
                    return res.getUrl();
                }));

                if (plugins.size() > 0) {
                    VuiBlock1101 Amount = new VuiBlock1101(chunk);
                    Amount.slot0(columns.getRowNumber("结算数量", "unload_pound_list_"));
                }

                VuiBlock1101 Remark = new VuiBlock1101(chunk);
                Remark.slot0(columns.getRowString2("备注", "Remark_"));
            } else {
                DataGrid grid = new DataGrid(acForm);
                grid.setDataSet(dataOut);
                grid.setId("grid");
                // A page size of 10000 effectively shows all detail lines on one page so the sums
                // and remark rows line up with every record.
                grid.getPages().setPageSize(10000);

                StringField cpIt = new StringField(grid, "序", "It_", 3);
                cpIt.setAlign("center");

                new StringField(grid, "单据类型", "TBName_", 4);

                // 设置业务单号链接
                TBLinkField srcNo;
                // With detail-level creation switched on, the link also carries the source line
                // number so it opens the exact source line.
                if (EnableDetailCreateCRCP.isOn(this)) {
                    srcNo = new TBLinkField(grid, "业务单号", "SrcNo_", "SrcIt_");
                } else {
                    srcNo = new TBLinkField(grid, "业务单号", "SrcNo_");
                }
                srcNo.setShortName("");
                StringField cpSubject = new StringField(grid, "摘要", "Subject_", 10);
                cpSubject.setReadonly(status != TBStatusEnum.未生效);
                if (plugins.size() > 0) {
                    new DoubleField(grid, "结算数量", "unload_pound_list_");
                }
                new DoubleField(grid, "增加额", "AddAmount_");
                new DoubleField(grid, "减少额", "ReduceAmount_");

                new DoubleField(grid, "未税金额", "NotAmount_");
                new DoubleField(grid, "本期应付", "Amount_");
                new DoubleField(grid, "冲账金额", "BillAmount_");
                new DoubleField(grid, "进项税", "TaxAmount_");
                RadioField apStatus = new RadioField(grid, "冲账状态", "APStatus_", 4);
                apStatus.setAlign("center");
                apStatus.add(CPBillBEntity.APStatusEnum.values());
                StringField field = new StringField(grid, "发票金额", "IVAmount_", 4);
                field.setAlign("center").createUrl((record, url) -> {
                    if (record.getDouble("IVAmount_") != 0) {
                        url.setSite("FrmTranCPInvoice.showIVDetail");
                        url.putParam("crNo", record.getString("TBNo_") + "-" + record.getString("It_"));
                        url.setTarget("FrmTranCPInvoice.showIVDetail");
                    }
                });

                new TBLinkField(grid, "付款单号", "APNo_");
                StringField bankAccount = new StringField(grid, "户名", "BankAccount_", 4);
                StringField bankNo = new StringField(grid, "银行账号", "BankNo_", 10);
                StringField bankName = new StringField(grid, "银行名称", "BankName_", 5);

                if (Application.containsBean(ARAPSearchCondition.class)
                        && Application.getBean(ARAPSearchCondition.class) != null) {
                    new StringField(grid, "管理编号", "ManageNo_", 5);
                }
                OperaField operaField = null;
                if (status == TBStatusEnum.未生效) {
                    operaField = new OperaField(grid);
                    operaField.setField("fdDelete").setValue("删除").setShortName("");
                    operaField.createUrl((record, url) -> {
                        url.setSite(String.format("javascript:deleteAlter('FrmTranCPBill.deleteBody',%s)", record.getInt("It_")));
                    });
                }

                // 备注按钮，切换备注行的显示
                OperaField operaField2 = new OperaField(grid);
                operaField2.setField("opera2").setShortName("");
                operaField2.setValue("备注").setName("备注");
                operaField2.createUrl((record, url) -> {
                    // Each record's remark row has id tr<recNo>_1, e.g. tr5_1 for record 5, which
                    // is what displaySwitchID toggles.
                    url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo()));
                });

                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "blank");
                StringField remark = new StringField(line1, "备注", "Remark_", 2);
                remark.setReadonly(status != TBStatusEnum.未生效);
                // The remark cell spans all master-line columns except the first blank cell, so it
                // stays aligned if columns are added.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

                // These bank columns are passed as the customisable set for the saved column
                // layout; this local list hides the items field.
                List<AbstractField> items = new ArrayList<>();
                items.add(bankAccount);
                items.add(bankNo);
                items.add(bankName);

                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                gcm.loadFromMongo("FrmTranCPBill.modify", items, true);

                // Remark rows are hidden for records whose remark is empty.
                grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));
            }

            //创建界面组件对象
            UIToolbar toolBar = jspPage.getToolBar(this);
            UIFooter footer = jspPage.getFooter();

            UISheetHelp help = new UISheetHelp(toolBar);
            help.addLine("维护对账单内容，将供应商付款日期之前未付款的进货单、进货退回单、调整单、付款单等导入进来");
            UISheetUrl url = new UISheetUrl(toolBar);
            url.addUrl().setSite("FrmTranCPBill.uploadFile").setName("夹带附档").putParam("tbNo", tbNo)
                    .putParam("status", String.valueOf(status.ordinal())).setTarget("_blank");
            if (!getClient().isPhone()) {
                url.addUrl().setName("表格自定义").setSite("FrmTranCPBill.setExecuteCustomGrid");
            }

            // Totals and printing are added only when the bill has detail lines.
            if (dataOut.size() > 0) {
                UISheetLine total = new UISheetLine(toolBar);

                total.setCaption("数据合计");
                SumRecord sumRecord = new SumRecord(dataOut);
                sumRecord.addField("Amount_", "AddAmount_", "ReduceAmount_", "BillAmount_");
                sumRecord.run();

                new StrongItem(total).setName("增加额").setValue(sumRecord.getDouble("AddAmount_"));
                new StrongItem(total).setName("减少账").setValue(sumRecord.getDouble("ReduceAmount_"));
                new StrongItem(total).setName("本期应付").setValue(sumRecord.getDouble("Amount_"));
                new StrongItem(total).setName("冲账金额").setValue(sumRecord.getDouble("BillAmount_"));
                // The outstanding amount is payable minus offset, rounded to two decimals, e.g.
                // 1000.00 - 250.555 gives 749.45 after rounding.
                new StrongItem(total).setName("待冲金额").setValue(Utils.roundTo(sumRecord.getDouble("Amount_") - sumRecord.getDouble("BillAmount_"), -2));

                Plugins.attachDataTotal(this, total, dataOut, "modify");

                UISheetUrl print = new UISheetUrl(jspPage.getToolBar());
                print.setCaption("打印报表");
                {
                    UrlRecord printUrl = print.addUrl();
                    printUrl.setName("打印对账单");
                    printUrl.setSite("FrmTranCPBill.sendPrint");
                    printUrl.putParam("tbNo", tbNo);
                    printUrl.putParam("status", String.valueOf(status.ordinal()));
                    printUrl.putParam("printClassName", "TRptTranCP");
                }
            }
            // Importing source documents is offered only while the bill is not yet effective, and
            // is scoped to the bill's supplier.
            if (status == TBStatusEnum.未生效) {
                footer.addButton("导入", String.format("FrmTranCPBill.selectSource?tbNo=%s&supCode=%s", tbNo, dataOut.head().getString("SupCode_")));
            } else if (status == TBStatusEnum.已生效) {
                // 开票状态为 0 时才显示申请开票
                if (dataOut.head().getInt("InvoiceStatus_") == 0) {
                    url.addUrl().setName("申请开票").setSite("FrmTranCPBill.createIF");
                }
            }
            // 三单合并插件的菜单
            var frmThreePlugins = PluginsFactory.getPluginsList(this, FrmThreeMergeWay_Execute.class);
            frmThreePlugins.forEach(item -> item.execute_attachMenu(this, url, dataOut.head().getString("SupCode_"), null));

            // Manual adding of lines also needs the enable_init_ flag from the downloaded head.
            if (status == TBStatusEnum.未生效 && dataOut.head().getBoolean("enable_init_")) {
                footer.addButton("增加", "javascript:appendCP()");
            }

            // 工作流按钮
            String flowIt = getRequest().getParameter("flowIt");

            // Sign-off history, signature script and workflow buttons are added only while the
            // bill is awaiting sign-off.
            if (status == TBStatusEnum.已送签) {
                url.addUrl().setName("查看签核记录").setSite(String.format("javascript:showFlowRecord('%s')", tbNo));

                //导入css样式表
                jspPage.addCssFile("css/FrmMyWorkFlow.css");
                //导入签名脚本
                jspPage.addScriptFile("js/jSignature/jSignature.min.js");
                WorkflowConfig.addWorkflowButton(this, tbNo, flowIt, footer, acForm, "FrmTranCPBill.check");
            }

            String msg = jspPage.getValue(buff, "msg");
            // A buffered message is shown once and then cleared so it does not reappear on the
            // next visit.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        } finally {
            // The buffer is closed on every path, including early returns and exceptions.
            buff.close();
        }
        return jspPage;
    }

}
