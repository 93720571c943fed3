/*
 * Checks the accounting objects. A customer is taken over through the form and linked back to its
 * customer row, an object is entered by hand, departments are taken over in bulk, and repeated
 * codes and empty names are refused. Source rows such as customers and departments are written
 * straight to their tables first, so that the take-over has something to find. The objects
 * themselves are made and read only through the form and the services.
 */
package site.obvoro.finance.accounting.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.finance.ap.ApData.CORP;
import static site.obvoro.finance.ap.ApData.sql;

import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.AppSession;
import site.obvoro.finance.FormClient;

/** 对象代码维护: objects taken over from customers, departments, ... or entered by hand, each numbered O001, O002, ... */
class FrmAccountingObjTest {
    private final FormClient web = FormClient.start();

    private static ServiceSign call(String service, DataRow headIn) {
        try (AppSession session = new AppSession()) {
            return new ServiceSign(service).callLocal(new Handle(session), headIn);
        }
    }

    @Test
    void aCustomerIsTakenOverAndAnObjectEnteredByHand() {
        String cus = FormClient.uniqueCode("C");
        // The customer row is inserted directly with SQL, so the form has a customer to take over.
        sql("insert into cusinfo (CorpNo_,Code_,Name_) values (?,?,?)", CORP, cus, "客户" + cus);
        // The form posts the customer's code, but the object gets its own O code, which the next
        // lines check.
        assertEquals(302, web.post("FrmAccountingObj", "opera", "add", "code_", cus, "name_", "客户" + cus,
                "obj_type_", "0", "Remark_", "快速").statusCode());
        DataSet ds = call("SvrAccountingObj.search", DataRow.of("SearchText_", "客户" + cus)).dataOut();
        assertTrue(ds.getString("code_").matches("O\\d{3,}"), ds.getString("code_"));
        assertEquals("客户", ds.getString("obj_type_name_"));
        assertEquals("快速", ds.getString("remark_"));
        // the customer is linked to its object, as 应收票据 and 应收差异检查 read it (cusinfo.ObjCode_)
        assertEquals(ds.getString("code_"), sql("select ObjCode_ from cusinfo where CorpNo_=? and Code_=?", CORP, cus));

        String name = FormClient.uniqueCode("对象");
        // appendFill takes only a type and a name, and numbers the object itself.
        assertTrue(call("SvrAccountingObj.appendFill", DataRow.of("obj_type_", "4", "name_", name)).isOk());
        ds = call("SvrAccountingObj.search", DataRow.of("SearchText_", name)).dataOut();
        assertTrue(ds.getString("code_").matches("O\\d{3,}"), ds.getString("code_"));
        // Type "4" is listed by its type name 部门.
        assertEquals("部门", ds.getString("obj_type_name_"));
    }

    @Test
    void appendAllTakesOverTheDepartmentsNotYetTaken() {
        String dept = FormClient.uniqueCode("D");
        // The empty select (where 1=0) opens the dept table without reading rows, so append and
        // post only insert the new department.
        try (AppSession session = new AppSession()) {
            MysqlQuery query = new MysqlQuery(new Handle(session));
            query.add("select * from dept where 1=0").open();
            query.append().setValue("CorpNo_", session.getCorpNo()).setValue("Code_", dept).setValue("Name_", "部门" + dept).post();
        }
        // type 4 selects the departments.
        assertEquals(302, web.get("FrmAccountingObj.appendAll", "type", "4").statusCode());
        DataSet ds = call("SvrAccountingObj.search", DataRow.of("SearchText_", "部门" + dept)).dataOut();
        assertTrue(ds.getString("code_").matches("O\\d{3,}"), ds.getString("code_"));
        // A second bulk run finds nothing new, so count_ is 0. This also shows that the first run
        // marked the department as taken.
        assertEquals(0, call("SvrAccountingObj.appendAll", DataRow.of("type_", 4)).dataOut().head().getInt("count_"));
    }

    @Test
    void aRepeatedCodeOrEmptyNameIsRefused() {
        String cus = FormClient.uniqueCode("C");
        assertTrue(call("SvrAccountingObj.append", DataRow.of("code_", cus, "name_", "甲", "obj_type_", 0)).isOk());
        // The repeat is refused on its code alone, even though no name is given.
        assertEquals("对象代码 " + cus + " 已存在", call("SvrAccountingObj.append", DataRow.of("code_", cus)).message());
        // appendFill refuses an empty name before numbering anything.
        assertEquals("对象名称不允许为空！", call("SvrAccountingObj.appendFill", DataRow.of("obj_type_", 1)).message());
    }
}
