/**
 * Network state for transfers: fetchBytes reads only while online is true.
 */
public final class Network {

    public static boolean online = true;
}
