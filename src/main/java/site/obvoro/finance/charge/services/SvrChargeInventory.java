/*
 * Imports office-supply opening records and turns each one into stock documents. append checks one
 * input row, resolves the supplier, the inbound person and the recipient (a person found by mobile
 * number, or a vehicle found by plate), inserts the inventory record and then calls updateFinal
 * with its UID before committing. updateFinal creates or tops up the class row, writes FC and AU
 * header and detail documents for the inbound side and a BU document for the outbound side, and
 * inserts an info row per ware code and CW code. It also stores the AU and BU document numbers
 * back on the inventory record. clearImportData uses those stored numbers to reverse the class
 * counters and delete the documents, info rows and inventory rows tied to an imported file, while
 * search lists records with person names filled in.
 */
package site.obvoro.finance.charge.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlServerType;
import cn.cerc.db.core.SqlText;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.security.Operators;
import cn.cerc.mis.security.Permission;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.excel.SvrImportFile;
import site.obvoro.common.finance.entity.ChargeOfficeSupplyBEntity;
import site.obvoro.common.finance.entity.ChargeOfficeSupplyClassEntity;
import site.obvoro.common.finance.entity.ChargeOfficeSupplyHEntity;
import site.obvoro.common.finance.entity.ChargeOfficeSupplyInfoEntity;
import site.obvoro.common.finance.entity.ChargeOfficeSupplyInventoryEntity;
import site.obvoro.common.hr.entity.PhrEntity;
import site.obvoro.common.pdm.bo.TAppProductBarcode;
import site.obvoro.common.scm.entity.SupInfoEntity;

/**
 * The class has no fields, so calls share no state and everything goes through the handle, the
 * entity layer and SQL.
 */
@Description(value = "导入物品开账资料")
@Component
@LastModified(name = "王小明", date = "2023-09-15")
public class SvrChargeInventory implements IService {

    /**
     * Builds one query from whichever filters are present in headIn; an absent key adds no
     * condition, so an empty headIn adds no filter at all.
     */
    public DataSet search(IHandle handle, DataRow headIn) {
        DataSet dataOut = EntityMany
                .open(handle, ChargeOfficeSupplyInventoryEntity.class, where -> {
                    // DateRangeType names the column to filter between DateFrom_ and DateTo_. It
                    // is used only when it is a plain identifier such as AUDate_; any other text
                    // skips the date filter.
                    if (headIn.hasValue("DateRangeType") && headIn.getString("DateRangeType").matches("[A-Za-z_][A-Za-z0-9_]*")) {
                        where.between(headIn.getString("DateRangeType"), headIn.getFastDate("DateFrom_"),
                                headIn.getFastDate("DateTo_"));
                    }
                    if (headIn.hasValue("AUHCode_")) {
                        where.eq("AUHCode_", headIn.getString("AUHCode_"));
                    }
                    if (headIn.hasValue("BUHCode_")) {
                        where.eq("BUHCode_", headIn.getString("BUHCode_"));
                    }
                    if (headIn.hasValue("WareName_")) {
                        where.like("WareName_", headIn.getString("WareName_"));
                    }
                    // MaxRecord_ caps the number of rows the query returns.
                    if (headIn.hasValue("MaxRecord_")) {
                        where.sqlText().setMaximum(headIn.getInt("MaxRecord_"));
                    }
                    // search_text_ adds one grouped condition that matches when the ware name, the
                    // class name or the remark contains the text, and it is ANDed with the filters
                    // above.
                    if (headIn.hasValue("search_text_")) {
                        where.AND()
                                .like("WareName_", headIn.getString("search_text_"), SqlWhere.LinkOptionEnum.All)
                                .or()
                                .like("ClassName_", headIn.getString("search_text_"), SqlWhere.LinkOptionEnum.All)
                                .or()
                                .like("Remark_", headIn.getString("search_text_"), SqlWhere.LinkOptionEnum.All);
                    }
                }).dataSet()
                .disableStorage();
        // Loads person entities as one batch so the loop below resolves names without a query per
        // row.
        var hr = EntityQuery.findBatch(handle, PhrEntity.class);
        dataOut.first();
        while (dataOut.fetch()) {
            // Fills display names for the inbound code and the recipient code by looking each one
            // up in the batch loaded above.
            dataOut.setValue("AUName_", hr.getOrDefault(PhrEntity::getName_, dataOut.getString("AUHCode_")));
            dataOut.setValue("BUName_", hr.getOrDefault(PhrEntity::getName_, dataOut.getString("BUHCode_")));
        }
        return dataOut.setState(1);
    }

