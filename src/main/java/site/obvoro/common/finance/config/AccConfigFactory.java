package site.obvoro.common.finance.config;

import java.util.List;

import cn.cerc.db.core.IHandle;

/** The account settings of a corporation: the kinds of account (科目性质) of its chart. */
public class AccConfigFactory {
    private static final AccConfigFactory STANDARD = new AccConfigFactory();
    /**
     * acctype2.Type_ is an index into this list, so the order must stay fixed: 0 = 资产类 through 4 =
     * 损益类.
     */
    private static final List<String> TYPES = List.of("资产类", "负债类", "所有者权益类", "成本类", "损益类");

    /**
     * The handle is not read. Every corporation gets the same shared instance.
     */
    public static AccConfigFactory get(IHandle handle) {
        return STANDARD;
    }

    /** The kinds of account; acctype2.Type_ holds the index. */
    public List<String> getTypes() {
        return TYPES;
    }
}
