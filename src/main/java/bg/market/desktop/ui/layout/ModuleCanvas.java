package bg.market.desktop.ui.layout;
final class ModuleCanvas extends javafx.scene.layout.Region {
  interface Events {}
  record Screen(String label, double width, double height) {}
}
