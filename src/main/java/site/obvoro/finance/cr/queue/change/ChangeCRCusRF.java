/*
 * ChangeCRCus bean for ExecuteType.请款单 that changes no documents itself. groupTBNo returns null,
 * and the split and whole-document hooks do nothing, which leaves only the type and the changeAll
 * check.
 */
package site.obvoro.finance.cr.queue.change;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.LastModified;

import java.util.List;

import org.springframework.stereotype.Component;

import site.obvoro.common.finance.entity.QFConversionDetailEntity.ExecuteType;
import site.obvoro.finance.cr.queue.data.QueueChangeCRCusData;
import site.obvoro.finance.cr.queue.data.QueueChangeCRCusData.TcNoEntity;
import site.obvoro.finance.entity.ARCashApplyBEntity;

@Component
@LastModified(main = "王小明", name = "赵一凡", date = "2024-04-28")
public class ChangeCRCusRF extends ChangeCRCus {

    @Override
    public List<String> groupTBNo(IHandle handle, QueueChangeCRCusData entity) {
        return null;
    }

    @Override
    public void splitTBNo(IHandle handle, String tbNo, QueueChangeCRCusData entity) throws Exception {
    }

    @Override
    public void wholeOrderChange(IHandle handle, String tbNo, QueueChangeCRCusData entity) {
    }

    @Override
    public ExecuteType getType() {
        return ExecuteType.请款单;
    }

    /**
     * True when every ARCashApplyB row of the document has a source number among the CR's source
     * numbers. A document without rows also gives true.
     */
    @Override
    public boolean changeAll(IHandle handle, String tbNo, QueueChangeCRCusData entity) {
        List<String> list = entity.getTcNos().stream().map(TcNoEntity::getTcNo).distinct().toList();
        return EntityQuery.findMany(handle, ARCashApplyBEntity.class, new String[]{tbNo})
                .stream()
                .allMatch(t -> list.contains(t.getSrcNo_()));
    }
}
