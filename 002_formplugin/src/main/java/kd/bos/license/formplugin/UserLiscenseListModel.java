package kd.bos.license.formplugin;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.license.util.LicenseGroupUtil;
import kd.bos.license.util.UserLicenseGroupUtil;

/**
 * Group nodes of the user license group tree: the bought license groups, each text "name(used/total)".
 * The counts come from UserLicenseGroupUtil.getLicenseNum, as in the plugin's updates of single nodes.
 */
public class UserLiscenseListModel {
    /** The page and the assignment entity (lic_userlicensegroup) of the list; the counts need neither. */
    public UserLiscenseListModel(String pageId, MainEntityType entityType) {
    }

    /** The list's page cache; the model keeps nothing in it. */
    public void setCache(IPageCache cache) {
    }

    public List<TreeNode> getTreeNodeChildNodes(String parentId, String longNumber) {
        Map<String, String> groups = LicenseGroupUtil.getHasBoughtRegLicGroup();
        List<TreeNode> nodes = new ArrayList<>(groups.size());
        for (Map.Entry<String, String> group : groups.entrySet()) {
            TreeNode node = new TreeNode(parentId, group.getKey(), group.getValue());
            node.setLongNumber(longNumber + "." + group.getKey());
            nodes.add(UserLicenseGroupUtil.getLicenseNum(node));
        }
        Collator collator = Collator.getInstance(Locale.CHINESE);
        nodes.sort(Comparator.comparing(TreeNode::getText, collator));
        return nodes;
    }
}
