/*
 * Maintains per-corporation balance-sheet formula rows (AssetsFormulaEntity), each with a row
 * number key, a side type, an in-side order It_, a name, a display flag and a formula. Defaults
 * come from a balancesheet.xml resource that getCashItems and loadAccItem parse once into a static
 * map. initAssetsList copies those defaults into the current corporation, either when an
 * unfiltered search finds nothing or when reload replaces everything. reload2 instead rebuilds all
 * rows from level-0 accounts through assemble and createObj, which share running counters in a
 * map. append and modify validate formulas with isFormula and renumber It_ within a side, and
 * search reshapes the rows into a two-column layout.
 */
package site.obvoro.finance.accounting.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlText;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.core.LastModified;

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
import org.xml.sax.SAXException;

import site.obvoro.common.core.WorkingException;
import site.obvoro.common.finance.entity.Acctype2Entity;
import site.obvoro.finance.accounting.entity.AssetsFormulaEntity;

@Component
@LastModified(main = "王明", name = "赵强", date = "2024-04-03")
public class SvrAssetsFormula implements IService {

    private static final Logger log = LoggerFactory.getLogger(SvrAssetsFormula.class);
    /**
     * Process-wide cache of the XML defaults keyed by the rowno attribute string, filled on the
     * first getCashItems call and then reused by every corporation.
     */
    private static Map<String, AssetsFormulaEntity> cashItems;

    /**
     * 取得默认的资产负债表配置文件
     *
     * @return 资产负债表配置项
     */
    public static Map<String, AssetsFormulaEntity> getCashItems() throws WorkingException {
        // The map is assigned before parsing, so if parsing fails it stays cached but empty and
        // every later call reaches the size check and throws.
        if (cashItems == null) {
            cashItems = new HashMap<>();
            //取得资产负债表配置文件
            InputStream filepath = SvrCashFlow.class.getResourceAsStream("/balancesheet.xml");
            SAXReader reader = new SAXReader();
            try {
                // 禁止解析外部实体
                reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException e) {
                log.warn(e.getMessage(), e);
            }
            try {
                // 读取XML文件
                Document doc = reader.read(filepath);
                // 获取根元素
                Element root = doc.getRootElement();
                // The root element is passed in as well; it only becomes an entry if it carries
                // its own rowno attribute.
                loadAccItem(cashItems, root);
            } catch (DocumentException e) {
                log.error(e.getMessage(), e);
            }
        }
        // Covers both a failed parse and a file with no rowno elements; callers such as
        // initAssetsList then abort before writing anything.
        if (cashItems.size() == 0) {
            throw new WorkingException("默认资产负债表配置文件没有读取成功！");
        }
        return cashItems;
    }

    /**
     * Walks the element tree depth-first. Any element with a rowno attribute becomes an entry, and
     * its nested item children are loaded before the element itself is stored. Because of that
     * order, a repeated rowno keeps whichever element was put last, so a parent overwrites its
     * descendants.
     */
    private static void loadAccItem(Map<String, AssetsFormulaEntity> cashItems, Element root) {
        AssetsFormulaEntity item = null;
        String rowno = root.attributeValue("rowno");
        if (rowno != null) {
            item = new AssetsFormulaEntity();
            // it, type and level must be present and numeric; Integer.parseInt throws
            // NumberFormatException on a missing or non-numeric value, which escapes getCashItems
            // uncaught.
            item.setRowNo_(Integer.parseInt(root.attributeValue("rowno")));
            item.setIt_(Integer.parseInt(root.attributeValue("it")));
            item.setAccName_(root.attributeValue("acc_name"));
            item.setType_(Integer.parseInt(root.attributeValue("type")));
            item.setFormula_(root.attributeValue("formula"));
            // Only the exact lowercase text true counts as displayed; a missing attribute or any
            // other text gives false.
            item.setDisplay_("true".equals(root.attributeValue("display")));
            item.setLevel_(Integer.parseInt(root.attributeValue("level")));
        }

        // iterate through child elements of root
        for (Iterator<?> j = root.elementIterator("item"); j.hasNext(); ) {
            Element xmlItem = (Element) j.next();
            loadAccItem(cashItems, xmlItem);
        }
        if (item != null) {
            cashItems.put(rowno, item);
        }
    }


