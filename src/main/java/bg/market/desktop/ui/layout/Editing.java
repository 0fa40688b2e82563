package bg.market.desktop.ui.layout;

import bg.market.desktop.ui.till.TillLayout;

import java.util.function.UnaryOperator;

/**
 * Как инспекторът променя живия изглед: подава функция от стария към новия {@link TillLayout}.
 */
@FunctionalInterface
interface Editing {
    /** Прилага промяната към живия изглед. */
    void change(UnaryOperator<TillLayout> edit);
}
