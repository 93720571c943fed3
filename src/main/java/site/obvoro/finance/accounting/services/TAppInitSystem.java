/*
 * Keeps a per-company record of which setup tables are finalized, driven by a built-in list of
 * nine items with code, display name, menu and remark. Download first adds any missing InitSystem
 * rows for the current CorpNo_. It then returns the filtered rows, with row numbers, updater names
 * and the list's display fields added. UpdateStatus sets Final_ for one listed code and refuses to
 * finalize a table that has no rows for the company.
 */
package site.obvoro.finance.accounting.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.cache.UserList;

@Component
@Scope("prototype")
public class TAppInitSystem extends CustomService {

    /**
     * Built-in catalogue whose Code_ values also serve as table names in UpdateStatus. Its cursor
     * is shared between methods, so each read of Name_ or InitMenu_ follows a locate.
     */
    private DataSet initTable = new DataSet();

    public TAppInitSystem() {
        initTable.append();
        initTable.setValue("Code_", "AccType2").setValue("Name_", "二级会计科目表");
        initTable.setValue("InitMenu_", "TFrmAccType2").setValue("Remark_", "");
        initTable.append();
        initTable.setValue("Code_", "ACLockedSet").setValue("Name_", "财务关账设置");
        initTable.setValue("InitMenu_", "").setValue("Remark_", "");
        initTable.append();
        initTable.setValue("Code_", "CusInfo").setValue("Name_", "客户基本资料表");
        initTable.setValue("InitMenu_", "TFrmCusInfo").setValue("Remark_", "");
        initTable.append();
        initTable.setValue("Code_", "PartInfo").setValue("Name_", "商品基本资料表");
        initTable.setValue("InitMenu_", "TFrmPartInfo").setValue("Remark_", "");
        initTable.append();
        initTable.setValue("Code_", "SupInfo").setValue("Name_", "供应商基本资料表");
        initTable.setValue("InitMenu_", "TFrmSupInfo").setValue("Remark_", "");
        initTable.append();
        initTable.setValue("Code_", "TBOptions").setValue("Name_", "单据生效设置");
        initTable.setValue("InitMenu_", "TFrmTBOptions").setValue("Remark_", "");
        initTable.append();
        initTable.setValue("Code_", "t_cash_flow").setValue("Name_", "现金流量表维护");
       initTable.setValue("InitMenu_", "FrmCashFlow").setValue("Remark_", "");

       initTable.append();
       initTable.setValue("Code_", "t_assets_liabilities_formula").setValue("Name_", "资产负债表维护");
       initTable.setValue("InitMenu_", "FrmAssetsFormula").setValue("Remark_", "");

       initTable.append();
       initTable.setValue("Code_", "t_profit_statement").setValue("Name_", "利润表维护");
       initTable.setValue("InitMenu_", "FrmProfitStatementMaintain").setValue("Remark_", "");
    }

