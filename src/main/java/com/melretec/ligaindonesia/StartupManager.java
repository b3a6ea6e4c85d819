package com.melretec.ligaindonesia;

/**
 * A shared instance that the application makes once when it starts, after StartupInitializer
 * has run (AndromoApplication touches Holder.INSTANCE). The managers it stood for are not part of
 * this app, so it holds nothing.
 */
public final class StartupManager
{
	private StartupManager()
	{
	}

	static final class Holder
	{
		/**
		 * A nested holder is initialised on first access, once and thread-safely by the JVM, so
		 * the instance is made only when Holder.INSTANCE is touched.
		 */
		static final StartupManager INSTANCE = new StartupManager();
	}
}
