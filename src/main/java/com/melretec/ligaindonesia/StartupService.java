package com.melretec.ligaindonesia;

/**
 * A shared instance that the application makes once when it starts (AndromoApplication touches
 * Holder.INSTANCE). The services it stood for are not part of this app, so it holds nothing.
 */
public final class StartupService
{
	private StartupService()
	{
	}

	static final class Holder
	{
		/**
		 * Created on the first touch of Holder.INSTANCE, exactly once, by class initialisation.
		 */
		static final StartupService INSTANCE = new StartupService();
	}
}
