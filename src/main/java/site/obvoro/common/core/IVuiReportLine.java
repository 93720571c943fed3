package site.obvoro.common.core;

/** A card shown as a line chart: key_ is the point, the other fields the series. */
public interface IVuiReportLine extends IVuiReport {
}
