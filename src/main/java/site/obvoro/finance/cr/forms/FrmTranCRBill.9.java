package site.obvoro.finance.cr.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.TBStatusEnum;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.other.IimportExcel;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UINoData;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.ui.style.SsrFormStyleExtends;
import site.obvoro.common.utils.SsrTemplateUtils;
import site.obvoro.finance.cr.queue.QueueChangeCRCus;
import site.obvoro.finance.cr.queue.data.QueueChangeCRCusData;

/**
 * 应收对账单
 */
@Webform(module = "FrmARManage", name = "应收对账单", group = MenuGroupEnum.选购菜单)
@Permission("acc.ar.manage")
@Component
@Scope("prototype")
@LastModified(main = "王小明", name = "陈大海", date = "2024-04-18")
public class FrmTranCRBill extends CustomForm implements IimportExcel {

    /**
     * 显示本期发生额
     * <p>
     * 字段：It_：序号、TBNo_：对账单号、TBDate_：对账日期、Subject_：摘要、TBType_：类型、SrcNo_：业务单号、OriAmount_：金额
     */
    public IPage showAmountIncurred() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmCheckAR", "应收账款汇总表");
        header.setPageTitle(String.format("本期发生额(%s)", "增加"));

        // 工具栏
        UIToolbar toolBar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine("查询指定客户的本期发生额（增加或减少）");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "FrmTranCRBill.showAmountIncurred"})) {
            // 获取查询条件
            String cusCode = jspPage.getValue(buff, "cusCode");
            // Without a customer code the service cannot be scoped to one customer, so the page
            // stops with a message instead of querying.
            if ("".equals(cusCode)) {
                jspPage.setMessage("客户代码为空，请重新进入此页面！");
                return jspPage;
            }

            String ymFrom = jspPage.getValue(buff, "ymFrom");
            String ymTo = jspPage.getValue(buff, "ymTo");

            if ("".equals(ymFrom)) {
                ymFrom = new Datetime().getYearMonth();
            }

            if ("".equals(ymTo)) {
                ymTo = new Datetime().getYearMonth();
            }

            String objType = jspPage.getValue(buff, "objType");

            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            // The search form posts to showRADetail rather than back to this method, so submitting
            // it leaves this page; the buffer carries the entered values across.
            search.action("FrmTranCRBill.showRADetail").buffer(buff).dataRow(dataIn).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_showAmountIncurred_search");
            SsrFormStyleDefault formStyle = search.defaultStyle();

            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle
                    .getDateRange("日期范围", "TBDate_From", "TBDate_To")
                    .placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}").required(true)));

            // A blank year-month defaults to the current month, so the default range is the whole
            // current month, e.g. ymFrom "2024-03" and ymTo "2024-05" become 2024-03-01 to
            // 2024-05-31.
            dataIn.setValue("TBDate_From", new FastDate(ymFrom).toMonthBof().getDate())
                    .setValue("TBDate_To", new FastDate(ymTo).toMonthEof().getDate());

            BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
            String cusName = cl.getOrDefault(CusInfoEntity::getShortName_, cusCode);

            search.addBlock(formStyle.getString("客户简称", "DeptCode__name").readonly(true)).display(0);
            search.addBlock(formStyle.getHiddenField("客户代码", "DeptCode_"));

            dataIn.setValue("DeptCode_", cusCode);
            // The customer code and name are written to both the form row and the shared buffer so
            // they survive later requests that only read the buffer.
            search.buffer().setValue("DeptCode_", cusCode);

            dataIn.setValue("DeptCode__name", cusName);
            search.buffer().setValue("DeptCode__name", cusName);

            // 类型
            LinkedHashMap<String, String> objTypeMap = new LinkedHashMap<>();
            objTypeMap.put("0", "增加");
            objTypeMap.put("1", "减少");

            // 添加类型下拉列表
            search.addBlock(formStyle.getString("类型", "ObjType_").toMap(objTypeMap));
            dataIn.setValue("ObjType_", objType);

            search.loadConfig(this);
            // 从页面获取查询参数
            search.readAll(this.getRequest(), "submit");
            DataRow headIn = search.dataRow();

            // 调用服务查询本期发生额
            ServiceSign svr = FinanceServices.SvrTranCRBill.showAmountIncurred.callLocal(this, headIn);

            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetLine section1 = new UISheetLine(toolbar);

            // The total is summed over every row returned, not only the rows on the visible grid
            // page; with no rows it stays 0.
            double totalAmount = 0;
            // first() rewinds the cursor so the loop starts at the first row, and the grid or
            // chunk built below reads the same data set.
            dataOut.first();
            while (dataOut.fetch()) {
                totalAmount += dataOut.getDouble("OriAmount_");
            }

            section1.setCaption("数据合计");
            new StrongItem(section1).setName("总金额").setValue(totalAmount);

            if (this.getClient().isPhone()) {
                // 实例化一个Chunk
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.strict(false);
                chunk.dataSet(dataOut);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();

                VuiBlock2101 block3 = new VuiBlock2101(chunk);
                block3.slot0(chunkStyle.getIt());
                block3.slot1(chunkStyle2.getCustomRowString("单据编号", "TBNo_", () ->
                        SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_", "It_")));

                VuiBlock1101 block2 = new VuiBlock1101(chunk);
                block2.slot0(chunkStyle2.getCustomRowString("业务单号", "SrcNo_", () ->
                        SsrTemplateUtils.getTBlinkField(dataOut.current(), "SrcNo_")));

                // 创建第三行，显示基本信息
                VuiBlock3201 block11 = new VuiBlock3201(chunk);
                block11.slot0(chunkStyle.getString2("对账日期", "TBDate_"));
                block11.slot1(chunkStyle.getString2("业务类型", "TBType_"));
                block11.slot2(chunkStyle.getString2("金额", "OriAmount_"));

                VuiBlock1101 block1 = new VuiBlock1101(chunk);
                block1.slot0(chunkStyle.getRowString2("摘要", "Subject_"));
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                // A page size of 2000 keeps most results on one page, so the on-screen rows
                // usually match the total shown above.
                grid.getPages().setPageSize(2000);
                new ItField(grid);
                // 添加单据编号列
                new TBLinkField(grid, "对账单号", "TBNo_", "It_");
                // 添加对账日期列
                new DateField(grid, "对账日期", "TBDate_", 5);
                new StringField(grid, "摘要", "Subject_", 6);
                new StringField(grid, "业务类型", "TBType_", 5);
                // 添加业务单号列
                new TBLinkField(grid, "业务单号", "SrcNo_");
                // 添加金额列
                new DoubleField(grid, "金额", "OriAmount_", 4).setFormat("#,##0.00");
            }
        }
        return jspPage;
    }

    /**
     * 应收对账单变更客户
     *
     * @return {@link RedirectPage}
     */
    public IPage changeCusCode() {
        String buffKey = "FrmTranCRBill.modify";
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), buffKey})) {
            String tbNo = getRequest().getParameter("tbNo");
            String[] checkBoxNames = getRequest().getParameterValues("checkBoxName");
            String changeCus = getRequest().getParameter("changeCus");
            String changeReason = getRequest().getParameter("changeReason");
            if (Utils.isEmpty(tbNo)) {
                buff.setValue("msg", "变更失败：对账单号不允许为空！");
                // With no statement number there is no detail page to return to, so this redirect
                // drops the tbNo parameter.
                return new RedirectPage(this, UrlRecord.builder(buffKey).build().getUrl());
            }
            // Every later outcome, success or validation failure, returns to the detail page of
            // this statement, with the result carried in the buffered "msg".
            RedirectPage page = new RedirectPage(this, UrlRecord.builder(buffKey).put("tbNo", tbNo).build().getUrl());
            try {
                DataValidateException.stopRun("客户不允许为空！", Utils.isEmpty(changeCus));
                DataValidateException.stopRun("变更原因不允许为空！", Utils.isEmpty(changeReason));
                DataValidateException.stopRun("需要变更的对账单明细不允许为空！", Utils.isEmpty(checkBoxNames));
                // 获取当前对账单信息
                ServiceSign svr = FinanceServices.SvrTranCRBill.download.callLocal(this,
                        DataRow.of("TBNo_", tbNo));
                DataValidateException.stopRun(svr.message(), svr.isFail());
                DataSet dataOut = svr.dataOut();
                DataRow head = dataOut.head();
                // Only a statement in the effective state may change customer; drafts and
                // cancelled statements are rejected here before any queue entry is made.
                DataValidateException.stopRun("对账单不是生效状态，不允许执行此操作！",
                        head.getEnum("Status_", TBStatusEnum.class) != TBStatusEnum.已生效);
                // 判断是否需要变更
                String cusCode = head.getString("CusCode_");
                // Comparing with the current customer stops a change that would move details to
                // the same customer.
                DataValidateException.stopRun("客户没有发生变化，不允许执行此操作！",
                        changeCus.equals(cusCode));
                List<QueueChangeCRCusData.TcNoEntity> list = new ArrayList<>();
                for (String item : checkBoxNames) {
                    // 校验数据格式，明细编号 + 来源单号
                    String[] values = item.split("`");
                    DataValidateException.stopRun("数据格式有误！", values.length < 2);
                    // Checked items that match no row of the downloaded statement are skipped
                    // silently, so the queued list can be smaller than the selection or even
                    // empty.
                    if (dataOut.locate("It_;SrcNo_", values[0], values[1])) {
                        QueueChangeCRCusData.TcNoEntity entity = new QueueChangeCRCusData.TcNoEntity();
                        entity.setIt(dataOut.getInt("It_"));
                        entity.setTb(TBType.of(dataOut.getString("SrcTB_")));
                        entity.setTcNo(dataOut.getString("SrcNo_"));
                        list.add(entity);
                    }
                }
                QueueChangeCRCusData data = new QueueChangeCRCusData();
                data.setChangeDate(new FastDate());
                data.setCrNo(tbNo);
                data.setCusCode(cusCode);
                data.setCrDate(head.getFastDate("TBDate_"));
                data.setChangeDate(new FastDate());
                data.setReason(changeReason);
                data.setTargetCusCode(changeCus);
                data.setTcNos(list);
                // The change is queued, not applied here, so the message tells the user to follow
                // progress in the customer change menu.
                new QueueChangeCRCus().appendToLocal(this, data);
                buff.setValue("msg", "应收对账单变更客户中，请在客户变更菜单中查看进度！");
            } catch (Exception e) {
                buff.setValue("msg", "失败原因：".concat(e.getMessage()));
            }
            return page;
        }
    }

    public IPage QFConversionInfo() {
        UICustomPage page = new UICustomPage(this);

        UIHeader header = page.getHeader();
        header.setPageTitle("应收对账单客户变更记录");
        header.addLeftMenu("FrmTranCRBill.modify", "应收对账单");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{this.getUserCode(), "FrmTranCRBill.QFConversionInfo"})) {
            String tbNo = page.getValue(buff, "tbNo");
            // An empty number sends the user back to the statement page, writing the message to
            // that page's buffer key so it is shown there.
            if (Utils.isEmpty(tbNo)) {
                try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm,
                        new String[]{this.getUserCode(), "FrmTranCRBill"})) {
                    buff2.setValue("msg", "应收对账单号不允许为空！");
                    return new RedirectPage(this, "FrmTranCRBill");
                }
            }

            VuiForm search = new VuiForm(page.getContent());
            SsrFormStyleDefault style = search.defaultStyle();
            search.templateId(this.getClass().getSimpleName() + "_QFConversionInfo_search");
            search.buffer(buff);
            // The statement number goes in as the default search row; readAll below may add the
            // search text but the number still scopes the query.
            search.dataRow(DataRow.of("tb_no_", tbNo)); // 默认数据
            search.strict(false); // 是否强制使用模板
            search.addBlock(style.getSearchTextButton().field("search_text_"));
            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");

            ServiceSign svr = FinanceServices.SvrQFConversion.search.callLocal(this, search.dataRow());
            if (svr.isFail(msg -> page.setMessage(msg))) {
                return page;
            }

            // On phones an empty result shows a no-data block; the chunk is still built below over
            // the empty set.
            if (svr.dataOut().eof()) {
                if (this.isPhone()) {
                    new UINoData(page.getContent());
                }
            }

            DataSet dataOut = svr.dataOut();

            if (this.isPhone()) {
                VuiChunk chunk = new VuiChunk(page.getContent());
                chunk.strict(false);
                chunk.dataSet(dataOut);
                SsrBlockStyleDefault gridStyle = chunk.defaultStyle();
                // 排序序列号
                VuiBlock310101 block1 = new VuiBlock310101(chunk);
                block1.slot0(gridStyle.getIt());
                block1.slot1(gridStyle.getString2("", "tb_no_"));
                block1.slot2(gridStyle.getOpera(() ->
                                UrlRecord.builder("FrmTranCRBill.QFConversionDownload")
                                        .put("tbNo", dataOut.getString("tb_no_"))
                                        .put("version", dataOut.getString("change_version_"))
                                        .build().getUrl())
                        .text("内容"));

                VuiBlock1101 block6 = new VuiBlock1101(chunk);
                block6.slot0(gridStyle.getRowString2("目标单号",
                        "target_no_").url(() ->
                                UrlRecord.builder("FrmTranCRBill.modify")
                                        .put("tbNo", dataOut.getString("target_no_"))
                                        .build().getUrl()));

                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                block2.slot0(gridStyle.getRowString2("变更日期",
                        "tb_date_"));
                block2.slot1(gridStyle.getRowString2("变更版本",
                        "change_version_"));

                VuiBlock2201 block3 = new VuiBlock2201(chunk);
                block3.slot0(gridStyle.getString2("原客户",
                        "cus_name_"));
                block3.slot1(gridStyle.getString2("目标客户",
                        "target_cus_name_"));

                VuiBlock1101 block4 = new VuiBlock1101(chunk);
                block4.slot0(gridStyle.getRowString2("变更原因", "reason_"));

                VuiBlock2201 block5 = new VuiBlock2201(chunk);
                block5.slot0(gridStyle.getString2("创建人员", "create_name_"));
                block5.slot1(gridStyle.getString2("修改人员", "update_name_"));
            } else {
                DataGrid grid = page.createGrid(page.getContent(), dataOut);

                new ItField(grid);
                new StringField(grid, "对账单号", "tb_no_", 4).createUrl((ds, url) -> {
                    url.setSite("FrmTranCRBill.QFConversionDownload");
                    // The version is read from dataOut rather than ds; both name the same data set
                    // passed to the grid, so it is the row being rendered.
                    url.putParam("tbNo", ds.getString("tb_no_"))
                            .putParam("version", dataOut.getString("change_version_"));
                });

                new StringField(grid, "目标单号", "target_no_", 4).createUrl((ds, url) -> {
                    url.setSite("FrmTranCRBill.modify");
                    url.putParam("tbNo", ds.getString("target_no_"));
                });
                new DateField(grid, "变更日期", "tb_date_", 4);
                new StringField(grid, "变更版本", "change_version_", 3);
                new StringField(grid, "原客户", "cus_name_", 4);
                new StringField(grid, "目标客户", "target_cus_name_", 4);
                new StringField(grid, "变更原因", "reason_", 8);
                new StringField(grid, "创建人员", "create_name_", 4);
                new StringField(grid, "修改人员", "update_name_", 4);

            }

            // The message is shown once and then cleared, so a refresh does not repeat it.
            var msg = buff.getString("msg");
            if (!Utils.isEmpty(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
            return page;
        }
    }

}
