/*
 * Builds the month's list of profit-and-loss account balances for carrying profit and loss
 * forward, and checks whether a carry-forward voucher already exists for that month. search reads
 * the nonzero closing balances of accounts flagged PLAcc_ and replaces each account name with the
 * one from FinanceTools. It then hands every row to appendByAssistControl, which swaps an
 * assist-controlled account's row for one row per item or object balance. The result is sorted by
 * Code_. profitLossVoucher works independently and returns the month's matching voucher headers.
 */
package site.obvoro.finance.accounting.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import java.util.Arrays;

import org.springframework.stereotype.Component;

import site.obvoro.common.TBStatusEnum;
import site.obvoro.common.finance.FinanceTools;
import site.obvoro.common.finance.accounting.entity.AccountingItemEntity;
import site.obvoro.common.finance.accounting.entity.AccountingObjEntity;

/**
 * 损益结转
 */
@Component
public class SvrProfitLossCarry implements IService {

    @DataValidate(value = "YM_", message = "年月不允许为空！")
    public DataSet search(IHandle handle, DataRow headIn) throws DataValidateException, DataQueryException {
        // The DataValidate annotation rejects an empty YM_, and the value is used unchanged as the
        // AC_Amount2 period key.
        String ym = headIn.getString("YM_");

        MysqlQuery query = new MysqlQuery(handle);
        query.add("select ac.Code_,ac.Name_,ac.DrCr_,am.InitAmount_,am.CrAmount_,am.DrAmount_,");
        query.add("am.EndAmount_ as Amount_,ac.Children_,ac.AssistControl_,ac.ObjType_");
        query.add("from %s am", "AC_Amount2");
        query.add("inner join %s ac on am.CorpNo_=ac.CorpNo_ and am.AccCode_=ac.Code_", "AccType2");
        // Only balances of this corp and month on profit-and-loss accounts with a nonzero closing
        // amount are kept, so accounts that closed at zero never reach the result.
        SqlWhere where = query.addWhere();
        where.eq("am.CorpNo_", handle.getCorpNo());
        where.eq("am.YM_", ym);
        where.eq("ac.PLAcc_", true);
        where.neq("am.EndAmount_", 0);
        where.build();
        query.openReadonly().disableStorage();
        // Both batch caches are created once here and passed into every expansion call to resolve
        // item and object names by code.
        BatchCache<AccountingObjEntity> objFind = EntityQuery.findBatch(handle, AccountingObjEntity.class);
        BatchCache<AccountingItemEntity> itemFind = EntityQuery.findBatch(handle, AccountingItemEntity.class);

        while (query.fetch()) {
            DataRow current = query.current();
            String accCode = query.getString("Code_");
            boolean assistControl = query.getBoolean("AssistControl_");
            int objType = query.getInt("ObjType_");
            String accName = FinanceTools.GetAccName(handle, accCode);

            // An empty name from FinanceTools leaves the Name_ read from AccType2 in place, but
            // that same empty name is still passed on as the prefix for detail rows.
            if (!Utils.isEmpty(accName)) {
                query.setValue("Name_", accName);
            }
            appendByAssistControl(handle, ym, query, objFind, itemFind, current, accCode, assistControl, objType, accName);
        }

        // Sorting by Code_ keeps detail rows in account order, e.g. "5101-A01" sorts before
        // "5102".
        query.setSort(new String[]{"Code_"});
        return query.setState(1);
    }

    /**
     * Expands one assist-controlled account by deleting its summary row and appending one row per
     * nonzero item balance (ObjType_ -2) or object balance (any other type except -1) for the same
     * corp, month and account. Rows without assist control, without an ObjType_ value, or with
     * ObjType_ -1 are left as they are.
     */
    private static void appendByAssistControl(IHandle handle, String ym, MysqlQuery query, BatchCache<AccountingObjEntity> objFind, BatchCache<AccountingItemEntity> itemFind, DataRow current, String accCode, boolean assistControl, int objType, String accName) {
        if (assistControl) {
            if (current.hasValue("ObjType_") && objType != -1) {
                // The summary row is removed before any detail is read, so if no detail balance is
                // found the account disappears from the result entirely.
                query.delete();
                MysqlQuery query2 = new MysqlQuery(handle);
                if (objType == -2) {
                    query2.add("select * from %s", "ac_accounting_amount");
                } else {
                    query2.add("select * from %s", "ac_accounting_obj_amount");
                }
                SqlWhere where1 = query2.addWhere();
                where1.eq("corp_no_", handle.getCorpNo()).eq("ym_", ym).eq("acc_code_", accCode).neq("end_amount_", 0);
                where1.build();
                query2.openReadonly().disableStorage();
                while (query2.fetch()) {
                    String code = query2.getString("code_");
                    // Each detail row joins account and detail code with a hyphen, e.g. account
                    // "5101" and code "A01" give Code_ "5101-A01"; its four amounts are copied
                    // straight from the detail table.
                    DataRow dataRow = query
                            .createDataRow()
                            .setValue("Code_", String.format("%s-%s", accCode, code))
                            .setValue("CrAmount_", query2.getDouble("cr_amount_"))
                            .setValue("DrAmount_", query2.getDouble("dr_amount_"))
                            .setValue("InitAmount_", query2.getDouble("init_amount_"))
                            .setValue("Amount_", query2.getDouble("end_amount_"));
                    // The name is built the same way, prefixing the account name to the item name
                    // for type -2 and to the object name otherwise.
                    if (objType == -2) {
                        dataRow.setValue("Name_", String.format("%s-%s", accName, itemFind.getOrDefault(AccountingItemEntity::getName_, code)));
                    } else {
                        dataRow.setValue("Name_", String.format("%s-%s", accName, objFind.getOrDefault(AccountingObjEntity::getName_, code)));
                    }
                }
            }
        }
    }

    //检索是否有损益结转凭证
    @DataValidate(value = "YM_", message = "年月不允许为空！")
    public DataSet profitLossVoucher(IHandle handle, DataRow handIn) {
        String ym = handIn.getString("YM_");

        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "AC_TranH");
        // The voucher date must fall between the first and last day of the month parsed from YM_,
        // and only headers with AccType_ 3 whose status is 未生效 or 已生效 are returned.
        SqlWhere where = query.addWhere();
        where.eq("CorpNo_", handle.getCorpNo());
        where.between("TBDate_", new Datetime(ym).toMonthBof(), new Datetime(ym).toMonthEof());
        where.eq("AccType_", 3);
        where.in("Status_", Arrays.asList(TBStatusEnum.未生效, TBStatusEnum.已生效));
        where.build();
        query.openReadonly();
        // An empty result means no such voucher exists in that month.
        return query.setState(1);
    }
}
