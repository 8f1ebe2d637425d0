/*
 * Builds a spread command chain for an invoker, from nothing or from a Book of sheet data, and
 * returns its head link. A generator overrides the form it supports.
 */
package kd.tmc.fpm.business.spread.command;

import kd.tmc.fpm.spread.command.SpreadCommandInvoker;
import kd.tmc.fpm.spread.widget.core.Book;

public interface ISpreadCmdChainGenerator {

    default ISpreadCommand generatorChain(SpreadCommandInvoker commandInvoker) {
        throw new UnsupportedOperationException();
    }

    default ISpreadCommand generatorChain(SpreadCommandInvoker commandInvoker, Book book) {
        throw new UnsupportedOperationException();
    }
}
