/* Stand-in for the host platform's TX: transaction scopes per thread. required() joins the current transaction
   (or starts one), requiresNew() always starts one; DB runs its SQL on the current transaction's connection, and a
   rollback undoes what the transaction wrote to the entity store (onRollback). */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.Supplier;

public class TX {

    private static final ThreadLocal<Deque<TXHandle>> SCOPES = ThreadLocal.withInitial(ArrayDeque::new);

    public static TXHandle required() {
        Deque<TXHandle> scopes = SCOPES.get();
        TXHandle handle = scopes.isEmpty() ? new TXHandle(new TXHandle.Tx(), true)
                : new TXHandle(scopes.peek().tx, false);
        scopes.push(handle);
        return handle;
    }

    public static TXHandle requiresNew() {
        TXHandle handle = new TXHandle(new TXHandle.Tx(), true);
        SCOPES.get().push(handle);
        return handle;
    }

    /** Runs the listener after the current transaction commits, or now when there is none. */
    public static void addCommitListener(CommitListener listener) {
        Deque<TXHandle> scopes = SCOPES.get();
        if (scopes.isEmpty()) {
            listener.onCommitted();
        } else {
            scopes.peek().tx.listeners.add(listener);
        }
    }

    /** Whether this thread is inside a transaction scope. */
    public static boolean inTransaction() {
        return !SCOPES.get().isEmpty();
    }

    /** Runs the undo if the current transaction rolls back (called inside one). */
    public static void onRollback(Runnable undo) {
        SCOPES.get().peek().tx.undos.add(undo);
    }

    /** The current transaction's connection (opened on first use with the opener), or null outside one. */
    public static Connection currentConnection(Supplier<Connection> opener) {
        Deque<TXHandle> scopes = SCOPES.get();
        if (scopes.isEmpty()) {
            return null;
        }
        TXHandle.Tx tx = scopes.peek().tx;
        if (tx.connection == null) {
            tx.connection = opener.get();
            try {
                tx.connection.setAutoCommit(false);
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
        return tx.connection;
    }

    static void pop(TXHandle handle) {
        SCOPES.get().remove(handle);
    }
}
