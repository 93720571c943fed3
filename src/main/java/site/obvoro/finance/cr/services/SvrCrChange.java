/*
 * Maintains receivable change documents, each a header entity plus numbered body lines keyed by
 * document number. download returns one document with user names and readable field names filled
 * in, and search lists headers matching filters. save creates or updates a draft inside a
 * transaction, and deleteBody removes one line and renumbers the rest. updateStatus dispatches to
 * helpers for revert, confirm and void, each checking the current state and an "acc.teller"
 * permission before changing it. Confirming also passes the document to CrChangeExecute, which
 * writes the change back to the receivable records, while change inserts a change through the same
 * executor.
 */
package site.obvoro.finance.cr.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.SqlText;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.security.PassportRecord;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.TBStatusEnum;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.core.other.TBNotSupportException;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.finance.accounting.change.ChangeFactory;
import site.obvoro.common.finance.accounting.change.IChange;
import site.obvoro.common.finance.accounting.change.cr.CrChangeExecute;
import site.obvoro.common.finance.entity.CrChangeBEntity;
import site.obvoro.common.finance.entity.CrChangeHEntity;

@Component
@Scope("prototype")
@LastModified(main = "王五", name = "王五", date = "2024-04-28")
public class SvrCrChange extends CustomService {
    @Autowired
    public CurrencyRate currencyRate;

    /**
     * tb_no_ must be present, and a number with no header throws TBNoNotFindException.
     */
    @DataValidate(value = "tb_no_", name = "单据编号", message = "%s不允许为空！")
    public DataSet download(IHandle handle, DataRow headIn) throws TBNoNotFindException, DataException {
        String tbNo = headIn.getString("tb_no_");
        EntityOne<CrChangeHEntity> entityH = EntityOne.open(handle, CrChangeHEntity.class, tbNo)
                .isEmptyThrow(() -> new TBNoNotFindException(tbNo));
        // The body rows form the returned dataset, and the header values are copied into its head
        // so one dataset carries the whole document.
        DataSet dsB = EntityMany.open(handle, CrChangeBEntity.class, tbNo).dataSet().disableStorage();
        dsB.head().copyValues(entityH.dataSet().current());
        DataRow head = dsB.head();
        // 单据制单人名称
        String createUser = head.getString("created_user_");
        head.setValue("create_name_", UserList.getName(createUser));
        // 单据修改人名称
        String updateUser = head.getString("update_user_");
        head.setValue("update_name_", UserList.getName(updateUser));
        // 字段名称
        dsB.first();
        // Each line gets a readable name for its change_field_, resolved from the header's source
        // document type src_tb_ and its change type.
        while (dsB.fetch()) {
            dsB.setValue("change_field_name_", IChange.getChangeFieldName(head.getString("src_tb_"),
                    dsB.getString("change_field_"), head.getEnum("type_", ChangeFactory.ChangeTypeEnum.class)));
        }
        return dsB.setState(1);
    }

    /**
     * The where clause is bound to headIn, so the single-argument eq calls compare tb_no_ and
     * created_user_ with the same-named fields of headIn.
     */
    public DataSet search(IHandle handle, DataRow headIn) throws IOException {
        SqlWhere where = SqlWhere.create(handle, CrChangeHEntity.class).setDataRow(headIn);
        where.eq("tb_no_");
        // The date range is applied only when dateFrom is present, and dateTo is then read as its
        // upper bound.
        if (headIn.hasValue("dateFrom"))
            where.between("tb_date_", headIn.getFastDate("dateFrom"), headIn.getFastDate("dateTo"));
        where.eq("created_user_");

        // A status of -1 or above is matched exactly, -2 means every status except voided, and
        // anything below -2 adds no status filter.
        if (headIn.hasValue("status_")) {
            if (headIn.getInt("status_") > -2)
                where.eq("status_", headIn.getInt("status_"));
            else if (headIn.getInt("status_") == -2)
                where.neq("status_", TBStatusEnum.已作废);
        }
        // The search text matches either part of the remark or the whole document number.
        if (headIn.hasValue("searchText_")) {
            where.AND().like("remark_", headIn.getString("searchText_"), SqlWhere.LinkOptionEnum.All).or().eq("tb_no_",
                    headIn.getString("searchText_"));
        }
        SqlText sql = where.build().add("order By tb_no_,tb_date_");
        DataSet ds = EntityMany.open(handle, CrChangeHEntity.class, sql).dataSet().disableStorage();

        while (ds.fetch()) {
            // 单据制单人名称
            String createUser = ds.getString("created_user_");
            ds.setValue("create_name_", UserList.getName(createUser));

            // 单据修改人名称
            String updateUser = ds.getString("update_user_");
            ds.setValue("update_name_", UserList.getName(updateUser));
        }
        return ds.setState(1);
    }

