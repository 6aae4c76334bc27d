// Stand-in for the host platform: application metadata service over t_meta_bizapp.
package kd.bos.servicehelper.devportal;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.devportal.AppElement;
import kd.bos.metadata.devportal.AppMetadata;

public class AppMetaServiceHelper {
    /** The app's metadata (isv; no app is open to all users here); null if the app is unknown. */
    public static AppMetadata loadAppMetadataById(String appId) {
        return DB.query(DBRoute.base, "select fisv from t_meta_bizapp where fid = ?", new Object[] { appId },
                rs -> rs.next() ? new AppMetadata(rs.getString(1), new AppElement(null)) : null);
    }
}
