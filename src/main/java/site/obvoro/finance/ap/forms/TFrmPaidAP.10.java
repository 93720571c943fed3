package site.obvoro.finance.ap.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;

import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.plugins.PluginsImpl;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.TBStatusEnum;
import site.obvoro.common.admin.options.corp.EnablePFControlAP;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.ImportFileEntity;
import site.obvoro.common.core.excel.ImportExcelPage;
import site.obvoro.common.core.excel.ImportResult;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.core.other.IimportExcel;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.finance.accounting.change.ChangeFactory;
import site.obvoro.common.finance.entity.CPBillBEntity;
import site.obvoro.common.finance.entity.CurrencyHeadEntity;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.scm.entity.SupInfoEntity;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;

@Webform(module = "FrmCashManage", name = "付款单", group = MenuGroupEnum.日常操作)
@Permission("acc.ap.manage")
@Component
@Scope("prototype")
@LastModified(main = "张三", name = "张三", date = "2024-04-28")
public class TFrmPaidAP extends CustomForm implements IimportExcel {

    /**
     * 变更表头 {@link #changeDataHead()}
     * 导入excel后 {@link #importAfter(IHandle, DataSet, ImportFileEntity, ResultMessage)}
     * 导入前 {@link #importBefore(IHandle)}
     * 导入 {@link #importExecute(IHandle, DataRow)}
     */

    @Autowired
    public CurrencyRate currencyRate;


    /**
     * This maps ManageNo_ to a DataRow holding isStatus and, after the first save, TBNo_; it is
     * shared across the rows of one import because the form is prototype-scoped.
     */
    private Map<String, DataRow> items = new HashMap<>();

    public IPage changeDataHead() throws IOException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPaidAP.changeAPHead");
             MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmBankAdjust.modify")) {
            String reason = getRequest().getParameter("opera");
            String tbNo = getRequest().getParameter("TBNo_");