    /**
     * Builds a two-column view in which asset rows (Type_ 0) fill the columns suffixed 1 and all
     * other types fill the columns suffixed 2, paired by position. The row holding the highest It_
     * on each side is treated as that side's total and is moved to a final summary row.
     */
    public DataSet search(IHandle handle, DataRow handIn) throws WorkingException {
        //默认配置文件数据生成
        //此标识作为初次取数判断标志
        boolean checkInit = true;

        SqlWhere where = SqlWhere.create(AssetsFormulaEntity.class);
        where.eq("CorpNo_", handle.getCorpNo());
        String SearchText = "SearchText_";
        if (handIn.hasValue(SearchText)) {
            where.AND()
                    .like("RowNo_", handIn.getString(SearchText), SqlWhere.LinkOptionEnum.All)
                    .or().like("AccName_", handIn.getString(SearchText), SqlWhere.LinkOptionEnum.All);
            // Any filter disables first-time seeding, so an empty filtered result is never
            // mistaken for a corporation that has no rows.
            checkInit = false;
        }

        if (handIn.hasValue("Display_")) {
            where.eq("Display_", handIn.getBoolean("Display_"));
            checkInit = false;
        }

        SqlText build = where.build();
        // Ordering by Type_ then It_ makes all asset rows come before liability rows, which the
        // pairing loop below relies on.
        build.add("order by Type_,It_");
        EntityMany<AssetsFormulaEntity> aFData = EntityMany.open(handle, AssetsFormulaEntity.class, build);
        // For a corporation with no rows, the defaults are written and the same query is run again
        // so the seeded rows are returned.
        if (checkInit && aFData.dataSet().eof()) {
            initAssetsList(handle);
            aFData = EntityMany.open(handle, AssetsFormulaEntity.class, build);
        }
        //转成TwoRecords记录集格式
        DataSet data = aFData.dataSet();
        DataSet dataSet = new DataSet();
        //S1.获取type==【0:资产,1..*(负债)】～极大值行
        Map<Integer, List<DataRow>> maps = data.records().stream().collect(Collectors.groupingBy(ds -> (ds.getInt("Type_") == 0) ? 0 : 1));
        // An empty side defaults to 1, so on that side a row with It_ 1 would be taken as the
        // total.
        int max0It = maps.getOrDefault(0, new ArrayList<>()).stream().mapToInt(ds -> ds.getInt("It_")).max().orElse(1);
        int max1It = maps.getOrDefault(1, new ArrayList<>()).stream().mapToInt(ds -> ds.getInt("It_")).max().orElse(1);
        //判断资产／负债 接收变量 组合记录转2Records
        DataRow dataRow = new DataRow();
        //标记二条记录集
        boolean bool = false;
        //循环转2Records
        while (data.fetch()) {
            //判断--资产type=0最后一个即资产合计为rowData的headData;负债最后一个即负债合计为rowData的data
            if (((data.getInt("Type_") == 0) && (data.getInt("It_") == max0It)) || (((data.getInt("Type_") >= 1) && (max1It == data.getInt("It_"))))) {
                // The total row's values go into dataRow rather than the output set; dataRow is
                // appended as the last row after the loop.
                if (0 == data.getInt("Type_")) {
                    dataRow.setValue("It1_", data.getString("It_"));
                    dataRow.setValue("RowNo1_", data.getString("RowNo_"));
                    dataRow.setValue("AccName1_", data.getString("AccName_"));
                    dataRow.setValue("Level1_", data.getInt("Level_"));
                    dataRow.setValue("Display1_", data.getBoolean("Display_") ? "已显示" : "未显示");
                    dataRow.setValue("Content1_", "内容");
                } else if (1 <= data.getInt("Type_")) {
                    dataRow.setValue("It2_", data.getString("It_"));
                    dataRow.setValue("RowNo2_", data.getString("RowNo_"));
                    dataRow.setValue("AccName2_", data.getString("AccName_"));
                    dataRow.setValue("Level2_", data.getInt("Level_"));
                    dataRow.setValue("Display2_", data.getBoolean("Display_") ? "已显示" : "未显示");
                    dataRow.setValue("Content2_", "内容");
                }

            }
            //如果type=0 则set1，>=1则set2
            else if (0 == data.getInt("Type_")) {
                // Each non-total asset row opens a new output row and fills its left-hand columns.
                dataSet.append();
                dataSet.setValue("It1_", data.getString("It_"));
                dataSet.setValue("RowNo1_", data.getString("RowNo_"));
                dataSet.setValue("AccName1_", data.getString("AccName_"));
                dataSet.setValue("Level1_", data.getInt("Level_"));
                dataSet.setValue("Display1_", data.getBoolean("Display_") ? "已显示" : "未显示");
                dataSet.setValue("Content1_", "内容");
            } else if (data.getInt("Type_") >= 1) {
                // Moves the output cursor so that each liability row lands beside the next asset
                // row, filling the right-hand columns.
                dataSet.fetch();
                dataSet.setValue("It2_", data.getString("It_"));
                dataSet.setValue("RowNo2_", data.getString("RowNo_"));
                dataSet.setValue("AccName2_", data.getString("AccName_"));
                dataSet.setValue("Level2_", data.getInt("Level_"));
                dataSet.setValue("Display2_", data.getBoolean("Display_") ? "已显示" : "未显示");
                dataSet.setValue("Content2_", "内容");
                //如果记录集是最后一条则改变标记位，追加空白行
                if (dataSet.recNo() == dataSet.size()) {
                    bool = true;
                    dataSet.append();
                }
            }
        }
        //标记为true，则删掉最后一行数据
        if (bool) {
            // Deletes the record at the cursor, which removes the spare blank row appended by the
            // loop.
            dataSet.delete();
        }
        //追加dataRow，取出最后model
        dataSet.append();
        // Adds the combined totals row, with assets on the left and liabilities on the right, as
        // the final row.
        dataSet.copyRecord(dataRow);
        return dataSet.setState(1);
    }


