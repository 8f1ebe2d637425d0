/*
 * Builds a two-link chain: a SpreadToolbarOpChain created with two false flags, followed by a link
 * that sets right-click menu visibility. The visible set starts as COPY, CLEARCONTENTS and FILTER.
 * Any extra items are added to it and any hide items are removed from it. Every other
 * ContextMenuItemsEnum constant goes to the hidden list, and the toolbar lists are left null.
 */
package kd.tmc.fpm.business.spread.command.generator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.spread.command.AbsSpreadCommand;
import kd.tmc.fpm.business.spread.command.ISpreadCmdChainGenerator;
import kd.tmc.fpm.business.spread.command.ISpreadCommand;
import kd.tmc.fpm.business.spread.command.chain.SetVisibleOfToolbarItemOrRightKeyMenuItemChain;
import kd.tmc.fpm.business.spread.command.chain.SpreadToolbarOpChain;
import kd.tmc.fpm.spread.command.SpreadCommandInvoker;
import kd.tmc.fpm.spread.widget.ContextMenuItemsEnum;

/**
 * 隐藏工具栏项和右键菜单项的chain生成器
 */
public class InitialToolbarAndRightKeyItemGenerator implements ISpreadCmdChainGenerator{

    /**
     * Null unless a constructor with a list is used; null or empty adds nothing to the visible
     * set.
     */
    private List<ContextMenuItemsEnum> extraMenuItems = null;

    /**
     * Null when only the first two constructors are used; null or empty removes nothing.
     */
    private List<ContextMenuItemsEnum> hideItems;

    public InitialToolbarAndRightKeyItemGenerator() {
    }

    public InitialToolbarAndRightKeyItemGenerator(List<ContextMenuItemsEnum> extraMenuItems) {
        this.extraMenuItems = extraMenuItems;
    }
    public InitialToolbarAndRightKeyItemGenerator(List<ContextMenuItemsEnum> extraMenuItems,List<ContextMenuItemsEnum> hideItems) {
        this.extraMenuItems = extraMenuItems;
        this.hideItems = hideItems;
    }

    @Override
    public ISpreadCommand generatorChain(SpreadCommandInvoker commandInvoker) {
        AbsSpreadCommand absSpreadCommand = new SpreadToolbarOpChain(commandInvoker, false, false);
        // Starts as every enum constant; the capacity is only a sizing hint.
        List<ContextMenuItemsEnum> hiddenItems = new ArrayList<>(14);
        ContextMenuItemsEnum[] menuItems = ContextMenuItemsEnum.values();
        hiddenItems.addAll(Arrays.asList(menuItems));
        List<ContextMenuItemsEnum> showItems = new ArrayList<>(10);
        showItems.add(ContextMenuItemsEnum.COPY);
        showItems.add(ContextMenuItemsEnum.CLEARCONTENTS);
        showItems.add(ContextMenuItemsEnum.FILTER);

        if (EmptyUtil.isNoEmpty(extraMenuItems)) {
            showItems.addAll(extraMenuItems);
        }
        // removeAll drops every occurrence, so a duplicate added through extraMenuItems is still
        // fully removed.
        if(EmptyUtil.isNoEmpty(hideItems)){
            //移除不需要显示的功能
            showItems.removeAll(hideItems);
        }
        // Example: with no extra or hide items, the hidden list is every constant except COPY,
        // CLEARCONTENTS and FILTER.
        hiddenItems.removeAll(showItems);

        absSpreadCommand.setNextCommand(new SetVisibleOfToolbarItemOrRightKeyMenuItemChain(commandInvoker,hiddenItems,showItems,null,null))
                             .recordTailCommand(absSpreadCommand);


        // The head link is returned, so callers start from the toolbar step.
        return absSpreadCommand;
    }
}
