package site.obvoro.common.finance.accounting;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.queue.AbstractObjectQueue;
import site.obvoro.common.finance.FinanceDb;
import site.obvoro.common.finance.accounting.entity.AcSourceDataEntity;
import site.obvoro.common.finance.accounting.entity.HistoryTBCarryEntity;

/**
 * Carries history documents to the vouchers again: the voucher sources (ac_source_data) of the
 * given types and dates that are not transferred yet are set back to 待抛转, with their factors
 * to be rebuilt (mark_ dropped).
 */
@Component
public class QueueHistoryTBCarry extends AbstractObjectQueue<HistoryTBCarryEntity> {

    @Override
    public Class<HistoryTBCarryEntity> getClazz() {
        return HistoryTBCarryEntity.class;
    }

    @Override
    public boolean execute(IHandle handle, HistoryTBCarryEntity data) {
        // Each type is trimmed. The date range includes both ends.
        for (String tb : data.getTbs())
            FinanceDb.execute(handle, "update ac_source_data set state_=?, data_=json_remove(data_,'$.mark_') where corp_no_=?"
                    + " and tb_=? and tb_date_ between ? and ? and (acc_no_ is null or acc_no_='') and state_<>?",
                    AcSourceDataEntity.StateEnum.待抛转.ordinal(), handle.getCorpNo(), tb.trim(), data.getDateFrom().getDate(),
                    data.getDateTo().getDate(), AcSourceDataEntity.StateEnum.不需要抛转.ordinal());
        // Returns true even when no row matched.
        return true;
    }
}
