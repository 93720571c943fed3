/*
 * Maintains a company's profit statement layout, where each row has a row number, an It_ display
 * order, a name, a formula and a display flag. Default rows come from a profitstatement.xml
 * classpath resource, parsed once into a static map. They are copied into the company's table when
 * an unfiltered search finds no rows, or when importNewTwo resets the table. append and modify
 * check formulas with isFormula, and modify renumbers the It_ of the rows between a row's old and
 * new position. importNew rebuilds the table from account types grouped by attribute, and append,
 * modify, importNew and importNewTwo each write inside a Transaction that they commit.
 */
package site.obvoro.finance.accounting.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlText;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.WorkingException;
import site.obvoro.common.finance.entity.Acctype2Entity;
import site.obvoro.finance.accounting.entity.ProfitStatementEntity;

@Component
public class SvrProfitStatementMaintain implements IService {
    private static final Logger log = LoggerFactory.getLogger(SvrProfitStatementMaintain.class);
    /**
     * Default rows keyed by the rowno attribute text, filled on the first call to getCashItems and
     * shared by every instance.
     */
    private static Map<String, ProfitStatementEntity> cashItems;

    /**
     * Parses the resource only on the first call. The map is assigned before parsing, so if
     * reading fails the error is only logged and the map stays empty; this call and every later
     * one then throws WorkingException without reading the resource again.
     */
    public static Map<String, ProfitStatementEntity> getCashItems() throws WorkingException {
        if (cashItems == null) {
            cashItems = new HashMap<String, ProfitStatementEntity>();
            // The leading slash makes the path absolute on the classpath, resolved through
            // SvrCashFlow's class.
            InputStream filepath = SvrCashFlow.class.getResourceAsStream("/profitstatement.xml");
            SAXReader reader = new SAXReader();
            try {
                Document doc = reader.read(filepath);
                Element root = doc.getRootElement();
                // Recursion starts at the root element, which becomes a row itself only if it
                // carries rowno.
                loadAccItem(cashItems, root);
            } catch (DocumentException e) {
                log.error(e.getMessage(), e);
            }
        }
        if (cashItems.size() == 0)
            throw new WorkingException("默认利润表配置文件没有读取成功！");
        return cashItems;
    }

    // 遍历科目层级
    @SuppressWarnings("unchecked")
    private static void loadAccItem(Map<String, ProfitStatementEntity> cashItems, Element root) {
        // Walks the element tree depth first, visiting every nested item element before storing
        // its parent. An element with rowno becomes an item, and its it and level attributes are
        // parsed as integers, so a missing or non-numeric value throws NumberFormatException.
        // Items are keyed by rowno text, so a repeated rowno keeps whichever was stored last.
        ProfitStatementEntity item = null;
        String rowno = root.attributeValue("rowno");
        if (rowno != null) {
            item = new ProfitStatementEntity();
            item.setRowNo_(Integer.parseInt(root.attributeValue("rowno")));
            item.setIt_(Integer.parseInt(root.attributeValue("it")));
            item.setName_(root.attributeValue("acc_name"));
            item.setFormula_(root.attributeValue("formula"));
            // Only the exact string "true" gives true; any other or missing value gives false.
            item.setDisplay_("true".equals(root.attributeValue("display")));
            item.setLevel_(Integer.parseInt(root.attributeValue("level")));
        }

        Iterator<Element> items = root.elementIterator("item");
        while (items.hasNext()) {
            loadAccItem(cashItems, items.next());
        }

        if (item != null) {
            cashItems.put(rowno, item);
        }
    }

    // 查询利润表项目，无数据时加载默认配置
    public DataSet search(IHandle handle, DataRow handIn) throws WorkingException {
        // Seeding defaults is allowed only when no filter is given, so a filtered query that
        // matches nothing simply returns empty.
        boolean checkInit = true;
        var where = SqlWhere.create(ProfitStatementEntity.class);
        where.eq("CorpNo_", handle.getCorpNo());
        if (handIn.hasValue("SearchText_")) {
            where.AND().like("RowNo_", handIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All)
                    .or().like("Name_", handIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All);
            checkInit = false;
        }

        if (handIn.hasValue("Display_")) {
            where.eq("Display_", handIn.getBoolean("Display_"));
            checkInit = false;
        }

        SqlText build = where.build();
        // Rows are returned in It_ order, which is the display order that modify maintains.
        build.add("order by It_");
        EntityMany<ProfitStatementEntity> profitEntity = EntityMany.open(handle, ProfitStatementEntity.class, build);

        // An unfiltered empty result means the company has no rows yet, so defaults are written
        // and the same query runs again to return them.
        if (checkInit && profitEntity.dataSet().eof()) {
            initProfitList(handle);
            profitEntity = EntityMany.open(handle, ProfitStatementEntity.class, build);
        }

        return profitEntity.dataSet().setState(1);
    }

