// Replacement for the outside framework's cn.cerc.mis.ado.EmptyEntity: the entity of an input or output that has no fields.
package cn.cerc.mis.ado;

public class EmptyEntity extends CustomEntity {
}
