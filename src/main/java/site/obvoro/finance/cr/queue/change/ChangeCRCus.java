/*
 * Base for one step of a customer change, applied per group of bills. change asks the subclass for
 * bill numbers and, for each one, either changes the whole bill or splits out the requested lines,
 * as changeAll decides. Steps are linked through supChangeCRCus, and get(type) walks that chain so
 * one step can read the number mapping another step recorded. init must run before the put
 * methods, because it builds that mapping keyed by each requested business number. The outcome is
 * kept as a ChangeResult instead of being thrown.
 */
package site.obvoro.finance.cr.queue.change;

import static cn.cerc.db.core.Utils.isEmpty;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.LastModified;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import site.obvoro.common.finance.entity.QFConversionDetailEntity.ExecuteType;
import site.obvoro.common.finance.entity.QFConversionDetailEntity.StateEnum;
import site.obvoro.finance.cr.queue.data.ChangeResult;
import site.obvoro.finance.cr.queue.data.OldChangeNew;
import site.obvoro.finance.cr.queue.data.QueueChangeCRCusData;
import site.obvoro.finance.cr.queue.data.QueueChangeCRCusData.TcNoEntity;

@LastModified(main = "王小明", name = "赵一鸣", date = "2024-04-28")
public abstract class ChangeCRCus {
    private final static Logger log = LoggerFactory.getLogger(ChangeCRCus.class);
    /**
     * Shared rounding argument that subclasses pass to Utils.roundTo for the amounts they write.
     */
    public final static int scale = -2;
    // 关联的单据转换
    private ChangeCRCus supChangeCRCus;
    // 执行结果
    private ChangeResult result;
    // 单据号变更
    private Map<String, OldChangeNew> oldNewMap;

    /**
     * With no business numbers nothing is set, so oldNewMap and the linked step both stay null and
     * get can only find this step. Duplicate numbers collapse into one map entry.
     */
    public void init(QueueChangeCRCusData entity, ChangeCRCus supChangeCRCus) {
        if (isEmpty(entity.getTcNos())) {
            return;
        }
        this.oldNewMap = new HashMap<>();
        List<TcNoEntity> tcNos = entity.getTcNos();
        tcNos.forEach(item -> {
            OldChangeNew oldChangeNew = new OldChangeNew();
            oldChangeNew.setSrcNo(item.getTcNo());
            oldNewMap.put(item.getTcNo(), oldChangeNew);
        });
        this.supChangeCRCus = supChangeCRCus;
    }

    public void change(IHandle ih, QueueChangeCRCusData entity) {
        try {
            List<String> groupTBNo = groupTBNo(ih, entity);
            for (String tbNo : groupTBNo) {
                // 判断单据是否全转
                if (changeAll(ih, tbNo, entity)) {
                    wholeOrderChange(ih, tbNo, entity);
                } else {
                    splitTBNo(ih, tbNo, entity);
                }
            }
            // 设置处理结果
            setResult(StateEnum.执行成功, null);
        } catch (Exception e) {
            // Any exception from grouping or from a single bill marks the whole step as failed,
            // including groups that were already handled.
            log.info("{}执行失败，失败原因：{}", getType().name(), e.getMessage(), e);
            String msg = Optional.ofNullable(e.getMessage()).orElse("");
            // Keeps the remark within 255 characters: a 300-character message becomes its first
            // 252 characters plus "...", and a null message becomes an empty remark.
            if (msg.length() > 255) {
                msg = msg.substring(0, 252).concat("...");
            }
            setResult(StateEnum.执行失败, msg);
        }
    }

    // 是否全部转换
    public abstract boolean changeAll(IHandle ih, String tbNo, QueueChangeCRCusData entity);

    // 根据上级单号分组
    public abstract List<String> groupTBNo(IHandle ih, QueueChangeCRCusData entity);

    // 部分客户变更
    public abstract void splitTBNo(IHandle ih, String tbNo, QueueChangeCRCusData entity) throws Exception;

    // 全单客户变更
    public abstract void wholeOrderChange(IHandle ih, String tbNo, QueueChangeCRCusData entity);

    // 执行完毕后回调
    public void callback(IHandle ih) throws Exception {
    }
    /* 执行变更操作的执行项 */
    public abstract ExecuteType getType();
    /* 获取执行结果 */
    public ChangeResult getResult() {
        return result;
    }
    private void setResult(StateEnum stateEnum, String msg) {
        // Created on first use, so getResult returns null until change has run.
        if (result == null) {
            result = new ChangeResult();
        }
        result.setStateEnum(stateEnum);
        result.setRemark(msg);
    }
    // 记录原单号
    public void putOldValue(String key, String oldValue) {
        // The key must be one of the business numbers given to init; any other key gets null from
        // the map, and the setter call then throws NullPointerException.
        OldChangeNew oldChangeNew = oldNewMap.get(key);
        oldChangeNew.setOldValue(oldValue);
    }
    // 记录对冲单号
    public void putArApValue(String key, String arApValue) {
        OldChangeNew oldChangeNew = oldNewMap.get(key);
        oldChangeNew.setArApValue(arApValue);
    }
    // 记录新单号
    public void putNewValue(String key, String newValue, int newValueIt) {
        OldChangeNew oldChangeNew = oldNewMap.get(key);
        oldChangeNew.setNewValue(newValue);
        oldChangeNew.setNewValueIt(newValueIt);
    }
    // 获取原单号与新单号
    public Map<String, OldChangeNew> getOldChangeNew() {
        return oldNewMap;
    }
    public ChangeCRCus getSupChangeCRCus() {
        return supChangeCRCus;
    }

    /**
     * Checks this step first, then recurses up the chain. For example, if this step's linked step
     * has the requested type, that step is returned; null is returned once the chain ends without
     * a match.
     */
    public ChangeCRCus get(ExecuteType type) {
        if (getType() == type) {
            return this;
        } else {
            ChangeCRCus sup = getSupChangeCRCus();
            return sup == null ? null : sup.get(type);
        }
    }
}
