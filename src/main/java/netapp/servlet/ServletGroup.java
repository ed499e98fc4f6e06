package netapp.servlet;

/**
 * Thread group that silently discards uncaught exceptions of its threads.
 */

class ServletGroup extends ThreadGroup
{
	public ServletGroup(String name)
	{
		super(name);
	}

	/**
	 * Leaving this empty replaces the default handler, which prints the stack trace to standard
	 * error.
	 */
	public void uncaughtException(Thread thread, Throwable e)
	{
	}
}
