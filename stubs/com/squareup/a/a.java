// Stand-in for the leak watcher of a memory-leak detection library (shipped in shrunk form, where
// the class is `a` and its disabled instance is the static field `a`). No such library is part of
// this build; the one instance watches nothing.
package com.squareup.a;

public final class a
{
	/** The watcher that watches nothing. */
	public static final a a = new a();

	private a()
	{
	}
}
