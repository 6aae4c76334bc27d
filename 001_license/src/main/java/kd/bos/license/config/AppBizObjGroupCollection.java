package kd.bos.license.config;

import java.util.ArrayList;

/** The rows of one version of the control table. */
public class AppBizObjGroupCollection extends ArrayList<AppBizObjGroupInfo> {
    private static final long serialVersionUID = 1L;
}
