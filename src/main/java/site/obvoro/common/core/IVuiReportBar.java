package site.obvoro.common.core;

/** A card shown as a bar chart: key_ is the category, the other fields the series. */
public interface IVuiReportBar extends IVuiReport {
}
