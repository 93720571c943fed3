package site.obvoro.common.core;

/** A card shown as a table of its rows. */
public interface IVuiReportTable extends IVuiReport {
}