    /**
     * Handles a single input row and returns its new UID. Validation exceptions are thrown before
     * tx.commit, so this call's commit is skipped whenever one fires.
     */
    public DataSet append(IHandle handle, DataRow headIn) throws DataException {
        try (Transaction tx = new Transaction(handle)) {
            EntityMany<ChargeOfficeSupplyInventoryEntity> many = EntityMany.open(handle,
                    ChargeOfficeSupplyInventoryEntity.class);
            List<ChargeOfficeSupplyInventoryEntity> list = new ArrayList<>();
            ChargeOfficeSupplyInventoryEntity entity = new ChargeOfficeSupplyInventoryEntity();
            // isFPL switches recipient handling: when true, BUHCode_ is a vehicle number and
            // DeptCode_ is kept in Remark_.
            boolean isFPL = ObvoroCommon.isQFDeviceOperator(handle);
            entity.setClassName_(headIn.getString("ClassName_"));
            entity.setWareName_(headIn.getString("WareName_"));
            entity.setWareSpec_(headIn.getString("WareSpec_"));
            entity.setUnit_(headIn.getString("Unit_"));
            entity.setRemark_(headIn.getString("Remark_"));
            entity.setCWCode_(headIn.getString("CWCode_"));
            // A missing Num_ becomes 0, so the BUNum_ rule below can adopt the issued quantity as
            // the stock quantity.
            if (!headIn.hasValue("Num_")) {
                entity.setNum_(0.0);
            } else {
                entity.setNum_(headIn.getDouble("Num_"));
            }
            entity.setPrice_(headIn.getDouble("Price_"));
            if (headIn.hasValue("IsSerialNumber_"))
                entity.setIsSerialNumber_(headIn.getBoolean("IsSerialNumber_"));
            // IsVisible_ defaults to false, while IsSerialNumber_ keeps the entity's own default
            // when absent.
            if (headIn.hasValue("IsVisible_"))
                entity.setIsVisible_(headIn.getBoolean("IsVisible_"));
            else {
                entity.setIsVisible_(false);
            }
            // Supplier and inbound person must come as a pair. Both present resolves both, exactly
            // one present is rejected, and neither leaves the record without an inbound side,
            // which updateFinal then treats as no AU documents.
            if (headIn.hasValue("SupName_") && headIn.hasValue("AUHCode_")) {
                var supName = headIn.getString("SupName_");
                // The supplier is matched by short name; its code is stored together with the name
                // as given.
                var supInfo = EntityOne.open(handle, SupInfoEntity.class, where -> {
                    where.eq("ShortName_", supName);
                }).isEmptyThrow(() -> {
                    return new DataValidateException(String.format("进库供应商 %s 不存在!", supName));
                });
                // AUHCode_ arrives as a mobile number and is replaced by the code of the first
                // matching person, so when several persons share a mobile the first one returned
                // is used.
                var hCode = EntityMany.open(handle, PhrEntity.class, where -> {
                    where.eq("Mobile_", headIn.getString("AUHCode_"));
                }).isEmptyThrow(() -> {
                    return new DataValidateException(
                            String.format("该手机号对应%s进库人不存在!", headIn.getString("AUHCode_")));
                }).get(0).getCode_();
                entity.setSupCode_(supInfo.get().getCode_());
                entity.setSupName_(supName);
                entity.setAUHCode_(hCode);
                if (headIn.hasValue("AUDate_")) {
                    entity.setAUDate_(headIn.getDatetime("AUDate_"));
                } else {
                    // Without AUDate_, the inbound date is set by new FastDate().
                    entity.setAUDate_(new FastDate());
                }
            } else if (headIn.hasValue("SupName_") || headIn.hasValue("AUHCode_"))
                throw new DataValidateException("进库供应商、进库人需同时填写，或均不填！");
            // A recipient date without a recipient is rejected, and the message asks for either
            // the plate or the mobile depending on isFPL.
            if (headIn.hasValue("BUDate_") && !headIn.hasValue("BUHCode_"))
                throw new DataValidateException(
                        String.format("填写领用日期需要填写%s", isFPL ? "车牌号" : "领用人手机号"));
            if (headIn.hasValue("BUHCode_")) {
                String hCode = "";
                if (isFPL) {
                    // For a vehicle, BUHCode_ must match car_num_ in p_car_registration for the
                    // caller's corp, and that car_num_ value is what gets stored.
                    MysqlQuery dsB = new MysqlQuery(handle);
                    dsB.add("select car_num_,fleet_num_ from %s", "p_car_registration");
                    dsB.addWhere()
                            .eq("corp_no_", handle.getCorpNo())
                            .eq("car_num_", headIn.getString("BUHCode_"))
                            .build();
                    dsB.openReadonly();
                    if (dsB.eof())
                        throw new DataValidateException(
                                String.format("该车牌号 %s 不存在!", headIn.getString("BUHCode_")));
                    hCode = dsB.getString("car_num_");
                } else {
                    // Otherwise BUHCode_ is a mobile number resolved to the code of the first
                    // matching person, just as for AUHCode_.
                    hCode = EntityMany.open(handle, PhrEntity.class, where -> {
                        where.eq("Mobile_", headIn.getString("BUHCode_"));
                    }).isEmptyThrow(() -> {
                        return new DataValidateException(String.format("该手机号%s对应领用人不存在!",
                                headIn.getString("BUHCode_")));
                    }).get(0).getCode_();
                }
                if (isFPL) {
                    // With isFPL the department input replaces any remark set above; updateFinal
                    // later finds the DeptEntity whose Name_ equals this text.
                    entity.setRemark_(headIn.getString("DeptCode_"));
                }
                entity.setBUHCode_(hCode);
                if (headIn.hasValue("BUDate_")) {
                    entity.setBUDate_(headIn.getDatetime("BUDate_"));
                } else {
                    entity.setBUDate_(new FastDate());
                }
                // Quantity rule, traced: Num_ 10 with BUNum_ 4 keeps 10 and issues 4; Num_ absent
                // (0) with BUNum_ 4 sets both to 4; Num_ 3 with BUNum_ 4 is rejected; BUNum_
                // absent issues the whole Num_.
                if (headIn.hasValue("BUNum_")) {
                    if (entity.getNum_() == 0) {
                        entity.setNum_(headIn.getDouble("BUNum_"));
                    }
                    if (entity.getNum_() < headIn.getDouble("BUNum_")) {
                        throw new DataValidateException("领用数量不能超出导入的物品数量！");
                    }
                    entity.setBUNum_(headIn.getDouble("BUNum_"));
                } else {
                    entity.setBUNum_(entity.getNum_());
                }
            }
            list.add(entity);
            many.insert(list);
            // Reads the UID_ assigned on insert from the current row of the inserted dataset, then
            // posts the record through updateFinal under the key "uid".
            int uid = many.dataSet().current().getInt("UID_");
            updateFinal(handle, DataRow.of("uid", uid));
            // The result is a one-row dataset carrying only the new UID_.
            DataSet dataSet = new DataSet();
            dataSet.append();
            dataSet.setValue("UID_", uid);
            tx.commit();
            return dataSet.setState(1);
        }
    }

