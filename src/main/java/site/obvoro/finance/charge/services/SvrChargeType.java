/*
 * Serves charge type (expense category) records through service methods that each take a handle
 * plus a request head or dataset, and return a DataSet with state 1 on success. search seeds a
 * default category through init when the table has no rows, then filters by usage and search text.
 * append, download and modify create, read and update single categories keyed by Code_.
 * downloadPermission merges enabled users fetched from a remote admin service with the stored
 * permission rows. savePermission syncs those rows to a submitted user list, and
 * searchChargeTypeAuthorize lists the categories open to, or granted to, the calling user.
 */
package site.obvoro.finance.charge.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.core.LastModified;

import java.util.List;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.finance.entity.ChargePermissionEntity;
import site.obvoro.common.finance.entity.ChargeTypeEntity;

@Component
@LastModified(name = "王明", date = "2024-01-26")
public class SvrChargeType implements IService {

    /**
     * Run as a standalone program, this generates service source code for the class through
     * ServiceSign.buildSourceCode.
     */
    public static void main(String[] args) {
        ServiceSign.buildSourceCode(SvrChargeType.class);
    }

    public DataSet search(IHandle handle, DataRow headIn) {
        // Reads at most one row, only to test whether any category exists; an empty table triggers
        // init, so the first listing is never empty.
        var em = EntityMany.open(handle, ChargeTypeEntity.class, (SqlWhere cols) -> cols.sqlText().setMaximum(1));
        if (em.isEmpty()) {
            init(handle);
        }

        DataSet dataOut = EntityMany.open(handle, ChargeTypeEntity.class, cols -> {
            if (headIn.hasValue("Used_")) {
                cols.eq("Used_", headIn.getInt("Used_"));
            }

            if (headIn.hasValue("SearchText_")) {
                // The search text is matched against code, name and remark with OR, attached by
                // AND to any Used_ condition.
                cols.AND().like("Code_", headIn.getString("SearchText_")).or().like("Name_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All)
                        .or().like("Remark_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All);
            }
        }).dataSet().disableStorage();
        // Sorted in memory by Code_; the zero padding of generated codes keeps lexical order equal
        // to numeric order up to three digits.
        dataOut.setSort(new String[]{"Code_"});
        return dataOut.setState(1);
    }

    // 初始化企业的费用类别数据
    public static String init(IHandle handle) {
        // Looks up the row named (默认) and inserts it only when it is absent, so repeated calls
        // return the same code instead of adding duplicates.
        var data = EntityOne.open(handle, ChargeTypeEntity.class, cols -> {
            cols.eq("Name_", "(默认)");
        }).orElseInsert(item -> {
            // The new code is the row count plus one, zero-padded to three digits: with 4 existing
            // rows the code becomes F005.
            int count = EntityMany.open(handle, ChargeTypeEntity.class).dataSet().size();
            var code = "F" + String.format("%03d", count + 1);
            item.setName_("(默认)");
            item.setCode_(code);
            item.setRemark_("默认费用类别");
            item.setIsVisible_(true);
            item.setIsSpecialType_(false);
            item.setUsed_(ChargeTypeEntity.ChargeTypeUsedEnum.使用中);
        });
        return data.getCode_();
    }

    // 添加费用类别
    @DataValidate(value = "Name_", name = "类别名称")
    public DataSet append(IHandle handle, DataRow headIn) throws WorkingException {
        // Uses the same numbering rule as init: 9 existing rows yield F010.
        int count = EntityMany.open(handle, ChargeTypeEntity.class).dataSet().size();
        var code = "F" + String.format("%03d", count + 1);
        try (Transaction trans = new Transaction(handle)) {
            // If a row with the generated code already exists, isPresentThrow raises
            // WorkingException and nothing is inserted; the commit is reached only after the
            // insert.
            EntityOne.open(handle, ChargeTypeEntity.class, code).isPresentThrow(
                    () -> new WorkingException(String.format("【%s】类别代码已经存在，不允许重复登记，请重试", code))
            ).orElseInsert(item -> {
                item.setName_(headIn.getString("Name_"));
                item.setCode_(code);
                item.setRemark_(headIn.getString("Remark_"));
                item.setIsVisible_(headIn.getBoolean("IsVisible_"));
                item.setIsSpecialType_(false);
            });
            trans.commit();
        }
        return new DataSet().setState(1);
    }

    // 下载
    @DataValidate(value = "Code_", name = "类别代码")
    public DataSet download(IHandle handle, DataRow headIn) throws WorkingException {
        // Fails with WorkingException when Code_ matches no row; otherwise the single row is
        // returned detached from storage.
        DataSet dataOut = EntityOne.open(handle, ChargeTypeEntity.class, headIn.getString("Code_")).isEmptyThrow(
                () -> new WorkingException(String.format("%s 类别代码不存在", headIn.getString("Code_")))
        ).dataSet().disableStorage();
        // Adds display names for the creating and the last-updating users, resolved from their
        // user codes through UserList.
        dataOut.setValue("AppName_", UserList.getName(dataOut.getString("AppUser_")));
        dataOut.setValue("UpdateName_", UserList.getName(dataOut.getString("UpdateUser_")));
        return dataOut.setState(1);
    }

    // 修改
    @DataValidate(value = "Code_", name = "类别代码")
    public DataSet modify(IHandle handle, DataRow headIn) throws WorkingException {
        // Throws when Code_ is unknown; Code_ itself is never changed, and the updated row becomes
        // the result.
        return EntityOne.open(handle, ChargeTypeEntity.class, headIn.getString("Code_")).isEmptyThrow(
                () -> new WorkingException(String.format("%s 类别代码不存在", headIn.getString("Code_")))
        ).update(item -> {
            item.setName_(headIn.getString("Name_"));
            item.setRemark_(headIn.getString("Remark_"));
            // Used_ arrives as a request field and is converted to ChargeTypeUsedEnum.
            item.setUsed_(headIn.getEnum("Used_", ChargeTypeEntity.ChargeTypeUsedEnum.class));
            item.setIsVisible_(headIn.getBoolean("IsVisible_"));
        }).dataSet().setState(1);
    }

    // 下载-使用人
    @DataValidate(value = "ExpenseCode_", message = "费用类别代码不允许为空！")
    public DataSet downloadPermission(IHandle handle, DataRow headIn) throws WorkingException {
        // Starts from the stored permission rows for this category; each row's UserCode_ marks a
        // user who holds the grant.
        DataSet dataOut = EntityMany.open(handle, ChargePermissionEntity.class, cols -> cols.eq("ExpenseCode_", headIn.getString("ExpenseCode_"))).dataSet().disableStorage();

        // Fetches enabled users from the admin service; a failed call aborts with the remote
        // message.
        ServiceSign svr = AdminServices.TAppUserInfo.userList.callRemote(new CenterToken(handle), DataRow.of("Enabled_", "1"));
        if (svr.isFail()) {
            throw new WorkingException(svr.dataOut().message());
        }
        DataSet ds = svr.dataOut();
        var findDeptBatch = EntityQuery.findBatch(handle, DeptEntity.class);
        ds.first();
        // For each enabled user, an existing permission row gets Status_ true and a missing one is
        // appended with Status_ false; name, code and department are then copied onto whichever
        // row is current.
        while (ds.fetch()) {
            if (!dataOut.locate("UserCode_", ds.getString("Code_"))) {
                dataOut.append();
                dataOut.setValue("UserCode_", ds.getString("Code_"));
                dataOut.setValue("Status_", false);
            } else {
                dataOut.setValue("Status_", true);
            }
            dataOut.setValue("UserName", ds.getString("Name_"));
            dataOut.setValue("Code_", ds.getString("Code_"));
            dataOut.setValue("DeptCode_", ds.getString("DeptCode_"));
            // The department name is resolved by DeptCode_ through a single batch lookup on
            // DeptEntity.
            dataOut.setValue("DeptName_", findDeptBatch.getOrDefault(DeptEntity::getName_, ds.getString("DeptCode_")));
        }

        // Groups the output by department, then by user code.
        dataOut.setSort(new String[]{"DeptCode_", "Code_"});
        return dataOut.setState(1);
    }

    // 保存-使用人
    @DataValidate(value = "ExpenseCode_", message = "费用类别代码不允许为空！")
    public DataSet savePermission(IHandle handle, DataSet dataIn) {
        String expenseCode = dataIn.head().getString("ExpenseCode_");
        var em = EntityMany.open(handle, ChargePermissionEntity.class);
        DataSet ds = em.dataSet();
        // em holds every permission row and ds is its dataset; dataOut holds only this category's
        // rows and drives the deletions.
        DataSet dataOut = EntityMany.open(handle, ChargePermissionEntity.class, cols -> cols.eq("ExpenseCode_", dataIn.head().getString("ExpenseCode_"))).dataSet().disableStorage();
        while (dataOut.fetch()) {
            if (!dataIn.locate("UserCode_", dataOut.getString("UserCode_"))) {
                // A stored user missing from dataIn loses the grant; the predicate matches both
                // user and category, so the user's grants for other categories are kept.
                em.deleteIf(one -> one.getUserCode_().equals(dataOut.getString("UserCode_")) && one.getExpenseCode_().equals(expenseCode));
            }
        }
        while (dataIn.fetch()) {
            String userCode = dataIn.getString("UserCode_");
            // Inserts only pairs not already in ds. Example: stored A and B, submitted B and C, so
            // A is deleted, B is kept and C is inserted.
            boolean exists = ds.locate("UserCode_;ExpenseCode_", userCode, expenseCode);
            if (!exists) {
                em.insert(item -> {
                    item.setUserCode_(userCode);
                    item.setExpenseCode_(expenseCode);
                });
            }
        }
        return new DataSet().setState(1);
    }

    /**
     * 查询当前用户可用的费用类别（公开的或已授权给当前用户的）
     */
    public DataSet searchChargeTypeAuthorize(IHandle handle, DataRow dataIn) {
        // Builds raw SQL limited to the caller's company, an optional text search and Used_ values
        // 0 or 1.
        var query = new MysqlQuery(handle);
        query.add("select ct.Code_,ct.Name_,ct.Remark_ from %s ct", "t_charge_type");
        var where = query.addWhere();
        where.eq("ct.CorpNo_", handle.getCorpNo());
        if (dataIn.hasValue("SearchText_")) {
            where.AND().like("ct.Code_", dataIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All)//
                    .or().like("ct.Name_", dataIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All)//
                    .or().like("ct.Remark_", dataIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All);
        }
        where.in("ct.Used_", List.of(0, 1));
        where.build();
        // Appended after the built WHERE: a category qualifies if it is visible to everyone, or if
        // a permission row in the same company links it to the calling user.
        query.add("and (ct.IsVisible_=1 or exists(select ExpenseCode_ from %s", "t_charge_permission");
        query.add("where CorpNo_='%s' and UserCode_='%s'", handle.getCorpNo(), handle.getUserCode());
        query.add("and ExpenseCode_=ct.code_))");
        query.add("order by ct.Code_");
        // Opened read-only; the query object itself is returned as the result dataset.
        query.openReadonly();
        return query.setState(1);
    }

}
