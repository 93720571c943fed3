/*
 * Declares two constants, sbuAdd and sbuDiff, with no fields or methods.
 */
package site.obvoro.finance.ap.services;

public enum TSupBookUpdate {
    sbuAdd, sbuDiff;

}
