package bg.market.desktop.fiscal;
public final class DeviceCash {}
