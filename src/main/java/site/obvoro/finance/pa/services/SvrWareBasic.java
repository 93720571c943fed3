/*
 * Lists the corporation's asset basics with their class names, optionally filtered by a search
 * text on name and spec.
 */
package site.obvoro.finance.pa.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.mis.core.CustomService;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Description("资产基本档")
@Component
@Scope("prototype")
public class SvrWareBasic extends CustomService {

    public boolean search() {
        DataRow headIn = dataIn().head();

        BuildQuery f = new BuildQuery(this);

        f.byField("wb.CorpNo_", getCorpNo());
        if (headIn.hasValue("SearchText_")) {
            f.byLink(new String[]{"wb.WareName_", "wb.WareSpec_"}, headIn.getString("SearchText_"));
        }

        // Total_ is computed in SQL as Stock_ plus UseNum_. The inner join drops wares whose
        // ClassCode_ has no ware_class row in the same corporation.
        f.add("select wb.*,wb.Stock_+wb.UseNum_ as Total_,wc.ClassName_ from %s wb", "ware_basic");
        f.add("inner join %s wc on wb.CorpNo_=wc.CorpNo_ and wb.ClassCode_=wc.ClassCode_", "ware_class");
        // open returns the filled DataSet, which is then appended to the output. No order is set.
        DataSet dataOut = f.open();
        dataOut().appendDataSet(dataOut);
        return true;
    }
}