            String tbDate = getRequest().getParameter("TBDate_");
            DataSet newSet = new DataSet();
            newSet.append().setValue("TBDate_", tbDate);
            //原数据生成
            ServiceSign svr3 = FinanceServices.TAppTranAP.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            // Failures are written to this form's buffer, which the change page reads back after
            // the redirect.
            if (svr3.isFail()) {
                buff.setValue("msg", svr3.message());
                return new RedirectPage(this, "TFrmPaidAP.changeAPHead");
            }
            DataSet oldSet = svr3.dataOut();
            DataRow headIn = new DataRow();
            headIn.setValue("tbNo", oldSet.head().getString("TBNo_"));
            headIn.setValue("bankName", oldSet.head().getString("BankName_"));
            headIn.setValue("changeReason", reason);
            headIn.setValue("newData", newSet.current().json());
            headIn.setValue("oldData", oldSet.head().json());
            headIn.setValue("tb", TBType.AP.name());
            headIn.setValue("tbDate", oldSet.head().getString("TBDate_"));
            // The change is recorded as a head change that carries only the new TBDate_; on
            // success the page goes to the created adjustment.
            headIn.setValue("type", ChangeFactory.ChangeTypeEnum.单据头);
            ServiceSign svr = FinanceServices.SvrBankAdjust.change.callLocal(this, headIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmPaidAP.changeAPHead");
            }
            DataSet dataOut1 = svr.dataOut();
            // The success message goes to the adjustment page's buffer, because that is the page
            // shown next.
            buff1.setValue("msg", "变更成功!");
            return new RedirectPage(this, String.format("FrmBankAdjust.modify?tbNo=%s", dataOut1.head().getString("tbNo")));
        }
    }

    private Map<String, Long> count;

    /**
     * This sets up the import page; header columns and detail columns share one sheet, and the
     * rows are grouped by the management number.
     */
    public IPage importExcel2() throws Exception {
        ImportExcelPage page = new ImportExcelPage(this);
        page.setMenuCode(this.getId());
        page.setFuncCode("importExcel2");
        page.addColumn("ManageNo_", "管理编号");
        page.addColumn("ObjName_", "供应商简称");
        page.addColumn("BankName_", "银行账户");
        page.addColumn("TBDate_", "付款日期");
        page.addColumn("DueDate_", "应付日期");
        page.addColumn("Remark_", "单据备注");
        page.addColumn("Offset_", "冲抵账款");
        // 明细行列
        page.addColumn("Subject_", "付款摘要");
        page.addColumn("SrcNo_", "业务单号");
        page.addColumn("Status_", "是否生效");
        return page.show();
    }

    @Override
    public void importBefore(IHandle ihandle) throws Exception {
    }

    @Override
    public ImportResult importExecute(IHandle ihandle, DataRow row) {
        // While AP payments must come from payment requests, every imported row is refused.
        if (EnablePFControlAP.isOn(ihandle)) {
            return new ImportResult(false, 0,
                    String.format("已开启【%s】，不允许导入付款单",
                            "付款单必须通过付款申请单建立")).fail();
        }
        String manageNo = row.getString("ManageNo_");
        // ManageNo_ groups rows into one voucher, so an empty value cannot be grouped and is
        // refused before any counting.
        if (Utils.isEmpty(manageNo)) {
            return new ImportResult(false, 0,
                    "管理编号不允许为空！").fail();
        }
        try {
            // The count map is built once, from the first row's whole DataSet, and maps each
            // ManageNo_ to how many rows share it; each processed row decrements it, and when the
            // last row for a number passes, the grouped payment voucher is recalculated and, if
            // asked, made effective.
            if (count == null)
                count = row.dataSet().records().stream().collect(Collectors.groupingBy(ds -> ds.getString("ManageNo_"), Collectors.counting()));
            DataSet dataIn = new DataSet();
            dataIn.head().copyValues( row, new String[]{"ManageNo_", "ObjName_", "BankName_", "Subject", "TBDate_", "DueDate_", "Remark_", "Offset_", "Status_"});
            dataIn.append();
            dataIn.setValue("Subject_", row.getString("Subject_"));
            dataIn.setValue("Amount_", row.getString("Amount_"));
            dataIn.setValue("SrcNo_", row.getString("SrcNo_"));
            int uid = appendAP1(ihandle, dataIn);
            // Rows with the same ManageNo_ share one DataRow in items, so every row after the
            // first appends to the voucher number that the first row's save produced.
            DataRow ds = items.get(manageNo);
            if (count.get(manageNo) - 1 <= 0)
                updateStatus(ihandle, ds);
            else count.put(manageNo, count.get(manageNo) - 1);
            return new ImportResult(true, uid, "导入成功");
        } catch (Exception e) {
            // A failed row still uses up its share of the count, so the voucher can still be
            // finalised when the last row for that number fails.
            if (count.get(manageNo) - 1 <= 0) {
                try {
                    updateStatus(ihandle, items.get(manageNo));
                } catch (WorkingException ex) {
                    new ImportResult(false, 0, e.getMessage()).fail();
                }
            } else count.put(manageNo, count.get(manageNo) - 1);
            return new ImportResult(false, 0, e.getMessage()).fail();
        }
    }

    @Override
    public void importAfter(IHandle ihandle, DataSet dataSet, ImportFileEntity importFileEntity, ResultMessage resultMessage) throws Exception {
    }

    private void updateStatus(IHandle ihandle, DataRow dr) throws WorkingException {
        // Only vouchers imported with Status_ "是" that were actually saved are finalised; the
        // amount is recalculated before the status change so the effective voucher carries the
        // summed lines.
        if (dr.getBoolean("isStatus") && dr.hasValue("TBNo_")) {
            DataRow headIn = DataRow.of("TBNo_", dr.getString("TBNo_"), "Status_", TBStatusEnum.已生效);
            //回算金额
            ServiceSign svr1 = FinanceServices.TAppTranAP.updateAmount.callLocal(ihandle, headIn);
            if (svr1.isFail()) {
                throw new WorkingException(String.format("付款单 %s 回算金额失败，原因：%s", dr.getString("TBNo_"), svr1.message()));
            }
            ServiceSign svr2 = FinanceServices.TAppTranAP.update_status.callLocal(ihandle, headIn);
            if (svr2.isFail()) {
                throw new WorkingException(String.format("付款单 %s 生效失败，原因：%s", dr.getString("TBNo_"), svr2.message()));
            }
        }
    }

    /**
     * 导入-单笔付款
     *
     * @param data 导入的付款数据
     * @return 导入记录的UID
     */
    private int appendAP1(IHandle ihandle, DataSet data) throws IllegalArgumentException, SecurityException,
            WorkingException, ServiceExecuteException, DataValidateException {
        boolean isStatus = "是".equals(data.head().getString("Status_"));
        // Only the first row for a ManageNo_ sets isStatus, so the Status_ column on later rows
        // with that number has no effect.
        DataRow dr = items.get(data.head().getString("ManageNo_"));
        String tbNo = "";
        if (dr == null) {
            dr = new DataRow();
            dr.setValue("isStatus", isStatus);
            items.put(data.head().getString("ManageNo_"), dr);
        } else tbNo = dr.getString("TBNo_");

        // 供应商简称或全称
        String objName = data.head().getString("ObjName_");
        // 检查供应商信息
        SupInfoEntity supInfo = null;
        // The supplier is first matched on its short name, then on its full name; with several
        // full-name matches the first one is taken, and a disabled supplier never matches.
        EntityOne<SupInfoEntity> sup = EntityOne.open(ihandle, SupInfoEntity.class, where -> where.eq("ShortName_", objName).eq("Disable_", false));
        if (sup.isEmpty()) {
            supInfo = EntityMany.open(ihandle, SupInfoEntity.class, where -> where.eq("Name_", objName).eq("Disable_", false)).isEmptyThrow(() -> new WorkingException(String.format("供应商 %s 不存在！", objName))).get(0);
        } else {
            supInfo = sup.get();
        }
        // 银行账号
        String bankName = data.head().getString("BankName_");
        FastDate tbDate = data.head().getFastDate("TBDate_");
        FastDate dueDate = data.head().getFastDate("DueDate_");
        boolean offset = "是".equals(data.head().getString("Offset_"));
        String salesCode = data.head().getString("salesCode");
        String remark = data.head().getString("Remark_");
        // 检查银行账户是否存在
        checkData1(ihandle, data);
        // 生成应付账单
        DataSet body = new DataSet();
        DataRow headIn = body.head();
        if (!Utils.isEmpty(tbNo)) headIn.setValue("TBNo_", tbNo);
        headIn.setValue("ObjCode_", supInfo.getCode_());
        headIn.setValue("ObjName_", objName);
        headIn.setValue("BankName_", bankName);
        headIn.setValue("TBDate_", tbDate);
        headIn.setValue("DueDate_", dueDate);
        //业务员为空时取登录人
        if (salesCode != null && !"".equals(salesCode)) {
            headIn.setValue("SalesCode_", salesCode);
        } else {
            headIn.setValue("SalesCode_", ihandle.getUserCode());
        }
        headIn.setValue("Remark_", remark);
        headIn.setValue("Offset_", offset);
        headIn.setValue("ManageNo_", data.head().getString("ManageNo_"));
        // The supplier's own currency is used only when the corp has the exchange-rate menu;
        // otherwise the default currency applies.
        if (CusMenus.isOrderMenu(ihandle, "FrmCurrencyRate")) {
            headIn.setValue("Currency_", supInfo.getCurrency_());
        } else {
            headIn.setValue("Currency_", currencyRate.getDefaultCurrency(ihandle));
        }
        headIn.setValue("SupAccountNo_", supInfo.getSupAccountNo_());
        headIn.setValue("SupAccountBank_", supInfo.getSupAccountBank_());

        // The exchange rate falls back to 1.0 when the currency has no rate entry.
        headIn.setValue("ExRate_", EntityQuery.findOne(ihandle, CurrencyHeadEntity.class, headIn.getString("Currency_")).map(CurrencyHeadEntity::getNewRate_).orElse(1.0));

        headIn.setValue("Final_", false);

        DataSet ds = new DataSet();

        // 拿出所有对账单的账款，只是一个付款用
        double amount = 0;
        // Each detail row must point to a finalised reconciliation statement that is still
        // awaiting offset; the first row that fails stops the whole row's import.
        data.first();
        while (data.fetch()) {
            if (!data.current().hasValue("SrcNo_")) {
                throw new WorkingException("业务单号不允许为空！");
            }
            String srcNo = data.getString("SrcNo_");
            DataSet cp = EntityMany.open(ihandle, CPBillBEntity.class,
                    where -> where.eq("CorpNo_", ihandle.getCorpNo()).eq("SrcNo_", srcNo).eq("Final_", true))
                    .dataSet();
            if (cp.eof()) {
                throw new WorkingException(String.format("单据 %s 未生成对账单！", srcNo));
            }
            if (cp.getEnum("APStatus_", CPBillBEntity.APStatusEnum.class) != CPBillBEntity.APStatusEnum.待冲账) {
                throw new WorkingException(String.format("单据 %s 已冲账！", srcNo));
            }
            // Only TBNo_ and It_ of the statement line are carried over, so importCP links to
            // existing statement lines instead of copying their amounts.
            ds.append().copyRecord(cp.current(), new String[]{"TBNo_", "It_"});
            if (data.current().hasValue("Subject_")){
                ds.setValue("Subject_", data.getString("Subject_"));
            }else {
                ds.setValue("Subject_", cp.getString("Subject_"));
            }
            amount += cp.getDouble("Amount_");
        }
        // The summed statement amounts are rounded to two decimals, for example 10.005 + 20.004
        // gives 30.01.
        amount = Utils.roundTo(amount, -2);
        // The body holds a single "应付登记" line whose amount is the total of the matched statements.
        body.append().setValue("Amount_", amount).setValue("Subject_", "应付登记").setValue("It_", body.recNo());

        headIn.setValue("OriAmount_", amount);

        headIn.setValue("Subject_", "应付登记");
        headIn.setValue("OffsetStatus_", true);

        int uid = 0;

        // The voucher head is saved only for the first row of a ManageNo_; later rows reuse tbNo
        // and just add their statement lines through importCP.
        if (Utils.isEmpty(tbNo)) {
            ServiceSign svr1 = FinanceServices.TAppTranAP.save.callLocal(ihandle, body);
            if (svr1.isFail())
                throw new WorkingException(svr1.message());
            tbNo = svr1.dataOut().head().getString("TBNo_");
        }
        dr.setValue("TBNo_", tbNo);
        // The returned UID is 0 when there are no statement lines, which cannot happen once the
        // loop above has passed.
        if (!ds.eof()) {
            ds.head().setValue("APNo_", tbNo);
            uid = FinanceServices.TAppTranAP.importCP.callLocal(ihandle, ds).getHeadOutElseThrow().getInt("UID_");
        }

        return uid;

    }

    private void checkData1(IHandle handle, DataSet data) throws WorkingException {
        // 检查银行账户是否存在
        DataRow headIn = DataRow.of("Name_", data.head().getString("BankName_"));
        // A bank name containing "*" is looked up by Name_ alone, without the SearchText_ fuzzy
        // filter.
        if (!data.head().getString("BankName_").contains("*"))
            headIn.setValue("SearchText_", data.head().getString("BankName_"));
        ServiceSign svr = PdmServices.TAppBankInfo.Download.callLocal(handle, headIn);
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }
        // An empty result means the bank account does not exist, and the row is rejected.
        if (svr.dataOut().eof()) {
            throw new WorkingException(String.format("银行账户：%s 不存在，请核查！", data.head().getString("BankName_")));
        }
    }


    @Override
    public String _call(String itemKey) throws Exception {
        return super.callDefault(itemKey);
    }


    /**
     * 付款单插件接口声明
     */
    public interface TFrmPaidAP_ModifyXiaoxiang extends PluginsImpl {
        /**
         * add按钮
         *
         * @param handle 当前会话
         * @param page   页面
         * @param dr     数据行
         */
        void addButton(IHandle handle, UICustomPage page, DataRow dr);

        /**
         * 取得密码
         */
        String getPassword(IHandle handle);

    }

}