    // 加载默认利润表配置
    private void initProfitList(IHandle handle) throws WorkingException {
        // Copies every cached default row into a new entity for the current company and posts each
        // one; Remark_ is left unset. Iteration follows HashMap order, but It_ still carries the
        // display order. Throws when the defaults could not be loaded.
        EntityMany<ProfitStatementEntity> ds = EntityMany.open(handle, ProfitStatementEntity.class);
        Map<String, ProfitStatementEntity> cashItems = getCashItems();
        for (String code : cashItems.keySet()) {
            ProfitStatementEntity entity = cashItems.get(code);
            ProfitStatementEntity item = ds.newEntity();
            item.setCorpNo_(handle.getCorpNo());
            item.setRowNo_(entity.getRowNo_());
            item.setIt_(entity.getIt_());
            item.setName_(entity.getName_());
            item.setFormula_(entity.getFormula_());
            item.setDisplay_(entity.isDisplay_());
            item.setLevel_(entity.getLevel_());
            item.post();
        }
    }

    // 增加行
    public DataSet append(IHandle handle, DataRow handIn) throws WorkingException {
        String name = handIn.getString("Name_");
        String formula = handIn.getString("Formula_");
        Boolean display = handIn.getBoolean("Display_");
        String remark = handIn.getString("Remark_");

        // An empty table starts at row 100; otherwise the new row number is the highest RowNo_
        // plus one, so rows 100 to 105 give 106.
        var maxRowNo = 100;
        var dataSet = EntityMany
                .open(handle, ProfitStatementEntity.class).dataSet()
                .disableStorage();

        if (!dataSet.eof()) {
            // After sorting descending, the current record holds the largest RowNo_.
            dataSet.setSort(new String[]{"RowNo_ DESC"});
            dataSet.fields();
            maxRowNo = dataSet.getInt("RowNo_") + 1;
        }
        int rowNo = maxRowNo;
        // Checked against the new row number, so the formula may not refer to its own row.
        isFormula(formula, "" + rowNo);

        var entityMany = EntityMany.open(handle, ProfitStatementEntity.class);
        // New rows go to the end of the order, at the current maximum It_ plus one, or 1 for an
        // empty table.
        int maxIt = entityMany.stream().mapToInt(ProfitStatementEntity::getIt_).max().orElse(0);
        var it = maxIt + 1;
        try (Transaction tx = new Transaction(handle)) {
            // The insert is refused if this row number already exists; Level_ is not set here.
            EntityOne.open(
                            handle,
                            ProfitStatementEntity.class,
                            "" + rowNo
                    )
                    .isPresentThrow(() -> new WorkingException(String.format("利润表：%s 已存在", rowNo)))
                    .orElseInsert((item) -> {
                        item.setCorpNo_(handle.getCorpNo());
                        item.setRowNo_(rowNo);
                        item.setName_(name);
                        item.setDisplay_(display);
                        item.setFormula_(formula);
                        item.setIt_(it);
                        item.setRemark_(remark);
                    });
            tx.commit();
        }
        return new DataSet().setState(1);
    }

