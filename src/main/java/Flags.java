/**
 * The page model of a tab.
 */
public class Flags {

    // ---- core ----

    // ---- files ----

    // ---- downloads ----

    // ---- text ----

    // ---- media ----

    // ---- settings ----
}
