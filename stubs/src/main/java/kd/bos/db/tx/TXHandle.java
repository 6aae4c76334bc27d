// Stand-in for the host platform: TXHandle, a real transaction on a thread-bound connection.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

public class TXHandle implements AutoCloseable {
    static final class State {
        final Connection conn;
        boolean rollback;

        State(Connection conn) {
            this.conn = conn;
        }
    }

    final State state;
    private final boolean owner;
    private boolean closed;

    TXHandle(State state, boolean owner) {
        this.state = state;
        this.owner = owner;
    }

    /** The whole transaction (also when joined) is rolled back when its owner closes. */
    public void markRollback() {
        state.rollback = true;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        if (!owner) {
            return;
        }
        TX.end(state);
        try {
            if (state.rollback) {
                state.conn.rollback();
            } else {
                state.conn.commit();
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            try {
                state.conn.close();
            } catch (SQLException ignored) {
                // closing only
            }
        }
    }
}
