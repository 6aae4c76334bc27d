package kd.bos.license.service;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.license.api.ILicenseService;
import kd.bos.license.api.LicenseAssignLog;
import kd.bos.license.api.bean.CloudUserInfo;
import kd.bos.license.bean.LicenseSyncLog;
import kd.bos.license.engine.LicenseUserRelEngine;
import kd.bos.license.service.cache.LicenseCache;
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
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class LicenseServiceImpl implements ILicenseService{
	
	
    private static final String USER_ENTITY = "bos_user";
	
	private static Log LOG = LogFactory.getLog(LicenseServiceImpl.class);

    private static final String REG_USER_LOG_ENTITY = "lic_reguserlog";

	
    @Override
    public List<Long> addUserListByGroupId(Object groupId, List<Long> userIds, Long legalPersonID, int licenseFrom) {
    	
    	LOG.info("groupId:"+groupId + ",userIds:"+userIds.toString() + ",orgId:" + legalPersonID + ",licenseFrom:" + licenseFrom);
    	
    	Long userId = RequestContext.get().getCurrUserId();
    	
    	//日志
    	List<LicenseAssignLog> assignLogList = new ArrayList<>();
    	
    	
        // groupId may be any object whose string form is a long; anything else throws
        // NumberFormatException.
        Long transGroupId = Long.valueOf(groupId.toString());
        boolean isHighAvailabilityMode = LicenseUtil.isHighAvailabilityMode();
        DynamicObject groupDy = BusinessDataServiceHelper.loadSingleFromCache(transGroupId, "lic_group");

        if (groupDy != null && userIds != null) {

        	List<Long> existUserList = new ArrayList<>(16);
            QFilter filter = new QFilter("id","in", userIds);
            //高可用模式下
        	if(isHighAvailabilityMode) {
        		Set<Long> userIdSet = new HashSet<>(userIds.size());
        		
        		// In high availability mode, users whose unique field is empty or a single space
        		// are dropped before assignment. They are later logged as disabled because they
        		// are missing from userIdList.
        		String uiniqueField = (String)LicenseUtil.getUniqueCharacteristic().get("fieldNum");
        		
        		DynamicObject[] dyUserArr = BusinessDataServiceHelper.load(USER_ENTITY,
                        "number",filter.and(new QFilter(uiniqueField, "<>", " ").and(uiniqueField, "<>", "")).toArray());
        		
        		// If no requested user has a unique identifier, every id is logged with that
        		// reason and nothing is assigned.
        		if(dyUserArr == null || dyUserArr.length == 0) {
        			
        			for (Long userIdM : userIds) {
        				//如何用户的手机、邮箱、用户名都为空则，不需要分配
        	        	assignLogList.add(new LicenseAssignLog(TimeServiceHelper.now(), userId, userIdM, "唯一标识（手机、邮箱、用户名）为空", licenseFrom, 0, transGroupId,false));
        			}

        			addAssignLogs(assignLogList);
            		
                	LOG.info("LicenseServiceImpl.addUserListByGroupId -- user not found! ");
                	return new ArrayList<>(0);
        		}
        		for (DynamicObject dyo : dyUserArr) {
        			userIdSet.add((Long)dyo.getPkValue());
				}
        		filter = new QFilter("id","in", userIdSet);
        	}
        	
            DynamicObject[] userArr = BusinessDataServiceHelper.load("bos_user",
                    "number",filter.and("enable", "=", "1").and("isforbidden", "=", "0").toArray());
            // Users that do not exist, are disabled or are forbidden all end up here. When none
            // remain, each requested id is logged as disabled.
            if (userArr == null || userArr.length == 0) {
            	
            	for (Long userIdM : userIds) {
        			//如果用户不存在
                	assignLogList.add(new LicenseAssignLog(TimeServiceHelper.now(), userId, userIdM, ResManager.loadKDString("该用户已禁用", "LicenseServiceImpl_134",
                			"bos-mservice-license", new Object[0]), licenseFrom, 0, transGroupId,false));
        		}

            	addAssignLogs(assignLogList);
                LOG.info("LicenseServiceImpl.addUserListByGroupId -- user not found! ");
                return new ArrayList<>(0);
            }

            //收集可用用户的id
            List<Long> userIdList = new ArrayList<>(userIds.size());
            for (DynamicObject user: userArr) {
                userIdList.add((Long) user.getPkValue());
            }

            // Only groups of type "1" accept assignments. Other types return an empty list without
            // writing any logs.
            if(!"1".equals(groupDy.getString("type"))){
                // 只有类型为1的分组支持分配
                return new ArrayList<>(0);
            } else {
                // The lock name combines account and group, so concurrent assignments to the same
                // group are serialized. The existence check, the remaining count and the save
                // below all run while it is held.
                String dlockName = "API_ADD_USER_LIC_GROUP" + RequestContext.get().getAccountId() + groupId;
                try(DLock lock = DLock.create(dlockName)) {
                    lock.lock();
                    ArrayList<Long> list = new ArrayList<>(userIdList);
                    // 判断该用户是否已经在组里了，如果在组里则把相关的用户从list中移出
                    Map<Object, DynamicObject> tempMap = BusinessDataServiceHelper.loadFromCache("lic_userlicensegroup", "user", new QFilter[]{new QFilter("user", "in", list), new QFilter("group", "=", groupId)});
                    if(tempMap != null && tempMap.size() > 0) {
                    	for(DynamicObject dy : tempMap.values()) {
                    		
                    		DynamicObject userUUD = dy.getDynamicObject("user");
                    		
                    		if(userUUD == null) {
                    			continue;
                    		}
                    		
                    		Object pk = userUUD.getPkValue();
                    		
                            if (pk instanceof Long) {
                                // pk is passed as an Object, so this removes the matching user id,
                                // not the element at that index; a primitive long here would shift
                                // to removal by position.
                                list.remove(pk);
                            
                                long id = Long.parseLong(pk.toString());
                                existUserList.add(id);
                                
                                assignLogList.add(new LicenseAssignLog(TimeServiceHelper.now(), userId, id, ResManager.loadKDString("该用户已经存在", "LicenseServiceImpl_130",
                            														"bos-mservice-license", new Object[0]), licenseFrom, 0, transGroupId,false));
                            }
                    	}
                    }
                    
                    // parseBoolean yields true only for "true" in any case; null or any other text
                    // means not a public tenant.
                    boolean isPubTenantFlag = Boolean.parseBoolean(getPubTenantType());
                    int num = getRemainingAllocatable(transGroupId, isPubTenantFlag,legalPersonID);
                    //已经存在的用户，返回（该部分需要和新增成功的做一个合并）
                    Set<Long> tempResultSet = new HashSet<>(existUserList);
                    // With nothing left to allocate, every requested id is logged as failed,
                    // including ones already logged as existing. Only the users already in the
                    // group are returned.
                    if(num<=0){

                        for (Long l : userIds) {
                            assignLogList.add(new LicenseAssignLog(TimeServiceHelper.now(), userId, l, ResManager.loadKDString("当前许可分组无可分配数量", "LicenseServiceImpl_132",
                                    "bos-mservice-license", new Object[0]), licenseFrom, 0, transGroupId,false));
                        }
                        addAssignLogs(assignLogList);
                        return new ArrayList<>(tempResultSet);
                    }
                    // Only the first num users in list are assigned. For example, 5 new users with
                    // 3 remaining assigns the first 3, and the loop after the save logs the last 2
                    // as over the group maximum.
                    if( list.size()<num ) {
                        num = list.size();
                    }

                	/*==================更新限額控制================================*/
                	boolean amountControl = LicenseCache.isCtrlAmount();

                    MainEntityType type = EntityMetadataCache.getDataEntityType("lic_userlicensegroup");
                    List<DynamicObject> dyList = new ArrayList<>(num);
                    Set<String> contrastSet = new HashSet<>(num);
                    for(int i=0;i<num;i++) {
                    	DynamicObject dynamicObject = new DynamicObject(type);
                        Long uid = list.get(i);
                        dynamicObject.set("group", groupId);
                        dynamicObject.set("user", uid);
                        dynamicObject.set("org", legalPersonID);
                        dynamicObject.set("syncstatus", "2");
                        dynamicObject.set("licensesource", licenseFrom);
                        dynamicObject.set("assigntime", TimeServiceHelper.now());

                    	
                    	/*==================更新限額控制================================*/
                    	if(amountControl || isPubTenantFlag || isHighAvailabilityMode) {
                    		// Status "1" rows are excluded when counting pending rows against
                    		// remaincount and when selecting users to sync. Otherwise the row
                    		// stays at "2", counts as consumed and is picked up by the next cloud
                    		// sync.
                    		dynamicObject.set("syncstatus", "1");
                    		//判断用户是否存在于缓存中
                    		
                    		//判断缓存中是否存在已分配
                    		Set<String> set = LicenseCache.getUserLicenseGroups(Long.parseLong(uid + ""));
                    		
                    		if(set == null) {
                    			set = new HashSet<>();
                    		}
                    		
                    		set.add(groupId.toString());
                    		
                    		String userGroup = SerializationUtils.toJsonString(set);
                    		
                    		LicenseCacheMrg.putCache(LicenseCacheMrg.getType4UserLicenseGroups(), uid + "", userGroup);
                    	}

                    	// The user is added to the result before the duplicate check. A repeated
                    	// id in list still yields only one row and one success log, because
                    	// contrastSet rejects the second key.
                    	tempResultSet.add(uid);
                    	//防止同一用户被多次分配
                    	if(contrastSet.add(uid + "_SPLIT_" + groupId)) {
                            dyList.add(dynamicObject);
                            tempResultSet.add(uid);
                            assignLogList.add(new LicenseAssignLog(TimeServiceHelper.now(), userId, uid, "", licenseFrom, 0, transGroupId,true));
                        }
                    	
                    	
                    }
                    SaveServiceHelper.save(type, dyList.toArray());
                    
                    // 高可用模式下的分配逻辑，即时分配
                    if(isHighAvailabilityMode) {
                    	//获取用户信息
                    	//用户唯一字段配置
                    	String uiniqueField = (String)LicenseUtil.getUniqueCharacteristic().get("fieldNum");
                    	
                    	// The query covers tempResultSet, so users already in the group are
                    	// re-indexed along with the new ones.
                    	DynamicObjectCollection userInfo = QueryServiceHelper.query(USER_ENTITY, "id, phone, email, username",new QFilter("id", "in", tempResultSet).toArray());
                    	
                    	//分组许可id
                    	Long licGroupId = transGroupId;
                    	
                    	//获取用户索引map
                    	Map<String, Integer> userIndexMap = new HashMap<>(16); 
                    	Map<String, DynamicObject> userInfoMap = new HashMap<>(16);
                    	
                    	if(userInfo != null && userInfo.isEmpty() == false) {
                        	
                        	for (DynamicObject dyo : userInfo) {
                            	// Keyed by the unique field value, so two users sharing the same
                            	// value collapse to one entry and the later one wins.
                            	userInfoMap.put(dyo.getString(uiniqueField), dyo);
    						}
                        	
                        	userIndexMap = LicenseUserRelEngine.getUserBitMapIndex(new ArrayList<>(userInfoMap.keySet()));
                        	
                        	List<DynamicObject> userBitMapInfo = new ArrayList<>(userInfo.size());
                        	
                        	Map<Long, Integer> userBitMapIndex = new HashMap<>();
                        	
                        	//获取用户位图
                        	Map<Long, DynamicObject> tempObjMap = new HashMap<>(16);
                        	
                        	DynamicObject[] temp;
                        	
                        	// Existing index rows are keyed by user id, so each user either
                        	// updates its row or gets a new one.
                        	temp = BusinessDataServiceHelper.load("lic_userbitmapindex", "id, phone, email, username, bitmapindex", new QFilter("id", "in", tempResultSet).toArray());
                        	if(temp != null && temp.length > 0) {
                        		for (DynamicObject dynamicObject : temp) {
                        			tempObjMap.put(dynamicObject.getLong("id"), dynamicObject);
								}
                        	}
                        	
                        	DynamicObject dynamicObject ;
                        	
                        	for (DynamicObject dyo : userInfo) {

                        		Long tempId = dyo.getLong("id");
                        		
                        		dynamicObject = tempObjMap.get(tempId);
                        		
                        		if(dynamicObject == null) {
                        			dynamicObject = BusinessDataServiceHelper.newDynamicObject("lic_userbitmapindex");
                        		}
                        		
                        		//获取用户key的index
                        		Integer tempIndex = userIndexMap.get(dyo.getString(uiniqueField));
                        		
                        		Object n = dynamicObject.get("bitmapindex");
                        		
                        		//如果为空，或者需要更新
                        		if(n == null || (int)n != tempIndex) {
                        			
                        			dynamicObject.set("phone", dyo.getString("phone"));
                            		
                            		dynamicObject.set("email", dyo.getString("email"));
                            		
                            		dynamicObject.set("username", dyo.getString("username"));
                            		
                            		dynamicObject.set("bitmapindex", tempIndex);
                            		
                            		dynamicObject.set("id", dyo.getLong("id"));
                            		
                            		userBitMapInfo.add(dynamicObject);
                            		
                        		}
                        		
                        		userBitMapIndex.put(dyo.getLong("id"), tempIndex);

							}

                        	//保存下数据
                        	SaveServiceHelper.save(userBitMapInfo.toArray(new DynamicObject[0]));
                        	
                        	//构造分配模型
                        	Map<Long, List<Integer>> groupIndexExcelByUserId = new HashMap<>(2);
                        	
                        	for (Long key : tempResultSet) {
                        		// All indices go under the single group id, so this map holds
                        		// exactly one entry listing every user in the result, existing
                        		// users included.
                        		groupIndexExcelByUserId.computeIfAbsent(licGroupId, key1 -> new ArrayList<>()).add(userBitMapIndex.get(key));
							}
                        	
                        	LicenseUserRelEngine.addLicUserGroup(groupIndexExcelByUserId);
                        	
                        }
                    }
                    
                    //写日志
                    
                    //小于当前组的则为正常新增，大于的则为超过当前分配数量
                    for(int i=num;i<list.size();i++) {

                    	Long uid = list.get(i);
                    	assignLogList.add(new LicenseAssignLog(TimeServiceHelper.now(), userId, uid, ResManager.loadKDString("已经超过当前分组的最大许可数量", "LicenseServiceImpl_131",
                    														"bos-mservice-license", new Object[0]), licenseFrom, 0, transGroupId,false));
                    }

                	//记录已禁用或不存在的用户
                	for(Long uid : userIds) {
                		
						if(userIdList.contains(uid)) {
							continue;
						}
						
						assignLogList.add(new LicenseAssignLog(TimeServiceHelper.now(), userId, uid, ResManager.loadKDString("该用户已禁用", "LicenseServiceImpl_134",
								"bos-mservice-license", new Object[0]), licenseFrom, 0, transGroupId,false));
                	}
                    if (!CollectionUtils.isEmpty(assignLogList)) {
                        addAssignLogs(assignLogList);
                    }
                    // A public tenant updates the license detail counts immediately. Every other
                    // mode queues the user ids into the difference table, which getCloudUserInfo
                    // reads to build the next sync.
                    if(isPubTenantFlag && !dyList.isEmpty()) {
                        //更新分组的已分配数量
                        updateGroupAssignedCount(groupId, dyList.size());
                    }else {
                        //将本次的userid放入设定日志队列表
                        addUsers2LicGroupDif(new HashSet<>(tempResultSet));

                    }
                    //返回成功分配的用户id
                    return new ArrayList<>(tempResultSet);
                }
            }
        } else {
            LOG.info("LicenseServiceImpl.addUserListByGroupId -- License group or user not found! GroupId is " + groupId.toString());
            return new ArrayList<>(0);
        }
    }
    
    /**
     * Moves addCount from remaining to assigned on the detail row of this group. For example,
     * assigned 10 and remain 5 with addCount 3 become 13 and 2. The license is saved once, on the
     * first matching row.
     */
    private void updateGroupAssignedCount(Object groupId, int addCount) {
        DynamicObject licenseDy = BusinessDataServiceHelper.loadSingle("lic_license", "lic_licensedetail.group,lic_licensedetail.remaincount, "
                + "lic_licensedetail.assignedcount, lic_licensedetail.totalcount", new QFilter("lic_licensedetail.group",
                "=", groupId).toArray());
        if (null == licenseDy) {
            return;
        }

        DynamicObjectCollection collections = licenseDy.getDynamicObjectCollection("lic_licensedetail");
        boolean flag = false;
        for (DynamicObject dy : collections) {
            String group = groupId.toString();
            String infoGroup = dy.getDynamicObject("group").getPkValue().toString();
            if (group.equals(infoGroup)) {
                int assignedCount = dy.getInt("assignedcount");
                int remaincout = dy.getInt("remaincount");
                assignedCount += addCount;
                remaincout -= addCount;
                dy.set("assignedcount", assignedCount);
                dy.set("remaincount", remaincout);
                flag = true;
            }

            // Rows before the match cause no save; the loop stops right after the first save.
            if (flag) {
                // 有数据变更，重新保存
                SaveServiceHelper.save(new DynamicObject[] {licenseDy});
                break;
            }

        }
    }

    /**
     * Returns how many more users the group can take; the result can be negative, and the caller
     * treats anything at or below 0 as none. High availability mode uses total minus allocated
     * from the index engine. Other modes start from the license detail remaincount and subtract
     * rows not yet synced (syncstatus other than "1").
     */
    private int getRemainingAllocatable(Long groupId, boolean isPubTenant, Long orgId) {
    	//如果为高可用模式，则根基分组id，从索引表统计当前已分配数量
    	
    	if(LicenseUtil.isHighAvailabilityMode()) {
    		
    		Map<Long, Integer> map = LicenseUserRelEngine.getLicAllocateNumberByGroupIds(Collections.singletonList(groupId));
    		
    		// No allocation data for the group is treated as nothing allocatable.
    		if(CollectionUtils.isEmpty(map)) {
    			return 0;
    		}
    		
    		//直接用总数-已分配
    		return LicenseServiceHelper.getTotalNumber(groupId) - map.get(groupId);
    		
    	}

        boolean legalOrgAssignFlag = LicenseServiceUtil.isEnableLegalPersonAssign();
        DynamicObject reminDy = BusinessDataServiceHelper.loadSingle("lic_license", "lic_licensedetail.group,lic_licensedetail.remaincount", new QFilter("lic_licensedetail.group", "=", groupId).toArray());
        if( null == reminDy ) {
        	return 0;
        }
        DynamicObjectCollection reminCol = reminDy.getDynamicObjectCollection("lic_licensedetail");
        int remain = 0;

        if(legalOrgAssignFlag) {
            //找到授权表里的组，并判断其剩余分配量，来计算出实际可分配量是多少
            for(DynamicObject reminDto: reminCol) {
                String group = groupId.toString();
                String infoGroup = reminDto.getDynamicObject("group").getPkValue().toString();
                if(group.equals(infoGroup)) {
                    remain = reminDto.getInt("remaincount");
                    Long orgPkId = orgId;
                    DynamicObject assignDy = QueryServiceHelper.queryOne("lic_legalassign",  "assignednum, usednum",new QFilter("group", "=", groupId).and("org", "=", orgPkId).toArray());
                    // An organization without a legal-assign record for this group can take no
                    // users.
                    if(assignDy == null){
                        return 0;
                    }
                    int assignNum = assignDy.getInt("assignednum");
                    int usenum = assignDy.getInt("usednum");
                    // With legal-person assignment, the organization quota also caps the result.
                    // For example, remaincount 20 with assignednum 15 and usednum 5 gives min(20,
                    // 10) = 10; 3 pending rows for this group and org then leave 7.
                    remain = Integer.min(remain, assignNum-usenum);
                    // 查询已分配数
                    QFilter filter = new QFilter("group", "=", groupId);
                    filter.and("syncstatus", "<>", "1");
                    filter.and("org", "=", orgPkId);
                    DynamicObjectCollection userLicenseGroupUserIds = QueryServiceHelper.query("lic_userlicensegroup", "id", filter.toArray());
                    if (userLicenseGroupUserIds != null && !userLicenseGroupUserIds.isEmpty() ) {
                        return remain - userLicenseGroupUserIds.size();
                    }
                }
            }
        }else {
            for(DynamicObject reminDto: reminCol) {
                String group = groupId.toString();
                String infoGroup = reminDto.getDynamicObject("group").getPkValue().toString();
                if(group.equals(infoGroup)) {
                    remain = reminDto.getInt("remaincount");
                    if(isPubTenant) {
                        // Public tenants already have their counts adjusted at save time, so
                        // pending rows are not subtracted again.
                        return remain;
                    }
                    // 查询已分配数
                    QFilter filter = new QFilter("group", "=", groupId);
                    filter.and("syncstatus", "<>", "1");
                    DynamicObjectCollection userLicenseGroupUserIds = QueryServiceHelper.query(
                            "lic_userlicensegroup", "id", filter.toArray());
                    if (userLicenseGroupUserIds != null && !userLicenseGroupUserIds.isEmpty() ) {
                        return remain - userLicenseGroupUserIds.size();
                    }
                }
            }
        }

        return remain;
    }

    /**
     * Builds the user list to push to the cloud. It includes users with unsynced assignments,
     * disabled or forbidden users that still have assignments, and users queued in the difference
     * table.
     */
    public List<CloudUserInfo> getCloudUserInfo() {
        LicenseSyncLog logTransfer = new LicenseSyncLog();
        Set<String> instList = new HashSet<>(4);
        DynamicObject[] dyArr = BusinessDataServiceHelper.load("lic_license", "prodinstcode", null);
        // A null result means no license instances exist and nothing is synced; an empty array
        // still continues with no instance codes.
        if(dyArr == null) {
            return Collections.emptyList();
        }
        
        for (DynamicObject dy : dyArr) {
            instList.add(dy.getString("prodinstcode"));
        }

        Set<Long> userIdSet = new HashSet<>(1024);

        Set<Long> realDeleteUSer = new HashSet<>(16);
        //在分配关系表里取出需要同步的用户列表
        DynamicObject[] syncArr = BusinessDataServiceHelper.load("lic_userlicensegroup", "user", new QFilter[] {
                new QFilter("syncstatus", "<>", "1") }
        );

        if (syncArr != null && syncArr.length > 0) {
            for (DynamicObject dy : syncArr) {
                
                DynamicObject user = dy.getDynamicObject("user");
                
                if(user != null) {
                	
                	Object pk = user.getPkValue();
        			//不在则新增    		
        			if (isUserIdValid(pk.toString())) {
        				userIdSet.add(Long.parseLong(pk.toString()));
        			}
                }
            }
        }

        //在分配关系表里取出已禁用的用户列表
        syncArr = BusinessDataServiceHelper.load("lic_userlicensegroup", "user", new QFilter[] {
                new QFilter("user.enable", "=", "0").or(new QFilter("user.isforbidden", "=", "1"))});

        if (syncArr != null && syncArr.length > 0) {
            for (DynamicObject dy : syncArr) {

                DynamicObject user = dy.getDynamicObject("user");
                if(user != null) {
                        Object pk = user.getPkValue();
                        //不在则新增
                        if (isUserIdValid(pk.toString())) {
                            userIdSet.add(Long.parseLong(pk.toString()));
                        }
                }
            }
        }

        //取出分组有变动的用户，用户已不存在时按uid删除
        DynamicObject[] difArr = BusinessDataServiceHelper.load("lic_usergroupdif", "user,uid", null);
        if (difArr != null && difArr.length > 0) {
            for (DynamicObject dy : difArr) {
                DynamicObject user = dy.getDynamicObject("user");
                // A difference row whose user no longer resolves is turned into a delete by its
                // stored uid; a uid of 0 is skipped.
                if (user == null) {
                    long uid = dy.getLong("uid");
                    if (uid != 0L) {
                        realDeleteUSer.add(uid);
                    }
                } else {
                    userIdSet.add(Long.parseLong(user.getPkValue().toString()));
                }
            }
        }

        List<CloudUserInfo> cloudUserInfoList = new ArrayList<>(1024);
        //遍历需删除的用户
        for (Long l : realDeleteUSer) {
            CloudUserInfo dto = new CloudUserInfo();
            dto.setIs_delete(1);
            dto.setStatus(0);
            dto.setUid(l);
            List<Map<String,String>> instAndGroup = new ArrayList<>(2);
            for(String inst : instList) {
                Map<String,String> instAndGroupMap =new HashMap<>(2);
                instAndGroupMap.put("prod_inst_code",inst);
                instAndGroupMap.put("prod_group","");
                instAndGroup.add(instAndGroupMap);
            }
            dto.setInstDetail(instAndGroup);
            cloudUserInfoList.add(dto);
        }

        DynamicObject[] userGroupArr = BusinessDataServiceHelper.load("lic_userlicensegroup",
                "group.number, syncstatus, user.id, user.number, user.phone,user.usertype, user.birthday, user.email, user.name, user.enable, user.fuid, user.gender, user.username",
                new QFilter[] {
                        new QFilter("user", "in", userIdSet)
                });
        Map<Object, Map<String, Object>> userMapByUserId = new HashMap<>();
        for (DynamicObject userGroup : userGroupArr) {
            DynamicObject user = userGroup.getDynamicObject("user");
            if( user != null ) {
                DynamicObject group = userGroup.getDynamicObject("group");
                if( group != null ) {
                    Map<String, Object> objtemp = new HashMap<>();
                    String userGroupTemp = null;
                    // A user with several group rows gets one entry, with group numbers joined by
                    // ";", for example "G1;G2".
                    if(userMapByUserId.containsKey(user.getPkValue())) {
                        //存在则不重新赋值属性
                        objtemp = userMapByUserId.get(user.getPkValue());
                        userGroupTemp = objtemp.get("group").toString();
                        userGroupTemp += ";";
                    }
                    if(userGroupTemp == null ) {
                        userGroupTemp = group.getString("number");

                        //分配了组 则删除userlist中存在的用户
                        userIdSet.remove(user.getPkValue());

                    }else {
                        userGroupTemp += group.getString("number");
                    }
                    objtemp.put("group", userGroupTemp);
                    fillUserGroupInfo(userMapByUserId, user, objtemp,logTransfer);

                    // Users found with at least one group row leave userIdSet. Whatever remains
                    // has no assignment rows and is built separately below.
                    userIdSet.remove(Long.parseLong(user.getPkValue().toString()));
                }
            }
        }

        //装载已分配分组的用户
        appendCloudUsers(cloudUserInfoList, userMapByUserId, instList);
        
        if( userIdSet.size() > 0){
        	
            // These are users that need syncing but no longer belong to any group.
            cloudUserInfoList.addAll(appendCloudUsers(buildUserLicenseMap(userIdSet, new HashMap<>(userIdSet.size()), logTransfer), null, instList));
            
        }
        
        return cloudUserInfoList;
    }

}
