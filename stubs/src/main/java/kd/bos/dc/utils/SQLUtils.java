// Stand-in for the host platform: SQLUtils.
package kd.bos.dc.utils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

public class SQLUtils {
    public static void cleanup(ResultSet rs, Statement st, Connection conn) {
        for (AutoCloseable c : new AutoCloseable[] {rs, st, conn}) {
            if (c != null) {
                try {
                    c.close();
                } catch (Exception ignored) {
                    // closing only
                }
            }
        }
    }
}