    /**
     * The header, the new and updated lines and the commit all sit inside one transaction, and
     * commit is reached only after both header and body have been posted.
     */
    public DataSet save(IHandle handle, DataSet dataIn) throws DataValidateException, TBNotSupportException {
        try (Transaction tx = new Transaction(handle)) {
            DataRow headIn = dataIn.head();
            // An unknown tb_ value fails here, before anything is read or numbered.
            TBType tbType = TBType.ofElseThrow(headIn.getString("tb_"));
            // A document marked final_ can't be saved; it must be reverted through updateStatus
            // first.
            if (headIn.getBoolean("final_"))
                throw new DataValidateException("调用错误，不能保存已生效的数据！");
            // 要求单身记录不能超过500笔，如果超过500笔，不允许保存
            DataValidateException.stopRun("单身记录超过500笔，不允许保存，请您分多张单据保存！", dataIn.size() > 500);
            // 处理单据号
            String tbNo = headIn.getString("tb_no_");
            // An empty number means a new document, so a fresh number is built for its type.
            if ("".equals(tbNo))
                tbNo = BuildTBNo.CreateOfTB(handle, tbType);
            // 单头部份
            EntityOne<CrChangeHEntity> entityH = EntityOne.open(handle, CrChangeHEntity.class, tbNo);
            CrChangeHEntity hEntity = new CrChangeHEntity();
            // For a document already stored only the remark is refreshed, so its date, type and
            // status stay unchanged.
            if (entityH.isPresent()) {
                // 单据已经保存过，则补充所需字段的内容
                hEntity = entityH.get();
                hEntity.setRemark_(headIn.getString("remark_"));
            } else {
                // 初始化各项必须字段
                hEntity.setTb_no_(tbNo);
                hEntity.setTb_(tbType.name());
                hEntity.setTb_date_(headIn.getFastDate("tb_date_"));
                hEntity.setStatus_(TBStatusEnum.未生效.ordinal());
                hEntity.setRemark_(headIn.getString("remark_"));
            }

            // 单身部份
            EntityMany<CrChangeBEntity> entityB = EntityMany.open(handle, CrChangeBEntity.class, tbNo);
            List<CrChangeBEntity> items = new ArrayList<>();
            DataSet dsB = entityB.dataSet();
            while (dataIn.fetch()) {
                // 用单身的key值比对，如果值相同，则执行更新，如果不存在，则增加
                CrChangeBEntity item = new CrChangeBEntity();
                // An incoming line updates a stored line when a stored it_ equals the incoming
                // line's position and the incoming line has an it_. For example, the second
                // incoming line with an it_ updates the stored line whose it_ is 2.
                if (dsB.locate("it_", dataIn.recNo()) && dataIn.current().hasValue("it_")) {
                    // recNo is 1-based while the entity list index is 0-based, hence the minus
                    // one.
                    item = entityB.get(dsB.recNo() - 1);
                    // 处理每一个字段
                    item.setSubject_(dataIn.getString("subject_"));
                    item.setNew_value_(dataIn.getString("new_value_"));
                    item.setOld_value_(dataIn.getString("old_value_"));
                    // Every saved line is reset to not final, whether updated or new.
                    item.setFinal_(false);
                    entityB.post(item);
                } else {
                    item.setTb_no_(tbNo);
                    // New lines get it_ from the count of existing and already added lines plus
                    // one, so lines keep numbering after the existing ones.
                    item.setIt_(dsB.size() + items.size() + 1);
                    item.setSubject_(dataIn.getString("subject_"));
                    item.setNew_value_(dataIn.getString("new_value_"));
                    item.setOld_value_(dataIn.getString("old_value_"));
                    item.setFinal_(false);
                    items.add(item);
                }
            }
            // New lines are inserted in one batch after the loop, so the it_ numbering above
            // counts them while they are still pending.
            if (items.size() > 0) {
                entityB.insert(items);
            }
            entityH.post(hEntity);
            // 读取单身信息
            entityB.dataSet().setReadonly(false);
            entityB.dataSet().head().copyValues(entityH.dataSet().current());

            tx.commit();
            return entityB.dataSet().setState(1);
        }
    }

