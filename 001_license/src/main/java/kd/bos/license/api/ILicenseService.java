/*
 * Declares the license service contract: license checks by user, group, app, form, menu and card;
 * log intake; adding users to and removing them from license groups; cloud activation, user upload
 * and its progress; counts, bought products and expiry; and signing and encryption. SynUserToCloud
 * calls getCloudUserInfo(String) on it once per product instance code.
 */
package kd.bos.license.api;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.form.FormShowParameter;
import kd.bos.license.api.bean.CloudUserInfo;
import kd.bos.license.bean.LicenseSyncLog;

/**
 * The license service that the platform calls. Implemented by LicenseServiceImpl and found with
 * ServiceFactory.getService(ILicenseService.class).
 */
public interface ILicenseService {

    // Checks and versions
    Boolean isUserActived(Long userID);

    LicenseCheckResult checkUserInGroup(Long userID, Long groupID);

    String getProductVersion();

    Long getGroupByHomeCard(String cardID);

    Long getGroupByAppCard(String cardID);

    Long getGroupByMenu(String menuID);

    LicenseCheckResult checkByAppAndBizObj(String bizAppID, String bizObjID, Long userID);

    LicenseCheckResult checkPerformGroup(String groupNumber);

    LicenseCheckResult checkUserInBOSRunTimeGroup(Long userID);

    boolean isCosmic();

    LicenseCheckResult checkGroup(String groupNumber);

    LicenseCheckResult checkMutiOrgQuery(String bizAppID, String bizObjID, Long userID);

    LicenseCheckResult checkLicenseRight(Long userId, String bizAppId, String entityTypeId);

    /**
     * Returns nothing, so its answer can only reach the caller through the ret map it is given or
     * by an exception.
     */
    void checkLicenseRight(FormShowParameter formShowParameter, Map<String, Object> ret);

    Set<String> getLicenseModules();

    LicenseCheckResult checkLicenseModules(String bizAppId);

    // Logs
    void addLog(RegisterUserLog regUserLog);

    void addLicSyncLog(LicenseSyncLog log);

    void addAssignLog(LicenseAssignLog assignLog);

    void addAssignLogs(List<LicenseAssignLog> assignLogs);

    // Assignment
    boolean checkEntityMaxData(String entityId);

    void deleteUserLic(Set<Long> userIDs);

    void addUsers2LicGroupDif(Set<Long> userIDs);

    List<Long> addUserListByGroupNum(String groupNumber, List<Long> userIds);

    /**
     * Each later overload of addUserListByGroupId takes the previous one's arguments plus one
     * more: first legalPersonID, then licenseFrom.
     */
    List<Long> addUserListByGroupId(Object groupId, List<Long> userIds);

    List<Long> addUserListByGroupId(Object groupId, List<Long> userIds, Long legalPersonID);

    List<Long> addUserListByGroupId(Object groupId, List<Long> userIds, Long legalPersonID, int licenseFrom);

    boolean removeUserLicGroupById(Long userId, Set<Long> groupId);

    boolean removeUserLicGroupByNum(Long userId, Set<String> groupNum);

    boolean clearUserLicGroup(Long userId);

    /**
     * deleteSyncGroup is a Boolean object, so a caller can pass null as well as true or false.
     */
    void deleteUserLicGroup(Set<Long> userID, Boolean deleteSyncGroup);

    Map<String, Object> addUsersLicGroupByBizAppAndBizObj(List<Long> userIds, Map<String, List<String>> bizAppAndObjInfo);

    Map<String, Object> addUserLicGroupByBizAppAndBizObj(Long userId, Map<String, List<String>> bizAppAndObjInfo);

    void addUserAllUserLicGroup(List<Long> userIds);

    boolean updateLicGroupAssignCount(Map<Long, Integer> groupIdAndCount);

    // Cloud and synchronisation
    Map<String, Object> getActiveCode(String phone);

    boolean verifyCloudCode(String phone, String vcode);

    Map<String, Object> validateLicDate();

    List<CloudUserInfo> getCloudUserInfo();

    /**
     * SynUserToCloud calls this once per product instance code and treats a null return as an
     * empty list.
     */
    List<CloudUserInfo> getCloudUserInfo(String prodInstCode);

    Map<String, Object> syncUserGroup();

    Map<String, Object> syncUserGroup(boolean isTest);

    Map<String, Object> syncUserGroup(Set<Long> userIds);

    /** The progress as JSON of SyncLicenseProgressInfo (null when none was stored). */
    String getUploadRegUserProgress();

    /**
     * The seven arguments line up, in order, with the first seven of SyncLicenseProgressInfo's
     * constructor; its two message fields have no parameter here and pair instead with
     * setUploadRegUserMsg's downloadMsg and updateMsg.
     */
    void updateUploadRegUserProgress(boolean inSync, int hasSyncNum, int syncTotal, boolean isUpdateSuccess,
            boolean isDownloadSuccess, boolean inUpdate, boolean inDownload);

    void setUploadRegUserMsg(String downloadMsg, String updateMsg);

    void reLoadLicenseCache();

    // Counts, products and queries
    int getTotalNumber(Object groupId);

    int getTotalNumberNoUpdateCache(Object groupId);

    int getRemainNumber(Object groupId);

    String checkAppInLicenseCtrl(String appId);

    Map<Long, String> getHasBoughtLicGroup();

    Set<String> getHasBoughtBizApp();

    Set<String> getAvailableApps();

    String getLicenseType();

    Map<String, String> getProductInfo();

    List<Map<String, String>> getProductInfos();

    boolean isTemporaryLicense();

    int getModeType();

    String getPubTenantType();

    Date getExpireDateByGroup(Long groupId);

    List<Map<String, Object>> getLicenseExpireNotice();

    Map<String, Date> getGroupTimeRange(Long groupId);

    // Crypto
    String sign(String data, String privateKey);

    /**
     * Mirrors sign: it takes the signed data and a public key where sign takes a private key, plus
     * the signature to test.
     */
    boolean verify(String data, String publicKey, String sign);

    String encrypt(String plaintext);

    /**
     * Counterpart of encrypt, taking cipher text where encrypt takes plain text.
     */
    String decrypt(String ciphertext);
}
