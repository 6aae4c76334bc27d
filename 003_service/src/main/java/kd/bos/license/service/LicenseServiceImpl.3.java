package kd.bos.license.service;

import com.alibaba.fastjson.JSON;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.license.api.ILicenseService;
import kd.bos.license.api.LicenseAssignLog;
import kd.bos.license.engine.LicenseUserRelEngine;
import kd.bos.license.service.cache.LicenseCacheMrg;
import kd.bos.license.service.util.LicenseServiceUtil;
import kd.bos.license.util.LicenseUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class LicenseServiceImpl implements ILicenseService {
	
	/**
	 * Entity name of the user records read in addUsers2LicGroupDif for their fuid.
	 */
	private static final String O8〇oO8〇88 = "bos_user";
	
	private static Log 〇Ooo = LogFactory.getLog(LicenseServiceImpl.class);

	@Override
	public boolean checkEntityMaxData(String entityId) {
		final MainEntityType type = EntityMetadataCache.getDataEntityType(entityId);
		final String tableName = type.getAlias();
		
		DBRoute dbRoute = new DBRoute(type.getDBRouteKey());
	
		// An empty result leaves the count at 0, so an empty table reports false.
		Integer recordSize = DB.query(dbRoute, "select COUNT(1) from " + tableName, null, new ResultSetHandler<Integer>() {
			
			@Override
			public Integer handle(ResultSet rs) throws Exception {
				Integer size = 0;
				if (rs.next()) {
					size = rs.getInt(1);
				}
				return size;
			}
		});
		
		// Strictly greater than: 500 rows gives false, 501 gives true.
		if (recordSize > 500) {
			return true;
		}
		
		return false;
	}

	@Override
	public void deleteUserLic(Set<Long> userIDs) {
		if (CollectionUtils.isEmpty(userIDs)) {
			return;
		}

		boolean isPublicTenant = Boolean.parseBoolean(getPubTenantType());
		boolean isHA = LicenseUtil.isHighAvailabilityMode();
		// Public tenants and high-availability mode handle the groups directly; every other
		// deployment only records the users in lic_usergroupdif.
		if (isPublicTenant || isHA) {
			// When enabled, the groups are deleted outright and their licenses released, instead
			// of being marked.
			if (LicenseServiceUtil.isEnableDeleteDisenableUserLic()) {
				O8〇oO8〇88(userIDs);
				return;
			}
			
			try {
				// Cached license groups are cleared before the rows change, so later reads go back
				// to the database.
				final String cType = LicenseCacheMrg.getType4UserLicenseGroups();
				for (Long userID : userIDs) {
					LicenseCacheMrg.clearCache(cType, userID.toString());
				}

				SqlBuilder sqlBuilder = new SqlBuilder();
				sqlBuilder.append("UPDATE T_LIC_USERLICENSEGROUP SET FSYNCSTATUS = '3' WHERE ");
				sqlBuilder.appendIn("FUSERID", new ArrayList<>(userIDs));
				DB.execute(DBRoute.base, sqlBuilder);
				
				// Outside high-availability mode, the status update is the whole job.
				if (!isHA) {
					return;
				}
			
				DynamicObject[] groups = BusinessDataServiceHelper.load("lic_userlicensegroup",
						"user,group",
						new QFilter("user", "in", userIDs).toArray());
				if (groups != null && groups.length > 0) {
					Map<Long, Set<Long>> groupUserMap = new HashMap<>(16);
					for (DynamicObject group : groups) {
						Long licGroupId = group.getLong("group_id");
						Set<Long> users = groupUserMap.computeIfAbsent(licGroupId, key -> new HashSet<>());
						users.add(group.getLong("user_id"));
					}
					Map<Long, Integer> users = new HashMap<>(userIDs.size());
					DynamicObjectCollection objs = (DynamicObjectCollection)QueryServiceHelper.query("lic_userbitmapindex", "id, bitmapindex",
							new QFilter("id", "in", userIDs).toArray());
					for (Iterator iterator = objs.iterator(); iterator.hasNext(); ) { DynamicObject uis = (DynamicObject)iterator.next();
						users.put(Long.valueOf(uis.getLong("id")), Integer.valueOf(uis.getInt("bitmapindex")));
					}
			
					Map<Long, List<Integer>> grouUsers = new HashMap<>(groupUserMap.size());
					for (Map.Entry<Long, Set<Long>> groupUser : groupUserMap.entrySet()) {
						Long groupID = groupUser.getKey();
						for (Long userID : groupUser.getValue()) {
							Integer bitIndex = users.get(userID);
							// Users with no bitmap index, or an index of 0, are left out of the
							// removal map.
							if (bitIndex != null && bitIndex.intValue() != 0) {
								grouUsers.computeIfAbsent(groupID, key -> new ArrayList<>()).add(bitIndex);
							}
						}
					}
					LicenseUserRelEngine.removeLicUserGroup(grouUsers);
				} 
			} catch (Exception e) {
				〇Ooo.error(String.format("通过接口删除用户许可分组失败，可手动删除，人员id为：%s", new Object[] { JSON.toJSONString(userIDs) }), e);
			}
		} else {
			addUsers2LicGroupDif(userIDs);
		}
	}
	
	private void O8〇oO8〇88(Set<Long> userIDs) {
		if (CollectionUtils.isEmpty(userIDs)) {
			return;
		}

		boolean isHA = LicenseUtil.isHighAvailabilityMode();
		Long userId = RequestContext.get().getCurrUserId();
		// Everything below runs in one required transaction; any exception marks it for rollback,
		// and the finally block always closes it, including on the early return.
		TXHandle txHandle = TX.required();
		try {
			final String cType = LicenseCacheMrg.getType4UserLicenseGroups();
			for (Long userID : userIDs) {
				LicenseCacheMrg.clearCache(cType, userID.toString());
			}
			
			// The rows are loaded before the delete because they are still needed afterwards for
			// the bitmap removal, the assign logs and the per-group counts.
			DynamicObject[] groups = BusinessDataServiceHelper.load("lic_userlicensegroup",
					"user,group",
					new QFilter("user", "in", userIDs).toArray());
			if (groups == null || groups.length <= 0) {
				return;
			}
			
			Map<Long, Set<Long>> groupUserMap = new HashMap<>(16);
			for (DynamicObject group : groups) {
				Long licGroupId = group.getLong("group_id");
				Set<Long> users = groupUserMap.computeIfAbsent(licGroupId, key -> new HashSet<>());
				users.add(group.getLong("user_id"));
			}
			
			DeleteServiceHelper.delete("lic_userlicensegroup",
					new QFilter[] { new QFilter("user", "in", userIDs) });
			
			if (isHA) {
				Map<Long, Integer> users = new HashMap<>(userIDs.size());
				DynamicObjectCollection objs = (DynamicObjectCollection)QueryServiceHelper.query("lic_userbitmapindex", "id, bitmapindex",
						new QFilter("id", "in", userIDs).toArray());
				for (Iterator iterator = objs.iterator(); iterator.hasNext(); ) { DynamicObject uis = (DynamicObject)iterator.next();
					users.put(Long.valueOf(uis.getLong("id")), Integer.valueOf(uis.getInt("bitmapindex")));
				}
		
				Map<Long, List<Integer>> grouUsers = new HashMap<>(groupUserMap.size());
				for (Map.Entry<Long, Set<Long>> groupUser : groupUserMap.entrySet()) {
					Long groupID = groupUser.getKey();
					for (Long uId : groupUser.getValue()) {
						Integer bitIndex = users.get(uId);
						if (bitIndex != null && bitIndex.intValue() != 0) {
							grouUsers.computeIfAbsent(groupID, key -> new ArrayList<>()).add(bitIndex);
						}
					}
				}
				LicenseUserRelEngine.removeLicUserGroup(grouUsers);
			}
				
			Map<Long, Integer> assignLogs = new HashMap<>(16);
			List<LicenseAssignLog> LicenseAssignLogs = new ArrayList<>(16);
			// Each deleted row with both a group and a user yields one release log and adds one to
			// its group's count. For example, three users in one group give that group a count of
			// 3.
			for (DynamicObject dynamicObject : groups) {
				DynamicObject group = (DynamicObject)dynamicObject.getDynamicObject("group");
				DynamicObject user = (DynamicObject)dynamicObject.getDynamicObject("user");
				if (group == null || user == null) 
					continue; 
				String groupId = group.getPkValue().toString();
				LicenseAssignLogs.add(new LicenseAssignLog(TimeServiceHelper.now(), userId,
						(Long) user.getPkValue(), ResManager.loadKDString("禁用人员自动释放许可", "LicenseServiceImpl_135", "bos-mservice-license", new Object[0]), 0, 
						1, Long.valueOf(Long.parseLong(groupId)), true));
				
				Integer count = assignLogs.get(Long.valueOf(groupId));
				assignLogs.put(Long.valueOf(groupId), Integer.valueOf(count == null ? 1 : (count + 1)));
			}
			addAssignLogs(LicenseAssignLogs);
			if (!assignLogs.isEmpty()) {
				O8〇oO8〇88(assignLogs);
			}
		} catch (Exception e) {
			〇Ooo.error(String.format("通过接口删除用户许可分组失败，可手动删除，人员id为：%s", new Object[] { JSON.toJSONString(userIDs) }), e);
			txHandle.markRollback();
		} finally {
			txHandle.close();
		}
	}

	// Returns the released licenses to the remaining count of their groups
	private void O8〇oO8〇88(Map<Long, Integer> assignLogs) {
		// Loads a single license with no filter and adjusts only detail rows whose group appears
		// in the counts.
		DynamicObject license = BusinessDataServiceHelper.loadSingle("lic_license", "softwarename,productno,type,activedate,expdate,industry,productversion,lic_licensedetail.group,lic_licensedetail.totalcount,lic_licensedetail.assignedcount,lic_licensedetail.remaincount", new QFilter[0]);
		for (Iterator iterator = license.getDynamicObjectCollection("lic_licensedetail").iterator(); iterator.hasNext(); ) { DynamicObject dynamicObject = (DynamicObject)iterator.next();
			DynamicObject group = dynamicObject.getDynamicObject("group");
			if (group == null) 
				continue; 
			Integer logs = assignLogs.get(Long.valueOf(group.getPkValue().toString()));
			if (null == logs)
				continue; 
			int remaincount = dynamicObject.getInt("remaincount");
			int totalcount = dynamicObject.getInt("totalcount");
			// Remaining is capped at the total and assigned is floored at 0. For example,
			// remaining 8 of 10 with 3 released gives 10, and assigned 2 minus 3 gives 0.
			dynamicObject.set("remaincount", Integer.valueOf(Math.min(remaincount + logs.intValue(), totalcount)));
			dynamicObject.set("assignedcount", Integer.valueOf(Math.max(dynamicObject
					.getInt("assignedcount") - logs.intValue(), 0)));
		} 
		SaveServiceHelper.save(new DynamicObject[] { license });
	}

	@Override
	public void addUsers2LicGroupDif(Set<Long> userIDs) {
		if (userIDs == null) {
			return;
		}
		〇Ooo.info("addUsers2LicGroupDif size -> " + userIDs.size() + ", userIDs -> " + userIDs);
		// Changes the caller's set: user 1 is never recorded.
		userIDs.remove(1L);
		
		Map<Object, DynamicObject> userGroupDifMap = BusinessDataServiceHelper.loadFromCache(
				"lic_usergroupdif", "user",
				new QFilter[] { new QFilter("user", "in", userIDs) });
		
		Map<Long, Long> users = null;
		Map<Object, DynamicObject> userMap = BusinessDataServiceHelper.loadFromCache(O8〇oO8〇88, "fuid,phone", 
				new QFilter[] {new QFilter("id", "in", userIDs)});
		
		if (userMap != null) {
			users = new HashMap<>(userMap.size());
			for (DynamicObject object : userMap.values()) {
				Long uuid = Long.valueOf(object.getLong("fuid"));
				// A fuid of 0 is not put in the map, so such users are saved below with a null
				// uid.
				if ("0".equals(String.valueOf(uuid))) {
					continue;
				}
				users.put(object.getLong("id"), uuid);
			}
		}
		
		if (userGroupDifMap != null && userGroupDifMap.size() > 0) {
			// Users that already have a lic_usergroupdif row are removed from the caller's set, so
			// each user is stored only once.
			for (DynamicObject dynamicObject : userGroupDifMap.values()) {
				DynamicObject uObject = (DynamicObject) dynamicObject.getDynamicObject("user");
				if (uObject != null) {
					userIDs.remove(uObject.getPkValue());
				}
			}
		}

		if (!userIDs.isEmpty()) {
			MainEntityType entityType = EntityMetadataCache.getDataEntityType("lic_usergroupdif");
			DynamicObject[] difs = new DynamicObject[userIDs.size()];
			int i = 0;
			for (Long userID : userIDs) {
				DynamicObject dif = new DynamicObject(entityType);
				dif.set("user", userID);
				dif.set("uid", users.get(userID));
				difs[(i++)] = dif;
			}
			SaveServiceHelper.save(entityType, difs);

			〇Ooo.info("addUsers2LicGroupDif success : " + difs.length);
		}
	}

	@Override
	public List<Long> addUserListByGroupNum(String groupNumber, List<Long> userIds) {
		DynamicObject[] objects = BusinessDataServiceHelper.load("lic_group", "id",
				new QFilter[] { new QFilter("number", "=", groupNumber) });

		// Returns an empty list when no group has this number; when several match, the first one
		// is used.
		if (objects == null || objects.length == 0) {
			return new ArrayList<>();
		}

		Object groupId = objects[0].getPkValue();
		return addUserListByGroupId(groupId, userIds);
	}

	@Override
	public List<Long> addUserListByGroupId(Object groupId, List<Long> userIds) {
		// Uses 100000 as the default legal person ID.
		return addUserListByGroupId(groupId, userIds, Long.valueOf(100000L));
	}

	@Override
	public List<Long> addUserListByGroupId(Object groupId, List<Long> userIds, Long legalPersonID) {
		// Fills in 4 as the fourth argument of the overload.
		return addUserListByGroupId(groupId, userIds, legalPersonID, 4);
	}
}
