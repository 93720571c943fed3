package site.obvoro.finance.ap.services;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.ObjectTypeEntity;
import site.obvoro.common.core.entity.PaidProjectEntity;
import site.obvoro.common.pdm.PdmServices;

/**
 * Prototype-scoped service: each request gets its own instance, so dataIn/dataOut state is never
 * shared between calls.
 */
@Component
@Scope("prototype")
@LastModified(main = "陈明", name = "陈明", date = "2024-04-29")
public class TAppTranAP extends CustomService {


    // 下载摘要（科目）
    public boolean paidDownload() throws WorkingException, ServiceExecuteException {
        BuildQuery f = new BuildQuery(this);
        DataRow headIn = this.dataIn().head();
        f.byField("CorpNo_", this.getCorpNo());
        if (headIn.hasValue("Code_")) {
            f.byField("Code_", headIn.getString("Code_"));
        }
        if (headIn.hasValue("EnableAR_")) {
            f.byField("EnableAR_", headIn.getBoolean("EnableAR_"));
        }
        if (headIn.hasValue("EnableAP_")) {
            f.byField("EnableAP_", headIn.getBoolean("EnableAP_"));
        }
        if (headIn.hasValue("searchText_")) {
            f.byLink(new String[]{"Code_", "Name_", "EnableAR_", "EnableAP_", "Group_", "System_", "Remark_"}, headIn.getString("searchText_"));
        }
        f.add("Select * from %s ", "paidproject");
        f.setOrderText("order by It_");
        MysqlQuery ds = f.open();


        // 检测是否搜索过，必须和查询条件一致
        boolean hasSearch = headIn.hasValue("Code_") || headIn.hasValue("searchText_");

        // 自动创建缺省摘要
        if (ds.eof() && !hasSearch) {
            // Seeding runs only when the company has no rows at all and no code or text search was
            // given. Each call also asks PdmServices for a new object-type code, so all nine
            // defaults get It_ 1 and distinct codes.
            appendDefaultPaid(ds, "商品采购", false, true);
            appendDefaultPaid(ds, "商品销售", true, false);
            appendDefaultPaid(ds, "商品退货", true, true);
            appendDefaultPaid(ds, "期初开帐", true, true);
            appendDefaultPaid(ds, "余额调整", true, true);
            appendDefaultPaid(ds, "应收登记", true, false);
            appendDefaultPaid(ds, "应收调整", true, false);
            appendDefaultPaid(ds, "应付登记", false, true);
            appendDefaultPaid(ds, "应付调整", false, true);
        }


        // Rewinds past the rows just appended so the loop below also returns the seeded defaults.
        ds.first();

        while (ds.fetch()) {
            // EnableAR_ takes precedence: when both EnableAR_ and EnableAP_ are set in the input,
            // only the AR flag is checked here. Both flags were already applied as SQL filters
            // above, so this mostly repeats that narrowing.
            if (headIn.getBoolean("EnableAR_")) {
                if (ds.getBoolean("EnableAR_")) {
                    this.dataOut().append();
                    this.dataOut().copyRecord(ds.current());
                }
            } else if (headIn.getBoolean("EnableAP_")) {
                if (ds.getBoolean("EnableAP_")) {
                    this.dataOut().append();
                    this.dataOut().copyRecord(ds.current());
                }
            } else {
                this.dataOut().append();
                this.dataOut().copyRecord(ds.current());
            }
        }

        return true;
    }

    /**
     * Appends and posts one built-in (System_ = true) entry into the open query; AR and AP mark
     * whether the entry is usable for receivables or payables.
     */
    private void appendDefaultPaid(MysqlQuery ds, String name, boolean AR, boolean AP) throws WorkingException, ServiceExecuteException {
        ds.append();
        ds.setValue("CorpNo_", this.getCorpNo());
        ds.setValue("It_", 1);
        ds.setValue("Code_", this.GetObjCode(name));
        ds.setValue("Name_", name);
        ds.setValue("System_", true);
        ds.setValue("EnableAR_", AR);
        ds.setValue("EnableAP_", AP);
        ds.setValue("Group_", "系统内置");
        ds.setValue("Remark_", "");
        ds.setValue("UpdateUser_", this.getUserCode());
        ds.setValue("UpdateDate_", new Datetime());
        ds.setValue("AppUser_", this.getUserCode());
        ds.setValue("AppDate_", new Datetime());
        ds.post();

    }

