package bg.market.desktop.ui.looks;
public final class LookApplier {
  public static final class Hold {}
  public static final class GrowHold {}
  public static final class GridColumns {}
  public record Problem(LookKey key, String reason) {}
}
