/*
 * Locks or unlocks whole sheets by name. With the sheets unlocked, only the cells marked locked in
 * their styles refuse input.
 */
package kd.tmc.fpm.business.spread.command.chain;

import java.util.List;

import kd.tmc.fpm.business.spread.command.AbsSpreadCommand;
import kd.tmc.fpm.spread.command.SpreadCommandInvoker;

public class LockSheetCmdChain extends AbsSpreadCommand {

    private List<String> sheetNames;
    private boolean lock;

    public LockSheetCmdChain(SpreadCommandInvoker commandInvoker, List<String> sheetNames, boolean lock) {
        super(commandInvoker);
        this.sheetNames = sheetNames;
        this.lock = lock;
    }

    @Override
    protected void command(SpreadCommandInvoker commandInvoker) {
        commandInvoker.lockSheets(sheetNames, lock);
    }
}
