/*
 * Records and runs one numbered change version that moves a CR document from one customer to
 * another. createChange must succeed first. It inserts the version header, one body row per source
 * document and one pending detail row per enabled ExecuteType, and it stores the version number.
 * execute and its helpers then use that number as the key for all their lookups. execute runs each
 * enabled type's ChangeCRCus bean in enum order inside one transaction, records old and new
 * document numbers on the header and body rows, and commits only when every bean and every
 * IChangeCRCusExecute extension succeeds. Detail states, bean callbacks and the recalculation for
 * the CR date's month follow after the transaction closes.
 */
package site.obvoro.finance.cr.queue.change;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.finance.entity.QFConversionBEntity;
import site.obvoro.common.finance.entity.QFConversionDetailEntity;
import site.obvoro.common.finance.entity.QFConversionDetailEntity.ExecuteType;
import site.obvoro.common.finance.entity.QFConversionDetailEntity.StateEnum;
import site.obvoro.common.finance.entity.QFConversionHEntity;
import site.obvoro.finance.cr.queue.change.impl.IChangeCRCusExecute;
import site.obvoro.finance.cr.queue.data.ChangeResult;
import site.obvoro.finance.cr.queue.data.OldChangeNew;
import site.obvoro.finance.cr.queue.data.QueueChangeCRCusData;

@LastModified(main = "王小明", name = "赵一凡", date = "2024-04-28")
public class ChangeCRCusExecute {
    private static final Logger log = LoggerFactory.getLogger(ChangeCRCusExecute.class);

    private IHandle handle;
    private QueueChangeCRCusData data;
    /**
     * Null until createChange succeeds. execute, handleResult and recordOldAndNewValue key every
     * header, body and detail lookup by it, so createChange must succeed before execute is called.
     */
    private Integer changeVersion;

    public ChangeCRCusExecute(IHandle handle, QueueChangeCRCusData data) {
        this.handle = handle;
        this.data = data;
    }

    /**
     * 创建变更记录，写入变更表头、变更单身、执行明细
     */
    public boolean createChange() {
        // All three inserts share one transaction. On any exception the method returns false
        // before commit, so none of the inserts are committed and the field keeps its previous
        // value.
        try (Transaction tx = new Transaction(handle)) {
            //生成变更版本号
            Integer changeVersion = changeVersion() + 1;
            //新增变更表头
            EntityOne<QFConversionHEntity> conversionHOne = EntityOne
                    .open(handle, QFConversionHEntity.class, new String[]{data.getCrNo(), changeVersion + ""});
            conversionHOne.orElseInsert(item -> {
                item.setCorp_no_(handle.getCorpNo());
                item.setCus_code_(data.getCusCode());
                item.setTarget_cus_code_(data.getTargetCusCode());
                item.setTb_no_(data.getCrNo());
                item.setChange_version_(changeVersion);
                item.setTb_date_(data.getChangeDate());
                item.setReason_(data.getReason());
            });
            //新增变更单身
            EntityMany<QFConversionBEntity> conversionBMany = EntityMany
                    .open(handle, QFConversionBEntity.class, new String[]{data.getCrNo(), changeVersion + ""});
            List<QFConversionBEntity> conversionBs = new ArrayList<>();
            data.getTcNos().forEach(item -> {
                QFConversionBEntity conversionB = new QFConversionBEntity();
                conversionB.setCorp_no_(handle.getCorpNo());
                conversionB.setTb_no_(data.getCrNo());
                conversionB.setChange_version_(changeVersion);
                // Items are numbered from 1 in tcNos order, so three source documents give It_ 1,
                // 2 and 3.
                conversionB.setIt_(conversionBs.size() + 1);
                conversionB.setSrc_tb_(item.getTb().name());
                conversionB.setSrc_no_(item.getTcNo());
                conversionBs.add(conversionB);
            });
            conversionBMany.insert(conversionBs);
            //新增执行明细
            EntityMany<QFConversionDetailEntity> detailMany = EntityMany.open(handle, QFConversionDetailEntity.class, new String[] {data.getCrNo(), changeVersion + ""});
            List<QFConversionDetailEntity> details = new ArrayList<>();
            // execute uses the same enabled-type filter, so there is one pending detail row for
            // each bean that execute may run.
            List<ExecuteType> list = Stream.of(ExecuteType.values()).filter(ExecuteType::enable).toList();
            for (ExecuteType type : list) {
                QFConversionDetailEntity detail = new QFConversionDetailEntity();
                detail.setCorp_no_(handle.getCorpNo());
                detail.setTb_no_(data.getCrNo());
                detail.setChange_version_(changeVersion);
                // The stored ordinal is how handleResult matches this row back to its type's
                // result. Reordering the ExecuteType constants would therefore shift the meaning
                // of rows written by older versions.
                detail.setExecute_type_(type.ordinal());
                detail.setState_(StateEnum.待执行);
                details.add(detail);
            }
            detailMany.insert(details);
            // Set only after every insert has succeeded, just before commit.
            this.changeVersion = changeVersion;
            tx.commit();
        } catch (Exception e) {
            //失败回滚就行
            log.error("失败原因：创建变更记录失败！");
            return false;
        }
        return true;
    }

