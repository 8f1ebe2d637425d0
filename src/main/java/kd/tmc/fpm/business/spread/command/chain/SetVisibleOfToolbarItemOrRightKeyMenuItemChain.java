/*
 * Sets which right-click menu items and toolbar items a spreadsheet shows, as one link in a spread
 * command chain run through a SpreadCommandInvoker. The constructor only stores the four lists.
 * When command runs, it converts the menu lists into one-element String arrays of item numbers and
 * re-adds each show item as a context menu entry with every work area enabled. It then hands the
 * hidden and shown menu items, followed by the locked and released toolbar items, to the invoker.
 */
package kd.tmc.fpm.business.spread.command.chain;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.spread.command.AbsSpreadCommand;
import kd.tmc.fpm.spread.command.SpreadCommandInvoker;
import kd.tmc.fpm.spread.widget.ContextMenuItemsEnum;
import kd.tmc.fpm.spread.widget.ToolBarItemsEnum;
import kd.tmc.fpm.spread.widget.style.ContextMenuWorkArea;

public class SetVisibleOfToolbarItemOrRightKeyMenuItemChain extends AbsSpreadCommand {
    
    private List<ContextMenuItemsEnum> rightKeyMeanHiddenItems;

    private List<ToolBarItemsEnum> toolbarLockItems;

    private List<ContextMenuItemsEnum> rightKeyMeanShowItems;

    private List<ToolBarItemsEnum> toolbarReleaseItems;
    
    public SetVisibleOfToolbarItemOrRightKeyMenuItemChain(SpreadCommandInvoker commandInvoker, 
                                        List<ContextMenuItemsEnum> rightKeyMeanHiddenItems,
                                        List<ContextMenuItemsEnum> rightKeyMeanShowItems,
                                        List<ToolBarItemsEnum> toolbarLockItems,
                                        List<ToolBarItemsEnum> toolbarReleaseItems
    ) {
        super(commandInvoker);
        this.rightKeyMeanHiddenItems = rightKeyMeanHiddenItems;
        this.toolbarLockItems = toolbarLockItems;
        this.rightKeyMeanShowItems = rightKeyMeanShowItems;
        this.toolbarReleaseItems = toolbarReleaseItems;
    }


    @Override
    protected void command(SpreadCommandInvoker commandInvoker) {
        // Stays null when the hidden list is null or empty. Otherwise null elements are dropped
        // and each remaining item becomes a one-element array holding its number.
        List<String[]> hiddinItems = null;
        if(EmptyUtil.isNoEmpty(this.rightKeyMeanHiddenItems)){
           hiddinItems = this.rightKeyMeanHiddenItems.stream().filter(Objects::nonNull)
                        .map(o -> new String[]{o.getNumber()}).collect(Collectors.toList());
        }
        List<String[]> showItems = null;
        if(EmptyUtil.isNoEmpty(this.rightKeyMeanShowItems)){
           showItems = this.rightKeyMeanShowItems.stream().filter(Objects::nonNull)
                        .map(o -> new String[]{o.getNumber()}).collect(Collectors.toList());
        }
        ContextMenuWorkArea contextMenuWorkArea = new ContextMenuWorkArea();
        // Every work area is switched on before the loop, so each menu item added below uses the
        // same all-enabled area.
        contextMenuWorkArea.setAllTrue();
        for (ContextMenuItemsEnum item : rightKeyMeanShowItems) {
            // DELETEROWS and CLEARCONTENTS are never added here. They reach the invoker only
            // through showItems on the hideContextSubMenuItems call.
            if (Arrays.asList(ContextMenuItemsEnum.DELETEROWS,ContextMenuItemsEnum.CLEARCONTENTS).contains(item)) {
                continue;
            }
            commandInvoker.addContextMenuItems(item.getNumber(),item.getName(),contextMenuWorkArea);
        }
        // Runs after the adds, so the visibility lists apply to the full menu, including items
        // just added.
        commandInvoker.hideContextSubMenuItems(hiddinItems,showItems);
        // Passed through unchanged and may be null; InitialToolbarAndRightKeyItemGenerator passes
        // null for both.
        commandInvoker.lockToolbarItems(toolbarLockItems,toolbarReleaseItems);
    }
}
