/*
 * Implements a standalone size command bound to the cache given at construction. run rejects any
 * arguments and otherwise prints the entity count; an exception from size is printed as a failure
 * instead of propagating.
 */
package com.prilavia.tools.interactive.commands;

import com.prilavia.discovery.IDiscoveryCache;

public final class DiscoveryCacheSize extends Command 
{
    private final IDiscoveryCache cache;
    
    public DiscoveryCacheSize(
        final IDiscoveryCache cache) 
    {
        this.cache = cache;
	}

    
	// process size
    private void processDiscoveryCacheSize()
    {
        try {
            System.out.println("..." + cache.size() + " entities.");
        }
        catch (Exception ex) {
            System.out.println("Failure [" + ex.toString() + "]");
        }
    }


	// run
	public final void run(final String[] args)
    {
		// Any argument at all is a syntax error, so "size x" prints the usage line and nothing
		// else.
		if (args.length != 0)
			System.out.println("Syntax error: size");
        else
            processDiscoveryCacheSize();
	}


	// help
	public final void help()
    {
		System.out.println("size");
		System.out.println("  Get the number of entities in the discovery cache.");
	}


	// keywords
	public final String[] keywords()
    {
		return new String[] { "size", "count" };
	}
}
