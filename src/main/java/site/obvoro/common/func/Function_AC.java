package site.obvoro.common.func;

import cn.cerc.db.core.DataRow;

/**
 * ac(code): the amount of an account, read from the current row under prefix + account code
 * (the prefix set by setEndInit, else the evaluation key), e.g. End1001.
 */
public class Function_AC extends FunctionManage.Function {
    private DataRow current = new DataRow();
    private String endInit;

    public void setCurrent(DataRow current) {
        this.current = current;
    }

    public void setEndInit(String endInit) {
        this.endInit = endInit;
    }

    @Override
    public String name() {
        return "ac";
    }

    @Override
    public double call(FunctionManage manage, String args, String key) {
        // The prefix set by setEndInit takes precedence over the evaluation key, and args is
        // trimmed, so "ac( 1001 )" with prefix End reads the field End1001.
        String field = (endInit != null ? endInit : key) + args.trim();
        // A field that is absent or has no value counts as 0 rather than failing.
        return current.hasValue(field) ? current.getDouble(field) : 0;
    }
}
