package bg.market.desktop.ui.layout;
public final class LayoutEditorView {
  public interface ThisTill {}
}
