/**
 * A tab (window) with its page history.
 */
public final class Session {

    // ---- core ----

    // ---- files ----

    // ---- downloads ----

    // ---- text ----

    // ---- media ----

    // ---- settings ----
}