    /**
     * Loads the inventory record by uid and posts it. isAU and isBU come from whether the stored
     * record has AUHCode_ and BUHCode_, not from the request, and every document created here is
     * marked Final_ true.
     */
    @Permission("acc.data.type")
    @Operators("finish")
    public DataSet updateFinal(IHandle handle, DataRow headIn) throws DataException {
        try (Transaction tx = new Transaction(handle)) {
            // One ware code per call is shared by all FC, AU and BU detail lines and by the info
            // row, which is how clearImportData later finds the info rows to delete.
            var wareCode = TAppProductBarcode.CreateBarcode(handle, 1);
            int uid = headIn.getInt("uid");
            var entityOne = EntityOne.open(handle, ChargeOfficeSupplyInventoryEntity.class, uid)
                    .isEmptyThrow(() -> new DataValidateException("查询不到此记录，修改审核状态失败！"));
            var isAU = entityOne.dataSet().current().hasValue("AUHCode_");
            var isBU = entityOne.dataSet().current().hasValue("BUHCode_");
            boolean isFPL = ObvoroCommon.isQFDeviceOperator(handle);
            ChargeOfficeSupplyInventoryEntity inventory = entityOne.get();

            // The class row is keyed by the pair ClassName_ and WareName_, so repeated imports of
            // the same ware accumulate on one class row.
            var classEntity = EntityOne.open(handle, ChargeOfficeSupplyClassEntity.class, where -> {
                where.eq("ClassName_", inventory.getClassName_());
                where.eq("WareName_", inventory.getWareName_());
            });

            if (classEntity.isEmpty()) {
                // A new class row takes its code from getNewClassCode and its It_ from getMaxIt;
                // Stock_ starts at Num_, and UseNum_ starts at BUNum_ when there is a recipient,
                // otherwise at 0.
                var classCode = getNewClassCode(handle);
                classEntity.orElseInsert(item -> {
                    item.setClassCode_(classCode);
                    item.setIt_(getMaxIt(handle));
                    item.setClassName_(inventory.getClassName_());
                    item.setWareName_(inventory.getWareName_());
                    item.setUnit_(inventory.getUnit_());
                    item.setStock_(inventory.getNum_());
                    item.setUseNum_(isBU ? inventory.getBUNum_() : 0);
                    item.setDisable_(false);
                    item.setIsSerialNumber_(inventory.getIsSerialNumber_());
                    item.setIsVisible_(inventory.getIsVisible_());
                    if (!Utils.isEmpty(inventory.getRemark_()))
                        item.setRemark_(inventory.getRemark_());
                    item.setCWCode_(inventory.getCWCode_());
                });
            } else {
                // For an existing class row, stock 5 and use 2 plus Num_ 10 and BUNum_ 4 gives
                // stock 15 and use 6; UseNum_ only grows when there is a recipient.
                classEntity.update(item -> {
                    item.setStock_(item.getStock_() + inventory.getNum_());
                    if (isBU)
                        item.setUseNum_(item.getUseNum_() + inventory.getBUNum_());
                });
            }

            // The inbound and outbound branches both reassign deptCode, so when both run, the
            // recipient's department is the one the info row stores.
            String deptCode = "";

            // The inbound side needs a person and a nonzero Num_, and writes an FC document and an
            // AU document with matching lines; both document numbers are drawn before either is
            // written.
            if (isAU && inventory.getNum_() != 0) {
                var FCtbNo = BuildTBNo.CreateOfTB(handle, TBType.FC);
                var AUtbNo = BuildTBNo.CreateOfTB(handle, TBType.AU);
                // The inbound department is the inbound person's department, and a missing person
                // aborts the post.
                deptCode = EntityQuery.findOne(handle, PhrEntity.class, inventory.getAUHCode_())
                        .orElseThrow(() -> new DataValidateException("员工代码不存在！")).getDeptCode_();
                // The lambdas below need an effectively final copy of deptCode.
                var deptCode1 = deptCode;
                // isPresentThrow aborts if the freshly drawn number already exists, so an existing
                // header is never overwritten; the header total is Num_ times Price_.
                EntityOne.open(handle, ChargeOfficeSupplyHEntity.class, FCtbNo)
                        .isPresentThrow(() -> new DataValidateException(String.format("单号%s已经存在请重新尝试！", FCtbNo)))
                        .orElseInsert(item -> {
                            item.setTB_(TBType.FC.name());
                            item.setTBNo_(FCtbNo);
                            item.setTBDate_(inventory.getAUDate_());
                            item.setPayType_(1);
                            item.setSupCode_(inventory.getSupCode_());
                            item.setSupName_(inventory.getSupName_());
                            item.setDeptCode_(deptCode1);
                            item.setHCode_(inventory.getAUHCode_());
                            item.setType_(0);
                            item.setStatus_(1);
                            item.setFinal_(true);
                            item.setTOriAmount_(inventory.getNum_() * inventory.getPrice_());
                        });
                var fc = EntityMany.open(handle, ChargeOfficeSupplyBEntity.class, FCtbNo);
                var fcList = new ArrayList<ChargeOfficeSupplyBEntity>();
                // serial-numbered items get one detail line per unit
                var num = inventory.getIsSerialNumber_() ? 1 : inventory.getNum_();
                // Example: a serial-numbered ware with Num_ 3 and Price_ 5 gives lines It_ 1 to 3,
                // each with quantity 1 and amount 5; otherwise a single line It_ 1 has quantity 3
                // and amount 15.
                for (int i = 0; i < (inventory.getIsSerialNumber_() ? inventory.getNum_() : 1); i++) {
                    var fcEntity = new ChargeOfficeSupplyBEntity();
                    fcEntity.setTBNo_(FCtbNo);
                    fcEntity.setIt_(i + 1);
                    fcEntity.setClassCode_(classEntity.get().getClassCode_());
                    fcEntity.setWareCode_(wareCode);
                    fcEntity.setWareSpec_(inventory.getWareSpec_());
                    fcEntity.setUnit_(inventory.getUnit_());
                    fcEntity.setNum_(num);
                    fcEntity.setPrice_(inventory.getPrice_());
                    fcEntity.setOriAmount_(num * fcEntity.getPrice_());
                    fcEntity.setFinal_(true);
                    // FC lines also record the received quantity as InNum_.
                    fcEntity.setInNum_(num);
                    fcEntity.setCWCode_(inventory.getCWCode_());
                    fcList.add(fcEntity);
                }
                fc.insert(fcList);

                var auList = new ArrayList<ChargeOfficeSupplyBEntity>();

                EntityOne.open(handle, ChargeOfficeSupplyHEntity.class, AUtbNo)
                        .isPresentThrow(() -> new DataValidateException(String.format("单号%s已经存在请重新尝试！", AUtbNo)))
                        .orElseInsert(item -> {
                            item.setTB_(TBType.AU.name());
                            item.setTBNo_(AUtbNo);
                            item.setTBDate_(inventory.getAUDate_());
                            item.setPayType_(1);
                            item.setSupCode_(inventory.getSupCode_());
                            item.setSupName_(inventory.getSupName_());
                            item.setDeptCode_(deptCode1);
                            item.setHCode_(inventory.getAUHCode_());
                            item.setType_(0);
                            item.setStatus_(1);
                            item.setFinal_(true);
                            item.setTOriAmount_(inventory.getNum_() * inventory.getPrice_());
                        });
                var au = EntityMany.open(handle, ChargeOfficeSupplyBEntity.class, AUtbNo);
                // AU lines mirror the FC lines one for one, and FCNo_ and FCIt_ point each AU line
                // at the FC line in the same position; clearImportData follows FCNo_ to find the
                // FC documents.
                for (int i = 0; i < (inventory.getIsSerialNumber_() ? inventory.getNum_() : 1); i++) {
                    var auEntity = new ChargeOfficeSupplyBEntity();
                    auEntity.setTBNo_(AUtbNo);
                    auEntity.setIt_(i + 1);
                    auEntity.setClassCode_(classEntity.get().getClassCode_());
                    auEntity.setWareCode_(wareCode);
                    auEntity.setWareSpec_(inventory.getWareSpec_());
                    auEntity.setUnit_(inventory.getUnit_());
                    auEntity.setNum_(num);
                    auEntity.setPrice_(inventory.getPrice_());
                    auEntity.setOriAmount_(num * auEntity.getPrice_());
                    auEntity.setFinal_(true);
                    auEntity.setFCIt_(i + 1);
                    auEntity.setFCNo_(FCtbNo);
                    auEntity.setCWCode_(inventory.getCWCode_());
                    auList.add(auEntity);
                }
                au.insert(auList);

                // Storing AUNo_ on the inventory record is what lets clearImportData find this AU
                // document later.
                entityOne.update(item -> {
                    item.setAUNo_(AUtbNo);
                });
            }

            // The outbound side needs a recipient and a nonzero BUNum_, and writes a single BU
            // document.
            if (isBU && inventory.getBUNum_() != 0) {
                var tbNo = BuildTBNo.CreateOfTB(handle, TBType.BU);
                if (isFPL) {
                    // With isFPL the department is found by name from Remark_, which append set
                    // from DeptCode_; otherwise it is the recipient person's department.
                    deptCode = EntityMany.open(handle, DeptEntity.class, where -> {
                        where.eq("Name_", inventory.getRemark_());
                    }).isEmptyThrow(() -> {
                        return new DataValidateException(String.format("部门 %s 不存在！", inventory.getRemark_()));
                    }).get(0).getCode_();
                } else {
                    deptCode = EntityQuery.findOne(handle, PhrEntity.class, inventory.getBUHCode_())
                            .orElseThrow(() -> new DataValidateException("员工代码不存在！")).getDeptCode_();
                }
                var deptCode1 = deptCode;
                EntityOne.open(handle, ChargeOfficeSupplyHEntity.class, tbNo)
                        .isPresentThrow(() -> new DataValidateException(String.format("单号%s已经存在请重新尝试", tbNo)))
                        .orElseInsert(item -> {
                            item.setTB_(TBType.BU.name());
                            item.setTBNo_(tbNo);
                            item.setTBDate_(inventory.getBUDate_());
                            item.setType_(0);
                            item.setStatus_(1);
                            item.setDeptCode_(deptCode1);
                            // The recipient code goes into TransferCode_ for a vehicle and into
                            // HCode_ for a person; the header total is BUNum_ times Price_.
                            if (isFPL)
                                item.setTransferCode_(inventory.getBUHCode_());
                            else
                                item.setHCode_(inventory.getBUHCode_());
                            item.setFinal_(true);
                            item.setTOriAmount_(inventory.getBUNum_() * inventory.getPrice_());
                        });
                var bu = EntityMany.open(handle, ChargeOfficeSupplyBEntity.class, tbNo);
                var buList = new ArrayList<ChargeOfficeSupplyBEntity>();
                // Same split as the inbound lines: a serial ware gives BUNum_ lines of quantity 1,
                // and any other ware gives one line of quantity BUNum_.
                var buNum = inventory.getIsSerialNumber_() ? 1 : inventory.getBUNum_();
                for (int i = 0; i < (inventory.getIsSerialNumber_() ? inventory.getBUNum_() : 1); i++) {
                    var buEntity = new ChargeOfficeSupplyBEntity();
                    buEntity.setTBNo_(tbNo);
                    buEntity.setIt_(i + 1);
                    buEntity.setClassCode_(classEntity.get().getClassCode_());
                    buEntity.setWareCode_(wareCode);
                    buEntity.setWareSpec_(inventory.getWareSpec_());
                    buEntity.setUnit_(inventory.getUnit_());
                    buEntity.setNum_(buNum);
                    buEntity.setPrice_(inventory.getPrice_());
                    buEntity.setOriAmount_(buNum * buEntity.getPrice_());
                    buEntity.setFinal_(true);
                    buEntity.setCWCode_(inventory.getCWCode_());
                    buList.add(buEntity);
                }
                bu.insert(buList);

                // BUNo_ lets clearImportData find this BU document and decide whether stock must
                // also be reversed through it.
                entityOne.update(item -> {
                    item.setBUNo_(tbNo);
                });
            }

            // The info row is keyed by ware code and CW code and is inserted only when missing.
            // With a recipient its Stock_ is what remains (Num_ 10 and BUNum_ 4 gives 6), it is
            // held by the recipient and OutDate_ is the recipient date; otherwise it holds Num_
            // under the inbound person.
            if ((isAU || isBU) && inventory.getNum_() != 0) {
                var deptCode1 = deptCode;
                EntityOne
                        .open(handle, ChargeOfficeSupplyInfoEntity.class, wareCode, inventory.getCWCode_())
                        .orElseInsert(item -> {
                            item.setClassCode_(classEntity.get().getClassCode_());
                            item.setWareCode_(wareCode);
                            item.setWareSpec_(inventory.getWareSpec_());
                            item.setUnit_(inventory.getUnit_());
                            item.setDeptCode_(deptCode1);
                            item.setHCode_(isBU ? inventory.getBUHCode_() : inventory.getAUHCode_());
                            item.setPrice_(inventory.getPrice_());
                            item.setInDate_(inventory.getAUDate_());
                            item.setScrapDate_(null);
                            item.setCWCode_(inventory.getCWCode_());
                            if (isBU) {
                                item.setStock_(inventory.getNum_() - inventory.getBUNum_());
                                item.setOutDate_(inventory.getBUDate_());
                            } else {
                                item.setStock_(inventory.getNum_());
                            }
                        });
            }
            tx.commit();
        }
        // The result is an empty dataset with state 1.
        return new DataSet().setState(1);
    }

