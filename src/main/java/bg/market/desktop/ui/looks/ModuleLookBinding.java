package bg.market.desktop.ui.looks;
public final class ModuleLookBinding {
}
