package site.obvoro.common;

/**
 * The kinds of stored report results (the key of the table reportmsg).
 */
public enum ReportTypeEnum {
    /**
     * Stored results are tied to this constant, so change it only together with the reportmsg
     * keys.
     */
    ReportAGYearAnalysis
}
