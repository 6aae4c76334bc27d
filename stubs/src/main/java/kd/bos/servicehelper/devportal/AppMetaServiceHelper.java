// Stand-in for the host platform: application metadata service over t_meta_bizapp.
package kd.bos.servicehelper.devportal;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.devportal.AppElement;
import kd.bos.metadata.devportal.AppMetadata;

public class AppMetaServiceHelper {
    /** The app's metadata (isv, and whether the app is open to all users); null if the app is unknown. */
    public static AppMetadata loadAppMetadataById(String appId) {
        return DB.query(DBRoute.base, "select fisv, falluserapp from t_meta_bizapp where fid = ?", new Object[] { appId },
                rs -> rs.next() ? new AppMetadata(rs.getString(1), new AppElement(rs.getString(2))) : null);
    }
}
