package kd.bos.license.formplugin;

import com.alibaba.fastjson.JSON;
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
    /** Page cache key of the ids of the group nodes last built. */
    static final String TREE_GROUP_IDS = "treeGroupIds";

    private IPageCache cache;

    /** The page and the assignment entity (lic_userlicensegroup) of the list; the counts need neither. */
    public UserLiscenseListModel(String pageId, MainEntityType entityType) {
    }

    public void setCache(IPageCache cache) {
        this.cache = cache;
    }

    public List<TreeNode> getTreeNodeChildNodes(String parentId, String longNumber) {
        Map<String, String> groups = LicenseGroupUtil.getHasBoughtRegLicGroup();
        List<TreeNode> nodes = new ArrayList<>(groups.size());
        List<String> ids = new ArrayList<>(groups.size());
        for (Map.Entry<String, String> group : groups.entrySet()) {
            TreeNode node = new TreeNode(parentId, group.getKey(), group.getValue());
            node.setLongNumber(longNumber + "." + group.getKey());
            nodes.add(UserLicenseGroupUtil.getLicenseNum(node));
            ids.add(group.getKey());
        }
        Collator collator = Collator.getInstance(Locale.CHINESE);
        nodes.sort(Comparator.comparing(TreeNode::getText, collator));
        if (cache != null) {
            cache.put(TREE_GROUP_IDS, JSON.toJSONString(ids));
        }
        return nodes;
    }
}