    public boolean paidAppend() throws WorkingException, ServiceExecuteException, DataValidateException {
        try (Transaction tx = new Transaction(this)) {

            String name = this.dataIn().head().getString("Name_");
            DataRow headIn = this.dataIn().head();
            boolean isDef = headIn.getBoolean("IsDefault_");

            // Only one default is kept per AR/AP category. When neither AR_ nor AP_ is set, the
            // where has only the company filter and every entry loses its default flag.
            if (isDef) {
                // 按应收还是应付来检测在同一个类别中是否存在默认档案，存在的话取消该档案的默认状态
                SqlWhere where = SqlWhere.create(this, PaidProjectEntity.class);
                if (headIn.getBoolean("AR_")) {
                    where.eq("EnableAR_", true);
                }
                if (headIn.getBoolean("AP_")) {
                    where.eq("EnableAP_", true);
                }
                EntityMany.open(this, PaidProjectEntity.class, where.build()).updateAll(item -> item.setIsDefault_(false));
            }

            // 生成 It 序号
            MysqlQuery cdsTmp = new MysqlQuery(this);
            int it = headIn.getInt("It_");
            // An It_ of 0 or a missing It_ means "append at the end": max(It_) + 1, or 1 when the
            // company has no entries (ifnull turns the empty max into 0).
            if (it == 0) {
                cdsTmp.add("select (ifnull(max(It_),0)) as It_ from %s where CorpNo_=N'%s'", "paidproject", this.getCorpNo());
                cdsTmp.open();
                if (!cdsTmp.eof()) {
                    it = cdsTmp.getInt("It_") + 1;
                } else {
                    it = 1;
                }
            }

            // 检查 Name是否存在
            EntityOne<PaidProjectEntity> entity = EntityOne.open(this, PaidProjectEntity.class, where -> where.eq("Name_", name));
            // The name must be unique across the whole company, regardless of AR/AP, before a code
            // is requested. Otherwise a duplicate would still create an object-type record.
            if (entity.isPresent()) {
                throw new DataValidateException(String.format("摘要 %s 已经存在，不允许重复建立！", name));
            }

            // 初始化数据后插入数据
            String code = GetObjCode(name);
            // Copied into an effectively final local so the insert lambda can capture it.
            int recNo = it;
            entity.orElseInsert(item -> {
                item.setCorpNo_(this.getCorpNo());
                item.setIt_(recNo);
                item.setCode_(code);
                item.setName_(name);
                item.setSystem_(false);
                item.setEnableAR_(headIn.getBoolean("AR_"));
                item.setEnableAP_(headIn.getBoolean("AP_"));
                item.setGroup_(headIn.getString("Group_"));
                item.setRemark_(headIn.getString("Remark_"));
                item.setIsDefault_(isDef);
                item.setOffset_(headIn.getBoolean("Offset_"));
                item.onInsertPost(this);
            });

            // The generated code is returned to the caller as the key for later modify/delete
            // calls.
            this.dataOut().head().setValue("Code_", code);
            tx.commit();
            return true;
        }
    }


    // 申请摘要编码
    private String GetObjCode(String Name) throws ServiceExecuteException {
        DataRow headIn = DataRow.of("PCode_", "1004", "Name_", Name, "Remark_", "(自动建立)", "IgnoreError", true);
        return PdmServices.TAppObjType.Append.callLocal(this, headIn).getHeadOutElseThrow().getString("Code_");
    }

