package bg.market.desktop.haccp;

public final class HaccpCatalog {
}
