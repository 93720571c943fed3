package site.obvoro.finance.ar.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.db.redis.Redis;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ExportFile;
import com.google.gson.Gson;
import java.util.HashMap;
import java.util.Map;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.TBStatusEnum;
import site.obvoro.common.admin.options.corp.ARDetailSummary;
import site.obvoro.common.admin.options.corp.EnableAccBook;
import site.obvoro.common.admin.options.user.TranAutoSave;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.core.other.IimportExcel;
import site.obvoro.common.crm.CrmServices;
import site.obvoro.common.crm.ui.VipField;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.finance.FinanceTools;
import site.obvoro.common.finance.entity.CurrencyHeadEntity;
import site.obvoro.common.oa.workflow.WorkflowConfig;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.CustomModifyDocument;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.finance.ARAPSearchCondition;

/**
 * 收款单
 */
@Webform(module = "FrmCashManage", name = "收款单", group = MenuGroupEnum.日常操作)
@Permission("acc.ar.manage")
@Component
@Scope("prototype")
@LastModified(main = "赵一鸣", name = "赵一鸣", date = "2024-04-29")
public class TFrmPaidAR extends CustomForm implements IimportExcel {
    @Autowired
    public CurrencyRate currencyRate;
    private Map<String, Long> count;

    @Override
    public IPage modify() throws WorkingException, ServiceExecuteException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPaidAR", "收款单");

        // This is read once so the account field in the head form depends on the setting at page
        // build time.
        boolean isEnableAccBook = EnableAccBook.isOn(this);

        CustomModifyDocument build = new CustomModifyDocument(this, jspPage) {
            // 初始化脚本
            @Override
            public void initScript(UIFormHorizontal search) {
                jspPage.addScriptFile("js/arap/ar/TFrmPaidAR_modify-1.js");
                jspPage.addScriptFile("js/layer/layer.js");

                // The status is read from the loaded head, so the script's initial mode follows
                // the saved document.
                TBStatusEnum status = search.current().getEnum("Status_", TBStatusEnum.class);
                jspPage.addScriptCode(html -> {
                    // The page script receives the status ordinal, not its name. Reordering
                    // TBStatusEnum changes what the script sees unless the script changes with it.
                    html.println("page_main(%s);", status.ordinal());
                    html.println("clearNearHidden();");
                    html.println("trPosition();");
                    // 自动保存间隔
                    html.println("initTran('%s');", TranAutoSave.getSecond(this));
                });
            }

            @Override
            public void initHeadFields(UIFormHorizontal search) throws WorkingException, DataValidateException {
                new StringField(search, "收款单号", "TBNo_").setReadonly(true);
                new StringField(search, "单据状态", "Status_").setHidden(true);
                new StringField(search, "单别", "TB_").setValue(TBType.AR.name()).setHidden(true);
                CodeNameField fdObjCode = new CodeNameField(search, "客户简称", "ObjCode_").setNameField("ObjName_");
                VipField fdCardNo;
                // For retail documents (IsBE_ true) the member label becomes a link to
                // searchVipInfo. Only wholesale documents attach the customer dialog to ObjCode_.
                if (dataOut().head().getBoolean("IsBE_")) {
                    fdCardNo = new VipField(search, "<a href=\"TFrmPaidAR.searchVipInfo\">变更会员</a>", "CardNo_",
                            "CardName_");
                } else {
                    fdCardNo = new VipField(search, "会员简称", "CardNo_", "CardName_");
                    fdObjCode.setDialog(DialogConfig.showCusDialog(), "true");
                }
                // The member field is read-only in both branches, so it is changed only through
                // the link above.
                fdCardNo.setReadonly(true);

                new StringField(search, "收款摘要", "Subject_");
                new DateField(search, "收款日期", "TBDate_").setDialog(DialogConfig.showDateDialog())
                        .setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}");
                new DateField(search, "应收日期", "DueDate_").setDialog(DialogConfig.showDateDialog())
                        .setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}");

                DoubleField fdOriAmount = new DoubleField(search, "总金额", "OriAmount_");
                fdOriAmount.setReadonly(true);

