/*
 * Runs an interactive console for working with one discovery cache at a time. Nested command
 * classes (open, close, add, get, remove, list, size) are registered with the InteractiveTool in
 * the constructor, and all of them act on the shared cache and currentCacheDescriptor fields. Add,
 * get, remove, list and size call ensureOpen first, so they fail with a message until a cache is
 * opened. Opening a cache registers this object as its event handler, so adds and removes the
 * cache reports are printed by onEvent. Closing unregisters it before the cache is closed, and
 * execute optionally opens an initial cache before handing control to the interactive loop.
 */
package com.prilavia.tools;

import com.prilavia.ci.ManifestProductInfo;
import com.prilavia.discovery.DiscoveryCacheEvents;
import com.prilavia.discovery.DiscoveryCacheFactory;
import com.prilavia.discovery.EDiscoveryException;
import com.prilavia.discovery.IDiscoveryCache;
import com.prilavia.discovery.IDiscoveryCacheEventHandler;
import com.prilavia.discovery.IDiscoveryEntity;
import com.prilavia.tools.interactive.InteractiveTool;
import com.prilavia.tools.interactive.commands.AnnotatedCommand;
import com.prilavia.util.UtlAddressDescriptor;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

@AnnotatedCommand.Command(keywords = "DiscoveryTool", description="An interactive tool that enables a user to interactively work with discovery caches")
public class DiscoveryTool extends AnnotatedCommand implements IDiscoveryCacheEventHandler
{
    /**
     * Opens a discovery cache
     */
    @Command(keywords = "open", hidden = false, description = "Opens a discovery cache")
    private final class OpenCommand extends AnnotatedCommand
    {
        /**
         * When left null, openCache uses the factory's default cache instead of creating one from
         * a descriptor.
         */
        @Argument(position=1, name="cacheDescriptor", required=false, description="The discovery cache descriptor to open. If not specified the default cache descriptor will be used.")
        private String cacheDescriptor = null;
        @Override
        public void execute() throws Exception {
            openCache(cacheDescriptor);
        }
    }
    
    /**
     * Closes the currently open discovery cache, if any
     */
    @Command(keywords = "close", hidden = false, description = "Closes the currently open discovery cache")
    private final class CloseCommand extends AnnotatedCommand
    {
        @Argument(position=1, name="cacheDescriptor", required=false, description="The discovery cache descriptor to open.")
        private String cacheDescriptor = null;

        @Override
        public void execute() throws Exception {
            // Checked here so that closing with nothing open reports an error, since closeCache on
            // its own would return silently.
            if(cache != null) {
                closeCache();
            } else {
                console().error("No cache currently open");
            }
        }
    }
    
    /**
     * Add an entity to the discovery cache
     */
    @Command(keywords = "add", hidden = false, description = "Adds an entity to the discovery cache")
    private final class AddCommand extends AnnotatedCommand
    {
        @Argument(position=1, name="type", required=true, description="The type of entity to add")
        private String type;
        @Argument(position=2, name="name", required=true, description="The name of the entity to add")
        private String name;
        @RemainingArgs(name="descriptor", required=true, description="The connection descriptors to broadcast for the entity")
        private String[] descriptorStrings;
        

        @Override
        public void execute() throws Exception {
            ensureOpen();
            console().info("Adding entity <" + type + ", " + name + "> into cache...");
            LinkedList<UtlAddressDescriptor> descriptors = new LinkedList<>();
            // Every string is parsed before cache.add is reached, so if parse throws for any
            // descriptor the entity is not added; the list keeps the argument order.
            for(int i = 0; i < descriptorStrings.length; ++i) {
                descriptors.add(UtlAddressDescriptor.parse(descriptorStrings[i], null));
            }
            cache.add(type, name, descriptors);
            console().info("Success.");
            
        }
    }
    
    /**
     * Look up an entity in the discovery cache
     */
    @Command(keywords = "get", hidden = false, description = "Looks up an entity in the discovery cache")
    private final class GetCommand extends AnnotatedCommand
    {
        @Argument(position=1, name="type", required=true, description="The type of entity to add")
        private String type;
        @Argument(position=2, name="name", required=true, description="The name of the entity to add")
        private String name;
        

