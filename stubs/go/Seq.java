/*
 * Stand-in for the Go bridge runtime (go.Seq), which is outside code and not part of this project.
 * It keeps only what the app's proxies call: Seq.Proxy, trackGoRef and incGoRef, with a plain
 * reference count per refnum. There is no Go side behind it; mobile.Replica now forwards to the
 * Java engine in mobile.ReplicaEngine.
 */
package go;

import java.util.HashMap;
import java.util.Map;

public final class Seq {
    private Seq() {}

    /** An object living on the other side of the bridge, named by its refnum. */
    public interface Proxy {
        int incRefnum();
    }

    private static final Map<Integer, Integer> refs = new HashMap<>();

    /** Records that proxy now holds a reference to refnum. */
    public static synchronized void trackGoRef(int refnum, Proxy proxy) {
        refs.merge(refnum, 1, Integer::sum);
    }

    /** Adds one reference to refnum before it is handed out. */
    public static synchronized void incGoRef(int refnum, Proxy proxy) {
        refs.merge(refnum, 1, Integer::sum);
    }
}