    /**
     * Class codes are "101" followed by four digits. The method takes the highest such code for
     * the corp, parses a four-character slice near its end and adds one, so 1005 yields "1011006";
     * when no row is read or the slice is not numeric, 1000 is used, which yields "1011001".
     */
    private String getNewClassCode(IHandle handle) throws DataValidateException {
        String pCode = "101";
        int MaxCode = 1000;
        String str = "";
        int aLen = pCode.length();
        SqlText sql = new SqlText(SqlServerType.Mssql);
        sql.add("select Max(ClassCode_) as MaxCode_ from %s", "t_office_supply_class");
        // The doubled percent signs become literal wildcards after formatting, so this matches
        // codes containing 101 whose length is exactly the prefix length plus four, that is seven
        // characters.
        sql.add("where CorpNo_='%s' and ClassCode_ like '%%%s%%' and length(ClassCode_)=%d", handle.getCorpNo(), pCode,
                aLen + 4);
        DataSet cdsTmp = EntityMany.open(handle, ChargeOfficeSupplyClassEntity.class, sql)
                .dataSet()
                .disableStorage();
        if (!cdsTmp.eof()) {
            str = cdsTmp.getString("MaxCode_");
            MaxCode = Utils.strToIntDef(Utils.copy(str, str.length() - 3, 4), 1000);
        }
        // Generation stops once the numeric part has passed 9999, and the length check below keeps
        // codes within 20 characters.
        if (MaxCode > 9999)
            throw new DataValidateException("物品编码太多，生成失败！");
        var code = pCode + Utils.intToStr(MaxCode + 1);

        if (code.length() > 20) {
            throw new DataValidateException("物品编码长度超过20位，生成失败！");
        }
        return code;
    }

