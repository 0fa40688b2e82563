package bg.market.desktop.ui.layout;
final class PropertyPanel {
}
