/*
 * One link of a spread command chain: running it records its commands on the sheet's invoker and
 * then runs the links after it.
 */
package kd.tmc.fpm.business.spread.command;

public interface ISpreadCommand {

    void execute();
}
