/*
 * Shows or hides the spreadsheet's own toolbar and formula bar.
 */
package kd.tmc.fpm.business.spread.command.chain;

import kd.tmc.fpm.business.spread.command.AbsSpreadCommand;
import kd.tmc.fpm.spread.command.SpreadCommandInvoker;

/**
 * Its command step hands the two flags fixed at construction to the invoker in a single
 * setToolbarVisible call, so the toolbar and formula bar are set together. Changing either flag
 * means building a new command.
 */
public class SpreadToolbarOpChain extends AbsSpreadCommand {

    private boolean toolbarVisible;
    private boolean formulaBarVisible;

    public SpreadToolbarOpChain(SpreadCommandInvoker commandInvoker, boolean toolbarVisible, boolean formulaBarVisible) {
        super(commandInvoker);
        this.toolbarVisible = toolbarVisible;
        this.formulaBarVisible = formulaBarVisible;
    }

    @Override
    protected void command(SpreadCommandInvoker commandInvoker) {
        commandInvoker.setToolbarVisible(toolbarVisible, formulaBarVisible);
    }
}
