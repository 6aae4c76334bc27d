// Stand-in for the host platform: show parameter of a mobile list form.
package kd.bos.list;

public class MobileListShowParameter extends ListShowParameter {
}
