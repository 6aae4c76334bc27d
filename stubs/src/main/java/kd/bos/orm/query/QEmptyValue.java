// Stand-in for the host platform: QEmptyValue (the value of an "is empty" list filter).
package kd.bos.orm.query;

public class QEmptyValue {
}
