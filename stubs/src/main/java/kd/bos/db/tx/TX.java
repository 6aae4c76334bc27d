// Stand-in for the host platform: TX (required joins the open transaction, requiresNew opens its own).
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.db.DB;

public class TX {
    private static final ThreadLocal<Deque<TXHandle.State>> OPEN = ThreadLocal.withInitial(ArrayDeque::new);

    public static TXHandle required() {
        TXHandle.State top = OPEN.get().peek();
        return top != null ? new TXHandle(top, false) : begin();
    }

    public static TXHandle requiresNew(String name) {
        return begin();
    }

    /** The connection of the innermost open transaction of this thread, or null. */
    public static Connection getConnection() {
        TXHandle.State top = OPEN.get().peek();
        return top == null ? null : top.conn;
    }

    private static TXHandle begin() {
        Connection c = DB.open();
        try {
            c.setAutoCommit(false);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        TXHandle.State state = new TXHandle.State(c);
        OPEN.get().push(state);
        return new TXHandle(state, true);
    }

    static void end(TXHandle.State state) {
        OPEN.get().remove(state);
    }
}
