/*
 * Gives ChangeFactory its table pairs, so insertChange records changes in one pair and
 * change/restore apply them to the other.
 */
package site.obvoro.common.finance.accounting.change.cr;

import site.obvoro.common.finance.accounting.change.ChangeFactory;

/** Changes of a receivable statement (crbillh/crbillb), recorded in t_cr_change_h/b. */
public class CrChangeExecute extends ChangeFactory {

    @Override
    protected String[] changeTables() {
        // Order matters: index 0 takes the head row, index 1 the field lines.
        return new String[] { "t_cr_change_h", "t_cr_change_b" };
    }

    @Override
    protected String[] sourceTables() {
        return new String[] { "crbillh", "crbillb" };
    }
}