    /**
     * 1.调用各单据变更的方法
     * 2.从spring容器中取出IChangeCRCusExecute的实现类，手动调用changeSrc方法
     * 3.全部成功时才提交事务
     * 4.事务提交后再执行回写
     * 5.执行回算
     */
    public void execute() {
        // Holds one result for each bean that ran, including a failing one, while changeBeans
        // keeps only the successful beans for the post-commit callbacks.
        List<ChangeResult> resultList = new ArrayList<>();
        StateEnum stateEnum = StateEnum.执行成功;
        List<ChangeCRCus> changeBeans = new ArrayList<>();
        // There is no catch here. An exception from a bean, from a header or body update, or from
        // the commit leaves execute before handleResult, so the detail rows stay 待执行.
        try (Transaction tx = new Transaction(handle)) {
            ChangeCRCus supChangeCRCus = null;
            List<ExecuteType> list = Stream.of(ExecuteType.values()).filter(ExecuteType::enable).toList();
            for(ExecuteType executeType : list) {
                // A type with no registered bean is skipped and gets no result, so handleResult
                // marks its detail row failed even when every other type succeeds.
                ChangeCRCus changeBean = Application.getBean(executeType.beanName(), ChangeCRCus.class);
                if(changeBean == null) {
                    continue;
                }
                // Each bean receives the bean that ran before it, which is null for the first.
                changeBean.init(data, supChangeCRCus);
                changeBean.change(handle, data);
                ChangeResult results = changeBean.getResult();
                results.setExecuteType(executeType);
                // Old and new numbers are written even for a type that then fails, but inside the
                // transaction, so they persist only if it commits.
                recordOldAndNewValue(executeType, changeBean.getOldChangeNew());
                supChangeCRCus = changeBean;
                if(results.getStateEnum() == StateEnum.执行失败) {
                    stateEnum = results.getStateEnum();
                    // On the first failure the loop stops; that type keeps its reason, all later
                    // ones get no result and end up marked failed.
                    resultList.add(results);
                    break;
                } else {
                    resultList.add(results);
                    changeBeans.add(supChangeCRCus);
                }
            }
            // Extensions run in the same transaction and only after every built-in type succeeded.
            // getBeansOfType yields every IChangeCRCusExecute bean in the Spring context.
            if(stateEnum == StateEnum.执行成功) {
                try {
                    ApplicationContext context = Application.getContext();
                    // With no Spring context, no extension runs and the built-in changes still
                    // commit.
                    if(context != null) {
                        Collection<IChangeCRCusExecute> beans = context.getBeansOfType(IChangeCRCusExecute.class).values();
                        for (IChangeCRCusExecute bean : beans) {
                            bean.changeSrc(handle, data);
                        }
                    }
                } catch (Exception e) {
                    log.error("执行扩展变更失败，失败原因：{}", e.getMessage(), e);
                    // Every change was rolled back, so no detail row keeps a success state.
                    resultList.clear();
                    stateEnum = StateEnum.执行失败;
                }
            }
            // This is the only commit. On any failure the transaction is closed by the try block
            // without being committed.
            if(stateEnum == StateEnum.执行成功) {
                tx.commit();
            }
        }

        // Runs after the transaction has closed, so detail states are written whether or not the
        // change committed.
        this.handleResult(resultList);
        // Callbacks and the recalculation run only after a successful commit and cannot undo it. A
        // failing callback is logged and the remaining callbacks still run.
        if(stateEnum == StateEnum.执行成功) {
            for(ChangeCRCus item : changeBeans) {
                try {
                    item.callback(handle);
                } catch (Exception e) {
                    ChangeResult result = item.getResult();
                    log.warn("回写{}失败，失败原因：{}", result.getExecuteType().name(), e.getMessage(), e);
                }
            }
            // Only DataValidateException, which backCal throws when a service fails, is caught
            // here.
            try {
                backCal();
            } catch (DataValidateException e) {
                log.warn("回算失败，失败原因：{}", e.getMessage(), e);
            }
        }
    }

