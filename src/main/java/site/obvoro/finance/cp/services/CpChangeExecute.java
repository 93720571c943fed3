package site.obvoro.finance.cp.services;

import site.obvoro.common.finance.accounting.change.ChangeFactory;

/** Changes of a payable statement (cpbillh/cpbillb), recorded in t_cp_change_h/b. */
public class CpChangeExecute extends ChangeFactory {

    @Override
    protected String[] changeTables() {
        // Both lists give the header table first, then the body table.
        return new String[] { "t_cp_change_h", "t_cp_change_b" };
    }

    @Override
    protected String[] sourceTables() {
        return new String[] { "cpbillh", "cpbillb" };
    }
}