    /**
     * The header is checked before the transaction opens: a missing number throws, and final or
     * voided documents are rejected.
     */
    public DataSet deleteBody(IHandle handle, DataRow headIn) throws TBNoNotFindException, DataValidateException {
        // 检索单头资料
        String tbNo = headIn.getString("tb_no_");
        int it = headIn.getInt("it_");
        EntityOne<CrChangeHEntity> entityH = EntityOne.open(handle, CrChangeHEntity.class, tbNo)
                .isEmptyThrow(() -> new TBNoNotFindException(tbNo));
        DataValidateException.stopRun("已生效或已作废的单据不允许删除单身！", entityH.get().getFinal_()
                || entityH.get().getStatus_() == TBStatusEnum.已作废.ordinal());
        try (Transaction tx = new Transaction(handle)) {
            // 读取单身资料
            EntityMany<CrChangeBEntity> entityB = EntityMany.open(handle, CrChangeBEntity.class, tbNo);
            entityB.deleteIf(item -> item.getIt_() == it);
            entityB.updateAll(item -> {
                item.setIt_(item.findRecNo());
            });
            // 更新主表状态
            CrChangeHEntity item = entityH.get();
            // The header is posted again after the body change.
            item.post();
            tx.commit();
        }
        return new DataSet().setOk();

    }

    /**
     * The status_ value picks the helper: not effective reverts, effective confirms, voided voids,
     * and any other status throws. The transaction commits only when the helper returns true, and
     * each helper either returns true or throws.
     */
    @DataValidate(value = "tb_no_", message = "应收变更单号不允许为空！")
    public DataSet updateStatus(IHandle handle, DataRow headIn) throws ServiceException, DataException {
        String tbNo = headIn.getString("tb_no_");
        TBStatusEnum status = headIn.getEnum("status_", TBStatusEnum.class);
        try (Transaction tx = new Transaction(handle)) {
            EntityOne<CrChangeHEntity> entityH = EntityOne.open(handle, CrChangeHEntity.class, tbNo)
                    .isEmptyThrow(() -> new DataQueryException("找不到应收变更 %s", tbNo));
            EntityMany<CrChangeBEntity> entityB = EntityMany.open(handle, CrChangeBEntity.class, tbNo);

            boolean result;
            switch (status) {
            case 未生效:
                result = updateStatus0(handle, entityH, entityB, headIn);
                break;
            case 已生效:
                result = updateStatus2(handle, entityH, entityB, headIn);
                break;
            case 已作废:
                result = updateStatus3(handle, entityH, entityB, tbNo);
                break;
            default:
                throw new DataValidateException("错误的调用方式，NewStatus = " + status.name());
            }
            if (result)
                tx.commit();
        }
        return new DataSet().setOk();
    }

    /**
     * Reverting rejects documents that are already not effective or are voided, and it requires
     * the cancel right on "acc.teller". The header and every line are then set back to not final.
     */
    private boolean updateStatus0(IHandle handle, EntityOne<CrChangeHEntity> entityH,
            EntityMany<CrChangeBEntity> entityB, DataRow headIn) throws ServiceException, DataException {
        CrChangeHEntity ca_h = entityH.get();
        TBType tb = TBType.of(ca_h.getTb_());
        // 检查当前单据状态，不能重复撤销
        DataValidateException.stopRun("不可重复撤销单据！", ca_h.getStatus_() == TBStatusEnum.未生效.ordinal());
        // 已作废的单据不允许再次撤销
        DataValidateException.stopRun(String.format("此单据已于 %s 被 %s 作废，不允许再次撤销！", ca_h.getUpdate_time_(), ca_h.getUpdate_user_()),
                ca_h.getStatus_() == TBStatusEnum.已作废.ordinal());

        // 检查用户是否有当前单据的撤销权限
        PassportRecord ps = new PassportRecord(handle, "acc.teller");
        DataValidateException.stopRun(String.format("您没有%s撤销权限，不允许撤销！", tb.title()), ps.isCancel() == false);
        // 更新主表状态
        entityH.update(item -> {
            item.setStatus_(TBStatusEnum.未生效.ordinal());
            item.setFinal_(false);
        });
        // 更新从表状态
        entityB.updateAll(item -> item.setFinal_(false));
        return true;
    }

