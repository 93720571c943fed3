package site.obvoro.common.core;

/** A card shown as a list of key_ / value_ figures. */
public interface IVuiReportGroup extends IVuiReport {
}
