package site.obvoro.common.stock.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;

/** 仓别: the warehouses that hold stock (partstock.CWCode_). */
@Component
@Scope("prototype")
public class TAppStockCW extends CustomService {

    /** One row (CWCode_) per warehouse of the book. */
    public boolean GetPartCWList() {
        MysqlQuery query = new MysqlQuery(this);
        // Only warehouses with at least one partstock row of this corporation appear, each once
        // and sorted.
        query.add("select distinct CWCode_ from partstock");
        query.addWhere().eq("CorpNo_", getCorpNo()).build();
        query.add("order by CWCode_");
        dataOut().appendDataSet(query.openReadonly());
        return true;
    }
}