    public boolean Download() {
        boolean Result = false;
        DataRow headIn = this.dataIn().head();
        BuildQuery buildQuery = new BuildQuery(this);
        // Both filters apply only when present in the request head; SearchText_ is link-matched
        // against Code_ alone.
        if(headIn.hasValue("Final_")){
            buildQuery.byField("Final_", headIn.getBoolean("Final_"));
        }
        if(headIn.hasValue("SearchText_")){
            buildQuery.byLink(new String[] { "Code_" }, headIn.getString("SearchText_"));
        }
        List<String> codes = new ArrayList<>();
        for(DataRow item : this.initTable) {
            codes.add(item.getString("Code_"));
        }
        buildQuery.byField("CorpNo_", this.getCorpNo());
        // Restricts the result to the built-in codes, so InitSystem rows with any other code are
        // never returned.
        buildQuery.byRange("Code_", codes.toArray(new String[0]));
        // The query is only assembled here and is opened later, after seeding, so rows appended
        // below are part of the result.
        buildQuery.add("select * from %s", "InitSystem");

        MysqlQuery initQuery = new MysqlQuery(this);
        initQuery.add("select * from %s where CorpNo_='%s'", "InitSystem", this.getCorpNo());
        initQuery.open();
        // Appends an InitSystem row with Final_ false for each built-in code the company lacks,
        // e.g. a new company gets all nine rows on its first call.
        while(initTable.fetch()){
            if(!initQuery.locate("Code_", initTable.getString("Code_"))) {
                initQuery.append();
                initQuery.setValue("CorpNo_", this.getCorpNo());
                initQuery.setValue("Code_", this.initTable.getString("Code_"));
                initQuery.setValue("Final_", false);
                initQuery.setValue("UpdateDate_", new Datetime());
                initQuery.setValue("UpdateUser_", this.getUserCode());
                initQuery.post();
            }
        }
        MysqlQuery cdsTmp = buildQuery.open();
        this.dataOut().appendDataSet(cdsTmp);
        this.dataOut().first();
        while(!this.dataOut().eof()){
            // It_ carries the row's position in the output for display.
            this.dataOut().setValue("It_", this.dataOut().recNo());
            String updateUser = this.dataOut().getString("UpdateUser_");
            // UpdateName is resolved from the stored user code through the UserList cache.
            this.dataOut().setValue("UpdateName", UserList.getName(updateUser));
            // Name_, InitMenu_ and Remark_ come from the built-in list, overwriting any values the
            // query returned for that code.
            if(this.initTable.locate("Code_", this.dataOut().getString("Code_"))){
                this.dataOut().setValue("Name_", this.initTable.getString("Name_"));
                this.dataOut().setValue("InitMenu_", this.initTable.getString("InitMenu_"));
                this.dataOut().setValue("Remark_", this.initTable.getString("Remark_"));
            }
            this.dataOut().next();
        }
        Result = true;
        return Result;
    }

    public boolean UpdateStatus() throws DataValidateException {
        String strTable = this.dataIn().head().getString("Code_");
        Boolean bitFinal = this.dataIn().head().getBoolean("Final_");
        MysqlQuery cdsTmp = new MysqlQuery(this);
        MysqlQuery cdsTar = new MysqlQuery(this);
        // Throws DataValidateException for any code outside the built-in list, which also limits
        // strTable, later formatted into SQL as a table name, to the nine known codes. A
        // successful locate leaves the cursor on the match for the Name_ read below.
        DataValidateException.stopRun(String.format("不存在数据对象%s！", strTable), !this.initTable.locate("Code_", strTable));
        this.dataOut().head().setValue("Name_", this.initTable.getString("Name_"));

        // Finalizing needs at least one row for this company in the table named by the code, e.g.
        // finalizing CusInfo with no customer rows returns the failure message. Clearing the flag
        // skips the check.
        if (bitFinal) {
            cdsTmp.add("select count(*) as Count_ from %s ", strTable);
            cdsTmp.add("where CorpNo_='%s' ", this.getCorpNo());
            cdsTmp.open();
            if (cdsTmp.eof() || cdsTmp.getInt("Count_") == 0)
                return fail(String.format("%s未找到开账数据,拒绝执行！", strTable));
        }
        cdsTar.add("select * from %s where CorpNo_=N'%s' and Code_=N'%s'", "InitSystem", getCorpNo(), strTable);
        cdsTar.open();
        // Edits the company's existing row, or inserts one when Download has not yet seeded it.
        if (!cdsTar.eof()) {
            cdsTar.edit();
            cdsTar.setValue("Final_", bitFinal);
            cdsTar.setValue("UpdateUser_", this.getUserCode());
            cdsTar.setValue("UpdateDate_", new Datetime());
            cdsTar.post();
        } else {
            cdsTar.append();
            cdsTar.setValue("CorpNo_", getCorpNo());
            cdsTar.setValue("Code_", strTable);
            cdsTar.setValue("Final_", bitFinal);
            cdsTar.setValue("UpdateUser_", this.getUserCode());
            cdsTar.setValue("UpdateDate_", new Datetime());
            cdsTar.post();
        }
        return true;
    }
}
