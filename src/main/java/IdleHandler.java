/**
 * Event handler that registers itself as instance and ignores every event.
 */
public final class IdleHandler extends EventHandler {

  public IdleHandler() {
    instance = this;
  }

  public final void handle(int event, Session source, int param1, boolean param2, FileTree param3) {}
}
