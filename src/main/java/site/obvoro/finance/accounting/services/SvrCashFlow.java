/*
 * Manages each company's cash flow item definitions in t_cash_flow. A default item tree is parsed
 * once from a classpath XML resource into a static map, and from it a company's rows are seeded;
 * rows can also be listed, appended, reordered by It_ and re-imported. search seeds the defaults
 * through initCashFlowList the first time an unfiltered query finds no rows, and importNew deletes
 * and reseeds inside one transaction. append and modify both run isFormula before writing, and
 * modify shifts the It_ values of neighbouring rows in the same transaction as its own update.
 */
package site.obvoro.finance.accounting.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.xml.sax.SAXException;

import site.obvoro.common.core.WorkingException;
import site.obvoro.finance.accounting.entity.CashFlowEntity;

@Component
public class SvrCashFlow implements IService {

    private static final Logger log = LoggerFactory.getLogger(SvrCashFlow.class);
    /**
     * Default items keyed by code, shared by all instances; it stays null until getCashItems first
     * fills it.
     */
    private static Map<String, CashFlowEntity> cashItems;

    /**
     * The XML is read only while the cache is null, and a parse error is logged instead of thrown.
     * The map is then left empty but no longer null, so the size check below raises a
     * WorkingException on this call and on every later call.
     */
    public static Map<String, CashFlowEntity> getCashItems() throws WorkingException {
        if (cashItems == null) {
            cashItems = new HashMap<>();
            InputStream filepath = SvrCashFlow.class.getResourceAsStream("/cashflow.xml");
            SAXReader reader = new SAXReader();
            try {
                // 不解析外部实体与外部 DTD
                reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                Document doc = reader.read(filepath);
                Element root = doc.getRootElement();
                // The root element is passed in as well, and it gets an entry only if it has a
                // code attribute.
                loadAccItem(cashItems, root);
            } catch (DocumentException | SAXException e) {
                log.error(e.getMessage(), e);
            }
        }
        if (cashItems.size() == 0) {
            throw new WorkingException("默认现金流量表配置文件没有读取成功！");
        }
        return cashItems;
    }

    /**
     * Walks the tree depth first: an element with a code attribute becomes an item, then every
     * nested item child is visited. The parent is put after its children, so when a code repeats,
     * the entry put last replaces the earlier one.
     */
    private static void loadAccItem(Map<String, CashFlowEntity> cashItems, Element root) {
        CashFlowEntity item = null;
        String cashCode = root.attributeValue("code");
        if (cashCode != null) {
            item = new CashFlowEntity();
            item.setCode_(cashCode);
            // A missing or non-numeric rowno, it, collectbranch or level makes parseInt throw
            // NumberFormatException, which getCashItems does not catch.
            item.setRowNo_(Integer.parseInt(root.attributeValue("rowno")));
            item.setIt_(Integer.parseInt(root.attributeValue("it")));
            item.setName_(root.attributeValue("name"));
            item.setCashFormula_(root.attributeValue("formula"));
            int coll = Integer.parseInt(root.attributeValue("collectbranch"));
            // collectbranch is an index into CollectBranchEnum, so 1 selects the second constant,
            // and an index outside the constants throws ArrayIndexOutOfBoundsException.
            item.setCollectBranch_(CashFlowEntity.CollectBranchEnum.values()[coll]);
            item.setLevel_(Integer.parseInt(root.attributeValue("level")));
        }
        for (Iterator<?> iterator = root.elementIterator("item"); iterator.hasNext(); ) {
            Element element = (Element) iterator.next();
            loadAccItem(cashItems, element);
        }
        if (item != null) {
            cashItems.put(cashCode, item);
        }
    }

    /**
     * Lists the company's rows ordered by It_, optionally filtered by SearchText_ (a like match on
     * Code_ or Name_) and by an exact Code_.
     */
    public DataSet search(IHandle handle, DataRow handIn) throws WorkingException {
        // Stays true only when no filter is given, so an empty result means the company has no
        // rows at all, and only then are the defaults seeded.
        boolean checkInit = true;
        MysqlQuery sql = new MysqlQuery(handle);
        sql.add("select * from %s", "t_cash_flow");
        SqlWhere where = sql.addWhere();
        if (handIn.hasValue("SearchText_")) {
            where.AND()
                    .like("Code_", handIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All)
                    .or()
                    .like("Name_", handIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All);
            checkInit = false;
        }
        where.eq("CorpNo_", handle.getCorpNo());
        if (handIn.hasValue("Code_")) {
            where.eq("Code_", handIn.getString("Code_"));
            checkInit = false;
        }
        where.build();
        sql.add("order by It_");
        sql.openReadonly();
        if (checkInit && sql.eof()) {
            // The SQL text is saved before clear so that the same query can be loaded again once
            // the default rows exist.
            String sqlText = sql.sqlText();
            initCashFlowList(handle);
            sql.clear();
            sql.attach(sqlText);
        }
        return sql.setState(1);
    }

