/**
 * The view mode kept in record "n" (Settings.saveGeneralState / loadGeneralState).
 */
public final class ViewState {
    public static int mode;
}
