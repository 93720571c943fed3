package site.obvoro.common.admin.bo;

import cn.cerc.db.core.IHandle;

import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.admin.options.CorpOption;
import site.obvoro.common.admin.options.UserOption;
import site.obvoro.common.cache.OurInfoList;

/**
 * What reports print for the handle's user: the corporation's name and statement remark, and which unit prices the
 * user may see (user options ShowInUP, ShowOutUP, ShowWholesaleUP: the ordinal of
 * TUserUPControl, read-write by default).
 */
public class ReportOptions {
    private final IHandle handle;

    public ReportOptions(IHandle handle) {
        this.handle = handle;
    }

    public String getCorpName() {
        return OurInfoList.getName(handle.getCorpNo());
    }

    /** The closing remark of customer statements: corporation option ReportCheckARFoot, "" by default. */
    public String GetReportCheckARFoot() {
        // Read from vineoptions through CorpOption. An empty saved value also gives "".
        return CorpOption.read(handle, "ReportCheckARFoot", "");
    }

    /** Purchase prices. */
    public TUserUPControl getShowInUP() {
        return control("ShowInUP");
    }

    /** Sales prices. */
    public TUserUPControl getShowOutUP() {
        return control("ShowOutUP");
    }

    /** Wholesale prices. */
    public TUserUPControl getShowWholesaleUP() {
        return control("ShowWholesaleUP");
    }

    private TUserUPControl control(String code) {
        // The default passed is the ordinal of upReadWrite, "2".
        String value = UserOption.read(handle, code, String.valueOf(TUserUPControl.upReadWrite.ordinal()));
        // The value must be 0, 1 or 2. Other text throws NumberFormatException, and out-of-range
        // numbers throw ArrayIndexOutOfBoundsException.
        return TUserUPControl.values()[Integer.parseInt(value)];
    }
}
