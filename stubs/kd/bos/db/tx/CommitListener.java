/* Stand-in for the host platform's CommitListener: called once the transaction it was added in has committed. */
package kd.bos.db.tx;

public interface CommitListener {

    void onCommitted();
}
