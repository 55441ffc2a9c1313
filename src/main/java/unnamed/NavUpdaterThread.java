/*
 * Runs a background loop that calls refresh on the current Refreshable target at a steady pace;
 * setTarget swaps the target and interval and wakes the loop, which blocks while no target is set.
 */
package unnamed;

/**
 * Updates content of a Screen on a regular basis by calling Refreshable objects.
 */
public final class NavUpdaterThread extends Thread {

	/** default interval for updating the target. */
	private static int updateIntervalMs = 500;
	private Refreshable target;
	private int sleepInterval;


	public NavUpdaterThread()	{ super( "NavUpdaterThread" ); }

	public final synchronized void requestUpdate( Refreshable updateTarget )	{
		setTarget( updateTarget, updateIntervalMs );
	}

	public final synchronized void setTarget( Refreshable updateTarget, int intervalMs )	{
		sleepInterval = intervalMs;
		target = updateTarget;
		notifyAll();
	}

	private synchronized void refreshOrWait()	{
		if ( target != null )	{
			target.refresh();
		}	else	{
			try	{
				wait();
			}	catch ( InterruptedException e )	{
			}
		}
	}

	/**
	 * Each pass subtracts the refresh time from the interval, so with 500 ms and a 120 ms refresh
	 * it sleeps 380 ms; any exception is dropped and the loop goes on.
	 */
	public final void run()	{
		long lastUpdate = 0;
		long workingTime = 0;

		while ( true )	{
			try	{
				lastUpdate = System.currentTimeMillis();
				refreshOrWait();
				workingTime = System.currentTimeMillis() - lastUpdate;

				if ( sleepInterval > workingTime )	{
					try	{
						Thread.sleep( sleepInterval - workingTime );
					}	catch ( InterruptedException e )	{
					}
				}
			}	catch ( Exception e ){	}
		}
	}
}
