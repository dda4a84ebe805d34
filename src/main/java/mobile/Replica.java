/*
 * Java proxy for a ReplicaEngine named by refnum, where every operation is a call on that engine.
 * Both constructors register the proxy with Seq.trackGoRef, and incRefnum adds a reference
 * before handing the number out.
 */
package mobile;

import go.Seq;

import java.util.Arrays;

public final class Replica implements Seq.Proxy {
    static { Mobile.touch(); }

    /** Handle to the engine, fixed for the proxy's lifetime and passed to every call. */
    private final int refnum;

    @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
    }

    Replica(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    /**
     * Creates a fresh engine through __New, while the package-private constructor wraps one
     * that already exists.
     */
    public Replica() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
    private static int __New() { return ReplicaEngine.create(); }

    public void close() throws Exception { ReplicaEngine.release(refnum); }

    public void apply(String s) throws Exception { ReplicaEngine.get(refnum).apply(s); }

    public void connect(String serverURL, String sessionToken) throws Exception {
        ReplicaEngine.get(refnum).connect(serverURL, sessionToken);
    }

    public String view() throws Exception { return ReplicaEngine.get(refnum).view(); }

    public boolean sync() throws Exception { return ReplicaEngine.get(refnum).sync(); }

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof Replica)) {
            return false;
        }
            return true;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {});
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("Replica").append("{");
        b.append("}");
        return b.toString();
    }
}
