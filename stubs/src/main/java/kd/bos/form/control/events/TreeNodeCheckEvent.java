// Stand-in for the host platform: tree nodes were ticked or unticked.
package kd.bos.form.control.events;

import java.util.List;

public class TreeNodeCheckEvent {
    private final List<String> checkedNodeIds;

    public TreeNodeCheckEvent(List<String> checkedNodeIds) {
        this.checkedNodeIds = checkedNodeIds;
    }

    public List<String> getCheckedNodeIds() {
        return checkedNodeIds;
    }
}
