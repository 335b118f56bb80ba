/**
 * Static file and data helpers, and the per-slot text buffer (new DataStore(true)).
 */
public final class DataStore {

    // ---- core ----

    // ---- files ----

    // ---- downloads ----

    // ---- text ----

    // ---- media ----

    // ---- settings ----
}