    /**
     * 负债资产选项列表－searchDialog
     *
     * @param handle 当前员工信息
     * @param handIn 默认空(Json)
     */
    public DataSet searchDialog(IHandle handle, DataRow handIn) {

        // Returns every formula row of the corporation in display order, with no filters and no
        // reshaping.
        SqlWhere where = SqlWhere.create(AssetsFormulaEntity.class);
        where.eq("CorpNo_", handle.getCorpNo());
        SqlText build = where.build();
        build.add("order by Type_,It_");
        EntityMany<AssetsFormulaEntity> aFData = EntityMany.open(handle, AssetsFormulaEntity.class, build);
        return aFData.dataSet().setState(1);
    }


    /**
     * 将默认配置文件中的公式内容写入当前帐套
     *
     * @param handle handle
     * @throws WorkingException 默认配置文件读取失败
     */
    private void initAssetsList(IHandle handle) throws WorkingException {
        // Copies each cached default into a new row stamped with the current corporation number.
        // Row numbers and It_ are carried over, so the iteration order of the HashMap does not
        // matter. If getCashItems throws, no rows are written.
        EntityMany<AssetsFormulaEntity> ds = EntityMany.open(handle, AssetsFormulaEntity.class);
        Map<String, AssetsFormulaEntity> cashItems = getCashItems();
        for (String code : cashItems.keySet()) {
            AssetsFormulaEntity entity = cashItems.get(code);
            AssetsFormulaEntity item = ds.newEntity();
            item.setCorpNo_(handle.getCorpNo());
            item.setRowNo_(entity.getRowNo_());
            item.setIt_(entity.getIt_());
            item.setAccName_(entity.getAccName_());
            item.setType_(entity.getType_());
            item.setFormula_(entity.getFormula_());
            item.setDisplay_(entity.isDisplay_());
            item.setLevel_(entity.getLevel_());
            item.post();
        }
    }


