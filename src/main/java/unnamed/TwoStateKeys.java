package unnamed;

/**
 * The state of one satellite channel. Each flag pair lasts two updates: the first update after a
 * mark sets inView or inUse, the second clears both.
 */
public final class TwoStateKeys
{
	public boolean viewMarked = false, inView = false, useMarked = false, inUse = false;

	public final void updateInView() 
	{
		if (!inView) 
		{ 
			if (viewMarked) { inView = true; } 
		}
		else { viewMarked = inView = false; }
	}

	public final void updateInUse() 
	{
		if (!inUse) 
		{ 
			if (useMarked) { inUse = true; } 
		}
		else { useMarked = inUse = false; }
	}

	public final void markInView(short elevation, short azimuth, short signal) { viewMarked = true; inView = false; }

	public final void markInUse() { useMarked = true; inUse = false; }
}
