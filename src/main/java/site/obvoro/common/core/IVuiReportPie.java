package site.obvoro.common.core;

/** A card shown as a pie chart: key_ is the part, value_ its size. */
public interface IVuiReportPie extends IVuiReport {
}