    public boolean paidModify() throws DataValidateException {
        try (Transaction tx = new Transaction(this)) {

            DataRow headIn = dataIn().head();
            boolean isDef = headIn.getBoolean("IsDefault_");

            // Clears other defaults before the update. The record being edited is included, then
            // set back by isDef below.
            if (isDef) {
                // 按应收还是应付来检测在同一个类别中是否存在默认档案，存在的话取消该档案的默认状态
                SqlWhere where = SqlWhere.create(this, PaidProjectEntity.class);
                if (headIn.getBoolean("EnableAR_")) {
                    where.eq("EnableAR_", true);
                }
                if (headIn.getBoolean("EnableAP_")) {
                    where.eq("EnableAP_", true);
                }
                EntityMany.open(this, PaidProjectEntity.class, where.build()).updateAll(item -> item.setIsDefault_(false));
            }

            String code = headIn.getString("Code_");

            EntityOne<PaidProjectEntity> entity = EntityOne.open(this, PaidProjectEntity.class, code);
            if (entity.isEmpty()) {
                throw new DataValidateException(String.format("摘要 %s 不存在，无法执行修改动作！", code));
            }
            // 对摘要档案进行修改
            entity.update(item -> {
                // It_, Name_, Group_, Remark_ and Offset_ are always overwritten, so callers must
                // send their current values. Missing ones become 0 or empty, whereas the
                // AR/AP/System flags change only when present.
                item.setIt_(headIn.getInt("It_"));
                item.setName_(headIn.getString("Name_"));
                item.setGroup_(headIn.getString("Group_"));
                item.setRemark_(headIn.getString("Remark_"));
                if (headIn.exists("EnableAR_")) {
                    item.setEnableAR_(headIn.getBoolean("EnableAR_"));
                }
                if (headIn.exists("EnableAP_")) {
                    item.setEnableAP_(headIn.getBoolean("EnableAP_"));
                }
                if (headIn.exists("System_")) {
                    item.setSystem_(headIn.getBoolean("System_"));
                }
                item.setIsDefault_(isDef);
                item.setOffset_(headIn.getBoolean("Offset_"));
            });

            // 检查同类摘要中名称是否重复
            EntityMany<PaidProjectEntity> entityMany = EntityMany.open(this, PaidProjectEntity.class, where -> {
                where.eq("Name_", headIn.getString("Name_"));
                // This branches on EnableAP_ having a value, while the earlier checks use the
                // boolean, so an explicit false for EnableAP_ still selects the AP branch.
                if (headIn.hasValue("EnableAP_")) {
                    where.eq("EnableAP_", true);
                } else {
                    where.eq("EnableAR_", true);
                }
            });
            // Runs after the update inside the open transaction: more than one match means the new
            // name collides, and the exception rolls back the update.
            DataValidateException.stopRun("该摘要已存在，请重新修改！", entityMany.size() > 1);

            // 对往来对象类别进行修改
            EntityOne<ObjectTypeEntity> entityObj = EntityOne.open(this, ObjectTypeEntity.class, code)
                    .isEmptyThrow(() -> new DataValidateException(String.format("摘要 %s 对应的往来对象类别不存在，无法执行修改动作！", code)));

            // The object type shares the entry's code; its name is kept in step with the entry's
            // name.
            entityObj.update(item -> item.setName_(headIn.getString("Name_")));
            tx.commit();
            return true;
        }
    }

    // 删除摘要（科目）
    public boolean paidDelete() throws DataValidateException {
        try (Transaction tx = new Transaction(this)) {
            String code = dataIn().head().getString("Code_");

            BuildQuery f = new BuildQuery(this);
            f.byField("CorpNo_", this.getCorpNo());
            f.byField("Code_", code);
            f.add("select * from %s", "paidproject");
            MysqlQuery ds = f.open();
            if (!ds.eof()) {
                // The entry and its object type are removed together; if the object type is
                // missing, the throw leaves the transaction uncommitted, so the entry deletion is
                // rolled back as well.
                ds.delete();

                EntityOne<ObjectTypeEntity> entityObj = EntityOne.open(this, ObjectTypeEntity.class, code)
                        .isEmptyThrow(() -> new DataValidateException(String.format("摘要 %s 对应的往来对象类别不存在，无法执行删除动作！", code)));
                entityObj.delete();

                tx.commit();
                return true;
            }
            // Returns false with a message instead of throwing when the code does not match any
            // entry in this company.
            this.setMessage("未找到此摘要，请检查！");
            return false;
        }
    }


    // 查询应收应付明细资料
    public boolean getARAPDetail() {
        String tb = this.dataIn().head().getString("TB_");
        // Any TB_ value other than AR, including an empty one, is treated as AP. A missing TB_ may
        // fail on equals if getString returns null.
        if (tb.equals(TBType.AR.name())) {
            this.getARAPAmount();
            this.getARAPDetailA(TBType.AR.name(), true);

        } else {
            this.getARAPAmount();
            this.getARAPDetailA(TBType.AP.name(), true);
        }
        return true;
    }

    // 查询银行明细资料
    public boolean getBankDetail() {
        // 查询期初资料
        this.getBankAmount();
        // 收入明细
        this.getARAPDetailA(TBType.AR.name(), false);
        // 支出明细
        this.getARAPDetailA(TBType.AP.name(), false);

        return true;
    }

    // 查询应收应付期初资料
    public boolean getARAPAmount() {
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("ObjCode_", this.dataIn().head().getString("ObjCode_"));
        // exists rather than hasValue: an empty YM_ still adds a filter, unlike getBankAmount.
        if (this.dataIn().head().exists("YM_")) {
            f.byField("YM_", this.dataIn().head().getInt("YM_"));
        }
        f.add("select * from %s", "ARAPamount");
        MysqlQuery ds = f.open();

        if (!ds.eof()) {
            this.dataOut().head().copyValues(ds.current());
        }
        return true;
    }