    /**
     * Rewrites every detail row of this version. A type with a result takes its state and remark.
     * A type without one, whether skipped, after the first failure, or all types when resultList
     * was cleared, is marked 执行失败. Each row gets the current time. Example: with enabled types A,
     * B and C, where B fails, A keeps its success state, B is failed with its remark and C is
     * failed.
     */
    private void handleResult(List<ChangeResult> resultss) {
        // Keyed by ordinal to match the execute_type_ stored by createChange. Collectors.toMap
        // throws on a duplicate key, but execute adds at most one result per type.
        Map<Integer, ChangeResult> resultMap = resultss.stream().collect(Collectors.toMap(item -> item.getExecuteType().ordinal(), item -> item));
        EntityMany<QFConversionDetailEntity> detailMany = EntityMany.open(handle, QFConversionDetailEntity.class, new String[] {data.getCrNo(), changeVersion + ""});
        detailMany.updateAll(item -> {
            if(resultMap.containsKey((item.getExecute_type_()))) {
                ChangeResult result = resultMap.get(item.getExecute_type_());
                item.setRemark_(result.getRemark());
                item.setState_(result.getStateEnum());
            } else {
                item.setState_(StateEnum.执行失败);
            }
            item.setDate_(new Datetime());
        });
    }

    /**
     * 1.如果是应收对账单，将target_no设置为变更后的对账单号，没有则取原来的crno
     * 2.如果不是应收对账单，根据变更类型，做不同的记录操作
     */
    private void recordOldAndNewValue(ExecuteType executeType, Map<String, OldChangeNew> oldNewMap) {
        // The receivable statement records only the header's target number: the first new value in
        // the map, or the CR number itself when none was recorded (the whole statement changed).
        if(executeType == ExecuteType.应收对账单) {
            // 更新target_no_，取OldChangeNew中第一个NewValue
            String targetNo = oldNewMap.entrySet()
                    .stream()
                    .map(t->t.getValue().getNewValue())
                    .filter(Objects::nonNull)
                    .findFirst()
                    .orElse(data.getCrNo());
            // Only the target number is set on this version's header row. It is the first non-null
            // new value in the map's iteration order.
            EntityOne.open(handle, QFConversionHEntity.class, new String[] {data.getCrNo(), String.valueOf(changeVersion)})
                    .update(t->t.setTarget_no_(targetNo));
        } else {
            // 其余类型，按不同的ExecuteType记录变更前、变更后的单号
            EntityMany.open(handle, QFConversionBEntity.class, new String[] {data.getCrNo(), String.valueOf(changeVersion)})
                    .updateAll(item-> {
                // Body rows are matched to the map by their source document number. Each of the
                // four types fills its own pair of source and target columns, so all four can be
                // recorded on the same row. Any other type changes nothing.
                OldChangeNew oldChangeNew = oldNewMap.get(item.getSrc_no_());
                if(executeType == ExecuteType.垫付单) {
                    item.setSrc_fp_no_(oldChangeNew.getOldValue());
                    item.setTgt_fp_no_(oldChangeNew.getNewValue());
                } else if(executeType == ExecuteType.应付对账单) {
                    item.setSrc_cp_no_(oldChangeNew.getOldValue());
                    item.setTgt_cp_no_(oldChangeNew.getNewValue());
                } else if(executeType == ExecuteType.付款申请单) {
                    item.setSrc_pf_no_(oldChangeNew.getOldValue());
                    item.setTgt_pf_no_(oldChangeNew.getNewValue());
                } else if(executeType == ExecuteType.付款单) {
                    item.setSrc_ap_no_(oldChangeNew.getOldValue());
                    item.setTgt_ap_no_(oldChangeNew.getNewValue());
                }
            });
        }
    }

