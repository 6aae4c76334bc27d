/*
 * Carries one user's fields for the cloud member sync as a plain bean whose getter names,
 * underscores included, give the JSON keys. Numeric flags default to 0, and the list and map
 * fields stay null until set; fastjson leaves null fields out of its output by default.
 */
package kd.bos.license.api.bean;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * A user as sent to the product cloud (member sync). Serialised by fastjson, so the property names
 * (uid, phone, erp_account, is_delete, prod_group, ...) are the wire format.
 */
public class CloudUserInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * A primitive long, so an unset uid is sent as 0 rather than left out.
     */
    private long uid;
    private String phone;
    private String mid;
    private String birthday;
    private String email;
    private String erp_account;
    private String name;
    private String department;
    private String idno;
    private String prod_group;
    /**
     * gender, status, is_delete and is_remove_network are ints, so they go out as JSON numbers,
     * and as 0 when never set.
     */
    private int gender;
    private int status;
    private int is_delete;
    private int is_remove_network;
    /**
     * Each entry is a string-to-string map; nothing in this class limits its keys.
     */
    private List<Map<String, String>> instDetail;
    /**
     * Maps a string key to a ProductGroup, each holding a group string and a valid flag.
     */
    private Map<String, ProductGroup> mpGroups;

    public long getUid() {
        return uid;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getMid() {
        return mid;
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * The underscore makes the bean property, and with it the JSON key, erp_account rather than
     * erpAccount.
     */
    public String getErp_account() {
        return erp_account;
    }

    public void setErp_account(String erp_account) {
        this.erp_account = erp_account;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public String getIdno() {
        return idno;
    }

    public void setIdno(String idno) {
        this.idno = idno;
    }

    public String getProd_group() {
        return prod_group;
    }

    public void setProd_group(String prod_group) {
        this.prod_group = prod_group;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getIs_delete() {
        return is_delete;
    }

    public void setIs_delete(int is_delete) {
        this.is_delete = is_delete;
    }

    public int getIs_remove_network() {
        return is_remove_network;
    }

    public void setIs_remove_network(int is_remove_network) {
        this.is_remove_network = is_remove_network;
    }

    public List<Map<String, String>> getInstDetail() {
        return instDetail;
    }

    public void setInstDetail(List<Map<String, String>> instDetail) {
        this.instDetail = instDetail;
    }

    public Map<String, ProductGroup> getMpGroups() {
        return mpGroups;
    }

    /**
     * Stores the caller's map itself, so later changes to that map show up in this object.
     */
    public void setMpGroups(Map<String, ProductGroup> mpGroups) {
        this.mpGroups = mpGroups;
    }
}
