/*
 * Builds one of three LCDUI screens from inherited entries, details and options according to a
 * mode, and records which entry the user acted on and whether the screen is finished.
 * getDisplayable rebuilds the screen on every call, registering this object as listener for the
 * screen and, in the entry form, for each item. Both commandAction methods set done for their
 * closing commands before handing the command to the base class and open page 25 for info or
 * options after it; the item handler also stores the item's index first.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

public final class ItemListScreen extends CommandMenu implements ItemCommandListener
{
    private Displayable current;
    private int selectedIndex = -1;
    private boolean done = false;

    // Modes: 0 = entry form, 1 = message view, 2 = option list
    public final void showScreen(final int mode) 
    {
        // Any other mode leaves current as it was and only re-registers the listener.
        switch(mode)
        {
        case 0:
            current = new Form(Icons.getString((short) 391));
            
            Form form = (Form)current;
            
            // With no entries the form shows one message item and offers only selectCommand.
            if (entries == null || entries.length == 0)
            {
                form.append(new StringItem(Icons.getString((short) 390), null));

                form.addCommand(selectCommand);
            }
            else
            {
                appendItems(form);
            }
            
            break;
            
        case 1:
            current = new Form(Icons.getString((short) 391));
            
            form = (Form)current;

            form.append(new StringItem(details, null));
            
            current.addCommand(optionsCommand);
            current.addCommand(exitCommand);
            break;
            
        case 2:
            // The list is implicit, so choosing an option fires selectCommand directly.
            current = new List(Icons.getString((short) 416), List.IMPLICIT, options, null);
            List menu = (List)current;
            menu.setSelectCommand(selectCommand);
            menu.addCommand(exitCommand);
            break;
       }

        current.setCommandListener(this);
    }
	
	/**
	 * A List reports its own selection; forms report the index stored by the item handler, -1
	 * until an item command arrives.
	 */
	public final int getSelectedIndex2() 
	{ 
		if (current instanceof List) { return ((List)current).getSelectedIndex(); }
		
		return selectedIndex;
	}
	
	/**
	 * A new screen is built on each call, so a list selection made on an earlier one is not
	 * carried over.
	 */
	public final Displayable getDisplayable() { showScreen(mode); return current; }
	
	public final boolean canGoBack() { return done; }

	public final void commandAction(Command c, Displayable forDisplay) 
	{
		// done is set before the base handling runs, and the options page is shown only after it.
		if (c == selectCommand || c == exitCommand) { done = true; }
		
	    super.commandAction(c, forDisplay);
	    
        if (c == optionsCommand) { screenManager.showPage(25, false); }
    }

    public final void commandAction(Command c, Item item) 
	{
        // Item commands are handled only in the entry form, where current is a Form.
        if (mode == 0) 
        {
        	Form form = (Form)current;
        	
    		if (c == deleteCommand || c == exitCommand) { done = true; }
            
            // Items are matched by identity; the form holds only entry items here, so i is also
            // the entry's index in entries.
            for(int i = 0; i < form.size(); i++)
            {
                if(form.get(i) == item)
                {
                    selectedIndex = i;
                    
            	    super.commandAction(c, form);
            	    
                    if (c == infoCommand) { screenManager.showPage(25, false); }
                    
                    break;
                }
            }
        }
    }

    /**
     * Each entry becomes a plain item with name and description on two lines, carrying info,
     * delete and exit commands handled by this object.
     */
    private void appendItems(Form form)
    {
        for (int i = 0; i < entries.length; i++)
        {
            StringItem item = new StringItem(null, entries[i].name + "\n" + entries[i].description, StringItem.PLAIN);

            item.addCommand(infoCommand);
            item.addCommand(deleteCommand);
            item.addCommand(exitCommand);
            
            item.setItemCommandListener(this);

            form.append(item);
        }
    }
}