    /**
     * Returns the corp's highest class It_ plus one, giving a new class row the next sequence
     * number; for example, a maximum of 7 gives 8.
     */
    private int getMaxIt(IHandle handle) {
        SqlText sql = new SqlText(SqlServerType.Mssql);
        sql.add("select Max(It_) as It_ from %s", "t_office_supply_class");
        sql.add("where CorpNo_='%s'", handle.getCorpNo());
        return EntityMany.open(handle, ChargeOfficeSupplyClassEntity.class, sql)
                .dataSet()
                .getInt("It_") + 1;
    }

    /**
     * Both fileId and menuCode are required by the validation annotations. The method fails when
     * the import file recorded no inventory UIDs, or when none of those records still exist.
     */
    @Description("清除导入数据")
    @DataValidates({
            @DataValidate(value = "fileId", name = "文件ID"),
            @DataValidate(value = "menuCode", name = "菜单代码")
    })
    public DataSet clearImportData(IHandle handle, DataRow headIn) throws DataValidateException, DataQueryException {
        String fileId = headIn.getString("fileId");
        String menuCode = headIn.getString("menuCode");
        List<Integer> uidList = SvrImportFile.getAssociateDataUidList(handle, fileId, menuCode);
        if (Utils.isEmpty(uidList)) {
            throw new DataQueryException("清除导入数据失败，未找到对应的数据记录！");
        }
        EntityMany<ChargeOfficeSupplyInventoryEntity> many = EntityMany.open(handle, ChargeOfficeSupplyInventoryEntity.class,
                of -> {
                    of.in("UID_", uidList);
                });
        DataSet data = many.dataSet();

        if (many.isEmpty()) {
            throw new DataQueryException("清除导入数据失败，未找到对应的数据记录！");
        }

        // Collects the AU and BU numbers that updateFinal stored; records that have neither only
        // get their inventory rows deleted at the end.
        List<String> tbNoList = new ArrayList<>();
        for (ChargeOfficeSupplyInventoryEntity item : many) {
            if (!Utils.isEmpty(item.getAUNo_())) {
                tbNoList.add(item.getAUNo_());
            }
            if (!Utils.isEmpty(item.getBUNo_())) {
                tbNoList.add(item.getBUNo_());
            }
        }

        if (!Utils.isEmpty(tbNoList)) {
            var headMany = EntityMany.open(handle, ChargeOfficeSupplyHEntity.class, of -> {
                of.in("TBNo_", tbNoList);
            });

            var bodyMany = EntityMany.open(handle, ChargeOfficeSupplyBEntity.class, of -> {
                of.in("TBNo_", tbNoList);
            });

            // Class rows and info rows are loaded once, keyed by the class codes and ware codes
            // found on the detail lines.
            List<String> classList = bodyMany.stream().map(m -> m.getClassCode_()).distinct()
                    .collect(Collectors.toList());

            EntityMany<ChargeOfficeSupplyClassEntity> entityClass = null;
            if (!Utils.isEmpty(tbNoList)) {
                entityClass = EntityMany.open(handle, ChargeOfficeSupplyClassEntity.class, of -> {
                    of.in("ClassCode_", classList);
                });
            }

            List<String> wareCodeList = bodyMany.stream().map(m -> m.getWareCode_()).distinct()
                    .collect(Collectors.toList());

            EntityMany<ChargeOfficeSupplyInfoEntity> entityinfo = null;
            if (!Utils.isEmpty(wareCodeList)) {
                entityinfo = EntityMany.open(handle, ChargeOfficeSupplyInfoEntity.class, of -> {
                    of.in("WareCode_", wareCodeList);
                });
            }
            List<ChargeOfficeSupplyInfoEntity> infoList = new ArrayList<>();
            for (var body : bodyMany) {
                // Reverses updateFinal's class counters for each Final_ line. Lines whose number
                // starts with the AU type name subtract from Stock_, and other lines subtract from
                // UseNum_. For Num_ 10 and BUNum_ 4 with both sides, the AU line takes 10 from
                // stock and the BU line takes 4 from use.
                if (body.getFinal_() && entityClass != null && entityClass.isPresent()) {
                    entityClass.updateAll(item -> {
                        if (body.getClassCode_().equals(item.getClassCode_())) {
                            if (body.getTBNo_().startsWith(TBType.AU.name()))
                                item.setStock_(item.getStock_() - body.getNum_());
                            else {
                                // locate moves the inventory dataset to the record owning this BU
                                // number, and the AUNo_ check reads that same row. Stock drops
                                // here only when that record had no AU document.
                                if (data.locate("BUNo_", body.getTBNo_()) && Utils.isEmpty(data.getString("AUNo_")))
                                    item.setStock_(item.getStock_() - body.getNum_());
                                item.setUseNum_(item.getUseNum_() - body.getNum_());
                            }
                        }

                    });
                }

                // Gathers the info rows matching each line's ware code and CW code, so one row can
                // be gathered once per matching line.
                if (entityinfo != null && entityinfo.isPresent()) {
                    List<ChargeOfficeSupplyInfoEntity> info = entityinfo.stream()
                            .filter(f -> f.getWareCode_().equals(body.getWareCode_()) &&
                                    f.getCWCode_().equals(body.getCWCode_()))
                            .collect(Collectors.toList());
                    infoList.addAll(info);
                }

            }

            // Deduplicates by the concatenated ware code and CW code, so each info row is passed
            // to deleteAll once.
            infoList = infoList.stream()
                    .collect(Collectors.collectingAndThen(Collectors.toCollection(
                            () -> new TreeSet<>(Comparator.comparing(p -> p.getWareCode_() + p.getCWCode_()))),
                            ArrayList::new));
            if (entityinfo != null)
                entityinfo.deleteAll(infoList);

            // FC documents are reached through FCNo_ on the AU lines, because the inventory record
            // stores only the AU and BU numbers.
            List<String> FCNoList = bodyMany.stream().filter(f -> f.getTBNo_().startsWith(TBType.AU.name())).map(m -> m.getFCNo_())
                    .distinct().collect(Collectors.toList());

            if (!Utils.isEmpty(FCNoList)) {
                var fcHeadMany = EntityMany.open(handle, ChargeOfficeSupplyHEntity.class, of -> {
                    of.in("TBNo_", FCNoList);
                });

                var fcBodyMany = EntityMany.open(handle, ChargeOfficeSupplyBEntity.class, of -> {
                    of.in("TBNo_", FCNoList);
                });
                fcHeadMany.deleteAll();
                fcBodyMany.deleteAll();
            }
            // After the FC documents, it deletes the AU and BU headers and lines, and the
            // inventory records themselves are deleted last.
            headMany.deleteAll();
            bodyMany.deleteAll();
        }

        many.deleteAll();
        return new DataSet().setState(1);
    }

    /**
     * Passes this class to ServiceSign.buildSourceCode; none of the service methods call it.
     */
    public static void main(String[] args) {
        ServiceSign.buildSourceCode(SvrChargeInventory.class);
    }
}