    // 查询银行期初资料
    public boolean getBankAmount() {
        DataRow headIn = dataIn().head();

        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        // The bank code is read from the input field BankName.
        f.byField("BankCode_", headIn.getString("BankName"));
        if (headIn.hasValue("YM_")) {
            f.byField("YM_", headIn.getInt("YM_"));
        }
        f.add("select * from %s", "BankAmount");
        MysqlQuery ds = f.open();

        if (!ds.eof()) {
            this.dataOut().head().copyValues(ds.current());
        }
        return true;
    }

    // 从 ARCashH 或 APCashH 查询收付款明细
    private void getARAPDetailA(String tb, boolean flag) {
        BuildQuery f = new BuildQuery(this);
        DataRow headIn = dataIn().head();

        f.byField("CorpNo_", this.getCorpNo());
        f.byField("TB_", tb);
        f.byField("Final_", true);
        // flag true (AR/AP detail) restricts to offset documents; the bank view passes false and
        // lists all final documents.
        if (flag) {
            f.byField("Offset_", true);
        }
        f.byField("ObjCode_", headIn.getString("ObjCode_"));
        if (headIn.hasValue("TBDate_From")) {
            // Applied only when TBDate_From has a value; TBDate_To is then read as is, so the
            // caller must send both dates.
            f.byBetween("TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        if (headIn.hasValue("BankName")) {
            f.byField("BankName_", headIn.getString("BankName"));
        }
        String Table_ARAP;
        if (tb.equals(TBType.AR.name())) {
            Table_ARAP = "ARCashH";
        } else {
            Table_ARAP = "APCashH";
        }
        f.add("select * from %s", Table_ARAP);
        f.setOrderText("order by TBDate_");
        MysqlQuery ds = f.open();

        ds.first();
        while (ds.fetch()) {
            this.dataOut().append();
            if (tb.equals(TBType.AR.name())) {
                this.dataOut().setValue("TB_", "实收");
                // The bank view relabels the rows as income/expense instead of received/paid.
                if (headIn.hasValue("BankName")) {
                    this.dataOut().setValue("TB_", "收入");
                }
            } else {
                this.dataOut().setValue("TB_", "实付");
                if (headIn.hasValue("BankName")) {
                    this.dataOut().setValue("TB_", "支出");
                }
            }
            this.dataOut().copyRecord(ds.current(), "TBNo_", "TBDate_", "Subject_", "AppUser_", "AppDate_", "UpdateUser_", "UpdateDate_", "Remark_", "ObjCode_", "ObjName_");
            // The amount shown is the original-currency amount, OriAmount_.
            this.dataOut().setValue("Amount_", ds.getDouble("OriAmount_"));
            this.dataOut().post();
        }
    }

    public boolean getAPInfo() throws DataValidateException {
        // Both year-month bounds are required before the range query runs.
        DataValidateException.stopRun("未收到需要查找的起始年月！", !dataIn().head().hasValue("YMFrom_"));
        DataValidateException.stopRun("未收到需要查找的截止年月！", !dataIn().head().hasValue("YMTo_"));
        getAPInfoByYMFromTo();
        boolean IsNoTrade = dataIn().head().getBoolean("IsNoTrade_");
        boolean IsEndAmount = dataIn().head().getBoolean("IsEndAmount_");
        dataOut().first();
        while (dataOut().fetch()) {
            // IsNoTrade drops rows where all six amounts are zero; IsEndAmount drops rows whose
            // closing amount is zero. Exact comparisons to 0 are used, so tiny non-zero doubles
            // are kept.
            if ((IsNoTrade && dataOut().getDouble("InitAmount_") == 0 && dataOut().getDouble("AddAmount_") == 0 && dataOut().getDouble("BackAmount_") == 0 && dataOut().getDouble("ActualAmount_") == 0 && dataOut().getDouble("AdjAmount_") == 0 && dataOut().getDouble("EndAmount_") == 0) || (IsEndAmount && dataOut().getDouble("EndAmount_") == 0)) {
                dataOut().delete();
            }
        }
        if (dataIn().head().hasValue("Sort")) {
            if ("InitAmount".equals(dataIn().head().getString("Sort"))) {
                dataOut().setSort("InitAmount_ DESC");
            } else if ("AddAmount".equals(dataIn().head().getString("Sort"))) {
                dataOut().setSort("AddAmount_ DESC");
            } else {
                dataOut().setSort("EndAmount_ DESC");
            }
        }
        return true;
    }


}
