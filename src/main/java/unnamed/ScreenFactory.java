/*
 * Builds a stack of LCDUI menu and option screens and writes the choices made on them back into
 * settings. Menu lists (types 0, 1, 2, 18) hold items whose value is the type of the next screen;
 * choosing one builds that screen with createDisplayable, pushes it and asks the screen manager
 * for page 4. Option lists start with the row that matches the current setting. On back, the top
 * screen is popped and its selected row is stored according to currentType, the type of the last
 * screen built, which is then set to -1 so that backing out of a menu stores nothing.
 */
package unnamed;

import java.util.Stack;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class ScreenFactory extends CommandScreen implements ItemCommandListener, ItemStateListener
{
/**
 * Holds the screens built by createDisplayable with the newest on top; getDisplayable returns the
 * top and the shared back command pops it.
 */
private Stack screenStack = new Stack();
/**
 * Type of the most recently built screen, read on back to choose which setting the popped list
 * updates; -1 once a back has been handled.
 */
private int currentType;

private StringItem statusItem;

private TextField inputField;
private StringItem infoItem;

/**
 * Separate from Commands.backCommand: the help form carries both, and this one leads to page 33
 * instead of popping the stack.
 */
private Command backCommand = new Command(Icons.getString((short) 113), Command.OK, 1);

/**
 * Row picked on the locale list (type 17) on back; it can also be set from outside through
 * setSelectedIndex.
 */
private int selectedIndex;

    /**
     * With an empty stack the root menu (type 0) is built, which also pushes it, so later calls
     * return it from the stack.
     */
    public final Displayable getDisplayable() {
      if (screenStack.empty()) {
        return createDisplayable(Icons.getString((short) 94), 0);
      } //if

      return (Displayable) screenStack.peek();
    }

    /**
     * Returns null for a type with no case, and for type 14 when showHelp is off; nothing is
     * pushed in either case.
     */
    private Displayable createDisplayable(String name, int type) {
      Displayable d = null;

      switch(type)
      {
	      case 0:
	      {
	    	  // Each item's second argument is the type of the screen that choosing it builds, as
	    	  // commandAction reads back through getSelectedValue.
	    	  ValueList optionList = new ValueList(name, List.IMPLICIT);

	    	  optionList.addItem(Icons.getString((short) 116), 1);
	    	  optionList.addItem(Icons.getString((short) 117), 2);
	    	  if(showHelp)
	    	    optionList.addItem(Icons.getString((short) 179), 14);

	    	  optionList.addItem(Icons.getString((short) 224), 18);
	    	  optionList.addCommand(Commands.closeCommand);
	    	  d = optionList;
	        	break;
	      	} //case

	    	// View menu: its items open the layer list (16) and the unit list (7), plus the voice
	    	// list (12) when showExtras is set.
	    	case 1: {
        ValueList viewList = new ValueList(name, List.IMPLICIT);
	        viewList.addItem(Icons.getString((short) 438), 16);
	        viewList.addItem(Icons.getString((short) 95), 7);
	        if(showExtras)
	          viewList.addItem(Icons.getString((short) 522), 12);

        d = viewList;
	    		break;
	    	} //case

	      case 2:
	      {
	    	  ValueList settingsList = new ValueList(name, List.IMPLICIT);
	    	  // The settings menu gets entries only when showExtras is set; otherwise the list is
	    	  // built empty.
	    	  if(showExtras) {
	    	    settingsList.addItem(Icons.getString((short) 101), 8);
	    	    settingsList.addItem(Icons.getString((short) 105), 9);
	    	    settingsList.addItem(Icons.getString((short) 109), 10);
	    	    settingsList.addItem(Icons.getString((short) 112), 11);
	    	    settingsList.addItem(Icons.getString((short) 247), 13);
	    	  }
	        d = settingsList;
	        break;
	    	} //case

      // Form for editing a point: a caption, an info line and a masked text field of at most 25
      // characters.
      case 6:
        Form editLocationForm = new Form(name);

        final StringItem pointCaption = new StringItem(null, getDestinationTitle(), Item.PLAIN);
        infoItem = new StringItem(Icons.getString((short)243) + "\n", null);

				editLocationForm.append(pointCaption);
				editLocationForm.append(infoItem);
				inputField = new TextField(Icons.getString((short)244), null, 25, TextField.PASSWORD);
				// Choosing the field's default command calls commandAction(Command, Item), which
				// saves the entered name through saveDestinationName.
				inputField.setDefaultCommand(Commands.dayModeCommand);
				inputField.setItemCommandListener(this);

				editLocationForm.append(inputField);

				 PendingRequest pr;

				 // The fields are filled only when settings.userRights is set; otherwise they start
				 // empty.
				 if ((pr = settings.userRights) != null)
				 {
					 infoItem.setText(pr.userId);
					 inputField.setString(pr.id != null ? pr.id : "");
				 } //if

        d = editLocationForm;
        break;

	    	case 7: {
        List unitList = new List(name, List.EXCLUSIVE);
        unitList.append(Icons.getString((short) 96), null);
        unitList.append(Icons.getString((short) 97), null);
        unitList.append(Icons.getString((short) 98), null);
        // Each option list preselects the row for the current setting; on back the selected row is
        // written into that same setting.
        unitList.setSelectedIndex(settings.localeIndex, true);
        d = unitList;
	    		break;
	    	} //case

	    	case 8: {
        List vehicleList = new List(name, List.EXCLUSIVE);
        vehicleList.append(Icons.getString((short) 102), null);
        vehicleList.append(Icons.getString((short) 103), null);
        vehicleList.setSelectedIndex(settings.vehicleIndex, true);
        d = vehicleList;
	    		break;
	    	} //case

      case 9: {
        List costList = new List(name, List.EXCLUSIVE);
        costList.append(Icons.getString((short) 106), null);
        costList.append(Icons.getString((short) 108), null);
        costList.append(Icons.getString((short) 107), null);
        costList.setSelectedIndex(settings.costIndex, true);
        d = costList;
	    		break;
	    	} //case

      case 10: {
        List ferryList = new List(name, List.EXCLUSIVE);
        ferryList.append(Icons.getString((short) 110), null);
        ferryList.append(Icons.getString((short) 111), null);
        ferryList.setSelectedIndex(settings.avoidFerries, true);
        d = ferryList;
	    		break;
	    	} //case

      case 11: {
        List highwayList = new List(name, List.EXCLUSIVE);
        highwayList.append(Icons.getString((short) 110), null);
        highwayList.append(Icons.getString((short) 111), null);
        highwayList.setSelectedIndex(settings.avoidHighways, true);
        d = highwayList;
	    		break;
	    	} //case

      case 12: {
        List voiceList = new List(name, List.EXCLUSIVE);
        voiceList.append(Icons.getString((short) 554), null);
        voiceList.append(Icons.getString((short) 191), null);
		voiceList.append(Icons.getString((short) 519), null);
		voiceList.append(Icons.getString((short) 520), null);
		// getNavigationState picks the starting row here; on back setNavigationMode receives the
		// row that was chosen.
		voiceList.setSelectedIndex(getNavigationState(), true);
        d = voiceList;
	        break;
	    	} //case

	    	case 13: {
        List fixList = new List(name, List.EXCLUSIVE);

        fixList.append(Icons.getString((short) 257), null);
        fixList.append(Icons.getString((short) 256), null);
        // Row 0 stands for allowAutoRoute being true, matching the back handler, which sets it to
        // true only when row 0 is chosen.
        fixList.setSelectedIndex(settings.allowAutoRoute? 0:1, true);
        d = fixList;
	        break;

	    	} //case
      case 14:
        if (!showHelp) {
          break;
        }
	    		Form helpForm = new Form(name);
	    		helpForm.append(new StringItem(Icons.getString((short)179) + "\n", null, Item.PLAIN));
	    		helpForm.addCommand(backCommand);
	    		d = helpForm;
	    	break;

      case 15: {
        List gpsModeList = new List(name, List.EXCLUSIVE);
        gpsModeList.append(Icons.getString((short) 509), null);
        gpsModeList.append(Icons.getString((short) 282), null);
        gpsModeList.append(Icons.getString((short) 508), null);
	        
        // gpsMode 0, 2 and 4 map to rows 0, 1 and 2, and any other mode preselects row 0. Back
        // maps the rows to the same modes; for example, row 1 calls setGpsMode(2).
        int index = 0;
        switch(settings.gpsMode)
        {
          case 0: index = 0;break;
          case 2: index = 1;break;
          case 4: index = 2;break;
        }
        gpsModeList.setSelectedIndex(index, true);
        d = gpsModeList;
	        break;
	    	} //case

      case 16: {
        List layerList = new List(name, List.EXCLUSIVE);
        layerList.append(Icons.getString((short) 655), null);
        layerList.append(Icons.getString((short) 656), null);
        layerList.append(Icons.getString((short) 657), null);

        // A layerMask of 0x3F selects row 0 and 0x1F selects row 1; otherwise row 2 is chosen in
        // debug mode and row 0 if not. On back, the chosen row goes to applyDisplayMode.
        if(settings.layerMask == 0x3F)
	      layerList.setSelectedIndex(0, true);
        else if(settings.layerMask == 0x1F)
          layerList.setSelectedIndex(1, true);
        else if(settings.isDebugMode())
	      layerList.setSelectedIndex(2, true);
        else
          layerList.setSelectedIndex(0, true);

        d = layerList;
	        break;
	    	} //case

	      	case 17: {
        List localeList = new List(name, List.EXCLUSIVE);
        // One row per entry of settings.locales, in array order; getLocaleIndex picks the starting
        // row.
        for (int i = 0; i < settings.locales.length; i++)
            localeList.append(settings.locales[i].nativeName, null);
        localeList.setSelectedIndex(settings.getLocaleIndex(), true);
        d = localeList;
	    		break;
	    	} //case

	        // View options menu: item value 6 opens the point form, and 15 opens the GPS mode list
	        // when showDebug is set.
	        case 18: {
		    		ValueList viewOptionsList = new ValueList(name, List.IMPLICIT);
		    		viewOptionsList.addItem(Icons.getString((short) 507), 6);
		    		if(showDebug)
		    		  viewOptionsList.addItem(Icons.getString((short) 279), 15);
	        d = viewOptionsList;
	        break;
	        }
      } //switch

      if (d == null) {
        System.out.println("Can not create displayable of the type: " + type + " " + name);
        return null;
      } //if

      // Every built screen reports its commands to this object, and each List also gets the shared
      // select command.
      d.setCommandListener(this);

      if (d instanceof List) {
        ((List) d).setSelectCommand(Commands.selectCommand);
      } //if

      // The shared back command goes on every screen, including the root, where commandAction
      // hands it to the superclass because the stack then holds one entry.
      d.addCommand(Commands.backCommand);
      screenStack.push(d);
      // Only the newest screen is recorded; after a back it is -1, so backing out of a menu screen
      // below stores no setting.
      currentType = type;
      return d;
    }

	public final void commandAction(Command command, Displayable displayable)
  {
    if (command == Commands.selectCommand) {
      if (displayable instanceof ValueList) {
        ValueList current = (ValueList) displayable;
        // The chosen item's value becomes the next screen type and its label the new screen's
        // title; for example, the item added with value 7 opens the unit list.
        int type = current.getSelectedValue();
        String text = current.getString(current.getSelectedIndex());
        createDisplayable(text, type);
        screenManager.showPage(4, false);
        return;
      } //if
    } //if

    else if(command == Commands.backCommand) {
	  	// With at most one screen left, back leaves this menu tree through the superclass handler.
	  	if (screenStack.size() <= 1) {
        screenStack.empty();
        super.commandAction(command, displayable);
        return;
	  	} //if
	  	Displayable current = (Displayable) screenStack.pop();
	  	screenStack.peek();
	  	// Screens that are not Lists, such as the forms, leave selectedRow at 0.
	  	int selectedRow = 0;

      if (current instanceof List) {
     		selectedRow = ((List) current).getSelectedIndex();
      } //if

      // currentType still names the popped screen here, because it was the last one built.
      switch (currentType) {
        case 7:
          settings.localeIndex = ((List) current).getSelectedIndex();
          break;
        case 8:
          settings.vehicleIndex = selectedRow;
          break;
        case 9:
          settings.costIndex = selectedRow;
          break;
        case 10:
          settings.avoidFerries = selectedRow;
          break;
        case 11:
          settings.avoidHighways = selectedRow;
          break;
        case 12:
          setNavigationMode(selectedRow);
          break;

        case 13:settings.allowAutoRoute = selectedRow == 0;break;

        case 15: {
        	switch(selectedRow) {
        	  case 0:
        	    settings.setGpsMode(0);
              currentType = -1;
              screenManager.showPage(4, false);
              return;
            case 1:
            	settings.setGpsMode(2);
            	currentType = -1;
                screenManager.showPage(4, false);
              return;
            case 2:
            	settings.setGpsMode(4);
            	currentType = -1;
                screenManager.showPage(4, false);
              return;
        	} //switch
            currentType = -1;
            screenManager.showPage(4, false);
        	return;
        }

        case 16: {
        	applyDisplayMode(selectedRow);
        	break;
        }
    	  case 17: {
    	    selectedIndex = ((List)current).getSelectedIndex();
          // showRouteOptions runs only when the locale actually changes, and that path returns without
          // showing screen 4 or resetting currentType.
          if (selectedIndex != settings.getLocaleIndex()) {
            showRouteOptions();
            return;
          }
          break;
        }
      } //switch

	    // Resetting currentType keeps a later back, on the menu now on top, from writing a setting
	    // again.
	    currentType = -1;
	    screenManager.showPage(4, false);
	    return;
	  } //b
	  else if (command == backCommand)
	  {
      // Reached through the help form's own back command.
      screenManager.showPage(33, true);
      return;
	  } //if
	  else
	  {
	    super.commandAction(command, displayable);
	  } //if
	} //commandAction

	public final boolean canGoBack() {
    return false;
  }

/**
 * Item commands: the status item opens the layer list (type 16) titled with its text, and the
 * input field's default command saves the entered name.
 */
public final void commandAction(Command command, Item item)
  {
	  if (item == statusItem)
    {
	    createDisplayable(statusItem.getText(), 16);
      screenManager.showPage(4, false);
      return;
    }
    if(item == inputField)
    {
			saveDestinationName();
    } //if
  } //commandAction

	public final int getSelectedIndex() {
      return selectedIndex;
  }

	public final void setSelectedIndex(int index) {
        selectedIndex = index;
    }
	
	/**
	 * Reads the text field created with the type-6 form, so that form must have been built before
	 * this is called.
	 */
	public final String getDestinationName() {
	    return inputField.getString();
	} //getDestinationName

	public final void itemStateChanged(Item item)
  {
	} //itemStateChanged

	/**
	 * Refreshes the help form only while it is the newest screen: its first item, the text
	 * appended in case 14, is replaced with getCurrentRouteName.
	 */
	public final void updateContent() {
        if(currentType != 14)
          return;
		if(showHelp) {
		  Form form;
          StringItem item;
          form = (Form)screenStack.peek();
          item = (StringItem)form.get(0);
		  item.setText(getCurrentRouteName());
		} //if
    } //updateContent
}