    /**
     * Returns the highest change_version_ among the existing headers of this CR number, or 0 when
     * there are none. createChange adds 1, so existing versions 1 and 2 give 3, and a first change
     * gets 1.
     */
    private Integer changeVersion() {
        EntityMany<QFConversionHEntity> conversionH = EntityMany.open(handle, QFConversionHEntity.class, new String[]{data.getCrNo()});
        Integer changeVersion = conversionH.stream().map(QFConversionHEntity::getChange_version_)
                .max(Integer::compareTo)
                .orElse(0);
        return changeVersion;
    }

    /**
     * 回算
     * 1.银行流水YM
     * 2.应收账款YM
     * 3.应付账款YM
     * 4.应付历史单据核销流水YM
     * 5.应收历史单据核销流水YM
     * 6.calCusWall
     */
    private void backCal() throws DataValidateException {
        // Every recalculation uses the year-month of the CR date, not the change date.
        String ym = data.getCrDate().getYearMonth();

        DataRow headIn1 = new DataRow();
        headIn1.setValue("YM", ym);
        headIn1.setValue("UserCode_", handle.getUserCode());
        // The six services run in this order. The first failure throws, so the later services are
        // not called.
        ServiceSign svr1 = FinanceServices.TAppTaskBankInfo.calBankYM.callLocal(handle, headIn1);
        if(svr1.isFail()) {
            throw new DataValidateException(svr1.message());
        }

        DataRow headIn2 = new DataRow();
        headIn2.setValue("YM", ym);
        headIn2.setValue("UserCode_", handle.getUserCode());
        ServiceSign svr2 = AdminServices.TAppTaskTranAR.calARYM.callLocal(handle, headIn2);
        if(svr2.isFail()) {
            throw new DataValidateException(svr2.message());
        }

        DataRow headIn3 = new DataRow();
        headIn3.setValue("YM", ym);
        headIn3.setValue("UserCode_", handle.getUserCode());
        ServiceSign svr3 = AdminServices.TAppTaskTranAP.calAPYM.callLocal(handle, headIn3);
        if(svr3.isFail()) {
            throw new DataValidateException(svr3.message());
        }

        DataRow headIn4 = new DataRow();
        headIn4.setValue("YM", ym);
        headIn4.setValue("UserCode_", handle.getUserCode());
        ServiceSign svr4 = FinanceServices.TAppTaskTranCPIV.calHistoryCPIV.callLocal(handle, headIn4);
        if(svr4.isFail()) {
            throw new DataValidateException(svr4.message());
        }

        DataRow headIn5 = new DataRow();
        // This service takes its input under the keys ym_ and user_code_, unlike the first four
        // services.
        headIn5.setValue("ym_", ym);
        headIn5.setValue("user_code_", handle.getUserCode());
        ServiceSign svr5 = FinanceServices.TAppTaskTranCRIV.calHistoryCRIV.callLocal(handle, headIn5);
        if(svr5.isFail()) {
            throw new DataValidateException(svr5.message());
        }

        // The last service takes no input row.
        ServiceSign svr6 = FinanceServices.TAppCalCusWall.calCusWall.callLocal(handle);
        if(svr6.isFail()) {
            throw new DataValidateException(svr6.message());
        }
    }

}
