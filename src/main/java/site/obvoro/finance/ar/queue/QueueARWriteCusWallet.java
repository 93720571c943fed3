/*
 * Keeps ar_cus_wallet in step with receipts. appendMsg queues a message locally, and execute first
 * deletes every wallet row of the receipt number, then for an effective receipt reads its customer
 * and amount from the ARCashH head and writes one row. Since the old rows are always removed
 * first, running the same message twice leaves one entry.
 */
package site.obvoro.finance.ar.queue;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.queue.AbstractObjectQueue;

import org.springframework.stereotype.Component;

import site.obvoro.finance.ar.queue.data.ARWriteCusWalletData;

/**
 * Customer wallet (ar_cus_wallet): one entry per effective receipt with the customer and amount of
 * its ARCashH head; the entry is removed when the receipt is set back to not effective.
 */
@Component
public class QueueARWriteCusWallet extends AbstractObjectQueue<ARWriteCusWalletData> {

    @Override
    public Class<ARWriteCusWalletData> getClazz() {
        return ARWriteCusWalletData.class;
    }

    public void appendMsg(IHandle handle, ARWriteCusWalletData data) {
        appendToLocal(handle, data);
    }

    @Override
    public boolean execute(IHandle handle, ARWriteCusWalletData data) {
        MysqlQuery wallet = new MysqlQuery(handle);
        wallet.add("select * from ar_cus_wallet");
        wallet.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", data.getTbNo()).build();
        wallet.open();
        // The loop runs until eof, so duplicates of the receipt are removed too.
        while (!wallet.eof())
            wallet.delete();
        if (!data.isEffective())
            return true;
        MysqlQuery head = new MysqlQuery(handle);
        head.add("select ObjCode_,Amount_ from ARCashH");
        head.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", data.getTbNo()).build();
        head.openReadonly();
        if (head.eof())
            return false;
        wallet.append();
        wallet.setValue("CorpNo_", handle.getCorpNo());
        wallet.setValue("TBNo_", data.getTbNo());
        wallet.setValue("CusCode_", head.getString("ObjCode_"));
        // The amount comes from the head at run time, not from the message.
        wallet.setValue("Amount_", head.getDouble("Amount_"));
        wallet.setValue("UpdateDate_", new Datetime());
        wallet.post();
        return true;
    }
}
