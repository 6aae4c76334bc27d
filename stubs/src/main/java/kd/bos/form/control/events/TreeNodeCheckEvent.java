// Stand-in for the host platform: tree nodes were ticked or unticked (the tree view holds the ticks).
package kd.bos.form.control.events;

public class TreeNodeCheckEvent {
}