                // The currency, rate and original-amount fields, plus the hidden decimal-place
                // values, exist only when the FrmCurrencyRate menu is available. Scripts reading
                // Point1_ and Point2_ must tolerate their absence.
                if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                    new StringField(search, "币别", "Currency_").setReadonly(true);
                    new DoubleField(search, "汇率", "ExRate_").setReadonly(true);
                    new DoubleField(search, "原币金额", "Amount_").setReadonly(true);

                    new DoubleField(search, "原币小数位", "Point1_").setHidden(true);
                    // If the head currency has no CurrencyHeadEntity, the hidden decimal places
                    // default to 0 rather than failing.
                    int point1 = EntityQuery.findOne(this, CurrencyHeadEntity.class, dataOut().head().getString("Currency_"))
                            .map(CurrencyHeadEntity::getPoint_)
                            .orElse(0);
                    search.current().setValue("Point1_", point1);

                    new DoubleField(search, "母币小数位", "Point2_").setHidden(true);
                    // This is the default-currency counterpart of Point1_, and it also falls back
                    // to 0 places when the currency is not found.
                    int point2 = EntityQuery.findOne(this, CurrencyHeadEntity.class, currencyRate.getDefaultCurrency(this))
                            .map(CurrencyHeadEntity::getPoint_)
                            .orElse(0);
                    search.current().setValue("Point2_", point2);
                }

                new StringField(search, "账户名称", "BankName_")
                        .setReadonly(true)
                        .setDialog("showsaBankNameDialog");
                new CodeNameField(search, "现金流量", "CashCode_").setNameField("CashName_")
                        .setDialog("showCashFlowDialog").setReadonly(true);
                new StringField(search, "备注", "Remark_");

                new BooleanField(search, "冲抵账款", "Offset_");

                if (isEnableAccBook) {
                    new CodeNameField(search, "会计科目", "AccCode_").setNameField("AccName_").setDialog("showAccountEditDialog");
                }
                new OptionField(search, "销售类别", "IsBE_").put("false", "批发").put("true", "零售").setReadonly(true);
                new StringField(search, "管理编号", "ManageNo_");
                new CodeNameField(search, "经手人", "SalesCode_").setNameField("SellsName_").setDialog(DialogConfig.showUserDialog());
                new BooleanField(search, "冲账完成", "OffsetStatus_");
                if (ARDetailSummary.isOn(this)) {
                    new BooleanField(search, "锁定不自动冲帐", "LockOffset_");
                }

                new StringField(search, "对账单号", "BillNo_").setReadonly(true);
                new UserField(search, "更新人员", "UpdateUser_", "UpdateName").setReadonly(true);
                new UserField(search, "建档人员", "AppUser_", "AppName").setReadonly(true);
                new StringField(search, "主责业务", "SalesName_").setReadonly(true);

            }

            @Override
            public OperaField initBodyFields(DataGrid grid, int statusIndex, OperaField fdDelete) {
                // statusIndex is used as a position in TBStatusEnum.values(). A value outside that
                // range throws, and reordering the enum changes which status each index maps to.
                TBStatusEnum status = TBStatusEnum.values()[statusIndex];

                StringField It_ = new StringField(grid, "序", "It_", 2);
                It_.setAlign("center");
                It_.setShortName("");

                StringField Subject_ = new StringField(grid, "收款摘要", "Subject_", 25);
                Subject_.setReadonly(status != TBStatusEnum.未生效);

                DoubleField Amount_ = new DoubleField(grid, "收款金额", "Amount_", 5);
                Amount_.getEditor().setOnUpdate("onGridEdit()");
                Amount_.setReadonly(status != TBStatusEnum.未生效);

                // 充抵订单
                if (CusMenus.isOrderMenu(this, "FrmCheckOrderBill")) {
                    new StringField(grid, "订单编号", "ODNo_", 5).setReadonly(true);
                }

                StringField SrcNo_ = new StringField(grid, "冲账单号", "SrcNo_", 8);
                DoubleField BillAmount_ = new DoubleField(grid, "冲账金额", "BillAmount_", 5);

                StringField AccCode_ = new StringField(grid, "科目代码", "AccCode_", 0);
                AccCode_.setReadonly(status != TBStatusEnum.未生效);
                AccCode_.setShortName("");

                StringField AccName_ = new StringField(grid, "科目名称", "AccName_", 6);
                AccName_.setReadonly(status != TBStatusEnum.未生效);

                StringField ObjCode_ = new StringField(grid, "辅助代码", "ObjCode_", 0);
                ObjCode_.setReadonly(status != TBStatusEnum.未生效);
                ObjCode_.setShortName("");

                StringField ObjName_ = new StringField(grid, "辅助核算", "ObjName_", 6);
                ObjName_.setOnclick(String.format("selectObjDialog(this, '%s')", ObjCode_.getField()));
                ObjName_.setReadonly(status != TBStatusEnum.未生效);

                String arAPCode = String.format("%s,%s", ObjCode_.getField(), ObjName_.getField());
                // Both dialogs receive field names rather than values. The account dialog gets the
                // auxiliary code and name fields as one comma-joined string, "ObjCode_,ObjName_".
                AccName_.setOnclick(String.format("selectAccDialog(this, '%s', '%s')", AccCode_.getField(), arAPCode));

                StringField DrCr_ = new StringField(grid, "方向", "DrCr_", 4);
                DrCr_.createText((ds, html) -> {
                    // Outside 未生效 the direction is plain escaped text, so it cannot be edited.
                    if (status != TBStatusEnum.未生效) {
                        html.print("%s", escapeHtml(ds.getString("DrCr_")));
                    } else {
                        html.print("<input");
                        // The input id is suffixed with the record number, which keeps ids unique
                        // per row. data_code_ carries the row's account code for the page script.
                        html.print(" id='DrCr_%s'", ds.dataSet().recNo());
                        html.print(" value='%s' data_code_='%s'", escapeHtml(ds.getString("DrCr_")),
                                escapeHtml(ds.getString("AccCode_")));
                        html.print(" style='border: 1px solid #dcdcdc;'");
                        html.print(" type='text' name='DrCr_' autocomplete='off'");
                        html.print(">");
                    }
                });

                //对账单号
                StringField CRNo = new StringField(grid, "对账单号", "CRNo", 8);
                CRNo.createText((ds, html) -> {
                    // A link is written only when CRNo_ has a value. The text shows the number and
                    // line as "CRNo_-CRIt_".
                    if (ds.hasValue("CRNo_")) {
                        html.println("<a href=\"FrmTranCRBill.modify?tbNo=%s\" target=\"_blank\">%s-%s</a>",
                                escapeHtml(ds.getString("CRNo_")), escapeHtml(ds.getString("CRNo_")),
                                escapeHtml(ds.getString("CRIt_")));
                    }
                });
                DoubleField HandlingFee_ = new DoubleField(grid, "手续费", "HandlingFee_", 4);
                HandlingFee_.setReadonly(status != TBStatusEnum.未生效);

                StringField BankAccount_ = new StringField(grid, "户名", "BankAccount_", 4);
                StringField BankNo_ = new StringField(grid, "银行账号", "BankNo_", 10);
                StringField BankName_ = new StringField(grid, "银行名称", "BankName_", 5);

                // The management number column is shown only when an ARAPSearchCondition bean is
                // both registered and non-null.
                if (Application.containsBean(ARAPSearchCondition.class) && Application.getBean(ARAPSearchCondition.class) != null) {
                    new StringField(grid, "管理编号", "ManageNo_", 8);
                }

                DataSet dataOut = grid.dataSet();
                // This is counted once when the grid is built, not per row, so every row's delete
                // check sees the same total. For example, with amounts 100, 0 and 50 the count is
                // 2, so both non-zero rows can be deleted until one is gone.
                long arCount = dataOut.records().stream().filter(ds -> ds.getDouble("Amount_") != 0).count();
                if (status == TBStatusEnum.未生效) {
                    fdDelete.createUrl((ds, url) -> {
                        // 冲账明细可删除，收款明细至少保留一条
                        if (ds.getDouble("BillAmount_") != 0 || ds.getDouble("Amount_") != 0 && arCount > 1) {
                            url.setSite(String.format("javascript:deleteAlter('TFrmPaidAR.deleteBody',%s,'',deleteCall)", ds.getInt("It_")));
                        }
                    });
                    grid.addComponent(fdDelete);
                }

                new StringField(grid, "结账单号", "CRNo_");
                new StringField(grid, "结账单序", "CRIt_");
                OperaField fdOpera = null;
                if (status == TBStatusEnum.已生效) {
                    fdOpera = new OperaField(grid);
                    fdOpera.setWidth(3);
                    fdOpera.setShortName("");
                    fdOpera.createUrl((ds, url) -> {
                        // The change link is offered only for rows with an empty SrcNo_, meaning
                        // lines not tied to an offset source.
                        if (Utils.isEmpty(ds.getString("SrcNo_"))) {
                            url.setSite("TFrmPaidAR.changeARDetail");
                            url.putParam("TBNo_", ds.getString("TBNo_"));
                            url.putParam("It_", ds.getString("It_"));
                        }
                    });
                }

                // 自适应
                if (getClient().isPhone()) {
                    Subject_.createText((ds, html) -> {
                        // Subject_ is HTML-escaped before going into the single-quoted value. The
                        // Gson JSON uses double quotes, so it fits inside the single-quoted data
                        // attribute.
                        String input = "<input type='text' role='Subject_' value='%s' style='width: 12em' onclick='this.select()' data-amount_='%s' oninput='onGridEdit_phone(this)' />";
                        Map<String, String> map = new HashMap<>();
                        map.put("It_", ds.getString("It_"));
                        html.println(input, escapeHtml(ds.getString("Subject_")), new Gson().toJson(map));
                    });
                    Amount_.createText((ds, html) -> {
                        String input = "<input type='text' role='Amount_' onclick='this.select()' value='%s' data-amount_='%s' oninput='onGridEdit_phone(this)' />";
                        Map<String, String> map = new HashMap<>();
                        map.put("It_", ds.getString("It_"));
                        // Amount_ is printed from a double, so it needs no escaping.
                        html.println(input, ds.getDouble("Amount_"), new Gson().toJson(map));
                    });
                    HandlingFee_.createText((ds, html) -> {
                        String input = "<input type='text' role='HandlingFee_' onclick='this.select()' value='%s' data-amount_='%s' oninput='onGridEdit_phone(this)' />";
                        Map<String, String> map = new HashMap<>();
                        map.put("It_", ds.getString("It_"));
                        html.println(input, ds.getDouble("HandlingFee_"), new Gson().toJson(map));
                    });

                    // On phones the delete control is placed in the first line only while
                    // editable, matching the desktop rule where fdDelete is added only for 未生效.
                    if (status == TBStatusEnum.未生效) {
                        grid.addLine().addItem(It_, Subject_, fdDelete);
                    } else {
                        grid.addLine().addItem(It_, Subject_);
                    }
                    // The fields are regrouped into paired lines for narrow screens. Fields not
                    // listed here are not laid out in these lines.
                    grid.addLine().addItem(Amount_, HandlingFee_).setTable(true);
                    grid.addLine().addItem(SrcNo_, BillAmount_).setTable(true);
                    grid.addLine().addItem(BankAccount_, BankName_).setTable(true);
                    grid.addLine().addItem(BankNo_, CRNo).setTable(true);
                }
                // The operation column built for 已生效 is attached through its URL callback only,
                // and the method returns null.
                return null;
            }

            @Override
            public void initBottom(UIFooter footer, int statusIndex) {
                TBStatusEnum status = TBStatusEnum.values()[statusIndex];
                if (status == TBStatusEnum.未生效) {
                    footer.addButton("增加", "javascript:appendAR('Subject_')");
                    // The offset-import button needs Offset_ on the head and passes the customer
                    // code and document number to selectCR.
                    if (dataOut().head().getBoolean("Offset_")) {
                        UrlRecord url = new UrlRecord();
                        url.setSite("TFrmPaidAR.selectCR").putParam("cusCode", dataOut().head().getString("ObjCode_"))
                                .putParam("tbNo", dataOut().head().getString("TBNo_"));
                        footer.addButton("导入冲账明细", url.getUrl());
                    }
                }
                if (status == TBStatusEnum.已生效) {
                    footer.addButton("增加单据", "TFrmPaidAR.append");
                }
                // 签核按钮
                String flowIt = getRequest().getParameter("flowIt");
                String tbNo = getRequest().getParameter("tbNo");
                if (status == TBStatusEnum.已送签) {
                    WorkflowConfig.addWorkflowButton(this, tbNo, flowIt, footer, null, "TFrmPaidAR.check");
                }
            }

            @Override
            public void initHeadInfo(UIToolbar toolbar, DataSet dataOut) {
                UISheetHelp help = new UISheetHelp(toolbar);
                help.addLine("可修改、查看收款单");
                help.addLine("若填写手续费，请先在系统参数维护默认银行费用部门代码，当手续费不为0，生效时会将手续费生成费用单");
                help.addLine("冲账完成：若有导入冲账明细，则自动勾选，生效会自动生成应收对账单，若不勾选，则可以到<收款单冲账作业>中继续进行冲账作业，并标识冲账完成。");
            }

            @Override
            public void initDataTotal(UISheetLine section, DataSet dataOut) {
                TBStatusEnum status = dataOut.head().getEnum("Status_", TBStatusEnum.class);
                String cusCode = dataOut.head().getString("ObjCode_");
                String tbNo = dataOut.head().getString("TBNo_");
                double totalAmount = dataOut.head().getDouble("OriAmount_");
                new StrongItem(section).setName("总金额").setValue(totalAmount).setId("totalAmount");

                // 应收账款
                ServiceSign svr = CrmServices.TAppCusInfo.GetCusARAmount.callLocal(this, DataRow.of("CusCode_", cusCode));
                // On failure the message goes to the page and the method returns early. The
                // receivable amount and the 未冲金额 line are then not rendered, while the total
                // amount added above stays.
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return;
                }
                // The service's ARAmount_ is negated before display, so a stored value of -500
                // shows as 500 in accounts receivable.
                double arAmount = -svr.dataOut().head().getDouble("ARAmount_");
                // 缓存中有应收金额时优先使用
                String redisAmount = Redis.getValue(String.join("-", getCorpNo(), cusCode, tbNo));
                if (!Utils.isEmpty(redisAmount)) {
                    arAmount = Double.parseDouble(redisAmount);
                }
                UIComponent line5 = new UIComponent(section);
                new StrongItem(line5).setName("应收账款").setValue(arAmount).setId("arAmount");

                // 未冲金额
                if (status == TBStatusEnum.已生效 && dataOut.head().getBoolean("OffsetStatus_")) {
                    new StrongItem(new UIComponent(section)).setName("未冲金额").setValue(dataOut.head().getDouble("RemainAmount_")).setId("remainAmount");
                }
            }

            @Override
            public void initLinkOpera(UIToolbar toolbar, DataSet dataOut, MemoryBuffer buff) {
                TBStatusEnum status = dataOut.head().getEnum("Status_", TBStatusEnum.class);
                String tbNo = dataOut.head().getString("TBNo_");
                String cusCode = dataOut.head().getString("ObjCode_");
                // 操作连结
                UISheetUrl section = new UISheetUrl(toolbar);

                // The attachment link is hidden for 已作废 documents and passes the status as its
                // ordinal.
                if (status != TBStatusEnum.已作废) {
                    section.addUrl().setName("夹带附档").setSite("TFrmPaidAR.uploadFile").putParam("tbNo", tbNo)
                            .putParam("status", String.valueOf(status.ordinal())).setTarget("_blank");
                }
                if (status == TBStatusEnum.已送签) {
                    section.addUrl().setName("查看签核记录")
                            .setSite(String.format("javascript:showFlowRecord('%s')", tbNo));
                }
                // This conversion link is limited to one corp number and to effective documents.
                if ("131033".equals(getCorpNo()) && status == TBStatusEnum.已生效) {
                    section.addUrl().setName("转应收减少单").setSite("javascript:createRB('%s')", tbNo);
                }
                // 充抵-导入订单
                if (CusMenus.isOrderMenu(this, "FrmCheckOrderBill") && status == TBStatusEnum.未生效) {
                    section.addUrl().setName("导入销售订单").setSite("TFrmPaidAR.selectOD").putParam("cusCode", cusCode)
                            .putParam("tbNo", tbNo);
                }
                PassportRecord ps = new PassportRecord(this, "acc.data.input");
                // 是否生成凭证
                if (status == TBStatusEnum.已生效 && ps.isExecute()) {
                    String accNo = dataOut.head().getString("ToAccNo_");
                    // With no voucher number, a link to the source records for the document date
                    // is offered. Otherwise the existing voucher is opened.
                    if (Utils.isEmpty(accNo)) {
                        FastDate tbDate = dataOut.head().getFastDate("TBDate_");
                        UrlRecord url3 = FinanceTools.FrmSourceRecordsUrl(TBType.AR.name(), tbNo, tbDate, tbDate);
                        section.addUrl(url3);
                    } else {
                        UrlRecord url3 = section.addUrl();
                        url3.setName("查看会计凭证");
                        url3.setSite("TFrmAccBook.modify");
                        // The voucher is opened with "-1" appended to ToAccNo_, so ToAccNo_ 'A100'
                        // opens 'A100-1'.
                        url3.putParam("tbNo", String.format("%s-1", accNo));
                        url3.setTarget("TFrmAccBook.modify");
                    }
                }
            }

            @Override
            public void initExportFile(UISheetExportUrl section, DataRow head, String tbNo, ExportFile export) {
                TBStatusEnum status = head.getEnum("Status_", TBStatusEnum.class);
                // 已作废不显示导出按钮
                if (status != TBStatusEnum.已作废) {
                    section.addUrl().setName("导出到Excel").setSite("TFrmPaidAR.exportSingleAR");
                }
            }

            @Override
            public void initPrintReport(UISheetUrl section, DataRow head, String tbNo, ExportFile export) {
                String status = head.getString("Status_");
                // The status is compared here as the text "1" rather than through TBStatusEnum as
                // elsewhere, so it depends on how Status_ is stored.
                if ("1".equals(status)) {
                    UrlRecord url2 = section.addUrl();
                    url2.setName("财务收入报表");
                    url2.setSite("TFrmPaidAR.sendPrint");
                    url2.putParam("service", export.getService());
                    url2.putParam("key", export.getKey());
                    url2.putParam("tbNo", tbNo);
                    url2.putParam("status", head.getString("Status_"));
                    url2.putParam("class", "TExportPaidAR");
                    url2.putParam("printClassName", "TRptPaidAR");
                }
            }

            @Override
            public void updateBuffer(MemoryBuffer buff, DataSet dataOut) {

            }

        };
        build.setFormId("TFrmPaidAR");
        build.setFormName("收款单");
        build.setServiceDownload("TAppTranAR.download");
        build.setServiceModify("TAppTranAR.save");
        build.setServiceUpdateStatus("TAppTranAR.update_status");
        build.setServiceWorkFlowStatus("TAppTranAR.updateFlowH_B");
        // This makes the document use the newer status enum, matching the TBStatusEnum lookups
        // above.
        build.isNewStatusEnum();

        // The hidden sign-off remark block is written for every status. Its confirm button submits
        // to TFrmPaidAR.check, the same endpoint used by the workflow buttons.
        jspPage.appendContent(html -> {
            html.println("<div id='checkRemarkHtml' style='display: none;'>");
            html.println("<div style='margin-top: 2em;'>");
            html.println("签核备注：<input id='checkRemark' name='checkRemark'");
            html.println("placeholder='在此输入签核备注' />");
            html.println("</div>");

            html.println("<div style='margin: 1.5em;'>");
            html.println("<p style='color:red;' id='checkMsg'></p>");
            html.println("<button onclick='submitCheck(\"TFrmPaidAR.check\")'>确认</button>");
            html.println("</div>");
            html.println("</div>");
        });

        return build.execute();
    }

    /**
     * Null comes back as null, not as an empty string. "&" is replaced first so the entities added
     * by the later replacements are not escaped a second time; for example, <a> becomes &lt;a&gt;.
     */
    private static String escapeHtml(String text) {
        if (text == null)
            return null;
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

}
