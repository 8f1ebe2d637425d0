/* Stand-in for the host platform's TXHandle: one (possibly joined) transaction scope. The outermost scope of a
   transaction commits its H2 connection on close and then runs the commit listeners, or, if marked, rolls it back
   and undoes the transaction's writes to the entity store, latest first. */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TXHandle implements AutoCloseable {

    /** State shared by the scopes of one transaction. */
    static final class Tx {
        Connection connection;
        boolean rollback;
        final List<CommitListener> listeners = new ArrayList<>();
        final List<Runnable> undos = new ArrayList<>();
    }

    final Tx tx;
    private final boolean owner;
    private boolean closed;

    TXHandle(Tx tx, boolean owner) {
        this.tx = tx;
        this.owner = owner;
    }

    public void markRollback() {
        tx.rollback = true;
    }

    /** Nothing to do before close: the outermost scope commits when it closes. */
    public void commit() {
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        TX.pop(this);
        if (!owner) {
            return;
        }
        try {
            if (tx.connection != null) {
                if (tx.rollback) {
                    tx.connection.rollback();
                } else {
                    tx.connection.commit();
                }
                tx.connection.close();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        if (!tx.rollback) {
            for (CommitListener listener : tx.listeners) {
                listener.onCommitted();
            }
        } else {
            Collections.reverse(tx.undos);
            tx.undos.forEach(Runnable::run);
        }
    }
}
