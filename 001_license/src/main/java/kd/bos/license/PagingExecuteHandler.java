package kd.bos.license;

import java.util.List;

import kd.bos.license.api.bean.CloudUserInfo;

/**
 * Runs one job over a list of cloud users, page by page, and returns a result that the caller
 * writes out as JSON.
 */
public interface PagingExecuteHandler {

    Object exec(List<CloudUserInfo> users);
}
