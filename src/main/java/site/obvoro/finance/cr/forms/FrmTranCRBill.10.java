package site.obvoro.finance.cr.forms;

import cn.cerc.db.core.DataCell;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.redis.JedisFactory;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.vcl.ext.UIGroupBox;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import redis.clients.jedis.Jedis;

import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.ImportFileEntity;
import site.obvoro.common.core.excel.ImportExcelPage;
import site.obvoro.common.core.excel.ImportResult;
import site.obvoro.common.core.other.IimportExcel;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.finance.entity.QFConversionDetailEntity;
import site.obvoro.common.ui.ColumnGroup;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;

@Webform(module = "FrmARManage", name = "应收对账单", group = MenuGroupEnum.选购菜单)
@Permission(value = "acc.ar.manage")
@Component
@Scope("prototype")
@LastModified(main = "张三", name = "王五", date = "2024-04-18")
public class FrmTranCRBill extends CustomForm implements IimportExcel {

    public IPage QFConversionDownload() {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.setPageTitle("客户变更详情");
        header.addLeftMenu("FrmTranCRBill.QFConversionInfo", "客户变更记录");

        // This buffer holds this page's own tbNo, version and msg; the one opened below is the
        // list page's buffer, used only to pass an error message back after a redirect.
        try (MemoryBuffer buffer = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCRBill.QFConversionDownload")) {
            page.addScriptFile("js/modifyDocument-7.js");
            page.addScriptFile("js/arap/ar/FrmTranCRBill_modify.js");
            // The argument 1 is passed to page_main in the page script.
            page.addScriptCode(buff -> buff.println("initTabModel();page_main(%s)", 1));
            String tbNo = page.getValue(buffer, "tbNo");
            String version = page.getValue(buffer, "version");
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCRBill")) {
                if (Utils.isEmpty(tbNo)) {
                    buff.setValue("msg", "应收对账单号不允许为空！");
                    // A missing bill number returns to the list, while a missing version returns
                    // to the change record page, where the bill is still known.
                    return new RedirectPage(this, "FrmTranCRBill");
                }
                if (Utils.isEmpty(version)) {
                    buff.setValue("msg", "应收对账单，变更版本不允许为空！");
                    return new RedirectPage(this, "FrmTranCRBill.QFConversionInfo");
                }
            }
            ServiceSign callHead = FinanceServices.SvrQFConversion.download.callLocal(this, DataRow.of("tb_no_", tbNo, "change_version_", version));
            if (callHead.isFail())
                return page.setMessage(callHead.message());
            // The detail call is not checked for failure; only the head result decides whether the
            // page is shown.
            ServiceSign callDetail = FinanceServices.SvrQFConversion.downloadDetail.callLocal(this, DataRow.of("tb_no_", tbNo, "change_version_", version));
            DataSet headIn = callHead.dataOut();
            DataRow head = headIn.head();
            DataSet detailIn = callDetail.dataOut();
            UIFormVertical form = page.createForm();
            form.setAction("FrmTranCRBill.QFConversionDownload");
            form.setOpenTabModel(true);
            form.setCssClass("modify");
            form.setRecord(head);
            form.addGroup("变更单信息");
            new StringField(form, "对账单号", "tb_no_").setReadonly(true);
            new DateField(form, "变更日期", "tb_date_").setReadonly(true);
            new StringField(form, "目标单号", "target_no_").setReadonly(true);
            new StringField(form, "原客户", "cus_name_").setReadonly(true);
            new StringField(form, "目标客户", "target_cus_name_").setReadonly(true);
            new StringField(form, "变更原因", "reason_").setReadonly(true);
            form.readAll();

            if (getClient().isPhone()) {
                VuiChunk head2 = new VuiChunk(page.getContent());
                head2.dataSet(headIn);
                SsrBlockStyleDefault t1 = head2.defaultStyle();

                VuiBlock310101 slot = new VuiBlock310101(head2);
                slot.slot0(t1.getIt());
                slot.slot1(t1.getString2("", "src_no_"));
                VuiBlock1101 slot1 = new VuiBlock1101(head2);
                slot1.slot0(t1.getRowString2("单别", "src_tb_"));

                VuiBlock2201 slot5 = new VuiBlock2201(head2);
                slot5.slot0(t1.getString2("来源垫付申请单", "src_fp_tb_"));
                slot5.slot1(t1.getString2("目标垫付申请单", "tgt_fp_tb_"));
                VuiBlock2201 slot5_b = new VuiBlock2201(head2);
                slot5_b.slot0(t1.getString2("来源垫付申请单", "src_cp_tb_"));
                slot5_b.slot1(t1.getString2("目标垫付申请单", "tgt_cp_tb_"));
                VuiBlock2201 slot5_c = new VuiBlock2201(head2);
                slot5_c.slot0(t1.getString2("来源垫付申请单", "src_pf_tb_"));
                slot5_c.slot1(t1.getString2("目标垫付申请单", "tgt_pf_tb_"));
                VuiBlock2201 slot5_d = new VuiBlock2201(head2);
                slot5_d.slot0(t1.getString2("来源垫付申请单", "src_ap_tb_"));
                slot5_d.slot1(t1.getString2("目标垫付申请单", "tgt_ap_tb_"));

                VuiBlock1101 slot2 = new VuiBlock1101(head2);
                slot2.slot0(t1.getRowString2("备注", "remark_"));


                VuiChunk body = new VuiChunk(page.getContent());
                body.dataSet(detailIn);
                SsrBlockStyleDefault t2 = body.defaultStyle();

                SsrChunkStyleCommon t3 = new SsrChunkStyleCommon();

                VuiBlock310101 block11 = new VuiBlock310101(body);
                block11.slot0(t2.getIt());
                block11.slot1(t2.getString2("", "tb_no_"));

                VuiBlock2101 block2 = new VuiBlock2101(body);
                block2.slot0(t2.getRowNumber("类型", "execute_type_").toList(QFConversionDetailEntity.ExecuteType.values()));

                VuiBlock2201 slot3 = new VuiBlock2201(body);
                slot3.slot0(t2.getNumber("状态", "state_").toList(QFConversionDetailEntity.StateEnum.values()));
                // The lambda reads date_ from detailIn's current row when each row is rendered, so
                // it shows that row's execution time.
                slot3.slot1(t3.getCustomString("执行时间", "date_", () -> detailIn.getFastDate("date_").toString()));

                VuiBlock1101 slot4 = new VuiBlock1101(body);
                slot4.slot0(t2.getRowString2("备注", "remark_"));
            } else {
                UIGroupBox group1 = new UIGroupBox(page.getContent());
                DataGrid headGrid = new DataGrid(group1);
                headGrid.setDataSet(headIn);
                new ItField(headGrid);
                new StringField(headGrid, "单别", "src_tb_", 3);
                new StringField(headGrid, "业务单号", "src_no_", 6);
                ColumnGroup cg5 = new ColumnGroup(headGrid, "垫付申请单", 10);
                new StringField(cg5, "来源", "src_fp_no_", 6);
                new StringField(cg5, "目标", "tgt_fp_no_", 6);
                ColumnGroup cg6 = new ColumnGroup(headGrid, "应付对账单", 10);
                new StringField(cg6, "来源", "src_cp_no_", 6);
                new StringField(cg6, "目标", "tgt_cp_no_", 6);
                ColumnGroup cg7 = new ColumnGroup(headGrid, "付款申请单", 10);
                new StringField(cg7, "来源", "src_pf_no_", 6);
                new StringField(cg7, "目标", "tgt_pf_no_", 6);
                ColumnGroup cg8 = new ColumnGroup(headGrid, "付款单", 10);
                new StringField(cg8, "来源", "src_ap_no_", 6);
                new StringField(cg8, "目标", "tgt_ap_no_", 6);
                new StringField(headGrid, "备注", "remark_", 8);


                UIGroupBox group2 = new UIGroupBox(page.getContent());
                DataGrid grid2 = new DataGrid(group2);
                grid2.setGridTitle("变更执行记录");
                grid2.setDataSet(detailIn);
                new ItField(grid2);
                new StringField(grid2, "单号", "tb_no_", 4);
                new RadioField(grid2, "类型", "execute_type_", 3).add(QFConversionDetailEntity.ExecuteType.values());
                new RadioField(grid2, "状态", "state_", 4).add(QFConversionDetailEntity.StateEnum.values());
                new StringField(grid2, "执行时间", "date_", 4);
                new StringField(grid2, "备注", "remark_", 8);
            }

            // The message is cleared after it is shown so it appears once and not again on reload.
            String msg = buffer.getString("msg");
            if (!Utils.isEmpty(msg)) {
                page.setMessage(msg);
                buffer.setValue("msg", "");
            }
        }
        return page;
    }

    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }

    private Map<String, DataRow> items = new ConcurrentHashMap<>();

    @Override
    public IPage importExcel() throws Exception {
        ImportExcelPage page = new ImportExcelPage(this);
        page.setMenuCode(this.getId());
        page.setFuncCode("importExcel");
        page.addColumn("ManageNo_", "管理编号");
        page.addColumn("CusName_", "客户简称");
        page.addColumn("TBDate_", "对账日期");
        page.addColumn("DueDate_", "预估收款日");
        page.addColumn("Subject_", "对账摘要");
        page.addColumn("SrcTB_", "业务单别");
        page.addColumn("SrcNo_", "业务单号");
        page.addColumn("Remark_", "单据备注");
        page.addColumn("Status_", "是否生效");
        return page.show();
    }

    @Override
    public void importBefore(IHandle handle) throws Exception {

    }

    @Override
    public ImportResult importExecute(IHandle handle, DataRow row) {
        try {
            // A service center account is rejected before any lock or lookup is done.
            if (ObvoroCommon.isServiceCenter(handle))
                return new ImportResult(false, 0, "当前账套为业务中心，无法进行此操作，请到对应托管公司进行操作！");
            DataCell cell = row.bind("CusName_");
            if (!cell.hasValue())
                throw new WorkingException("客户不能为空！");
            verify(handle, row);
            // The key joins corp number, file id and management number with colons, so rows
            // sharing a management number in one file for one corp wait on each other, while other
            // files and corps never do.
            String key = String.join(":", handle.getCorpNo(), row.getString("file_id_"), row.getString("ManageNo_"));
            DataRow head = importData(handle, row, cell.getString(), key);
            return new ImportResult(true, head.getInt("UID_"), "导入成功");
        } catch (Exception e) {
            // Any failure, including lock waits interrupted by the sleep, becomes a failed result
            // with the exception message, so one bad row does not abort the import.
            return new ImportResult(false, 0, e.getMessage()).fail();
        }
    }

    @Override
    public void importAfter(IHandle handle, DataSet dataIn, ImportFileEntity fileEntity, ResultMessage result) throws Exception {

    }

    private DataRow importData(IHandle handle, DataRow row, String CusName, String key) throws Exception {
        // field1 becomes the bill head and field2 the single body line; CusCode_ is in field1
        // because verify writes it into the row before this runs.
        String field1[] = new String[]{"ManageNo_", "CusName_", "TBDate_", "DueDate_", "Status_", "CusCode_"};
        String field2[] = new String[]{"Subject_", "Amount_", "SrcTB_", "SrcNo_", "ObjCode_", "Remark_"};
        try (Jedis jedis = JedisFactory.getJedis()) {
            // Wait until the lock for this management number is free
            Long lock = jedis.setnx(key, "lock");
            if (lock == 0) {
                TimeUnit.MILLISECONDS.sleep(100);
                // setnx returns 0 when another import holds the key, so this call sleeps 100 ms
                // and retries by recursion; each wait adds a stack frame, and a holder that never
                // releases is bounded only by the 5 second expiry set below.
                return importData(handle, row, CusName, key);
            }
            // The expiry is set in a separate call after setnx, so if the process stops between
            // the two calls the key has no expiry.
            jedis.expire(key, 5);
            try {
                // items is keyed by management number alone and lives as long as this form
                // instance, so rows with the same number are merged into one bill through the
                // TBNo_ stored here.
                DataRow dr = items.get(row.getString("ManageNo_"));
                // The first row imported for a management number fixes its customer name; a later
                // row with a different name fails before anything is sent to the service.
                if (dr != null && !items.get(row.getString("ManageNo_")).getString("CusName_").equals(CusName))
                    throw new WorkingException("同一管理编号下不允许出现不同的客户！");
                DataSet ds = new DataSet();
                ds.head().copyValues(row, field1);
                ds.append();
                ds.current().copyValues(row, field2);
                dr = items.get(row.getString("ManageNo_"));
                if (dr != null) {
                    // Passing TBNo_ from the earlier head adds this row as another line on that
                    // bill; without it each row would produce a new bill.
                    ds.head().setValue("TBNo_", dr.getString("TBNo_"));
                }
                DataRow head = FinanceServices.SvrTranCRBill.importExcel.callLocal(handle, ds).getHeadOutElseThrow();
                // The name is set on the returned head because the mismatch check above reads
                // CusName_ from items, not from the service output.
                head.setValue("CusName_", CusName);
                items.put(row.getString("ManageNo_"), head);
                return head;
            } catch (Exception e) {
                throw e;
            } finally {
                // The key is deleted in finally, so a failed service call or a customer mismatch
                // still releases the lock for the next row of the same management number.
                jedis.del(key);
            }
        }
    }

    private void verify(IHandle handle, DataRow row) throws WorkingException, ServiceExecuteException {
        String srcNo = row.getString("SrcNo_");
        DataCell manageNo = row.bind("ManageNo_");
        String CusName = row.getString("CusName_");
        if (!manageNo.hasValue()) {
            throw new WorkingException("管理编号不能为空！");
        }
        // SrcTB_ decides which check runs, so this runs after the management number is known to be
        // present.
        TBType tb = TBType.of(row.getString("SrcTB_"));
        boolean canImport = switch (tb) {
            // TC sources are checked by their own status rule; every other type must appear in the
            // list of sources open for a CR bill up to today for the customer.
            case TC -> verifyTCStatus(handle, row, srcNo);
            default -> {
                String cusCode = "";
                // The short name is tried first; only when no final, enabled customer has it is
                // the full name used, and then the first match is taken if several share it.
                EntityOne<CusInfoEntity> cusCodOne = EntityOne.open(handle, CusInfoEntity.class, sql -> sql.eq("ShortName_", CusName).eq("Final_", true).eq("Disable_", false));
                if (cusCodOne.isEmpty()) {
                    cusCode = EntityMany.open(handle, CusInfoEntity.class, sql -> sql.eq("Name_", CusName).eq("Final_", true).eq("Disable_", false))
                            .isEmptyThrow(() -> new WorkingException(String.format("客户 %s 不存在！", CusName))).get(0).getCode_();
                } else {
                    cusCode = cusCodOne.get().getCode_();
                }
                row.setValue("CusCode_", cusCode);
                DataSet tranCRBillDs = FinanceServices.SvrTranCRBill.selectSourceToCR
                        .callLocal(handle, DataRow.of("TBDate_To", new FastDate(), "CusCode_", cusCode))
                        .getDataOutElseThrow();
                // locate finds the source number among the open sources, so a number already
                // imported or not yet eligible gives false and the row is refused.
                yield tranCRBillDs.locate("TBNo_", srcNo);
            }
        };
        if (!canImport) {
            throw new WorkingException(String.format("业务单据 %s 已导入或不满足生成对账单的条件，请检查！", srcNo));
        }
    }

}