    /**
     * Confirming rejects documents that are already effective or final, voided documents, users
     * without the finish right and documents with no lines. It then marks the header and every
     * line final and runs CrChangeExecute on the header and body.
     */
    private boolean updateStatus2(IHandle handle, EntityOne<CrChangeHEntity> entityH,
            EntityMany<CrChangeBEntity> entityB, DataRow headIn) throws ServiceException, DataException {
        CrChangeHEntity ca_h = entityH.get();
        TBType tb = TBType.of(ca_h.getTb_());
        // 检查当前单据状态，不能重复确认
        DataValidateException.stopRun("不可以重复确认单据！",
                ca_h.getStatus_() == TBStatusEnum.已生效.ordinal() || ca_h.getFinal_());
        DataValidateException.stopRun("已作废的单据不允许确认！", ca_h.getStatus_() == TBStatusEnum.已作废.ordinal());
        // 检查用户是否有生效权限
        PassportRecord ps = new PassportRecord(handle, "acc.teller");
        DataValidateException.stopRun(String.format("您没有%s生效权限，不允许生效！", tb.title()), !ps.isFinish());
        // 检查单身是否有记录
        DataValidateException.stopRun("单身记录为空，不允许确认单据！", entityB.size() == 0);
        // 更新主表状态
        entityH.update(item -> {
            item.setStatus_(TBStatusEnum.已生效.ordinal());
            item.setFinal_(true);
        });
        // 更新从表状态
        entityB.updateAll(item -> item.setFinal_(true));
        // 反写更新账款
        ChangeFactory change = new CrChangeExecute();
        change.change(handle, entityH.current(), entityB.dataSet());
        return true;
    }

    /**
     * Voiding rejects documents that are already voided or final, and it requires the recycle
     * right. Only the header's status and final flag change, while the lines are left as they are.
     */
    private boolean updateStatus3(IHandle handle, EntityOne<CrChangeHEntity> entityH,
            EntityMany<CrChangeBEntity> entityB, String tbNo) throws DataValidateException {
        CrChangeHEntity ca_h = entityH.get();
        TBType tb = TBType.of(ca_h.getTb_());
        DataValidateException.stopRun("不可以重复作废单据！", ca_h.getStatus_() == TBStatusEnum.已作废.ordinal());
        DataValidateException.stopRun("您不可以直接作废已生效的单据！", ca_h.getFinal_());

        PassportRecord ps = new PassportRecord(handle, "acc.teller");
        DataValidateException.stopRun(String.format("您没有%s作废权限，不允许作废！", tb.title()), ps.isRecycle() == false);

        // 更新主表状态
        entityH.update(item -> {
            item.setStatus_(TBStatusEnum.已作废.ordinal());
            item.setFinal_(false);
        });
        return true;
    }

    /**
     * Both tbNo and changeReason must be present. The executor is initialised from headIn, inserts
     * the change, and its resulting document number is returned in the head as tbNo.
     */
    @DataValidates({
            @DataValidate(value = "tbNo", message = "单号不允许为空！"),
            @DataValidate(value = "changeReason", message = "变更原因不允许为空！")
    })
    public DataSet change(IHandle handle, DataRow headIn) throws ServiceException, DataException {
        ChangeFactory change = new CrChangeExecute();
        change.init(handle, headIn);
        change.insertChange();
        DataSet dataSet = new DataSet();
        dataSet.head().setValue("tbNo", change.getTbNo());
        return dataSet.setState(1);
    }
}
