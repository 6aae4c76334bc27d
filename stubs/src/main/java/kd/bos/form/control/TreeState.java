// Stand-in for the host platform: the ticked nodes of a tree control.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TreeState {
    private final List<Map<String, Object>> checkedNodes;

    public TreeState(List<Map<String, Object>> checkedNodes) {
        this.checkedNodes = checkedNodes;
    }

    /** Maps with keys "id", "text" and "parentid". */
    public List<Map<String, Object>> getCheckedNodes() {
        return checkedNodes;
    }

    public List<String> getCheckedNodeIds() {
        List<String> ids = new ArrayList<>(checkedNodes.size());
        for (Map<String, Object> node : checkedNodes) {
            ids.add((String) node.get("id"));
        }
        return ids;
    }
}
