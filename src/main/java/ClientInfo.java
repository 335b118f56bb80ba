/**
 * The client id the server assigns with its settings; a new id replaces the old one.
 */
public final class ClientInfo {
    /**
     * One id for the whole program, null until the server sends one.
     */
    private static String id;

    public static String getId() {
        return id;
    }

    public static void setId(String value) {
        id = value;
    }
}
