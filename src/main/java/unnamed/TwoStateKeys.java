package unnamed;

/**
 * Each flag pair lasts two updates: the first update after a press sets the up flag, the second
 * clears both.
 */
public final class TwoStateKeys
{
	public boolean keyDown = false, keyUp = false, pointerDown = false, pointerUp = false;

	public final void updateKeys() 
	{
		if (!keyUp) 
		{ 
			if (keyDown) { keyUp = true; } 
		}
		else { keyDown = keyUp = false; }
	}

	public final void updatePointer() 
	{
		if (!pointerUp) 
		{ 
			if (pointerDown) { pointerUp = true; } 
		}
		else { pointerDown = pointerUp = false; }
	}

	public final void pressKey(short keyCode, short gameAction, short mask) { keyDown = true; keyUp = false; }

	public final void pressPointer() { pointerDown = true; pointerUp = false; }
}
