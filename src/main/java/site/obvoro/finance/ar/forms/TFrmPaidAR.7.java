package site.obvoro.finance.ar.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.IimportExcel;
import site.obvoro.common.crm.CrmServices;
import site.obvoro.common.crm.bo.CusInfoRecord;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.crm.ui.CusField;
import site.obvoro.common.crm.ui.VipField;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.mvc.PageHelp;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(module = "FrmCashManage", name = "收款单", group = MenuGroupEnum.日常操作)
@Permission("acc.ar.manage")
@Scope("prototype")
@Component
@LastModified(main = "王小明", name = "王小明", date = "2024-04-29")
public class TFrmPaidAR extends CustomForm implements IimportExcel {

    /**
     * This field is never read here; createAR declares a local array with the same name that
     * shadows it.
     */
    private Map<String, DataRow> items = new HashMap<>();

    // 自动选取可冲账明细，生成收款单并冲账
    public IPage createARPool() {
        // Both resources are closed on every return path, including the redirects on failure.
        try (TranARRecord obj = new TranARRecord(this);
             MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                     "TFrmPaidAR.append")) {
            // 重新加载
            String formData = buff.getString("formData");
            DataSet data = new DataSet().setJson(formData);
            DataSet dataCR = new DataSet();
            // LockOffset_ and TBDate_To of today limit the candidates to what may be offset now; a
            // failure goes back to append because no receipt exists yet.
            ServiceSign svr = FinanceServices.TAppTranAR.selectCR.callLocal(this, DataRow.of("CusCode_", data.head().getString("ObjCode_"),
                    "objName", data.head().getString("ObjName_"),
                    "Amount_", data.head().getDouble("OriAmount_"), "TBDate_To", new FastDate(),
                    "LockOffset_", true));
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "TFrmPaidAR.append");
            }
            DataSet dataOut = svr.dataOut();
            while (dataOut.fetch()) {
                // Only rows the service flagged with Check_ are offset; the service picks them
                // against OriAmount_, so the form never sums amounts itself in this path.
                if (dataOut.getBoolean("Check_")) {
                    dataCR.append();
                    dataCR.setValue("TBNo_", dataOut.getString("TBNo_"));
                    dataCR.setValue("It_", dataOut.getString("It_"));
                }
            }
            // 先保存收款单，再保存冲账单
            String tbNo = getRequest().getParameter("tbNo");
            // A tbNo in the request means the receipt was saved earlier, so only the offset lines
            // are imported and no second receipt is appended.
            if (Utils.isEmpty(tbNo)) {
                DataSet dataSet = obj.dataSet();
                dataSet.appendDataSet(data);
                dataSet.head().copyValues(data.head());
                // Offset_ and OffsetStatus_ mark the new receipt as carrying offsets, which the
                // importCR call right after depends on.
                dataSet.head().setValue("Offset_", true);
                dataSet.head().setValue("OffsetStatus_", true);
                dataSet.head().setValue("isAppend", true);
                if (!obj.append()) {
                    buff.setValue("msg", obj.getMessage());
                    // Failure goes to selectCR, not append, keeping the user on the offset
                    // selection with the message in the shared buffer.
                    return new RedirectPage(this, "TFrmPaidAR.selectCR");
                }
                // The number is read back after append because it is assigned on save; importCR
                // needs it as ARNo_.
                tbNo = obj.dataSet().head().getString("TBNo_");
            }
            if (!dataCR.eof()) {
                // ARNo_ is set on the offset set's head so every imported line links to this
                // receipt.
                dataCR.head().setValue("ARNo_", tbNo);
                ServiceSign svr1 = FinanceServices.TAppTranAR.importCR.callLocal(this, dataCR);
                if (svr1.isFail()) {
                    buff.setValue("msg", svr1.dataOut().message());
                    return new RedirectPage(this, "TFrmPaidAR.selectCR");
                }
                // The cached form is cleared only after both saves succeed, so a failed import
                // keeps the data for retry on the selectCR page.
                buff.setValue("formData", "");
            }
            return new RedirectPage(this, "TFrmPaidAR.modify" + "?tbNo=" + tbNo);
        }
    }

    //指定销售单生成收款单，表头从收款单带过来，写入明细后转至收款单
    public IPage createAR() {
        try (TranARRecord obj = new TranARRecord(this);
             MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                     this.getUserCode(),
                     "TFrmPaidAR.append")) {
            // 重新加载
            String formData = buff.getString("formData");
            DataSet data = new DataSet().setJson(formData);
            String[] items = this.getRequest().getParameterValues("checkBoxName");
            DataSet dataCR = new DataSet();
            // With no boxes checked the receipt is still created below, just without any offset
            // lines.
            if (items != null && items.length > 0) {
                double total = 0;
                for (String item : items) {
                    dataCR.append();
                    // Each checkbox value is expected as "TBNo`It`Amount"; a value with fewer than
                    // three backtick parts throws ArrayIndexOutOfBoundsException here.
                    dataCR.setValue("TBNo_", item.split("`")[0]);
                    dataCR.setValue("It_", item.split("`")[1]);
                    total += Utils.strToDoubleDef(item.split("`")[2], 0.0);
                }

                // The checked amounts are summed unrounded and rounded to two decimals only for
                // the comparison, so float drift such as 100.00000001 does not reject a payment of
                // exactly 100. Unparsable amounts count as 0.
                if (Utils.roundTo(total, -2) > buff.getDouble("Amount_")) {
                    buff.setValue("msg", "冲账金额不允许大于收款金额");
                    return new RedirectPage(this, "TFrmPaidAR.selectCR");
                }
            }
            // 先保存收款单，再保存冲账单
            String tbNo = getRequest().getParameter("tbNo");
            if (Utils.isEmpty(tbNo)) {
                DataSet dataSet = obj.dataSet();
                dataSet.appendDataSet(data);
                dataSet.head().copyValues(data.head());
                dataSet.head().setValue("Offset_", true);
                dataSet.head().setValue("OffsetStatus_", true);
                dataSet.head().setValue("isAppend", true);
                if (!obj.append()) {
                    buff.setValue("msg", obj.getMessage());
                    return new RedirectPage(this, "TFrmPaidAR.selectCR");
                }
                tbNo = obj.dataSet().head().getString("TBNo_");
            }
            if (!dataCR.eof()) {
                dataCR.head().setValue("ARNo_", tbNo);
                ServiceSign svr = FinanceServices.TAppTranAR.importCR.callLocal(this, dataCR);
                if (svr.isFail()) {
                    buff.setValue("msg", svr.dataOut().message());
                    return new RedirectPage(this, "TFrmPaidAR.selectCR");
                }
                buff.setValue("formData", "");
            }
            return new RedirectPage(this, "TFrmPaidAR.modify" + "?tbNo=" + tbNo);
        }
    }

    /**
     * Lists member cards for the receipt being edited; picking one goes to setCardNo, which writes
     * it onto that receipt.
     */
    public IPage searchVipInfo() throws WorkingException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPaidAR", "收款单");
        header.addLeftMenu("TFrmPaidAR.modify", "修改收款单");
        header.setPageTitle("选择会员卡号");
        UIFooter footer = jspPage.getFooter();
        footer.addButton("会员管理", "TFrmCusInfo1");
        footer.addButton("增加会员（默认零售）", "TFrmVipCard.appendDef");

        try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmPaidAR.modify")) {
            try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                    "TFrmPaidAR.searchVipInfo")) {
                {// 缓存中找不到收款单单号时不能继续
                    // The receipt number comes from the modify page's buffer, not the request, so
                    // this page only works after modify has stored it.
                    String tbNo = jspPage.getValue(buff1, "tbNo");
                    if ("".equals(tbNo)) {
                        jspPage.setMessage("缓存出错，找不到要修改的收款单单号！");
                        return jspPage;
                    }
                }
                jspPage.addScriptCode(html -> {
                            html.print("clearNearHidden();");
                            html.print("trPosition();");
                            html.println("$('tr').click(function(e){");
                            {
                                html.println("if($(e.target).is('a')){");
                                html.println("  e.stopPropagation();");
                                html.println("  return;");
                                html.println("}");

                                html.println("$(this).find('a').map(function(){");
                                html.println("    if($(this).text() == '选择'){");
                                html.println("      location.href = $(this).attr('href');");
                                html.println("    }");
                                html.println("  });");
                            }
                            html.println("});");
                        }
                );
                /** 查询条件开始 **/

                UIFormHorizontal search = jspPage.createSearch(buff2);
                search.setAction("TFrmPaidAR.searchVipInfo");

                // 查询条件
                StringField fdSearchText = new StringField(search, "查询条件", "SearchText_");
                fdSearchText.setAutofocus(true);

                String cusCode_buff = jspPage.getValue(buff2, "cusCode");
                // 客户代码
                StringField fdCusCode = new StringField(search, "零售客户", "CusCode_");
                // A cusCode passed in from the customer group links overrides the saved search;
                // the buffer is cleared first so old conditions do not mix with the new customer.
                if (!"".equals(cusCode_buff)) {
                    buff2.clear();
                    search.current().setValue(fdCusCode.getField(), cusCode_buff);
                }
                OptionField fdStatus = new OptionField(search, "使用状态", "Status_");
                fdStatus.put("-2", "全部有效");
                fdStatus.put("0", "未使用");
                fdStatus.put("1", "已使用");
                OptionField fdLevel = new OptionField(search, "会员等级", "Level_");
                fdLevel.put("", "所有等级");
                fdLevel.put("0", "普通卡");
                fdLevel.put("1", "银卡");
                fdLevel.put("2", "金卡");
                fdLevel.put("3", "钻石卡");
                StringField fdMaxRecord = new StringField(search, "载入笔数", "MaxRecord_");
                // Defaults the load limit to 500; the same default is used if the field cannot be
                // read as an int.
                search.current().setValue(fdMaxRecord.getField(), 500);
                new ButtonField(search.getButtons(), "查询", "submit", "search");

                search.readAll();

                String searchText = fdSearchText.getString();
                String cusCode = fdCusCode.getString();
                // -2 means "all levels"; the empty option gives the default, so Level_ is sent
                // only for a real level.
                int level = fdLevel.getInt(-2);
                DataRow dataIn = new DataRow();
                dataIn.setValue("Status_", fdStatus.getInt(-2));
                dataIn.setValue("MaxRecord_", fdMaxRecord.getInt(500));
                if (!"".equals(searchText))
                    dataIn.setValue("SearchText_", searchText);
                if (!"".equals(cusCode))
                    dataIn.setValue("CusCode_", cusCode);
                if (level != -2)
                    dataIn.setValue("Level_", level);
                ServiceSign svr = CrmServices.TAppVipCard.Search.callLocal(this, dataIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                /** 查询条件结束 **/

                /** 数据明细开始 **/
                DataSet dataOut = svr.dataOut();
                // 创建数据列
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                // 序号
                ItField it = new ItField(grid);
                CusField col1 = new CusField(grid, "客户简称", "CusCode_", "CusName_");
                col1.createUrl((record, url) -> {
                    url.setSite("CusInfo");
                    url.putParam("code", record.getString("CusCode_"));
                    url.putParam("url", this.getClass().getSimpleName() + ".searchVipInfo");
                });
                VipField col2 = new VipField(grid, "会员名称", "Code_", "Name_");
                col2.setShortName("");
                StringField col3 = new StringField(grid, "手机", "Phone_", 6);
                RadioField col4 = new RadioField(grid, "等级", "Level_", 3);
                col4.add("普通卡", "银卡", "金卡", "钻石卡");
                DoubleField col7 = new DoubleField(grid, "打折率", "Discount_", 3);
                DoubleField col8 = new DoubleField(grid, "总积分", "Values_", 4);
                DoubleField col9 = new DoubleField(grid, "已用积分", "UseValues_", 4);

                OperaField opera = new OperaField(grid);
                opera.setShortName("");
                opera.setValue("选择");
                opera.createUrl((record, url) -> {
                    url.setSite("TFrmPaidAR.setCardNo");
                    url.putParam("cardNo", record.getString("Code_"));
                    url.putParam("cusCode", record.getString("CusCode_"));
                });

                // 移动端表格样式
                if (getClient().isPhone()) {
                    // The phone layout is built only on phones; on other clients the grid uses its
                    // default column layout.
                    grid.addLine().addItem(it, col2, opera);
                    grid.addLine().addItem(col1, col3).setTable(true);
                    grid.addLine().addItem(col4, col7).setTable(true);
                    grid.addLine().addItem(col8, col9).setTable(true);
                }
                /** 数据明细结束 **/
                /** 工具条开始 **/
                UIToolbar toolbar = jspPage.getToolBar(this);
                // The help key names TFrmTranBE, not this form, so help text is shared with that
                // page.
                PageHelp.get(toolbar, "TFrmTranBE.searchVipInfo");
                // 客户分组链接
                UISheetUrl section2 = new UISheetUrl(toolbar);
                section2.setCaption("客户分组");

                // A service failure in getCusList throws WorkingException and aborts the page,
                // unlike the card search which shows a message.
                for (CusInfoRecord cusInfo : getCusList()) {
                    UrlRecord url = section2.addUrl();
                    url.setName(cusInfo.getShortName());
                    url.setSite("TFrmPaidAR.searchVipInfo");
                    url.putParam("cusCode", cusInfo.getCode());
                }
                /** 工具条结束 **/
                // 提示信息
                String msg = jspPage.getValue(buff2, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff2.setValue("msg", "");
                }
            }
            return jspPage;
        }
    }

    /**
     * Downloads the whole receipt, sets the card and customer on its head, and saves it back, so
     * other head values stay as stored.
     */
    public IPage setCardNo() {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmPaidAR.modify");
             MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                     "TFrmPaidAR.searchVipInfo")) {
            String tbNo = jspPage.getValue(buff1, "tbNo");
            // 缓存出错，找不到要修改的收款单单号！
            if ("".equals(tbNo)) {
                buff2.setValue("msg", "缓存出错，找不到要修改的收款单单号！");
                return new RedirectPage(this, "TFrmPaidAR.searchVipInfo");
            }
            ServiceSign svr1 = FinanceServices.TAppTranAR.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                buff2.setValue("msg", svr1.message());
                return new RedirectPage(this, "TFrmPaidAR.searchVipInfo");
            }

            DataSet dataOut = svr1.dataOut();
            String cardNo = getRequest().getParameter("cardNo");
            String cusCode = getRequest().getParameter("cusCode");
            BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
            dataOut.head().setValue("CardNo_", cardNo);
            dataOut.head().setValue("ObjCode_", cusCode);
            // The short name comes from the cached customer entities; when the code is not found
            // the code itself is used as the name.
            dataOut.head().setValue("ObjName_", cl.getOrDefault(CusInfoEntity::getShortName_, cusCode));
            ServiceSign svr2 = FinanceServices.TAppTranAR.save.callLocal(this,
                    dataOut);
            if (svr2.isFail()) {
                buff2.setValue("msg", svr2.message());
                return new RedirectPage(this, "TFrmPaidAR.searchVipInfo");
            }

            // 会员修改成功！请您注意核查！
            buff1.setValue("msg", "会员信息修改成功，请您注意核查！");
            return new RedirectPage(this, "TFrmPaidAR.modify");
        }
    }

    /**
     * Returns at most 10 enabled customers with SalesMode_ 1, used only as quick filter links.
     */
    private List<CusInfoRecord> getCusList() throws WorkingException {
        List<CusInfoRecord> items = new ArrayList<>();
        ServiceSign svr = CrmServices.TAppCusInfo.Download.callLocal(this,
                DataRow.of("SalesMode_", 1, "Disable_", false, "MaxRecord_", 10));
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }
        DataSet ds = svr.dataOut();
        while (ds.fetch()) {
            CusInfoRecord item = new CusInfoRecord();
            item.setCode(ds.getString("Code_"));
            item.setShortName(ds.getString("ShortName_"));
            items.add(item);
        }
        return items;
    }

    /**
     * Creates a zero-amount member receivable adjustment for the given card and opens it for
     * editing.
     */
    public IPage append2() throws DataValidateException, WorkingException {
        String cardNo = getRequest().getParameter("cardNo");
        // A missing or empty cardNo stops before any service call.
        DataValidateException.stopRun("调用错误，会员代码不允许为空！", cardNo == null || "".equals(cardNo));
        // 获取默认银行
        LocalService svrBank = new LocalService(this, PdmServices.TAppBankInfo.getDefBank.id());
        if (!svrBank.exec()) {
            throw new WorkingException(svrBank.message());
        }
        // The default bank name is stored by name, not code, on the new document.
        String defBank = svrBank.dataOut().head().getString("Name_");
        // 获取会员卡信息，主要获取 CusCode_, CusName_
        LocalService svrVip = new LocalService(this, CrmServices.TAppVipCard.Download.id());
        svrVip.dataIn().head().setValue("Code_", cardNo);
        if (!svrVip.exec()) {
            throw new WorkingException(svrVip.message());
        }
        String cusCode = svrVip.dataOut().head().getString("CusCode_");
        String cusName = svrVip.dataOut().head().getString("CusName_");
        // 新建会员应收调整单
        DataRow headIn = new DataRow();
        headIn.setValue("TBDate_", new FastDate());
        headIn.setValue("BankName_", defBank);
        headIn.setValue("ObjCode_", cusCode);
        headIn.setValue("ObjName_", cusName);
        headIn.setValue("CardNo_", cardNo);
        // OriAmount_ starts at 0; the real amount is entered later on the modify page.
        headIn.setValue("OriAmount_", 0);
        headIn.setValue("DueDate_", new FastDate());
        headIn.setValue("SalesCode_", this.getUserCode());
        headIn.setValue("Remark_", "会员应收调整");
        headIn.setValue("Subject_", "应收调整");
        headIn.setValue("Offset_", true);
        // IsBE_ together with Offset_ marks this as an adjustment, not an ordinary receipt.
        headIn.setValue("IsBE_", true);
        ServiceSign svr = FinanceServices.TAppTranAR.save.callLocal(this, headIn);
        if (svr.isFail())
            throw new WorkingException(svr.message());
        // The new number exists only after save, so it is read from the service output for the
        // redirect.
        String tbNo = svr.dataOut().head().getString("TBNo_");
        return new RedirectPage(this, String.format("TFrmPaidAR.modify?tbNo=%s", tbNo));
    }

}