        @Override
        public void execute() throws Exception {
            ensureOpen();
            console().info("Getting entity <" + type + ", " + name + "> from cache...");
            // A null result is reported as a missing entity rather than treated as an error.
            IDiscoveryEntity entity = cache.get(type, name);
            if(entity != null) {
                console().info("...entity=" + entity);
            } else {
                console().info("...<entity not in cache>");
            }
            
        }
    }
    
    /**
     * Remove an entity from the discovery cache
     */
    @Command(keywords = "remove", hidden = false, description = "Removes an entity from the discovery cache")
    private final class DiscoveryCacheRemove extends AnnotatedCommand
    {
        @Argument(position=1, name="type", required=true, description="The type of entity to remove")
        private String type;
        @Argument(position=2, name="name", required=true, description="The name of the entity to remove")
        private String name;
        

        @Override
        public void execute() throws Exception {
            ensureOpen();
            console().info("Removing entity <" + type + ", " + name + "> from cache...");
            // remove hands back the removed entity, and null when nothing matched, which is
            // reported instead of thrown.
            IDiscoveryEntity entity = cache.remove(type, name);
            if(entity != null) {
                console().info("...removed entity=" + entity);
            } else {
                console().info("...<entity not in cache>");
            }
        }
    }
    
    /**
     * List contents of the discovery cache 
     */
    @Command(keywords = "list", hidden = false, description = "List contents of the discovery cache.")
    private final class ListCommand extends AnnotatedCommand
    {
        @Argument(position=1, name="typeFilter", required=true, description=
            "The type pattern to match.\n\n" +
            "This parameter can be a literal type name or contain wildcards to match a set of entity types. "
        )
        private String types;
        @Argument(position=2, name="nameFilter", required=true, description = 
            "The name pattern to match. " +
            "The name pattern can be a literal entity name of contain wilcards to match a set of entities."
        )
        private String names;

        @Override
        public void execute() throws Exception {
            ensureOpen();
            System.out.println("Entity list [type filter=" + types + " name filter=" + names + "]...");
            // With a null name filter, the single-argument matches is used with only the type
            // pattern; otherwise both patterns are applied.
            Set<IDiscoveryEntity> entities = 
                names == null ? 
                        cache.matches(types) : 
                        cache.matches(types, names);
            if(entities.size() > 0) {
                for(Iterator<IDiscoveryEntity> iterator = entities.iterator(); iterator.hasNext();) {
                    console().info("..." + iterator.next());
                }
            } else {
                console().info("...<empty>");
            }
        }
    }
    
    /**
     * Get the number of entities in the discovery cache.
     */
    @Command(keywords = "size", hidden = false, description = "Get the number of entities in the discovery cache .")
    public final class DiscoveryCacheSize extends AnnotatedCommand
    {
        public void execute() throws Exception {
            ensureOpen();
            console().info("..." + cache.size() + " entities.");
        }
    }
        

    @Argument(position=1, name="initialCacheDescriptor", required=false, description="The initial discovery cache to open")
    private String initialCacheDescriptor = null;
    /**
     * Null while no cache is open; ensureOpen, openCache and closeCache rely on this to tell open
     * from closed.
     */
    private IDiscoveryCache cache;
    /**
     * The descriptor passed to openCache, or null when the default cache was opened; it is used
     * only to recognise a request to reopen the same cache.
     */
    private String currentCacheDescriptor;
    
    /**
     * DiscoveryTool constructor
     */
    protected DiscoveryTool() throws Exception
    {
        // Field initializers run before the constructor body, so interactiveTool is already built
        // here even though it is declared further down.
        interactiveTool.registerAnnotatedCommands(this);
    }

    /**
     * Guard shared by every command that reads or changes the cache; the exception message tells
     * the user to run open first.
     */
    private final void ensureOpen()
        throws Exception 
    {
        if (cache == null)
            throw new Exception("No discovery cache is open, use 'open' command first");
    }

