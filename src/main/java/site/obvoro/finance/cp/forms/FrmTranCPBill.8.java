package site.obvoro.finance.cp.forms;

import cn.cerc.db.core.DataCell;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.redis.JedisFactory;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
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
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiChunk;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import redis.clients.jedis.Jedis;

import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.ImportFileEntity;
import site.obvoro.common.core.excel.ImportExcelPage;
import site.obvoro.common.core.excel.ImportResult;
import site.obvoro.common.core.other.IimportExcel;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.scm.entity.SupInfoEntity;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.utils.SsrTemplateUtils;

@Webform(module = "FrmAPManage", name = "应付对账单", group = MenuGroupEnum.选购菜单)
@Permission("acc.ap.manage")
@Component
@Scope("prototype")
@LastModified(main = "陈明", name = "陈明", date = "2024-04-15")
public class FrmTranCPBill extends CustomForm implements IimportExcel {

    public IPage createIF() throws IOException {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (
             MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCPBill.modify");
             MemoryBuffer buffInvoice = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                     "FrmCPInvoiceApply.modify");
        ) {
            String tbNo = jspPage.getValue(buff, "tbNo");

            // The bill is downloaded again here instead of using buffered data. The invoice
            // request is then built from its current head and body.
            ServiceSign svr = FinanceServices.SvrTranCPBill.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "FrmTranCPBill.modify");
            }
            DataSet ds = svr.dataOut();
            DataSet dataIn = new DataSet();
            // The invoice request takes the bill's supplier as ObjCode_ and keeps the bill number
            // in CPNo_ as its source.
            dataIn.head().setValue("ObjCode_", ds.head().getString("SupCode_")).setValue("CPNo_", tbNo);
            dataIn.appendDataSet(ds);
            ServiceSign svrInvoice = FinanceServices.SvrCPInvoiceApply.createByCP.callLocal(this, dataIn);
            if (svrInvoice.isFail()) {
                buff.setValue("msg", svrInvoice.message());
                return new RedirectPage(this, "FrmTranCPBill.modify");
            }
            String ifNo = svrInvoice.dataOut().head().getString("TBNo_");
            // The success message goes into the invoice form's buffer, so it appears on the page
            // the redirect opens, not on this form.
            buffInvoice.setValue("msg", String.format("生成发票申请单：[%s]", ifNo));
            return new RedirectPage(this, "FrmCPInvoiceApply.modify").put("tbNo", ifNo);
        }
    }

    public IPage appendBody() throws DataValidateException, WorkingException {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCPBill.modify");) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            // The bill number comes from the request or the user buffer. If it is empty, the line
            // cannot be attached, so the run stops here.
            DataValidateException.stopRun("缓存出错，找不到申请单号！", "".equals(tbNo));
            DataSet dataOut = new DataSet();
            dataOut.head().setValue("tbNo", tbNo);
            dataOut.append();
            dataOut.setValue("Subject_", getRequest().getParameter("subject"));
            // A missing or non-numeric amount is saved as 0, not rejected.
            dataOut.setValue("Amount_", Utils.strToDoubleDef(getRequest().getParameter("amount"), 0D));

            ServiceSign svr = FinanceServices.SvrTranCPBill.save.callLocal(this, dataOut);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", "新增成功！");
            }
            // The bill number is passed in the URL so the modify page reopens the same bill
            // whether the save succeeded or failed.
            return new RedirectPage(this, String.format("FrmTranCPBill.modify?tbNo=%s", tbNo));
        }
    }

    public IPage showAmountIncurred() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmCheckAP", "应付账款汇总表");
        header.setPageTitle(String.format("本期发生额(%s)", "增加"));

        UIToolbar toolBar = jspPage.getToolBar(this);

        // 建立帮助内容
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine("查询指定供应商的本期发生额（增加或减少）");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCPBill.showAmountIncurred")) {
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmTranCPBill.showAmountIncurred");
            String supCode = jspPage.getValue(buff, "supCode");
            if ("".equals(supCode)) {
                jspPage.setMessage("供应商代码为空，请重新进入此页面！");
                return jspPage;
            }

            String ymFrom = jspPage.getValue(buff, "ymFrom");
            String ymTo = jspPage.getValue(buff, "ymTo");
            if (Utils.isEmpty(ymFrom)) {
                // With no month given, both ends default to the current month. For example, a
                // request in a given month covers its first day through its last day.
                ymFrom = new Datetime().getYearMonth();
            }
            if (Utils.isEmpty(ymTo)) {
                ymTo = new Datetime().getYearMonth();
            }
            String objType = jspPage.getValue(buff, "objType");

            BatchCache<SupInfoEntity> cl = EntityQuery.findBatch(this, SupInfoEntity.class);

            // If the supplier code is not found, the value the cache lookup returns by default is
            // shown as the name.
            String supName = cl.getOrDefault(SupInfoEntity::getShortName_, supCode);
            CodeNameField fdSupName = new CodeNameField(search, "供应商简称", "SupCode_");
            fdSupName.setReadonly(true);
            search.current().setValue(fdSupName.getField(), supCode);
            // The code and name are written both to the form row and to the buffer. This keeps
            // them on later searches, because the field is read-only and posts no new value.
            search.getBuffer().setValue(fdSupName.getField(), supCode);
            search.current().setValue(fdSupName.getNameField(), supName);
            search.getBuffer().setValue(fdSupName.getNameField(), supName);

            DateField fdDateFrom = new DateField(search, "起始日期", "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            // Month values are widened to whole months. The start is set to the first day of
            // ymFrom and the end to the last day of ymTo.
            search.current().setValue(fdDateFrom.getField(), new FastDate(ymFrom).toMonthBof().getDate());

            DateField fdDateTo = new DateField(search, "截止日期", "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new FastDate(ymTo).toMonthEof().getDate());

            LinkedHashMap<String, String> objTypeMap = new LinkedHashMap<>();
            objTypeMap.put("0", "增加");
            objTypeMap.put("1", "减少");
            OptionField objTypeField = new OptionField(search, "类型", "ObjType_");
            objTypeField.copyValues(objTypeMap);
            search.current().setValue(objTypeField.getField(), objType);
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            // readAll runs after the defaults are set, so submitted values replace the computed
            // dates and type.
            search.readAll();
            DataRow headIn = search.current();

            ServiceSign svr = FinanceServices.SvrTranCPBill.showAmountIncurred.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetLine totalSection = new UISheetLine(toolbar);
            double totalAmount = 0;
            dataOut.first();
            // The total is summed over all returned rows, not just the grid page on screen.
            while (dataOut.fetch()) {
                totalAmount = totalAmount + dataOut.getDouble("OriAmount_");
            }
            totalSection.setCaption("数据合计");
            new StrongItem(totalSection).setName("总金额").setValue(totalAmount);

            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.strict(false);
                chunk.dataSet(dataOut);
                // 设置默认样式
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon commonStyle = new SsrChunkStyleCommon();

                VuiBlock1101 block = new VuiBlock1101(chunk);
                block.slot0(chunkStyle.getIt());

                VuiBlock2201 dateBlock = new VuiBlock2201(chunk);
                dateBlock.slot0(chunkStyle.getString2("对账日期", "TBDate_"));

                dateBlock.slot1(commonStyle.getCustomRowString("单据编号", "TBNo_", () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_", "It_")));
                VuiBlock2201 typeBlock = new VuiBlock2201(chunk);
                typeBlock.slot0(chunkStyle.getString2("业务类型", "TBType_"));
                typeBlock.slot1(commonStyle.getCustomRowString("业务单号", "SrcNo_", () -> SsrTemplateUtils.getTBlinkField(dataOut.current(), "SrcNo_")));

                VuiBlock1101 remarkBlock = new VuiBlock1101(chunk);
                // This block is labeled 备注 but displays the OriAmount_ field.
                remarkBlock.slot0(chunkStyle.getRowString2("备注", "OriAmount_"));

            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                // A page size of 2000 keeps most result sets on one page, so the total and the
                // visible rows match.
                grid.getPages().setPageSize(2000);

                new ItField(grid);
                new TBLinkField(grid, "对账单号", "TBNo_", "It_");
                new DateField(grid, "对账日期", "TBDate_", 5);
                new StringField(grid, "摘要", "Subject_", 6);
                new StringField(grid, "业务类型", "TBType_", 5);
                new TBLinkField(grid, "业务单号", "SrcNo_");
                new DoubleField(grid, "金额", "OriAmount_", 4).setFormat("#,##0.00");
            }
        }
        return jspPage;
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

    /**
     * Excel 导入模块
     */
    private Map<String, DataRow> items = new ConcurrentHashMap<>();

    @Override
    public IPage importExcel() throws Exception {
        ImportExcelPage page = new ImportExcelPage(this);
        page.setMenuCode(getId());
        page.setFuncCode("importExcel");
        page.addColumn("ManageNo_", "管理编号");
        page.addColumn("SupName_", "供应商简称");
        page.addColumn("TBDate_", "对账日期");
        page.addColumn("DueDate_", "预估付款日");
        page.addColumn("Subject_", "对账摘要");
        page.addColumn("SrcTB_", "业务单别");
        page.addColumn("SrcNo_", "业务单号");
        page.addColumn("Status_", "是否生效");
        return page.show();
    }

    @Override
    public void importBefore(IHandle handle) throws Exception {

    }

    @Override
    public ImportResult importExecute(IHandle handle, DataRow data) {
        try {
            // Import is refused in a service-center account. The row fails with a message and
            // nothing is written.
            if (ObvoroCommon.isServiceCenter(handle)) {
                return new ImportResult(false, 0, "当前账套为业务中心，无法进行此操作，请到对应托管公司进行操作！");
            }
            DataCell manageNo = data.bind("ManageNo_");
            if (!manageNo.hasValue()) {
                throw new WorkingException("管理编号不能为空！");
            }

            DataCell supName = data.bind("SupName_");
            if (!supName.hasValue()) {
                throw new WorkingException("供应商不能为空！");
            }

            String code = "";
            // The supplier is matched first on an enabled short name, then on an enabled full
            // name. If the full-name query returns several rows, the first one is taken.
            EntityOne<SupInfoEntity> sup = EntityOne.open(handle, SupInfoEntity.class, where -> where.eq("ShortName_", supName.getString()).eq("Disable_", false));
            if (sup.isEmpty()) {
                code = EntityMany.open(handle, SupInfoEntity.class, where -> where.eq("Name_", supName.getString()).eq("Disable_", false))
                        .isEmptyThrow(() -> new WorkingException(String.format("供应商 %s 不存在！", supName.getString())))
                        .get(0)
                        .getCode_();
            } else {
                code = sup.get().getCode_();
            }

            verify(handle, data, code);

            // The key combines company, import file and management number. Rows with different
            // numbers run in parallel, and only rows that share a number are serialized.
            String lockKey = String.join(":", handle.getCorpNo(), data.getString("file_id_"),
                    data.getString("ManageNo_"));
            DataRow headOut = importData(handle, data, code, supName.getString(), lockKey);

            return new ImportResult(true, headOut.getInt("UID_"), "导入成功");
        } catch (Exception e) {
            // Any failure, including a missing management number or supplier, becomes a failed
            // result for this row instead of being thrown. The remaining rows still get processed.
            return new ImportResult(false, 0, e.getMessage()).fail();
        }
    }

    @Override
    public void importAfter(IHandle handle, DataSet dataSet, ImportFileEntity importFileEntity, ResultMessage result) throws Exception {

    }
    private DataRow importData(IHandle handle, DataRow data, String code, String name, String key) throws Exception {
        try (Jedis redis = JedisFactory.getJedis()) {
            // SETNX returns 0 when another import for the same company, file and management number
            // holds the key. The caller then waits 100 ms and retries, so rows sharing a
            // management number are written one at a time.
            Long lockResult = redis.setnx(key, "lock");
            if (lockResult == 0) {
                TimeUnit.MILLISECONDS.sleep(100);
                // The retry is recursive and has no limit. Each wait adds a stack frame and
                // borrows a fresh Redis connection until the holder deletes the key or the
                // 5-second expiry releases it.
                return importData(handle, data, code, name, key);
            } else {
                // The expiry is set only after SETNX succeeds, so the lock lives at most 5 seconds
                // even if the finally block never runs. Work that takes longer than that can
                // overlap with a retrying caller.
                redis.expire(key, 5L);
                try {
                    // A management number groups rows into one bill, so every row with the same
                    // number must name the same supplier. The name is compared as typed, so the
                    // short name and the full name of one supplier count as different.
                    if (items.get(data.getString("ManageNo_")) != null &&
                            !items.get(data.getString("ManageNo_")).getString("SupName_").equals(name)) {
                        throw new WorkingException("同一管理编号下不允许出现不同的供应商！");
                    }

                    String[] fields = new String[] { "ManageNo_", "SupName_", "TBDate_", "DueDate_", "Status_" };
                    String[] fieldBody = new String[] { "Subject_", "Amount_", "SrcTB_", "SrcNo_", "ObjCode_", "Remark_" };
                    DataSet dataIn = new DataSet();
                    dataIn.head().copyValues(data, fields);
                    dataIn.head().setValue("SupCode_", code);
                    dataIn.append();
                    dataIn.current().copyValues(data, fieldBody);
                    // Only the first row of a management number creates a bill. Later rows carry
                    // the stored TBNo_ so the service appends their body lines to that bill.
                    DataRow dr = items.get(data.getString("ManageNo_"));
                    if (dr != null) {
                        dataIn.head().setValue("TBNo_", dr.getString("TBNo_"));
                    }
                    DataRow headOut = FinanceServices.SvrTranCPBill.importExcel.callLocal(handle, dataIn).getHeadOutElseThrow();
                    // The service output does not carry the supplier name. It is stored here so
                    // the check above can compare later rows against it.
                    headOut.setValue("SupName_", name);
                    // This map lives on the form instance, which is prototype-scoped. It therefore
                    // only links rows handled by the same instance, and its entries are never
                    // removed.
                    items.put(data.getString("ManageNo_"), headOut);
                    return headOut;
                } catch (Exception e) {
                    throw e;
                } finally {
                    // The key is deleted on both success and failure, so the next row with the
                    // same number is not left waiting for the expiry.
                    redis.del(key);
                }
            }
        }
    }

}
