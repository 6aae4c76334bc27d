// Stand-in for the host platform: MCDBUtil (a plain JDBC connection to the embedded database).
package kd.bos.dc.utils;

import java.sql.Connection;
import java.util.Properties;

import kd.bos.db.DB;
import kd.bos.dc.api.model.Account;

public class MCDBUtil {
    public static Connection getConnection(Account account, Properties properties) {
        return DB.open();
    }
}
