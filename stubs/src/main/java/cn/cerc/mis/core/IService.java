// Replacement for the outside framework's cn.cerc.mis.core.IService: a service whose public methods take
// (IHandle, DataRow) or (IHandle, DataSet) and return a DataSet whose state 1 means success.
package cn.cerc.mis.core;

public interface IService {
}