    /**
     * 添加公式
     *
     * @param handIn        dom
     * @throws WorkingException 公式格式错误或行号已存在
     */
    public DataSet append(IHandle handle, DataRow handIn) throws WorkingException {
        // New rows are numbered after the highest existing RowNo_, and numbering starts at 100
        // when no rows exist.
        int maxRowNo = 100;
        DataSet dataSet = EntityMany.open(handle, AssetsFormulaEntity.class).dataSet().disableStorage();
        if (!dataSet.eof()) {
            dataSet.setSort("RowNo_ DESC");
            dataSet.fields();
            // The value read after the descending sort is taken as the largest RowNo_. For
            // example, a largest value of 118 gives a new row number of 119.
            maxRowNo = dataSet.getInt("RowNo_") + 1;
        }

        // 开始插入数据
        final int rowNo = maxRowNo;
        String accName_ = handIn.getString("AccName_");
        String formula = handIn.getString("Formula_");
        //校验公式
        isFormula(formula, rowNo + "");
        String remark = handIn.getString("Remark_");
        boolean display = handIn.getBoolean("Display_");
        //需要判断type
        final int type = handIn.getInt("Type_");
        //读取出负债或资产的最大序号
        EntityMany<AssetsFormulaEntity> entityMany = EntityMany.open(handle, AssetsFormulaEntity.class, where -> {
            where.eq("CorpNo_", handle.getCorpNo());
            where.eq("Type_", type);
        });
        // The new row goes to the end of its side: for example, an existing largest It_ of 7 gives
        // It_ 8, and a side with no rows gives It_ 1.
        int maxIt = entityMany.stream().mapToInt(AssetsFormulaEntity::getIt_).max().orElse(0);
        final int it = maxIt + 1;
        try (Transaction tx = new Transaction(handle)) {
            // Looks the row up by its row number and throws if it is already taken; otherwise it
            // inserts inside the transaction, which commits only after a successful insert.
            EntityOne.open(handle, AssetsFormulaEntity.class, rowNo + "")
                    .isPresentThrow(() -> new WorkingException(String.format("资产负债表：%s 已存在", rowNo)))
                    .orElseInsert(item -> {
                        item.setCorpNo_(handle.getCorpNo());
                        item.setRowNo_(rowNo);
                        item.setAccName_(accName_);
                        item.setDisplay_(display);
                        item.setFormula_(formula);
                        item.setRemark_(remark);
                        item.setType_(type);
                        item.setIt_(it);
                    });
            tx.commit();
        }
        return new DataSet().setState(1);
    }


