/*
 * Base link of a spread command chain. It holds the invoker and the next link; execute runs this
 * link's command and then the rest of the chain. setNextCommand returns the link it was given, so
 * links are appended one after another, and the last one records itself as the head's tail.
 */
package kd.tmc.fpm.business.spread.command;

import kd.tmc.fpm.spread.command.SpreadCommandInvoker;

public abstract class AbsSpreadCommand implements ISpreadCommand {

    private final SpreadCommandInvoker commandInvoker;

    private AbsSpreadCommand nextCommand;

    /**
     * Set on the head link only: the last link of its chain.
     */
    private AbsSpreadCommand tailCommand;

    protected AbsSpreadCommand(SpreadCommandInvoker commandInvoker) {
        this.commandInvoker = commandInvoker;
    }

    protected abstract void command(SpreadCommandInvoker commandInvoker);

    @Override
    public void execute() {
        command(commandInvoker);
        if (nextCommand != null) {
            nextCommand.execute();
        }
    }

    public AbsSpreadCommand setNextCommand(AbsSpreadCommand nextCommand) {
        this.nextCommand = nextCommand;
        return nextCommand;
    }

    /**
     * Marks this link as the tail of the chain that starts at head.
     */
    public void recordTailCommand(AbsSpreadCommand head) {
        head.tailCommand = this;
    }
}
