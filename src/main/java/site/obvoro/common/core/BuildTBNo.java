package site.obvoro.common.core;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlDatabase;

/**
 * New document numbers: the type code, the document date as yyMMdd and a 4-digit serial that counts
 * per corporation, type and day in the table tbno_serial (e.g. AB2612120001).
 */
public class BuildTBNo {
    private final IHandle handle;
    private final TBType tb;
    private final Datetime date;

    /** A builder of numbers of the type, dated as the document. */
    public BuildTBNo(IHandle handle, TBType tb, Datetime date) {
        this.handle = handle;
        this.tb = tb;
        this.date = date;
    }

    /** A new number for the handle's corporation. */
    public String build() {
        // The document date becomes a calendar day in the server's default time zone, and that day
        // picks the serial.
        return create(handle, tb, handle.getCorpNo(), date.asBaseDate().toInstant().atZone(ZoneId.systemDefault()).toLocalDate());
    }

    /** A new number of this type for the handle's corporation, dated today. */
    public static String CreateOfTB(IHandle handle, TBType tb) {
        return CreateOfTB(handle, tb, handle.getCorpNo());
    }

    /** A new number of this type for the given corporation, dated today. */
    public static String CreateOfTB(IHandle handle, TBType tb, String corpNo) {
        return create(handle, tb, corpNo, LocalDate.now());
    }

    private static String create(IHandle handle, TBType tb, String corpNo, LocalDate date) {
        // yyMMdd: two-digit year, month and day, as in the number's middle part.
        String day = date.format(DateTimeFormatter.ofPattern("yyMMdd"));
        Connection conn = MysqlDatabase.connection(handle);
        // LAST_INSERT_ID(expr) hands the incremented value back on this connection only
        String sql = "insert into tbno_serial (CorpNo_,TB_,Date_,MaxNo_) values (?,?,?,LAST_INSERT_ID(1))"
                + " on duplicate key update MaxNo_=LAST_INSERT_ID(MaxNo_+1)";
        // The insert and the select must share conn. The first number of a day stores 1, and later
        // calls raise MaxNo_ by one in a single statement, so concurrent callers get different
        // serials.
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, corpNo);
            ps.setString(2, tb.name());
            ps.setString(3, day);
            ps.executeUpdate();
            try (PreparedStatement last = conn.prepareStatement("select LAST_INSERT_ID()");
                    ResultSet rs = last.executeQuery()) {
                // select LAST_INSERT_ID() always returns exactly one row.
                rs.next();
                // %04d pads the serial to four digits, so 7 gives 0007. From 10000 on, the serial
                // takes five digits and the number grows longer.
                return String.format("%s%s%04d", tb.name(), day, rs.getInt(1));
            }
        } catch (SQLException e) {
            // SQL failures become unchecked, and no number is returned.
            throw new IllegalStateException("cannot build a number of " + tb.name() + ": " + e.getMessage(), e);
        }
    }
}