    /**
     * Creates and posts one row for the current company from each default item, copying code, row
     * number, order, name, collect branch, formula and level. Because it calls getCashItems, it
     * throws WorkingException when the defaults could not be loaded.
     */
    private void initCashFlowList(IHandle handle) throws WorkingException {
        EntityMany<CashFlowEntity> ds = EntityMany.open(handle, CashFlowEntity.class);
        LinkedHashMap<String, CashFlowEntity> items = ds.map(CashFlowEntity::getCode_);

        Map<String, CashFlowEntity> cashItems = SvrCashFlow.getCashItems();
        for (String code : cashItems.keySet()) {
            CashFlowEntity entity = cashItems.get(code);

            CashFlowEntity item = ds.newEntity();
            item.setCorpNo_(handle.getCorpNo());
            item.setCode_(entity.getCode_());
            item.setRowNo_(entity.getRowNo_());
            item.setIt_(entity.getIt_());
            item.setName_(entity.getName_());
            item.setCollectBranch_(entity.getCollectBranch_());
            item.setCashFormula_(entity.getCashFormula_());
            item.setLevel_(entity.getLevel_());
            item.post();
            items.put(code, item);
        }
    }

    /**
     * Returns the company's rows with optional SearchText_ and collectBranch filters, and always
     * excludes rows whose CollectBranch_ equals 2.
     */
    public DataSet download(IHandle handle, DataRow handIn) {
        return EntityMany.open(handle, CashFlowEntity.class, where -> {
            if (handIn.hasValue("SearchText_")) {
                where.AND()
                        .like("Code_", handIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All)
                        .or()
                        .like("Name_", handIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All);
            }
            if (handIn.hasValue("collectBranch")) {
                where.eq("CollectBranch_", handIn.getString("collectBranch"));
            }
            where.eq("CorpNo_", handle.getCorpNo());
            where.neq("CollectBranch_", 2);
        }).dataSet().setState(1);

    }

    /**
     * 新增现金流量定义
     */
    @DataValidate(value = "Name_", message = "现金流量名称不允许为空！")
    public DataSet append(IHandle handle, DataRow handIn) throws WorkingException {
        // These starting values apply when no rows exist, which gives code A001 and row number
        // 100.
        int maxCode = 1;
        int maxRowNo = 100;
        DataSet dataSet = EntityMany.open(handle, CashFlowEntity.class).dataSet().disableStorage();
        if (!dataSet.eof()) {
            // After sorting by Code_ descending, the current row holds the highest code. The
            // digits after its first character plus one become the new number, so A041 gives 42,
            // and RowNo_ becomes that row's RowNo_ plus one; a non-numeric remainder throws
            // NumberFormatException.
            dataSet.setSort(new String[]{"Code_ DESC"});
            dataSet.fields();
            String code = dataSet.getString("Code_");
            maxCode = Integer.parseInt(code.substring(1)) + 1;
            maxRowNo = dataSet.getInt("RowNo_") + 1;
        }
        var rowNo = maxRowNo;
        // The number is zero-padded to three digits, so 7 becomes A007.
        var code = "A" + String.format("%03d", maxCode);
        var name = handIn.getString("Name_");
        var remark = handIn.getString("Remark_");
        // 验证现金流量公式是否可用
        String cashFormula = handIn.getString("CashFormula_");
        // The return value is unused because isFormula reports a bad formula only by throwing; the
        // new row number is passed so the formula cannot reference its own row.
        isFormula(cashFormula, rowNo + "");
        // 行序查询
        EntityMany<CashFlowEntity> entityMany = EntityMany.open(handle, CashFlowEntity.class);
        // The new row goes last in the ordering: its It_ is the current maximum plus one, or 1
        // when there are no rows.
        var maxIt = entityMany.stream()
                .mapToInt(CashFlowEntity::getIt_)
                .max()
                .orElse(0);
        var it = maxIt + 1;

        EntityOne<CashFlowEntity> entity = EntityOne.open(handle, CashFlowEntity.class, code);
        // The generated code must be unused before orElseInsert writes the row.
        entity.isPresentThrow(() -> new WorkingException(String.format("现金流量代码：%s 已存在", code)));
        entity.orElseInsert(item -> {
            item.setCorpNo_(handle.getCorpNo());
            item.setCode_(code);
            item.setRowNo_(rowNo);
            item.setIt_(it);
            item.setName_(name);
            item.setCollectBranch_(handIn.getEnum("CollectBranch_", CashFlowEntity.CollectBranchEnum.class));
            item.setRemark_(remark);
            item.setCashFormula_(cashFormula);
        });

        return entity.dataSet().setState(1);
    }