    /**
     * 修改公式
     *
     * @param headIn dom
     * @throws WorkingException 数据传入错误
     */
    @DataValidate(value = "RowNo_", message = "行号不允许为空！")
    public DataSet modify(IHandle handle, DataRow headIn) throws WorkingException {

        // RowNo_ identifies the row to change. Type_ and It_ give its target side and target
        // position on that side.
        String columnNo = headIn.getString("RowNo_");
        String accName = headIn.getString("AccName_");
        String formula = headIn.getString("Formula_");
        boolean display = headIn.getBoolean("Display_");
        String remark = headIn.getString("Remark_");
        int type = headIn.getInt("Type_");
        int it = headIn.getInt("It_");

        //校验公式
        isFormula(formula, columnNo);

        //读取出负债或资产的最大序号
        EntityMany<AssetsFormulaEntity> entityMany = EntityMany.open(handle, AssetsFormulaEntity.class, where -> {
            where.eq("CorpNo_", handle.getCorpNo());
            where.eq("Type_", type);
        });
        // This is the largest It_ on the target side. It is the upper bound when the row stays on
        // its side, and the base for its new position when it moves to another side.
        int maxIt = entityMany.stream().mapToInt(AssetsFormulaEntity::getIt_).max().orElse(1);
        //判断it是否允许编辑
        if (it <= 0) {
            throw new WorkingException(String.format("序不能为0或负数 %s", it));
        }

        //根据行号找到此公式，再进行update
        EntityOne<AssetsFormulaEntity> entity = EntityOne.open(handle, AssetsFormulaEntity.class, columnNo);
        entity.isEmptyThrow(() -> new WorkingException(String.format("资产负债表：%s %s 不存在 无法进行修改", columnNo, accName)));
        try (Transaction tx = new Transaction(handle)) {
            // When the row stays on its side, only the rows between its old and new positions
            // shift by one. For example, moving from 5 to 2 selects It_ 2 to 4, and each of them
            // moves up by one to 3 to 5. Moving from 2 to 5 selects It_ 3 to 5, and each of them
            // moves down by one to 2 to 4. The edited row then takes the freed slot.
            if (entity.get().getType_() == type) {
                if (it > maxIt) {
                    throw new WorkingException(String.format("序不能为大于最大的序号 最大序号:%s", maxIt));
                }
                EntityMany.open(handle, AssetsFormulaEntity.class, where -> {
                            where.eq("CorpNo_", handle.getCorpNo());
                            where.eq("Type_", type);
                            //判断要修改的序列与需要修改的项移动方向
                            //区间下限
                            where.gte("It_", headIn.getInt("It_") < entity.get().getIt_() ? headIn.getInt("It_") : entity.get().getIt_() + 1);
                            //区间上限
                            where.lt("It_", headIn.getInt("It_") > entity.get().getIt_() ? headIn.getInt("It_") + 1 : entity.get().getIt_());
                        }
                ).updateAll(entiy -> entiy.setIt_(entiy.getIt_() + (1 * entiy.getIt_() < entity.get().getIt_() ? 1 : -1)));
            } else {
                // When the row moves to another side, every row after it on the old side moves
                // down by one to close the gap. For example, leaving It_ 3 turns 4, 5 and 6 into
                // 3, 4 and 5.
                EntityMany.open(handle, AssetsFormulaEntity.class, where -> {
                            where.eq("CorpNo_", handle.getCorpNo());
                            where.eq("Type_", entity.get().getType_());
                            where.gt("It_", entity.get().getIt_());
                        }
                ).updateAll(entiy -> entiy.setIt_(entiy.getIt_() - 1));
            }
            entity.isEmptyThrow(() -> new WorkingException(String.format("资产负债表：%s %s 不存在 无法进行修改", columnNo, accName)))
                    .update(item -> {
                        item.setAccName_(accName);
                        item.setDisplay_(display);
                        item.setFormula_(formula);
                        item.setRemark_(remark);
                        // The side comparison uses the stored type, and Type_ is only assigned
                        // after this choice. A row that switches sides lands after the last row of
                        // its new side: for example, a largest It_ of 7 gives It_ 8.
                        if (entity.get().getType_() == type) {
                            item.setIt_(it);
                        } else {
                            item.setIt_(maxIt + 1);
                        }
                        item.setType_(type);
                    });
            tx.commit();
        }
        return entity.dataSet().setState(1);
    }


    /**
     * 校验输入公式是否正确
     *
     * @param formula 公式
     * @param rowNo   当前行号
     * @return boolean
     */
    public boolean isFormula(String formula, String rowNo) throws WorkingException {
        //规则 ->
        // 规则-1）公式只能由ac科目借贷的公式(ac)或者行金额(#row)组成
        // 规则-2）行金额不允许涉及当前行
        //初始化
        String formulaToCheck = "";
        // Every character matching this class ends the current token. The characters between
        // separators must then form one whole ac(...) or row(#...) term, or nothing at all.
        String regex = "[+|-|=|*|/|]";
        //自校验逻辑
        if (formula.contains("(#" + rowNo + ")")
                || formula.contains("(" + rowNo + ")")) {
            throw new WorkingException(String.format("资产负债公式错误 行号不能是%s", rowNo));
        }
        char[] formulaCharArray = formula.toCharArray();
        for (char formulaChar : formulaCharArray) {
            String character = Character.toString(formulaChar);
            if (character.matches(regex)) {
                // Checks the token that the separator just closed. For example,
                // =ac(1001)+row(#104) yields an empty token before the equals sign, which is
                // skipped, then ac(1001), and at the end row(#104), so all three pass.
                if (!formulaToCheck.matches("ac\\(.*\\)") && !formulaToCheck.matches("row\\(#.*\\)")) {
                    if (formulaToCheck != "") {
                        throw new WorkingException(String.format("资产负债公式格式错误: %s", formulaToCheck));
                    }
                }
                formulaToCheck = "";
            } else {
                formulaToCheck = formulaToCheck + character;
            }
        }
        //结尾再次检查
        if (!formulaToCheck.matches("ac\\(.*\\)") && !formulaToCheck.matches("row\\(#.*\\)")) {
            if (formulaToCheck != "") {
                throw new WorkingException(String.format("资产负债公式格式错误: %s", formulaToCheck));
            }
        }
        return true;
    }