    // 修改行
    @DataValidate(value = "RowNo_", message = "列号不允许为空！")
    public DataSet modify(IHandle handle, DataRow headIn) throws WorkingException {
        String rowNo = headIn.getString("RowNo_");
        String name = headIn.getString("Name_");
        String formula = headIn.getString("Formula_");
        boolean Display = headIn.getBoolean("Display_");
        String remark = headIn.getString("Remark_");
        var it = headIn.getInt("It_");

        // The new It_ must lie between 1 and the current maximum (1 for an empty table); zero and
        // negative values are rejected.
        isFormula(formula, rowNo);
        var entityMany = EntityMany.open(handle, ProfitStatementEntity.class);
        int maxIt = entityMany.stream().mapToInt(ProfitStatementEntity::getIt_).max().orElse(1);
        if (it <= 0)
            throw new WorkingException(String.format("序不能为负数 %s", it));
        if (it > maxIt)
            throw new WorkingException(String.format("序不能为大于最大的序号 最大序号:%s", maxIt));

        // The row is looked up before the transaction because the range update reads its stored
        // order; a missing row is refused before that update.
        var entity = EntityOne.open(handle, ProfitStatementEntity.class, rowNo);
        entity.isEmptyThrow(() -> new WorkingException(String.format("利润表：%s 不存在 无法进行修改", rowNo)));
        // The range update selects the rows between the old and new It_, including the new
        // position but not the old one. Moving from 5 to 2 selects It_ 2 to 4, moving from 2 to 5
        // selects It_ 3 to 5, and an unchanged It_ selects nothing.
        try (Transaction tx = new Transaction(handle)) {
            // 调整新旧序号之间各行的序号
            EntityMany.open(handle, ProfitStatementEntity.class, (where) -> {
                where.eq("CorpNo_", handle.getCorpNo());
                where.gte("It_", headIn.getInt("It_") < entity.get().getIt_() ? headIn
                        .getInt("It_") : entity.get().getIt_() + 1);
                where.lt("It_", headIn.getInt("It_") > entity.get().getIt_() ? headIn
                        .getInt("It_") + 1 : entity.get().getIt_());
            }).updateAll((entiy) -> {
                // Operator precedence makes this compare each row's It_ with the target's old It_.
                // Rows before it gain 1 (2,3,4 become 3,4,5) and rows after it lose 1 (3,4,5
                // become 2,3,4), which frees the new slot.
                entiy.setIt_(entiy.getIt_() + (1 * entiy.getIt_() < entity.get().getIt_() ? 1 : -1));
            });
            // The target is written last, taking the freed It_; the range update never touched it
            // because its old It_ lies outside the selected range.
            entity.isEmptyThrow(() -> new WorkingException(String.format("利润表：%s 不存在 无法进行修改", rowNo)))
                    .update((item) -> {
                        item.setName_(name);
                        item.setDisplay_(Display);
                        item.setFormula_(formula);
                        item.setRemark_(remark);
                        item.setIt_(it);
                    });
            tx.commit();
        }
        return entity.dataSet().setState(1);
    }

    /**
     * Returns true or throws. Text containing (#rowNo) or (rowNo) for its own row is refused. The
     * rest is cut into tokens at each character the regex class matches, and each non-empty token
     * must look like ac(...) or row(#...). For example, =ac(6001)+row(#101) yields an empty token,
     * ac(6001) and row(#101) and passes, while =abc fails on abc.
     */
    public boolean isFormula(String text, String rowNo) throws WorkingException {
        String formula = "";
        String regex = "[+|-|=|*|/|]";
        if (text.contains("(#" + rowNo + ")") || text.contains("(" + rowNo + ")")) {
            throw new WorkingException(String.format("现金流量公式错误 行号不能是%s", rowNo));
        }
        for (char c : text.toCharArray()) {
            String str = Character.toString(c);
            if (str.matches(regex)) {
                if (!formula.matches("ac\\(.*\\)") && !formula.matches("row\\(#.*\\)") && formula != "") {
                    throw new WorkingException(String.format("现金流量公式格式错误: %s", formula));
                }
                formula = "";
            } else {
                formula = formula + str;
            }
        }
        // The last token has no separator after it, so it is checked here after the loop.
        if (!formula.matches("ac\\(.*\\)") && !formula.matches("row\\(#.*\\)") && formula != "") {
            throw new WorkingException(String.format("资产负债公式格式错误: %s", formula));
        }
        return true;
    }