    @DataValidates({@DataValidate(value = "Code_", message = "现金流量代码不允许为空！"),
            @DataValidate(value = "Name_", message = "现金流量名称不允许为空！")})
    public DataSet modify(IHandle handle, DataRow headIn) throws WorkingException {
        // It_ is the requested new position, and it must lie between 1 and the current largest
        // It_, which is taken as 1 when there are no rows.
        var code = headIn.getString("Code_");
        var it = headIn.getInt("It_");
        isFormula(headIn.getString("CashFormula_"), headIn.getString("RowNo_"));
        // 行序查询
        EntityMany<CashFlowEntity> entityMany = EntityMany.open(handle, CashFlowEntity.class);
        var maxIt = entityMany.stream()
                .mapToInt(CashFlowEntity::getIt_)
                .max()
                .orElse(1);
        if (it <= 0) {
            throw new WorkingException(String.format("序不能为0或负数 %s", it));
        }
        if (it > maxIt) {
            throw new WorkingException(String.format("序不能为大于最大的序号 最大序号:%s", maxIt));
        }
        EntityOne<CashFlowEntity> entity = EntityOne.open(handle, CashFlowEntity.class, code);
        entity.isEmptyThrow(() -> new WorkingException(String.format("现金流量代码：%s 不存在 无法修改", code)));
        // 重新排序
        try (Transaction tx = new Transaction(handle)) {
            // Selects the rows between the old and new positions. Moving from 5 to 2 selects It_ 2
            // to 4, and moving from 2 to 5 selects It_ 3 to 5.
            EntityMany.open(handle, CashFlowEntity.class, where -> {
                where.eq("CorpNo_", handle.getCorpNo());
                where.gte("It_", headIn.getInt("It_") < entity.get().getIt_() ? headIn.getInt("It_") : entity.get().getIt_() + 1);
                where.lt("It_", headIn.getInt("It_") > entity.get().getIt_() ? headIn.getInt("It_") + 1 : entity.get().getIt_());
            }).updateAll(entiy -> entiy.setIt_(entiy.getIt_() + (1 * entiy.getIt_() < entity.get().getIt_() ? 1 : -1)));
            // 更新
            entity.isEmptyThrow(() -> new WorkingException(String.format("现金流量代码：%s 不存在 无法修改", code)))
                    .update(item -> {
                        item.setName_(headIn.getString("Name_"));
                        item.setIt_(it);
                        item.setRemark_(headIn.getString("Remark_"));
                        item.setCashFormula_(headIn.getString("CashFormula_"));
                        item.setCollectBranch_(headIn.getEnum("CollectBranch_", CashFlowEntity.CollectBranchEnum.class));
                    });
            tx.commit();
        }
        return entity.dataSet().setState(1);
    }

    /**
     * Returns at most one row of the company whose CollectBranch_ equals the requested value, or 0
     * when no value is given.
     */
    public DataSet collectBranch(IHandle handle, DataRow headIn) {
        return EntityOne.open(handle, CashFlowEntity.class, where -> {
            where.eq("CorpNo_", handle.getCorpNo());
            if (headIn.hasValue("CollectBranch_")) {
                where.eq("CollectBranch_", headIn.getInt("CollectBranch_"));
            } else {
                where.eq("CollectBranch_", 0);
            }
            where.sqlText().setMaximum(1);
        }).dataSet().setState(1);
    }

    /**
     * Splits the text at each operator character matched by regex and requires every non-empty
     * piece to match ac(...) or row(#...). For example, "=ac(1001)+row(#3)" yields "", "ac(1001)"
     * and "row(#3)" and is accepted.
     */
    public boolean isFormula(String text, String rowNo) throws WorkingException {
        var formula = "";
        var regex = "[+|-|=|*|/|]";
        // A formula cannot refer to its own row: with rowNo 12, any "(#12)" or "(12)" in the text
        // is rejected.
        if (text.contains("(#" + rowNo + ")") || text.contains("(" + rowNo + ")")) {
            throw new WorkingException(String.format("现金流量公式错误 行号不能是%s", rowNo));
        }
        for (char c : text.toCharArray()) {
            var str = Character.toString(c);
            if (str.matches(regex)) {
                if (!formula.matches("ac\\(.*\\)") && !formula.matches("row\\(#.*\\)") && formula != "") {
                    throw new WorkingException(String.format("现金流量公式格式错误: %s", formula));
                }
                formula = "";
            } else {
                formula += str;
            }
        }
        // The last piece has no operator after it, so it is checked here, after the loop.
        if (!formula.matches("ac\\(.*\\)") && !formula.matches("row\\(#.*\\)") && formula != "") {
            throw new WorkingException(String.format("资产负债公式格式错误: %s", formula));
        }
        return true;
    }

    // 一键导入默认现金流量信息
    public DataSet importNew(IHandle handle, DataRow headIn) throws WorkingException {
        // The delete and the reseed commit together; if initCashFlowList throws, for example
        // because the defaults failed to load, commit is not reached.
        try (Transaction tx = new Transaction(handle)) {
            // 直接删除的当前的
            EntityMany<CashFlowEntity> entity = EntityMany.open(handle, CashFlowEntity.class);
            entity.deleteAll();
            initCashFlowList(handle);
            tx.commit();
        }
        return new DataSet().setOk();
    }
}
