/*
 * Lets users import item records from an Excel sheet into the charge inventory. importExcel builds
 * the import page: it lists the expected column headers, picks the recipient columns based on
 * whether the current user is a device operator, and registers the service that clears pending
 * import data. importExecute handles one DataRow at a time. It checks the required fields, fills
 * in a missing quantity from the other one, and appends the row through the inventory append
 * service. importBefore and importAfter do nothing.
 */
package site.obvoro.finance.charge.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.page.ResultMessage;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.core.entity.ImportFileEntity;
import site.obvoro.common.core.excel.ImportExcelPage;
import site.obvoro.common.core.excel.ImportResult;
import site.obvoro.common.core.other.IimportExcel;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.ui.CustomForm;

@Webform(module = "FrmChargeManage", name = "导入物品资料", group = MenuGroupEnum.日常操作)
@Description("对入库的物品进行领用登记")
@Permission("acc.tran.charge.bu")
@Component
@Scope("prototype")
public class FrmChargeTranBU2 extends CustomForm implements IimportExcel {

    @Override
    public IPage execute() throws Exception {
        return null;
    }

    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }

    @Override
    public IPage importExcel() throws Exception {
        ImportExcelPage page = new ImportExcelPage(this);
        page.setMenuCode(getId());
        page.setFuncCode("importExcel");
        // 清理申请导入的入口
        page.setClearImportDataSign(FinanceServices.SvrChargeInventory.clearImportData);

        // Headers ending in an asterisk mark the four fields that importExecute rejects when they
        // are blank.
        page.addColumn("ClassName_", "物品类别*");
        page.addColumn("WareName_", "物品名称*");
        page.addColumn("WareSpec_", "物品规格");
        page.addColumn("Unit_", "单位*");
        page.addColumn("Num_", "库存数量");
        page.addColumn("Price_", "单价");
        page.addColumn("IsSerialNumber_", "需要管控归还");
        page.addColumn("IsVisible_", "是否所有人可见");
        page.addColumn("SupName_", "进库供应商简称");
        page.addColumn("AUHCode_", "进库人手机号码");
        page.addColumn("AUDate_", "进库日期");
        try {
            // Operators get a department column and a plate number in BUHCode_. Other users enter
            // a recipient phone number in the same field.
            if (ObvoroCommon.isQFDeviceOperator(this)) {
                page.addColumn("DeptCode_", "领用部门");
                page.addColumn("BUHCode_", "车牌号");
            } else {
                page.addColumn("BUHCode_", "领用人手机号码");
            }
        } catch (Exception e) {
            // The operator check can throw a checked exception, so it is rethrown unchecked.
            throw new RuntimeException(e);
        }
        page.addColumn("BUDate_", "领用日期");
        page.addColumn("BUNum_", "领用数量");
        page.addColumn("CWCode_", "仓别*");
        return page.show();
    }

    @Override
    public void importBefore(IHandle ih) throws Exception {
    }

    @Override
    public ImportResult importExecute(IHandle ih, DataRow current) {
        if (!current.hasValue("ClassName_")) {
            return ImportResult.fail("物品类别不能为空！");
        }
        if (!current.hasValue("WareName_")) {
            return ImportResult.fail("物品名称不能为空！");
        }
        if (!current.hasValue("Unit_")) {
            return ImportResult.fail("单位不能为空！");
        }
        if (!current.hasValue("CWCode_")) {
            return ImportResult.fail("仓别不能为空！");
        }
        // Because && binds tighter than ||, a row passes if it has neither phone code or if it has
        // a price. For example, a row with AUHCode_ set and no Price_ falls through to the price
        // error.
        if (!current.hasValue("AUHCode_") && !current.hasValue("BUHCode_") || current.hasValue("Price_")) {
            if (!current.hasValue("Num_") && !current.hasValue("BUNum_")) {
                return ImportResult.fail("库存数量和领用数量不能同时为空！");
            }
            // Each blank quantity copies the other. For example, Num_ blank with BUNum_ 5 gives
            // Num_ = 5.
            if (!current.hasValue("Num_")) {
                current.setValue("Num_", current.getDouble("BUNum_"));
            }
            if (!current.hasValue("BUNum_")) {
                current.setValue("BUNum_", current.getDouble("Num_"));
            }

            ServiceSign svr = FinanceServices.SvrChargeInventory.append.callLocal(ih, current);
            if (svr.isFail()) {
                // A rejected append reports the service's message with a count of 0.
                return new ImportResult(false, 0, svr.dataOut().message());
            }
            DataSet dataOut = svr.dataOut();
            // The UID_ returned by the append service becomes the result's numeric value.
            return new ImportResult(true, dataOut.getInt("UID_"), "导入成功");
        }
        return ImportResult.fail("单价不能为空！");
    }

    @Override
    public void importAfter(IHandle ih, DataSet dataOut, ImportFileEntity template, ResultMessage result) throws Exception {
    }
}