    /**
     * 按默认配置文件重新加载公式
     *
     * @param headIn dom
     * @throws WorkingException 默认配置文件读取失败
     */
    public boolean reload(IHandle handle, DataRow headIn) throws WorkingException {
        // Deletion and re-seeding share one transaction, so if reading the defaults throws, commit
        // is never reached.
        try (Transaction tx = new Transaction(handle)) {
            //删除全部
            EntityMany.open(handle, AssetsFormulaEntity.class).deleteAll();
            //加载全部
            initAssetsList(handle);
            tx.commit();
        }
        return true;
    }


    /**
     * 按会计科目重新生成公式
     *
     * @param headIn dom
     */
    public boolean reload2(IHandle handle, DataRow headIn) {
        //查询二级科目余额表
        EntityMany<Acctype2Entity> accMany = EntityMany.open(handle, Acctype2Entity.class, where -> where.eq("Level_", 0));

        //按会计科目类型分组并且进行排序
        Map<String, List<Acctype2Entity>> collect = accMany.stream().sorted(Comparator.comparing(Acctype2Entity::getCode_)).collect(Collectors.groupingBy(item -> item.getType_() == 0 ? "0" : "1", Collectors.toList()));

        List<AssetsFormulaEntity> formulaList = new ArrayList<>();

        // Running counters shared with assemble and createObj. maxRowNo starts at 99 so the first
        // generated row is 100, and leftIt and rightIt number the rows on each side. Row numbers
        // keep rising across both sides.
        Map<String, Integer> itMap = new HashMap<>();
        itMap.put("maxRowNo", 99);
        itMap.put("leftIt", 0);
        itMap.put("rightIt", 0);


        //分别生成左右两边行
        for (Map.Entry<String, List<Acctype2Entity>> entry : collect.entrySet()) {
            String key = entry.getKey();
            if ("0".equals(key)) {
                assemble(handle, entry.getValue(), formulaList, itMap, 0);
            } else {
                assemble(handle, entry.getValue(), formulaList, itMap, 1);
            }

        }

        //删除以前所有的数据后写入新数据
        try (Transaction tx = new Transaction(handle)) {
            // Old rows are removed and the generated rows are inserted in one transaction, so the
            // previous formulas remain in place if the insert fails.
            EntityMany<AssetsFormulaEntity> entityAssets = EntityMany.open(handle, AssetsFormulaEntity.class);
            entityAssets.deleteAll();
            entityAssets.insert(formulaList);
            tx.commit();
        }
        return true;
    }

