package site.obvoro.finance.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Handle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.AppSession;
import site.obvoro.finance.FormClient;

/** 营业统计分析: the day totals of the effective sales and returns of a customer, and their details. */
class TFrmProfitDayTest {
    private final FormClient web = FormClient.start();

    @Test
    void theDayTotalsSumTheDocumentsOfEachCustomer() {
        String cus = FormClient.uniqueCode("C");
        String today = new Datetime().getDate();
        try (AppSession session = new AppSession()) {
            Handle handle = new Handle(session);
            MysqlQuery sales = new MysqlQuery(handle);
            sales.add("select * from tranb2h where 1=0").open();
            sales.append().setValue("CorpNo_", session.getCorpNo()).setValue("TB_", "BC").setValue("TBNo_", cus + "1")
                    .setValue("TBDate_", today).setValue("Status_", 1).setValue("CusCode_", cus).setValue("TOriAmount_", 150).post();
            sales.append().setValue("CorpNo_", session.getCorpNo()).setValue("TB_", "BC").setValue("TBNo_", cus + "2")
                    .setValue("TBDate_", today).setValue("Status_", 1).setValue("CusCode_", cus).setValue("TOriAmount_", 50).post();
            sales.append().setValue("CorpNo_", session.getCorpNo()).setValue("TB_", "BC").setValue("TBNo_", cus + "3")
                    .setValue("TBDate_", today).setValue("Status_", 0).setValue("CusCode_", cus).setValue("TOriAmount_", 999).post();

            DataRow dates = DataRow.of("TBDate_From", today, "TBDate_To", today);
            assertTrue(new ServiceSign("TAppTaskdayTotal.reset").callLocal(handle, dates).isOk());
            DataSet totals = new ServiceSign("TAppTodayTotal.Download").callLocal(handle, dates).dataOut();
            assertTrue(totals.locate("ObjCode_", cus));
            assertEquals(200, totals.getDouble("BCAmount_"));
            assertEquals(200, totals.getDouble("SumAmount"));

            DataSet detail = new ServiceSign("TAppTodayTotal.GetDetail").callLocal(handle, DataRow.of("FieldCode", "BCAmount_",
                    "TBDateFrom", today, "TBDateTo", today, "ObjType", 0, "ObjCode", cus)).dataOut();
            assertEquals(2, detail.size());
        }
        assertEquals(200, web.get("TFrmProfitDay").statusCode());
    }
}