    private final void openCache(final String cacheDescriptor) throws Exception
    {
        // Reopening the cache that is already open does nothing: with no descriptor when the open
        // cache is the factory default, or with an equal descriptor string. For example, "open a"
        // followed by "open a" returns quietly, while "open b" throws.
        if (cache != null) {
            boolean alreadyOpen = false;
            if (cacheDescriptor == null) {
                alreadyOpen = DiscoveryCacheFactory.getInstance().isDefaultCache(cache);
            } else if (cacheDescriptor.equals(currentCacheDescriptor)) {
                alreadyOpen = true;
            }
            if (alreadyOpen)
                return;
            throw new Exception ("A cache is already open. Use 'close' to close it.");
        }
        currentCacheDescriptor = cacheDescriptor;
        cache = cacheDescriptor == null ? DiscoveryCacheFactory.getInstance().getDefaultCache() : DiscoveryCacheFactory.getInstance().createCache(cacheDescriptor);
        // Registers for cache notifications so that adds and removes, including those made by this
        // tool's own commands, are printed by onEvent.
        cache.addEventHandler(this);
    }

    private final void closeCache() throws EDiscoveryException
    {
        if (cache == null)
            return;
        // Unregistered first, so onEvent receives nothing from this cache during or after the
        // close.
        cache.removeEventHandler(this);
        // The default cache is closed through the factory; any other cache came from createCache
        // in openCache and is closed directly.
        if (DiscoveryCacheFactory.getInstance().isDefaultCache(cache))
            DiscoveryCacheFactory.getInstance().close();
        else
            cache.close();
        // Both fields are cleared so the next open is accepted instead of being rejected as
        // already open.
        currentCacheDescriptor = null;
        cache = null;
    }

    @Override
    public void onEvent(IDiscoveryCache cache, int type, Object data)
    {
        // Event types other than add and remove are ignored and print nothing.
        switch(type) {
            // entity added
            case DiscoveryCacheEvents.EVENT_ENTITY_ADD : {
                // The class of the data object depends on the event type, so this cast is valid
                // only inside this case.
                DiscoveryCacheEvents.DiscoveryCacheAddEventData eventData = (DiscoveryCacheEvents.DiscoveryCacheAddEventData) data;
                System.out.println("");
                System.out.println("ADD {");
                // When an old entity is present, it is printed as a [-] line before the [+] line
                // of the new entity.
                if (eventData.oldEntity != null)
                    System.out.println("   [-]" + eventData.oldEntity);
                System.out.println("   [+]" + eventData.newEntity);
                System.out.println("}");
                break;
            }
            // entity removed
            case DiscoveryCacheEvents.EVENT_ENTITY_REMOVE : {
                DiscoveryCacheEvents.DiscoveryCacheRemoveEventData eventData = (DiscoveryCacheEvents.DiscoveryCacheRemoveEventData) data;
                System.out.println("");
                System.out.println("REMOVE {");
                // The cause is appended in angle brackets after the removed entity.
                System.out.println("   [-]" + eventData.removedEntity + "<" + eventData.cause + ">");
                System.out.println("}");
                break;
            }
        }
    }

    public void execute() throws Exception
    {
        Thread.currentThread().setName("DiscoveryTool Main");
        // When an initial descriptor is given, the cache is opened before the loop starts;
        // otherwise the user must run open.
        if(initialCacheDescriptor != null) {
            openCache(initialCacheDescriptor);
        }
        // The command loop is started last, so an initial cache is already open for the first
        // command.
        interactiveTool.run();
    }

    
    /**
     * Product info loaded from the manifest is passed to the tool along with its title.
     */
    protected final InteractiveTool interactiveTool = new InteractiveTool("Discovery Tool", null, 
            ManifestProductInfo.loadProductInfo("nvx-rumi-discovery")
        );
    
    
    public static void main(String[] args)
        throws Exception
    {
        // The inherited run receives the raw command-line arguments.
        new DiscoveryTool().run(args);
    }
}
