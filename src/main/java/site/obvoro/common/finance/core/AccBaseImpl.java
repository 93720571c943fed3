/*
 * Gives the standard chart's base account codes through instance methods that each return a fixed
 * string; AccBaseFactory.get hands every handle the same shared instance. A sub-account code
 * starts with its root's four digits, as ACC_3100_1010 "31001010" sits under ACC_3100_ROOT "3100".
 * AccBook, however, climbs from an account to its parents by acctype2.PCode_, not by these digits.
 */
package site.obvoro.common.finance.core;

/**
 * The base accounts of the chart that documents post to: a root account code has four digits, a
 * sub-account adds four more (ACC_4100_1000 = "41001000"). accDr/accCr are the sides of a voucher
 * line (DrCr_: false = debit, true = credit).
 */
public class AccBaseImpl {
    /**
     * Matches AccData.drcr: with drcr false, AccData.dr() returns the amount and cr() returns 0,
     * so a line set to accDr posts its amount as a debit.
     */
    public static final boolean accDr = false;
    public static final boolean accCr = true;

    public String ACC_1100_ROOT() {
        return "1100";
    }

    public String ACC_1121_ROOT() {
        return "1121";
    }

    public String ACC_1200_1000() {
        return "12001000";
    }

    public String ACC_1200_ROOT() {
        return "1200";
    }

    public String ACC_1300_ROOT() {
        return "1300";
    }

    public String ACC_1301_ROOT() {
        return "1301";
    }

    public String ACC_1400_ROOT() {
        return "1400";
    }

    public String ACC_1606_ROOT() {
        return "1606";
    }

    public String ACC_2100_ROOT() {
        return "2100";
    }

    public String ACC_3100_1010() {
        return "31001010";
    }

    public String ACC_3100_1020() {
        return "31001020";
    }

    public String ACC_3100_1030() {
        return "31001030";
    }

    public String ACC_3100_1040() {
        return "31001040";
    }

    public String ACC_3100_ROOT() {
        return "3100";
    }

    public String ACC_4100_1000() {
        return "41001000";
    }

    public String ACC_4100_1010() {
        return "41001010";
    }

    public String ACC_4100_1020() {
        return "41001020";
    }

    public String ACC_4100_ROOT() {
        return "4100";
    }

    public String ACC_5100_1010() {
        return "51001010";
    }

    public String ACC_5100_1020() {
        return "51001020";
    }

    public String ACC_5100_1030() {
        return "51001030";
    }

    public String ACC_5100_ROOT() {
        return "5100";
    }

    public String ACC_5200_1010() {
        return "52001010";
    }

    public String ACC_5200_1020() {
        return "52001020";
    }

    public String ACC_5200_ROOT() {
        return "5200";
    }

    public String ACC_5602_ROOT() {
        return "5602";
    }
}