    public DataSet importNew(IHandle handle, DataRow headIn) {
        // Only account types with Level_ 0 and Type_ 5 feed the rebuilt statement.
        var entityAcc = EntityMany.open(handle, Acctype2Entity.class, where -> {
            where.eq("Level_", 0).eq("Type_", 5);
        });

        // Accounts are sorted by code and grouped by their attribute, with an empty attribute
        // going into 其他. The LinkedHashMap keeps groups in the order of each group's lowest-coded
        // account.
        Map<String, List<Acctype2Entity>> maps = entityAcc.stream().sorted(Comparator.comparing(o -> o.getCode_()))
                .collect(Collectors.groupingBy(
                        // 根据科目属性分类
                        k -> Utils.isEmpty(k.getAccAttribute_()) ? "其他" : k.getAccAttribute_(),
                        LinkedHashMap<String, List<Acctype2Entity>>::new, Collectors.toList()));

        // Row numbers start at 100 and It_ at 1, and both advance by one for each emitted row.
        var rowNo = 100;
        var it = 1;
        List<ProfitStatementEntity> list = new ArrayList<>();
        // 合计行公式
        StringBuilder rowNoBuilder = new StringBuilder();
        rowNoBuilder.append("=");
        // For example, one group 营业收入 with accounts A and B gives header row 100, rows 101 and 102
        // with ac(A) and ac(B), and subtotal 103 with =ac(A)+ac(B). The total is row 104, whose
        // formula =+row(#103) loses its leading + to become =row(#103). With no groups, the total
        // formula is just =.
        for (var map : maps.entrySet()) {
            // Each group emits a header row with no formula, then one indented row per account,
            // then a subtotal row; the builder's trailing + is removed before the subtotal is
            // made.
            list.add(insertProfitStatement(handle, rowNo++, it++, map.getKey(), ""));
            StringBuilder builder = new StringBuilder();
            builder.append("=");
            var value = map.getValue();
            for (Acctype2Entity entity : value) {
                String formula = String.format("ac(%s)", entity.getCode_());
                builder.append(String.format("%s+", formula));
                list.add(insertProfitStatement(handle, rowNo++, it++, String.format("　　%s", entity.getName_()),
                        formula));
            }
            // 小计行
            ProfitStatementEntity statement = insertProfitStatement(handle, rowNo++, it++,
                    String.format("　　　　%s小计", map.getKey()), builder.deleteCharAt(builder.length() - 1).toString());
            list.add(statement);
            // A subtotal whose name contains 其他收益 or 营业收入 is added to the total, and every other
            // subtotal is subtracted.
            if (statement.getName_().contains("其他收益") || statement.getName_().contains("营业收入")) {
                rowNoBuilder.append(String.format("+row(#%s)", statement.getRowNo_()));
            } else {
                rowNoBuilder.append(String.format("-row(#%s)", statement.getRowNo_()));
            }
        }
        // 合计行
        list.add(insertProfitStatement(handle, rowNo++, it++, "合计",
                rowNoBuilder.length() > 1 && rowNoBuilder.charAt(1) == '+' ? rowNoBuilder.delete(1, 2).toString()
                        : rowNoBuilder.toString()));
        // All of the company's existing rows are deleted and the new list inserted within one
        // transaction, committed only after both steps.
        try (Transaction tx = new Transaction(handle)) {
            var entityProfit = EntityMany.open(handle, ProfitStatementEntity.class);
            entityProfit.deleteAll();
            entityProfit.insert(list);
            tx.commit();
        }
        return new DataSet().setOk();
    }

    private ProfitStatementEntity insertProfitStatement(IHandle handle, int rowNo, int it, String name,
            String formula) {
        // Only builds an unsaved entity shown by default; importNew saves the collected list.
        // Level_ and Remark_ are left unset.
        ProfitStatementEntity item = new ProfitStatementEntity();
        item.setCorpNo_(handle.getCorpNo());
        item.setRowNo_(rowNo);
        item.setIt_(it);
        item.setName_(name);
        item.setFormula_(formula);
        item.setDisplay_(true);
        return item;
    }

    public DataSet importNewTwo(IHandle handle, DataRow headIn) throws WorkingException {
        // Replaces the company's rows with the XML defaults by deleting everything and reseeding
        // through initProfitList in one transaction; it throws if the defaults could not be
        // loaded.
        try (Transaction tx = new Transaction(handle)) {
            EntityMany<ProfitStatementEntity> entity = EntityMany.open(handle, ProfitStatementEntity.class);
            entity.deleteAll();
            initProfitList(handle);
            tx.commit();
        }

        return new DataSet().setOk();
    }
}
