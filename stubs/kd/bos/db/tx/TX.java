/* Stand-in of the host platform: transactions; the in-memory store has none. */
package kd.bos.db.tx;

public class TX {

    public static TXHandle requiresNew(String name) {
        return new TXHandle();
    }
}