    /**
     * 组装数据
     *
     * @param handle       handle
     * @param accList      当前需要计算的类型
     * @param assetsFormul 最终保存的记录
     * @param itMap        序号
     * @param type         0:资产，其他:负债及所有者权益
     */
    private void assemble(IHandle handle, List<Acctype2Entity> accList, List<AssetsFormulaEntity> assetsFormul, Map<String, Integer> itMap, Integer type) {

        //对数据进行分组
        Map<String, List<Acctype2Entity>> mapList = new LinkedHashMap<>();
        // Groups accounts by their AccAttribute_ in code order, with an empty attribute replaced
        // by a fixed fallback label. Each group then produces a header row, one row per account
        // and a subtotal row.
        List<Acctype2Entity> listSort = accList.stream().sorted(Comparator.comparing(Acctype2Entity::getCode_)).collect(Collectors.toList());

        listSort.forEach(item -> {
            String accAttribute = "".equals(item.getAccAttribute_()) ? "其他" : item.getAccAttribute_();
            //判断集合中是否包含当前科目属性
            if (mapList.containsKey(accAttribute)) {
                mapList.get(accAttribute).add(item);
            } else {
                //不包含 则新增
                List<Acctype2Entity> accTypeList = new ArrayList<>();
                accTypeList.add(item);
                mapList.put(accAttribute, accTypeList);
            }
        });

        //行号集合
        List<Integer> rowNoList = new ArrayList<>();
        for (Map.Entry<String, List<Acctype2Entity>> entry : mapList.entrySet()) {
            String key = entry.getKey();
            List<Acctype2Entity> accTypeList = entry.getValue();
            //取出第一条数据 去设置RowNo,acc_name
            Acctype2Entity accType = accTypeList.get(0);
            // The header row has no formula and takes its side from the first account in the
            // group; each group list holds at least that one account.
            AssetsFormulaEntity entity = createObj(handle, key, accType, "", itMap);
            assetsFormul.add(entity);

            String strFormulas = "=";
            // For example, with codes 1001 and 1002 starting at row 100: header 100, account rows
            // 101 and 102, and subtotal 103 with =ac(1001)+ac(1002).
            for (int i = 0; i < accTypeList.size(); ++i) {
                Acctype2Entity item = accTypeList.get(i);
                String acc_name = String.format("　　%s", item.getName_());
                String formula = String.format("ac(%s)", item.getCode_());
                if (accTypeList.size() == (i + 1)) {
                    strFormulas += formula;
                } else {
                    strFormulas += String.format("%s+", formula);
                }
                AssetsFormulaEntity assets = createObj(handle, acc_name, item, formula, itMap);
                assetsFormul.add(assets);
            }
            AssetsFormulaEntity assets = createObj(handle, String.format("　　　　%s小计", key), accType, strFormulas, itMap);
            assetsFormul.add(assets);
            // Only subtotal rows are collected, so the side total adds up the subtotals and not
            // the individual accounts.
            rowNoList.add(assets.getRowNo_());
        }

        // Builds the side total from the collected subtotals. For example, subtotals at 103 and
        // 107 give =row(#103)+row(#107).
        String strFormulas = "=";
        for (int i = 0; i < rowNoList.size(); ++i) {
            String formula = String.format("row(#%s)", rowNoList.get(i));
            if (rowNoList.size() == (i + 1)) {
                strFormulas += formula;
            } else {
                strFormulas += String.format("row(#%s)+", rowNoList.get(i));
            }
        }

        // This blank account exists only to pass a type to createObj: type 0 puts the total on the
        // left, and 100 puts it on the right with Type_ 100.
        Acctype2Entity accType = new Acctype2Entity();
        if (type == 0) {
            accType.setType_(0);
            AssetsFormulaEntity assets = createObj(handle, "资产合计", accType, strFormulas, itMap);
            assetsFormul.add(assets);
        } else {
            accType.setType_(100);
            AssetsFormulaEntity assets2 = createObj(handle, "负债及所有者权益合计", accType, strFormulas, itMap);
            assetsFormul.add(assets2);

        }

    }


    /**
     * Every call takes the next row number and the next It_ for its side from the shared counters,
     * so rows are numbered in the order assemble creates them.
     */
    private AssetsFormulaEntity createObj(IHandle handle, String accName, Acctype2Entity item, String formula, Map<String, Integer> itMap) {
        Integer maxRowNo = itMap.get("maxRowNo") + 1;
        itMap.put("maxRowNo", maxRowNo);
        AssetsFormulaEntity entity = new AssetsFormulaEntity();
        entity.setCorpNo_(handle.getCorpNo());
        entity.setRowNo_(maxRowNo);
        entity.setAccName_(accName);
        entity.setDisplay_(true);
        entity.setFormula_(formula);
        entity.setRemark_("");
        if (item.getType_() == 0) {
            Integer leftIt = itMap.get("leftIt") + 1;
            itMap.put("leftIt", leftIt);
            entity.setType_(0);
            entity.setIt_(leftIt);
        } else {
            Integer rightIt = itMap.get("rightIt") + 1;
            itMap.put("rightIt", rightIt);
            // The right side keeps the account's own nonzero type rather than a fixed value, so
            // right-hand rows can carry several different Type_ values.
            entity.setType_(item.getType_());
            entity.setIt_(rightIt);
        }

        return entity;
    }
}
