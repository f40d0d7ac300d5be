/*
 * Keeps a table of entities keyed by type and name, announcing the ones created locally and
 * learning remote ones from broadcast packets. Subclasses supply the transport through doOpen,
 * doBroadcast and doClose, and feed received packets to onPacket. A once-a-second timer re-sends
 * an ESA for each local entity every esaSendAge seconds. A remote entity stays while its ESAs keep
 * refreshing its age and is dropped once it expires. Removing a local entity marks it a zombie and
 * broadcasts an ESA whose age equals its max age, which peers read as a removal; the hidden zombie
 * stays until the timer purges it. The object's own monitor guards the table, the flags and the
 * reused buffers, and calls run as constructor, open (solicit, then wait), use, close.
 */
package com.prilavia.discovery.impl;

import com.prilavia.discovery.DiscoveryCacheEvents;
import com.prilavia.discovery.DiscoveryCacheEvents.DiscoveryCacheAddEventData;
import com.prilavia.discovery.DiscoveryCacheEvents.DiscoveryCacheRemoveEventData;
import com.prilavia.discovery.DiscoveryCacheEvents.EntityRemovalCause;
import com.prilavia.discovery.DiscoveryCacheFactory;
import com.prilavia.discovery.DiscoveryObject;
import com.prilavia.discovery.EDiscoveryException;
import com.prilavia.discovery.EDiscoveryJVMShuttingDownException;
import com.prilavia.discovery.IDiscoveryCache;
import com.prilavia.discovery.IDiscoveryCacheEventHandler;
import com.prilavia.discovery.IDiscoveryEntity;
import com.prilavia.hstr.EHstrFormatException;
import com.prilavia.hstr.Hstr;
import com.prilavia.hstr.HstrTable;
import com.prilavia.lang.XString;
import com.prilavia.pkt.PktFactory;
import com.prilavia.pkt.PktPacket;
import com.prilavia.pkt.types.PktBodyDiscoveryESA;
import com.prilavia.pkt.types.PktBodyDiscoveryESASolicitation;
import com.prilavia.pkt.types.PktBodyTypesDiscovery;
import com.prilavia.raw.RawDataFactory;
import com.prilavia.raw.RawUUID;
import com.prilavia.trace.Tracer;
import com.prilavia.trace.Tracer.Level;
import com.prilavia.util.UtlAddressDescriptor;
import com.prilavia.util.UtlLinkedHashMap;
import com.prilavia.util.UtlLinkedHashMap.FastIterator;
import com.prilavia.util.UtlThread;
import com.prilavia.util.UtlThrowable;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public abstract class DiscoveryCacheBase extends DiscoveryObject implements IDiscoveryCache {
	/**
	 * Discovery Cache timer
	 */
	private final class Timer extends Thread {
		/**
		 * Checked once per loop. shutdown() also interrupts the sleep, so the loop sees the flag
		 * without waiting out the second.
		 */
		private boolean done = false;

		Timer() {
			setName("X-EDP-Timer");
			// A daemon thread, so the timer of a cache that was never closed does not keep the JVM
			// alive.
			setDaemon(true);
		}

		@Override
		public final void run() {
			UtlThread.setDefaultCPUAffinityMask();
			while (!done) {
				try {
					// One pulse per second, so entity ages and esaSendAge count seconds. An
					// interrupt skips the pulse and goes straight back to the done check.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					/* ignore */
					continue;

				}
				try {
					// Any Throwable from a pulse stops this thread for good. Ageing, expiry and
					// periodic ESAs all end, while the cache itself stays open.
					onTimerPulse();
				} catch (Throwable e) {
					StringBuilder sb = new StringBuilder();
					sb.append("Entity discovery timer encountered fatal error [" + e.toString() + "]. Shutting down timer...").append("\n");
					sb.append("Stack trace:\n");
					sb.append(UtlThrowable.prepareStackTrace(e));
					tracer.log(sb.toString(), Level.SEVERE);
					done = true;
				}
			}
		}

		final void shutdown() {
			done = true;
			// Wakes the thread from its sleep so it sees done without waiting for the second to
			// pass; close() then joins it.
			interrupt();
		}
	}

	/**
	 * JVM Shutdown hook
	 */
	public final class ShutdownHook extends Thread {
		@Override
		public final void run() {
			UtlThread.setDefaultCPUAffinityMask();
			if (tracer.debug) {
				tracer.log("[DiscoveryCache-" + getLocalMemberName() + "] Shutdown hook invoked. Closing cache...", Level.DEBUG);
			}
			// Set before close() so that later API calls on the closed cache throw
			// EDiscoveryJVMShuttingDownException rather than a plain IllegalStateException.
			inVMShutdown = true;
			try {
				// close() recognises this thread and skips removeShutdownHook, which the JVM
				// refuses once shutdown has begun.
				close();
			} catch (Throwable e) {
				tracer.log("[DiscoveryCache-" + getLocalMemberName() + "] Cache closure invoked during shutdown hook threw exception [" + UtlThrowable.prepareStackTrace(e) + "].", Level.WARNING);
			}
		}
	}

	/**
	 * The names of the properties that are pulled from the address descriptor
	 * used to create this discovery cache.
	 */
	protected final static List<String> DISCOVERY_PROPERTIES = Arrays.asList(new String[] { "memberName", "initWaitTime", "maxEntityAge", "maxEsaLoss" });

	/** The member name given to this discovery instance */
	private final XString memberName;

	/** The entity table */
	private final HstrTable<DiscoveryEntity> table;

	/** The initial wait time */
	private final short initWaitTime;

	/** The maximum age (in seconds) of details in the cache */
	private final short maxEntityAge;

	/** The maximum ESA loss (expressed as number of ESA intervals) */
	private final short maxEsaLoss;

	/** The interval (in seconds) between sending ESA messages */
	private final short esaSendAge;

	/** Packet tracer */
	private final Tracer packetTracer;

	/** The set of event handlers */
	private final UtlLinkedHashMap<IDiscoveryCacheEventHandler, IDiscoveryCacheEventHandler> eventHandlers;

	/** The buffer (avoid new) used when removing expired entities */
	private final UtlLinkedHashMap<DiscoveryEntity, DiscoveryEntity> entitiesToRemove = new UtlLinkedHashMap<DiscoveryEntity, DiscoveryEntity>();

	/** The string used when building an ESA descriptor */
	private final XString esaDescriptorBuilder = XString.create();

	/** The UUID converter to convert UUID from ASCII to in-memory rep */
	private final RawUUID esaInstanceConverter = RawDataFactory.createRawUUID(true);

	/** The timer used to perform ageing */
	private Timer timer;

	/** Shutdown hook */
	private ShutdownHook shutdownHook;

	/** In event handler */
	private boolean inEventHandler;

	/** Number of esas to lose */
	private int numEsaToLose;

	/** Whether ageing of discovered entities is suspended */
	private boolean ageingSuspended;

	/** Opened flag */
	private boolean isOpened;

	/** Closed flag */
	private boolean isClosed;

	/** Whether or not closed by VM shutdown */
	private boolean inVMShutdown;

	/** The address descriptor associcated with this cache */
	protected final UtlAddressDescriptor descriptor;

	/** Default initial wait time */
	public final static short DEFAULT_INIT_WAIT_TIME = 5; // 5 seconds

	/** Default maximum age for entities in the cache */
	public final static short DEFAULT_MAX_ENTITY_AGE = 30; // 30 seconds

	/** Maximum number of successive ESAs that can be missed */
	public final static short DEFAULT_MAX_ESA_LOSS = 6;

	/**
	 * Constructor
	 * 
	 * @param descriptor
	 *            The address descriptor to use
	 * @param flags
	 *            Startup flags
	 */
	protected DiscoveryCacheBase(UtlAddressDescriptor descriptor, int flags) throws EDiscoveryException {

		// These are static Hstr settings, so they hold for every Hstr user in the process and not
		// just this cache. toTableAddress builds keys with the '/' separator, and matches(types)
		// and size() rely on '...' as the level wildcard.
		Hstr.setElementSeparator("/");
		Hstr.setElementWildcard('*');
		Hstr.setLevelWildcard("...");

		// Keys are '/type/name' strings built by toTableAddress. Local entities, discovered
		// entities and not-yet-purged zombies all live here.
		this.table = new HstrTable<DiscoveryEntity>(tracer, 0);
		this.descriptor = descriptor;
		this.eventHandlers = new UtlLinkedHashMap<IDiscoveryCacheEventHandler, IDiscoveryCacheEventHandler>();

		// Determine the additional properties
		String memberNameStr = null;
		// A missing key and a non-String value (ClassCastException) both leave the string null.
		// The finally block then puts in the default; the other properties below follow the same
		// pattern.
		try {
			memberNameStr = (String) descriptor.props.get("memberName");
		} catch (ClassCastException e) {
			// fall through
		} finally {
			if (memberNameStr == null) {
				// With no name given, a random UUID string is used. ESAs whose owner matches this
				// name are ignored in onEsa.
				memberNameStr = UUID.randomUUID().toString();
			}
		}
		this.memberName = XString.create(memberNameStr);

		String initWaitTimeStr = null;
		try {
			initWaitTimeStr = (String) descriptor.props.get("initWaitTime");
		} catch (ClassCastException e) {
			// fall through
		} finally {
			if (initWaitTimeStr == null) {
				initWaitTimeStr = String.valueOf(DEFAULT_INIT_WAIT_TIME);
			}
		}
		// Short.valueOf throws NumberFormatException on non-numeric or out-of-range text, which
		// fails construction.
		this.initWaitTime = Short.valueOf(initWaitTimeStr);

		String maxEntityAgeStr = null;
		try {
			maxEntityAgeStr = (String) descriptor.props.get("maxEntityAge");
		} catch (ClassCastException e) {
			// fall through
		} finally {
			if (maxEntityAgeStr == null) {
				maxEntityAgeStr = String.valueOf(DEFAULT_MAX_ENTITY_AGE);
			}
		}

		// Kept unadjusted here; it is rounded below once maxEsaLoss is known.
		short maxEntityAgeUnadjusted = Short.valueOf(maxEntityAgeStr);

		String maxEsaLossStr = null;
		try {
			maxEsaLossStr = (String) descriptor.props.get("maxEsaLoss");
		} catch (ClassCastException e) {
			// fall through
		} finally {
			if (maxEsaLossStr == null) {
				maxEsaLossStr = String.valueOf(DEFAULT_MAX_ESA_LOSS);
			}
		}
		this.maxEsaLoss = Short.valueOf(maxEsaLossStr);
		// Rounded up to the next multiple of maxEsaLoss so that esaSendAge divides it exactly. For
		// example, 30 with 6 stays 30, and 31 with 6 becomes 5*6+6 = 36. A maxEsaLoss of 0 makes
		// the modulo throw ArithmeticException.
		this.maxEntityAge = (short) (maxEntityAgeUnadjusted % maxEsaLoss == 0 ? maxEntityAgeUnadjusted : ((maxEntityAgeUnadjusted / maxEsaLoss) * maxEsaLoss) + maxEsaLoss);
		// Seconds between ESAs for each local entity, so that maxEsaLoss ESAs fit into one
		// maxEntityAge. With the defaults 30 and 6 this is 5; with 36 and 6 it is 6.
		this.esaSendAge = (short) (maxEntityAge / maxEsaLoss);
		this.packetTracer = Tracer.get("nv.discovery.packet");

		// Unless FLG_NO_AUTOOPEN is set, opening happens here. doOpen and the first broadcast then
		// run inside this constructor, before any subclass constructor body, and construction
		// blocks for initWaitTime seconds.
		if ((flags & DiscoveryCacheFactory.FLG_NO_AUTOOPEN) != DiscoveryCacheFactory.FLG_NO_AUTOOPEN) {
			open();
		}
	}

	/**
	 * Dispatches an entity added event to all event handlers
	 */
	private final void dispatchAddEvent(IDiscoveryEntity oldEntity, IDiscoveryEntity newEntity) {
		// Raised for the whole dispatch so that public methods called back from a handler on this
		// thread throw IllegalStateException. The monitor is reentrant and would not stop them.
		// Every caller already holds the cache monitor.
		inEventHandler = true;
		try {
			// oldEntity is the live entity that was replaced, or null when the slot was empty or
			// held only a zombie.
			DiscoveryCacheAddEventData eventData = new DiscoveryCacheAddEventData(oldEntity, newEntity);
			FastIterator<IDiscoveryCacheEventHandler, IDiscoveryCacheEventHandler> iterator = eventHandlers.fastIterator().toFirst();
			while (iterator.hasNext()) {
				try {
					// Exceptions are swallowed per handler, so one failing handler does not keep
					// the rest from being notified.
					iterator.next().getKey().onEvent(this, DiscoveryCacheEvents.EVENT_ENTITY_ADD, eventData);
				} catch (Throwable e) {
					// Handler failures are ignored
				}
			}
		} finally {
			// Reset in finally so the flag cannot stay raised if dispatch itself fails.
			inEventHandler = false;
		}
	}

	/**
	 * Dispatches an entity removed event to all event handlers
	 */
	private final void dispatchRemoveEvent(IDiscoveryEntity entity, DiscoveryCacheEvents.EntityRemovalCause cause) {
		inEventHandler = true;
		try {
			// cause tells handlers whether the entity aged out, was removed by its remote owner or
			// was removed locally.
			DiscoveryCacheRemoveEventData eventData = new DiscoveryCacheRemoveEventData(entity, cause);
			FastIterator<IDiscoveryCacheEventHandler, IDiscoveryCacheEventHandler> iterator = eventHandlers.fastIterator().toFirst();
			while (iterator.hasNext()) {
				try {
					iterator.next().getKey().onEvent(this, DiscoveryCacheEvents.EVENT_ENTITY_REMOVE, eventData);
				} catch (Throwable e) {
					// Handler failures are ignored
				}
			}
		} finally {
			inEventHandler = false;
		}
	}

	/**
	 * Converts an entity image into a table entry key
	 * 
	 * @param entity
	 */
	private final String toTableAddress(DiscoveryEntity entity) {
		return toTableAddress(entity.getType(), entity.getName());
	}

	/**
	 * Converts an entity type and name into a table entry key
	 * 
	 * @param type
	 * @param name
	 */
	private final String toTableAddress(String type, String name) {
		// For type 'svc' and name 'a' this gives '/svc/a'. Wildcards in either part pass through
		// unchanged, which is how matches() builds its patterns.
		return Hstr.getElementSeparator() + type + Hstr.getElementSeparator() + name;
	}

	/**
	 * Gets the entity associated with the given address
	 * 
	 * @param address
	 *            The address
	 * @returns The entity objcect, null if not found
	 */
	private final DiscoveryEntity getEntity(String address) {
		// Returns the entity even when it is a zombie; callers that face users filter zombies out
		// themselves.
		HstrTable.Node node = table.get(address);
		if (node != null) {
			return (DiscoveryEntity) node.getObject();
		}
		return null;
	}

	/**
	 * Gets the set of matching entities to the given address expression
	 * 
	 * @param tableAddress
	 * @returns The set
	 * @throws EHstrFormatException
	 */
	private final Set<IDiscoveryEntity> getMatches(String tableAddress) throws EHstrFormatException {

		if (tracer.debug) {
			tracer.log("[DiscoveryCache-" + getLocalMemberName() + "] Matching entities using '" + tableAddress + "'", Level.DEBUG);
		}

		// A fresh set on each call, so callers may keep or change it without affecting the table.
		Set<IDiscoveryEntity> entities = new LinkedHashSet<IDiscoveryEntity>();

		DiscoveryEntity entity;
		// An address without wildcards is looked up directly instead of being run through the
		// matcher.
		if (!Hstr.isWildcard(tableAddress)) {

			// Not a wildcard. Do an exact lookup
			entity = getEntity(tableAddress);
			if (entity != null && !entity.isZombie()) {
				entities.add(entity);
			}
		} else {

			// Do a wildcard search
			LinkedHashMap<String, HstrTable.Node> nodes = table.matches(tableAddress);
			Iterator<HstrTable.Node> iterator = nodes.values().iterator();

			HstrTable.Node node;
			while (iterator.hasNext()) {
				node = iterator.next();
				entity = (DiscoveryEntity) node.getObject();
				// Nodes with no entity and zombies are skipped, so the set holds only live local
				// and discovered entities.
				if (entity != null && !entity.isZombie()) {
					entities.add(entity);
				}
			}
		}

		if (tracer.debug) {
			tracer.log("[DiscoveryCache-" + getLocalMemberName() + "] Found " + entities.size() + " matches.", Level.DEBUG);
		}

		return entities;
	}

	/**
	 * Sends an ESA solicitation
	 */
	private final void sendEsaSolicit() {
		// Failures are logged, not thrown, so open() goes on even if the solicitation could not be
		// sent.
		try {
			if (tracer.debug) {
				tracer.log("[DiscoveryCache-" + getLocalMemberName() + "] Sending ESA solicitation...", Level.DEBUG);
			}
			// The solicitation carries no entity data. Peers answer it in onEsaSolicitation with
			// an ESA for each of their live local entities.
			PktPacket packet = PktFactory.getInstance().createPacket(PktBodyTypesDiscovery.DISCOVERY_ESA_SOLICITATION);
			if (packetTracer.debug) {
				packetTracer.log("[PTRACE.DISCOVERY->] " + packet, Level.DEBUG);
			}
			try {
				this.doBroadcast(packet);
			} finally {
				// Disposed in finally whether or not doBroadcast throws.
				packet.dispose();
			}
		} catch (Throwable e) {
			StringBuilder sb = new StringBuilder();
			sb.append("[DiscoveryCache-" + getLocalMemberName() + "] Failed to send ESA solicitation [" + e.toString() + "]").append("\n");
			sb.append("Stack trace:\n");
			sb.append(UtlThrowable.prepareStackTrace(e));
			tracer.log(sb.toString(), Level.WARNING);
		}
	}

	/**
	 * Sends an ESA for the given entity
	 */
	private final void sendEsa(DiscoveryEntity entity) {
		// When numEsaToLose is positive, this call skips the send and counts down. With 2, the
		// first two ESAs are dropped (2 to 1, then 1 to 0) and the third goes out. The
		// post-decrement only runs when the first test fails.
		if (numEsaToLose == 0 || numEsaToLose-- == 0) {
			try {
				if (tracer.debug) {
					tracer.log("[DiscoveryCache-" + getLocalMemberName() + "] Sending ESA for entity " + entity + "...", Level.DEBUG);
				}
				PktPacket packet = PktFactory.getInstance().createPacket(PktBodyTypesDiscovery.DISCOVERY_ESA);
				PktBodyDiscoveryESA esa = (PktBodyDiscoveryESA) packet.getBody();
				esa.setEntityOwner(entity.getOwnerAsRaw());
				// The age field signals intent: 0 for a live entity, and the max age for a zombie,
				// which onEsa on the receiving side treats as a removal.
				esa.setEntityAge(entity.isZombie() ? entity.getMaxAge() : (short) 0);
				esa.setEntityMaxAge(entity.getMaxAge());
				esa.setEntityType(entity.getTypeAsRaw());
				esa.setEntityName(entity.getNameAsRaw());
				esa.setEntityHost(entity.getHostAsRaw());
				esa.setEntityInstance(entity.getInstanceAsRaw().asCharSequence());
				// esaDescriptorBuilder is one reused buffer. Every caller of sendEsa holds the
				// cache monitor, so uses of it do not overlap.
				esaDescriptorBuilder.clear(false);
				// Only the first address descriptor travels in the ESA. create() refuses an empty
				// list, so index 0 exists for entities it built.
				entity.getAddressDescriptors().get(0).appendTo(esaDescriptorBuilder);
				esa.setEntityDescriptor(esaDescriptorBuilder);
				if (packetTracer.debug) {
					packetTracer.log("[PTRACE.DISCOVERY->] " + packet, Level.DEBUG);
				}
				try {
					this.doBroadcast(packet);
				} finally {
					packet.dispose();
				}
			} catch (Throwable e) {
				// As with solicitations, a failed ESA is only logged. For a local entity the timer
				// sends again at its next send age.
				StringBuilder sb = new StringBuilder();
				sb.append("[DiscoveryCache-" + getLocalMemberName() + "] Failed to send ESA [" + e.toString() + "]").append("\n");
				sb.append("Stack trace:\n");
				sb.append(UtlThrowable.prepareStackTrace(e));
				tracer.log(sb.toString(), Level.WARNING);
			}
		}
	}

	/**
	 * Called when the timer pulses
	 */
	private final void onTimerPulse() {

		// Runs under the cache monitor, so packet handling and user calls never see the table
		// halfway through a pass.
		synchronized (this) {
			if (table.size() > 0) {

				// entitiesToRemove is reused each pulse. Removals are collected first and applied
				// after the walk, so the table is not changed under its iterator.
				entitiesToRemove.clear();
				DiscoveryEntity entity;
				short age;
				HstrTable.Node node;
				ListIterator<Map.Entry<String, HstrTable.Node>> iterator = table.fastValueIterator();
				while (iterator.hasNext()) {

					node = iterator.next().getValue();
					entity = (DiscoveryEntity) node.getObject();
					if (entity != null) {

						// Local entities always age, because their age drives the ESA schedule.
						// Discovered entities keep their age while ageing is suspended and so
						// cannot expire during that time.
						age = entity.wasDiscovered() ? (ageingSuspended ? entity.getAge() : entity.incrementAge()) : entity.incrementAge();
						// Within this class only local entities are marked zombie (in remove), so
						// a discovered zombie is logged as SEVERE.
						if (entity.wasDiscovered()) {

							if (entity.isZombie()) {
								tracer.log("WARNING: Discovered entity is marked as a zombie!!", Level.SEVERE);
							}

							// We only care if it expired to remove it
							if (entity.hasExpired()) {
								if (tracer.debug) {
									tracer.log("[DiscoveryCache-" + getLocalMemberName() + "] Entity " + entity + " has expired.", Level.DEBUG);
								}
								// A discovered entity whose ESAs stopped refreshing its age ends
								// up here, and is removed below with an Expired event.
								entitiesToRemove.put(entity, entity);
							}
						} else {

							// If it hit ESA send age
							if ((age % esaSendAge) == 0) {
								if (tracer.debug) {
									tracer.log("[DiscoveryCache-" + getLocalMemberName() + "] Entity " + entity + " has reached send age.", Level.DEBUG);
								}
								// With esaSendAge 5, a live local entity sends at age 5 and is
								// reset to 0, which gives one ESA every five pulses.
								sendEsa(entity);
								// Zombies are not reset. They keep ageing and re-send their
								// removal ESA at each multiple of esaSendAge until they expire.
								if (!entity.isZombie()) {
									entity.setAge((short) 0);
								}
							}

							// If it expired remove it (lazy removal)
							if (entity.isZombie() && entity.hasExpired()) {
								if (tracer.debug) {
									tracer.log("[DiscoveryCache-" + getLocalMemberName() + "] Entity " + entity + " has expired.", Level.DEBUG);
								}
								// Lazy removal: the zombie stayed in the table after remove() so
								// that its removal ESA could be repeated.
								entitiesToRemove.put(entity, entity);
							}
						}
					}
				}

				// Remove any entities
				FastIterator<DiscoveryEntity, DiscoveryEntity> removalIterator = entitiesToRemove.fastIterator().toFirst();
				while (removalIterator.hasNext()) {
					try {
						entity = removalIterator.next().getKey();

						if (tracer.debug) {
							tracer.log("[DiscoveryCache-" + getLocalMemberName() + "] Removing entity " + entity + "...", Level.DEBUG);
						}

						// The key is rebuilt from the entity's type and name, the same parts it
						// was stored under.
						table.remove(toTableAddress(entity));
						// Zombies raise no event here; any remove event for them came from the
						// call that marked them.
						if (!entity.isZombie()) {
							dispatchRemoveEvent(entity, EntityRemovalCause.Expired);
						}
					} catch (EHstrFormatException e) {
						// A format error on a key built from a stored entity is treated as an
						// internal failure, which ends the timer thread.
						throw new InternalError("Failed to remove entity from table [" + e.toString() + "]");
					}
				}
				// Cleared again so removed entities are not held by the buffer until the next
				// pulse.
				entitiesToRemove.clear();
			}
		}
	}

	/**
	 * Event handler for solicitations
	 * 
	 * @param esaSolicitation
	 *            The received solicitation
	 */
	private final void onEsaSolicitation(PktBodyDiscoveryESASolicitation esaSolicitation) {

		int count = 0;
		if (table.size() > 0) {
			HstrTable.Node node;
			DiscoveryEntity entity;
			Iterator<HstrTable.Node> iterator = table.values().iterator();
			while (iterator.hasNext()) {
				node = iterator.next();
				entity = (DiscoveryEntity) node.getObject();
				// Only live local entities are re-announced. Discovered entities belong to other
				// members, and zombies are skipped.
				if (entity != null && !entity.wasDiscovered() && !entity.isZombie()) {
					// Replies go out at once, whatever each entity's send age, so a peer that is
					// opening learns them within its initWaitTime.
					sendEsa(entity);
					++count;
				}
			}
		}
		if (tracer.debug) {
			tracer.log("[DiscoveryCache-" + getLocalMemberName() + "] " + count + " ESAs sent in response to solicitation.", Level.DEBUG);
		}
	}

	/**
	 * Event handler for ESAs
	 * 
	 * @param esa
	 *            The received ESA
	 */
	private final void onEsa(PktBodyDiscoveryESA esa) {

		// ESAs owned by this member's own name are ignored, so entries for this member are never
		// replaced from received packets.
		if (!esa.getEntityOwner().equals(getLocalMemberNameAsRaw())) {

			XString owner = esa.getEntityOwner();
			short age = esa.getEntityAge();
			short maxAge = esa.getEntityMaxAge();
			XString type = esa.getEntityType();
			XString name = esa.getEntityName();
			XString host = esa.getEntityHost();
			
			// esaInstanceConverter is a single reused object and instance refers to it. Its value
			// is this ESA's instance only until the next onEsa call.
			esaInstanceConverter.initializeFrom(esa.getEntityInstance());
			RawUUID instance = esaInstanceConverter;
			
			// An age equal to the max age is the removal signal that sendEsa sends for zombies.
			boolean toRemove = age == maxAge;
			String tableAddress = toTableAddress(type.getValue(), name.getValue());
			XString descriptorString = esa.getEntityDescriptor();

			// Check for compatible descriptors
			if (UtlAddressDescriptor.isValid(descriptorString)) {

				// Only reached for a valid descriptor; an ESA with an invalid one is dropped
				// without a log entry.
				DiscoveryEntity tableEntity = getEntity(tableAddress);

				DiscoveryEntity entity;

				if (tracer.debug) {
					if (tableEntity != null) {
						tracer.log("[DiscoveryCache-" + getLocalMemberName() + "] Found entity " + tableEntity + ".", Level.DEBUG);
					} else {
						tracer.log("[DiscoveryCache-" + getLocalMemberName() + "] Cannot find entity.", Level.DEBUG);
					}
				}

				// Four cases follow, keyed on the removal flag and on whether the stored entity
				// has the same instance id: remove, add or replace, refresh age, or ignore. A
				// removal naming another instance falls through to ignore, so it does not drop the
				// entity currently held.
				if (toRemove && tableEntity != null && tableEntity.getInstanceAsRaw().equals(instance)) {
					// Expired remote entity. Remove it from the table.
					try {
						if (tracer.debug) {
							tracer.log("[DiscoveryCache-" + getLocalMemberName() + "] Entity has expired. Removing...", Level.DEBUG);
						}
						// Removed outright rather than turned into a zombie, because this cache
						// does not re-advertise discovered entities.
						table.remove(tableAddress);
						dispatchRemoveEvent(tableEntity, EntityRemovalCause.ExplicitRemote);
					} catch (EHstrFormatException e) {
						throw new InternalError("Failed to remove entity from table using same key used to get it from table!! [" + e.toString() + "]");
					}
				} else if (!toRemove && (tableEntity == null || (tableEntity != null && !tableEntity.getInstanceAsRaw().equals(instance)))) {
					try {
						// A new or different instance id is stored as a fresh discovered entity,
						// using the ESA's age and max age and replacing whatever was stored.
						List<UtlAddressDescriptor> descriptors = new LinkedList<UtlAddressDescriptor>();
						descriptors.add(UtlAddressDescriptor.parse(descriptorString.getValue(), null));
						entity = new DiscoveryEntity(this, owner, type, name, host, instance, descriptors, true, age, maxAge);
						if (tableEntity != null) {
							if (tracer.debug) {
								tracer.log("[DiscoveryCache-" + getLocalMemberName() + "] Replacing with " + entity + "...", Level.DEBUG);
							}
						} else {
							if (tracer.debug) {
								tracer.log("[DiscoveryCache-" + getLocalMemberName() + "] Adding " + entity + "...", Level.DEBUG);
							}
						}
						table.put(tableAddress, entity);

						// Handlers see the replaced entity as oldEntity, or null when the slot was
						// empty or held only a zombie. This matches how get() hides zombies.
						dispatchAddEvent((tableEntity == null || (tableEntity != null && tableEntity.isZombie())) ? null : tableEntity, entity);

					} catch (EHstrFormatException e) {
						throw new InternalError("Failed to add entity to table using same key used to get it from table!! [" + e.toString() + "]");
					}
				} else if (!toRemove && tableEntity != null) {
					if (tracer.debug) {
						tracer.log("[DiscoveryCache-" + getLocalMemberName() + "] Updating age=" + age + "...", Level.DEBUG);
					}
					// Same instance and not a removal: only the age is refreshed from the ESA,
					// which keeps a discovered entity from expiring.
					tableEntity.setAge(age);
				} else {
					// A removal for an entity that is not held, or is held under another instance,
					// needs no action.
					if (tracer.debug) {
						tracer.log("[DiscoveryCache-" + getLocalMemberName() + "] Nothing to be done (expired entity not present locally).", Level.DEBUG);
					}
				}
			}
		} else {
			if (tracer.debug) {
				tracer.log("[DiscoveryCache-" + getLocalMemberName() + "] ESA is my own. Ignoring...", Level.DEBUG);
			}
		}
	}

	/**
	 * Removes the entity with the given type and name
	 * 
	 * @param type
	 *            The entity type
	 * @param name
	 *            The entity name
	 * @param dispatchEvent
	 *            Whether or not to dispatch removed event
	 * @returns The entity objcect, null if not found
	 */
	private final IDiscoveryEntity remove(String type, String name, boolean dispatchEvent) {

		if (tracer.debug) {
			tracer.log("[DiscoveryCache-" + getLocalMemberName() + "] User request to remove entity [type=" + type + ", name=" + name + "]...", Level.DEBUG);
		}

		// Goes through the public get(), so the open, closed and event-handler checks apply, and a
		// zombie counts as not found.
		DiscoveryEntity entity = (DiscoveryEntity) get(type, name);
		if (entity != null) {

			if (entity.wasDiscovered()) {
				if (tracer.debug) {
					tracer.log("[DiscoveryCache-" + getLocalMemberName() + "] Entity was discovered. Removing from table...", Level.DEBUG);
				}

				// Only discovered. Remove from table
				try {
					// A discovered entity is dropped at once and nothing is broadcast for it.
					table.remove(toTableAddress(type, name));
				} catch (EHstrFormatException e) {
					throw new InternalError("remove from hstr table returned format exception when get just worked!");
				}
			} else {
				// A local entity stays in the table as a hidden zombie so the timer can repeat its
				// removal ESA until it expires.
				if (tracer.debug) {
					tracer.log("[DiscoveryCache-" + getLocalMemberName() + "] Entity is local. Marking as zombie...", Level.DEBUG);
				}

				// It's a local entity. Mark as zombie
				entity.setZombie();

				// And send an ESA with max age
				sendEsa(entity);
			}

			// add() and close() pass false: add() raises its own add event naming the replaced
			// entity, and close() notifies no handlers.
			if (dispatchEvent) {
				dispatchRemoveEvent(entity, EntityRemovalCause.ExplicitLocal);
			}

		} else {
			if (tracer.debug) {
				tracer.log("[DiscoveryCache-" + getLocalMemberName() + "] Entity not found.", Level.DEBUG);
			}
		}
		// The removed entity, or null if no live entity matched.
		return entity;
	}

	/**
	 * Opens the discovery provider
	 * 
	 * @throws EDiscoveryException
	 */
	protected abstract void doOpen() throws EDiscoveryException;

	/**
	 * Broadcasts the given packet
	 * 
	 * @param packet
	 *            The packet to broadcast
	 * @throws EDiscoveryException
	 */
	protected abstract void doBroadcast(PktPacket packet) throws EDiscoveryException;

	/**
	 * Shuts down the cache
	 */
	protected abstract void doClose();

	/**
	 * Called when a packet is received
	 * 
	 * @param packet
	 *            The packet object
	 */
	protected final void onPacket(PktPacket packet) {

		// Packet tracing happens before taking the monitor. Dispatch then runs under it, so
		// received packets are handled one at a time alongside the timer and user calls.
		if (packetTracer.debug) {
			packetTracer.log("[PTRACE.DISCOVERY<-] " + packet, Level.DEBUG);
		}

		synchronized (this) {
			// Packets that arrive after close are dropped. Packets that arrive during open's
			// initial wait are processed, which is how the table fills before open returns.
			if (!isClosed) {
				switch (packet.getBody().getType()) {
					case PktBodyTypesDiscovery.DISCOVERY_ESA_SOLICITATION:
						if (tracer.debug) {
							tracer.log("[DiscoveryCache-" + getLocalMemberName() + "] Received packet is an ESA solicitation.", Level.DEBUG);
						}
						onEsaSolicitation((PktBodyDiscoveryESASolicitation) packet.getBody());
						break;
					case PktBodyTypesDiscovery.DISCOVERY_ESA:
						if (tracer.debug) {
							tracer.log("[DiscoveryCache-" + getLocalMemberName() + "] Received packet is an ESA.", Level.DEBUG);
						}
						onEsa((PktBodyDiscoveryESA) packet.getBody());
						break;
					default:
						tracer.log("[DiscoveryCache-" + getLocalMemberName() + "] Received unknown packet " + packet + ". Ignoring...", Level.WARNING);
						break;
				}
			} else {
				tracer.log("[DiscoveryCache-" + getLocalMemberName() + "] Cache is closed. Ignoring packet.", Level.DEBUG);
			}
		}
	}

	/**
	 * Forces a set number of ESAs to be lost
	 * 
	 * @param count
	 *            The number of ESA broadcasts to skip
	 */
	public final void setNumEsatoLose(int count) {
		// Read and counted down by sendEsa; 0 means every ESA is sent.
		this.numEsaToLose = count;
	}

	// ///////////////////////////////////////////////////////////////////////////////////
	// IDiscoveryCache Methods
	// ///////////////////////////////////////////////////////////////////////////////////

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final short getInitWaitTime() {
		return initWaitTime;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final short getMaxEntityAge() {
		return maxEntityAge;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final short getMaxEsaLoss() {
		return maxEsaLoss;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final String getLocalMemberName() {
		return memberName.getValue();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final XString getLocalMemberNameAsRaw() {
		// The object onEsa compares ESA owners against. Its value is copied as owner into entities
		// built by create().
		return memberName;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void open(int flags) throws EDiscoveryException {
		// Open works only once: a second open, or an open after close, throws. isOpened is set
		// only at the very end, so public calls fail with 'not opened' until the wait and the
		// timer start are done.
		if (isOpened) {
			throw new IllegalStateException("cache is already open");
		}
		if (isClosed) {
			throw new IllegalStateException("cache is closed");
		}
		if (tracer.getLevel().val >= Level.CONFIG.val) {
			tracer.log("Opening discovery cache '" + descriptor.toPasswordSanitizedFullString() + "'", Level.CONFIG);
		}

		// Open the provider
		doOpen();

		// Send solicit
		sendEsaSolicit();

		// Wait before returning (give other members a chance to respond to the solicitation)
		if (initWaitTime >= 0) {
			// Waits initWaitTime seconds (5 by default) so that peers' replies to the solicitation
			// are stored through onPacket before open returns. A negative value skips the wait.
			boolean interrupted = false;
			while (true) {
				try {
					Thread.sleep(initWaitTime * 1000);
				} catch (InterruptedException e) {
					// An interrupt starts the full sleep again. The interrupt flag is restored
					// once the wait ends, so the caller still sees it.
					interrupted = true;
					continue;
				}
				if (interrupted) {
					Thread.currentThread().interrupt();
				}
				break;
			}
		}

		// Start timer
		synchronized (this) {
			// Created under the monitor because close() reads timer under it.
			timer = new Timer();
			timer.start();
			// FLG_OPEN_SUPPRESS_SHUTDOWN_HOOK leaves the hook null, so closing at JVM exit is then
			// up to the caller.
			shutdownHook = ((flags & FLG_OPEN_SUPPRESS_SHUTDOWN_HOOK) == FLG_OPEN_SUPPRESS_SHUTDOWN_HOOK) ? null : new ShutdownHook();
		}

		// Register shutdown hook
		if (shutdownHook != null) {
			// If the JVM is already shutting down, addShutdownHook throws IllegalStateException.
			// The hook is then run inline, which closes the cache, and open returns before
			// isOpened is set.
			try {
				Runtime.getRuntime().addShutdownHook(shutdownHook);
			} catch (IllegalStateException ise) {
				// JVM is already shutting down: close right away
				shutdownHook.run();
				return;
			} catch (Throwable thrown) {
				// Other registration failures are logged, and the cache still opens without a
				// hook.
				tracer.log("[DiscoveryCache-" + getLocalMemberName() + "] Error registering JVM shutdown hook: " + thrown.getMessage(), Level.SEVERE);
			}
		} else if (tracer.debug) {
			tracer.log("[DiscoveryCache-" + getLocalMemberName() + "] Skipping registering JVM shutdown hook.", Level.DEBUG);
		}

		if (tracer.getLevel().val >= Level.CONFIG.val) {
			tracer.log("[DiscoveryCache-" + getLocalMemberName() + "] Cache created [maxEntityAge=" + maxEntityAge + ", maxEsaLoss=" + maxEsaLoss + ", esaSendAge=" + esaSendAge + "]", Level.CONFIG);
		} else if (tracer.debug) {
			tracer.log("[DiscoveryCache-" + getLocalMemberName() + "] Cache created [maxEntityAge=" + maxEntityAge + ", maxEsaLoss=" + maxEsaLoss + ", esaSendAge=" + esaSendAge + "]", Level.DEBUG);
		}

		isOpened = true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void open() throws EDiscoveryException {
		// Flags of 0, so the shutdown hook is registered.
		open(0);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final boolean opened() {
		return isOpened;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void addEventHandler(IDiscoveryCacheEventHandler eventHandler) {
		synchronized (this) {
			if (isClosed) {
				// After close, the exception type shows whether the close came from the JVM
				// shutdown hook; the other public methods repeat this check.
				if (inVMShutdown) {
					throw new EDiscoveryJVMShuttingDownException();
				}
				throw new IllegalStateException("cache is closed");
			}
			if (eventHandler == null) {
				throw new IllegalArgumentException("event handler cannot be null");
			}
			if (inEventHandler) {
				throw new IllegalStateException("cannot invoke this method from within an event handler");
			}
			// Allowed before open. Handlers are keyed by themselves, so adding the same handler
			// twice keeps one entry.
			eventHandlers.put(eventHandler, eventHandler);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void removeEventHandler(IDiscoveryCacheEventHandler eventHandler) {
		synchronized (this) {
			if (isClosed) {
				if (inVMShutdown) {
					throw new EDiscoveryJVMShuttingDownException();
				}
				throw new IllegalStateException("cache is closed");
			}
			if (eventHandler == null) {
				throw new IllegalArgumentException("event handler cannot be null");
			}
			if (inEventHandler) {
				throw new IllegalStateException("cannot invoke this method from within an event handler");
			}
			eventHandlers.remove(eventHandler);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final Object getCacheLock() {
		// The monitor that every synchronized block here uses. A caller holding it can make
		// several calls without the timer or received packets changing the table in between.
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final IDiscoveryEntity create(String type, String name, List<UtlAddressDescriptor> descriptors) {
		if (type == null) {
			throw new IllegalArgumentException("entity type cannot be null");
		}
		if (Hstr.isWildcard(type)) {
			throw new IllegalArgumentException("entity type cannot contain '*' or '...' (wildcards)");
		}
		if (name == null) {
			throw new IllegalArgumentException("entity name cannot be null");
		}
		if (Hstr.isWildcard(name)) {
			throw new IllegalArgumentException("entity name cannot contain '*' or '...' (wildcards)");
		}
		if (descriptors == null) {
			throw new IllegalArgumentException("entity address descriptors cannot be null");
		}
		if (descriptors.size() == 0) {
			throw new IllegalArgumentException("entity address descriptor set cannot be empty");
		}
		// Builds the entity but does not store it. It is owned by this member, not discovered,
		// starts at age 0 with maxEntityAge as max age, and is only announced once passed to
		// add().
		return new DiscoveryEntity(this, XString.create(getLocalMemberName()), XString.create(type), XString.create(name), null, null, descriptors, false, (short) 0, maxEntityAge);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void add(IDiscoveryEntity entity) {
		synchronized (this) {
			if (!isOpened) {
				throw new IllegalStateException("cache has not been opened");
			}
			if (isClosed) {
				if (inVMShutdown) {
					throw new EDiscoveryJVMShuttingDownException();
				}
				throw new IllegalStateException("cache is closed");
			}
			if (inEventHandler) {
				throw new IllegalStateException("cannot invoke this method from within an event handler");
			}
			String type = entity.getType();
			String name = entity.getName();

			// Convert to address
			String tableAddress = toTableAddress(type, name);

			if (tracer.debug) {
				tracer.log("[DiscoveryCache-" + getLocalMemberName() + "] User request to add entity [type=" + type + ", name=" + name + ", resolvedAddress=" + tableAddress + "]...", Level.DEBUG);
			}

			// Look for one in table
			DiscoveryEntity oldEntity = getEntity(tableAddress);
			// An existing entry under the same type and name is replaced by the one being added.
			if (oldEntity != null) {
				if (tracer.debug) {
					tracer.log("[DiscoveryCache-" + getLocalMemberName() + "] Entity with same name and type already in cache. Removing...", Level.DEBUG);
				}

				// Hide zombies from users
				if (oldEntity.isZombie()) {
					// A zombie is reported to handlers as no previous entity.
					oldEntity = null;
				}
				// Remove the existing entity without dispatching an event; the same object added
				// again stays in place.
				if (oldEntity != entity) {
					// A local predecessor becomes a zombie here and its removal is broadcast
					// before the new entity is announced. A discovered predecessor is simply
					// dropped from the table.
					remove(type, name, false);
				}
			}

			// Now add
			try {
				// The new entity is announced by sendEsa right after it is stored, rather than
				// waiting for its first send age.
				if (tracer.debug) {
					tracer.log("[DiscoveryCache-" + getLocalMemberName() + "] Added new entity " + entity + " to table.", Level.DEBUG);
				}
				// The cast requires an entity built by create(), i.e. a DiscoveryEntity. A removed
				// entity added again is live once more.
				((DiscoveryEntity) entity).clearZombie();
				table.put(tableAddress, (DiscoveryEntity) entity);
				// Handlers get the live predecessor as oldEntity. Adding the same object again
				// passes it as both old and new.
				dispatchAddEvent(oldEntity, entity);
			} catch (EHstrFormatException e) {
				// A format error from the table means the type or name cannot form a key, so it is
				// reported as an argument error.
				throw new IllegalArgumentException("type or name supplied is invalid [" + e.toString() + "]");
			}

			// Send an ESA
			sendEsa((DiscoveryEntity) entity);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void add(String type, String name, List<UtlAddressDescriptor> descriptors) {
		// create() checks the type, name and descriptors before add() stores and announces the
		// entity.
		add(create(type, name, descriptors));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final IDiscoveryEntity get(String type, String name) {
		synchronized (this) {
			if (!isOpened) {
				throw new IllegalStateException("cache has not been opened");
			}
			if (isClosed) {
				if (inVMShutdown) {
					throw new EDiscoveryJVMShuttingDownException();
				}
				throw new IllegalStateException("cache is closed");
			}
			// Wildcards are refused here; matches() is the call for patterns.
			if (type == null) {
				throw new IllegalArgumentException("entity type cannot be null");
			}
			if (Hstr.isWildcard(type)) {
				throw new IllegalArgumentException("entity type cannot contain '*' or '...' (wildcards)");
			}
			if (name == null) {
				throw new IllegalArgumentException("entity name cannot be null");
			}
			if (Hstr.isWildcard(name)) {
				throw new IllegalArgumentException("entity name cannot contain '*' or '...' (wildcards)");
			}
			if (inEventHandler) {
				throw new IllegalStateException("cannot invoke this method from within an event handler");
			}

			String tableAddress = toTableAddress(type, name);

			if (tracer.debug) {
				tracer.log("[DiscoveryCache-" + getLocalMemberName() + "] User request to get entity [type=" + type + ", name=" + name + ", resolvedAddress=" + tableAddress + "]...", Level.DEBUG);
			}

			DiscoveryEntity entity = getEntity(tableAddress);

			if (tracer.debug) {
				tracer.log("[DiscoveryCache-" + getLocalMemberName() + "] Found entity " + entity, Level.DEBUG);
			}

			// Hide entities marked as zombies
			if (entity != null && entity.isZombie()) {
				// Zombies stay in the table until purged but are reported as absent.
				entity = null;
			}

			return entity;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final IDiscoveryEntity remove(String type, String name) {
		synchronized (this) {
			if (!isOpened) {
				throw new IllegalStateException("cache has not been opened");
			}
			if (isClosed) {
				if (inVMShutdown) {
					throw new EDiscoveryJVMShuttingDownException();
				}
				throw new IllegalStateException("cache is closed");
			}
			if (type == null) {
				throw new IllegalArgumentException("entity type cannot be null");
			}
			if (Hstr.isWildcard(type)) {
				throw new IllegalArgumentException("entity type cannot contain '*' or '...' (wildcards)");
			}
			if (name == null) {
				throw new IllegalArgumentException("entity name cannot be null");
			}
			if (Hstr.isWildcard(name)) {
				throw new IllegalArgumentException("entity name cannot contain '*' or '...' (wildcards)");
			}
			if (inEventHandler) {
				throw new IllegalStateException("cannot invoke this method from within an event handler");
			}
			// Raises an ExplicitLocal remove event; returns null if no live entity matched.
			return remove(type, name, true);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final boolean remove(IDiscoveryEntity entity) {
		synchronized (this) {
			if (!isOpened) {
				throw new IllegalStateException("cache has not been opened");
			}
			if (isClosed) {
				if (inVMShutdown) {
					throw new EDiscoveryJVMShuttingDownException();
				}
				throw new IllegalStateException("cache is closed");
			}
			if (entity == null) {
				throw new IllegalArgumentException("entity cannot be null");
			}
			if (inEventHandler) {
				throw new IllegalStateException("cannot invoke this method from within an event handler");
			}
			String type = entity.getType();
			String name = entity.getName();

			IDiscoveryEntity actualEntity = get(type, name);
			// Identity comparison: only the exact object currently stored is removed. A stale
			// reference to a replaced entity returns false and leaves the newer one in place.
			if (actualEntity == entity) {
				remove(type, name, true);
				return true;
			}
			return false;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final Set<IDiscoveryEntity> matches(String types, String names) {
		synchronized (this) {
			if (!isOpened) {
				throw new IllegalStateException("cache has not been opened");
			}
			if (isClosed) {
				if (inVMShutdown) {
					throw new EDiscoveryJVMShuttingDownException();
				}
				throw new IllegalStateException("cache is closed");
			}
			if (types == null) {
				throw new IllegalArgumentException("entity type pattern cannot be null");
			}
			if (names == null) {
				throw new IllegalArgumentException("entity name pattern cannot be null");
			}
			if (inEventHandler) {
				throw new IllegalStateException("cannot invoke this method from within an event handler");
			}
			try {
				if (tracer.debug) {
					tracer.log("[DiscoveryCache-" + getLocalMemberName() + "] User request to match entities of type '" + types + "' using name pattern '" + names + "'...", Level.DEBUG);
				}
				return getMatches(toTableAddress(types, names));
			} catch (EHstrFormatException e) {
				throw new IllegalArgumentException("type or name pattern supplied is invalid [" + e.toString() + "]");
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void suspendAgeing() {
		if (!isOpened) {
			throw new IllegalStateException("cache has not been opened");
		}
		if (isClosed) {
			if (inVMShutdown) {
				throw new EDiscoveryJVMShuttingDownException();
			}
			throw new IllegalStateException("cache is closed");
		}
		// Read by onTimerPulse: discovered entities stop ageing and so cannot expire, while local
		// entities keep their ESA schedule.
		ageingSuspended = true;
		if (tracer.debug) {
			tracer.log("[DiscoveryCache-" + getLocalMemberName() + "] Ageing suspended.", Level.DEBUG);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void resumeAgeing() {
		if (!isOpened) {
			throw new IllegalStateException("cache has not been opened");
		}
		if (isClosed) {
			if (inVMShutdown) {
				throw new EDiscoveryJVMShuttingDownException();
			}
			throw new IllegalStateException("cache is closed");
		}
		ageingSuspended = false;
		if (tracer.debug) {
			tracer.log("[DiscoveryCache-" + getLocalMemberName() + "] Ageing resumed.", Level.DEBUG);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final Set<IDiscoveryEntity> matches(String types) {
		synchronized (this) {

			if (!isOpened) {
				throw new IllegalStateException("cache has not been opened");
			}
			if (isClosed) {
				if (inVMShutdown) {
					throw new EDiscoveryJVMShuttingDownException();
				}
				throw new IllegalStateException("cache is closed");
			}
			if (types == null) {
				throw new IllegalArgumentException("entity type pattern cannot be null");
			}
			if (inEventHandler) {
				throw new IllegalStateException("cannot invoke this method from within an event handler");
			}

			String level = Hstr.getLevelWildcard();
			try {
				if (tracer.debug) {
					tracer.log("[DiscoveryCache-" + getLocalMemberName() + "] User request to match all entities using type pattern '" + types + "'...", Level.DEBUG);
				}
				// A pattern without '...' is widened to every name under it, so 'svc' becomes
				// '/svc/...'. A pattern that already contains '...' is used unchanged as the whole
				// address, with no leading separator added.
				return getMatches(types.indexOf(level) == -1 ? toTableAddress(types, level) : types);
			} catch (EHstrFormatException e) {
				throw new IllegalArgumentException("type pattern invalid [" + e.toString() + "]");
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final int size() {
		synchronized (this) {
			if (!isOpened) {
				throw new IllegalStateException("cache has not been opened");
			}
			if (isClosed) {
				if (inVMShutdown) {
					throw new EDiscoveryJVMShuttingDownException();
				}
				throw new IllegalStateException("cache is closed");
			}
			if (inEventHandler) {
				throw new IllegalStateException("cannot invoke this method from within an event handler");
			}
			// Counts live local and discovered entities through the pattern '...', which spans
			// every level; getMatches leaves zombies out.
			return matches("...").size();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final boolean closed() {
		return isClosed;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void close() {

		// Stop the timer first
		if (tracer.debug) {
			tracer.log("[DiscoveryCache-" + getLocalMemberName() + "] Shutting down timer...", Level.DEBUG);
		}
		// The timer is stopped and joined outside the monitor. A pulse waits on the monitor, so
		// joining while holding it could block forever.
		Timer timer = null;

		synchronized (this) {
			timer = this.timer;
		}

		if (timer != null) {
			timer.shutdown();
			// An interrupted join is retried until the thread ends; the interrupt status is not
			// restored.
			while (true) {
				try {
					timer.join();
					break;
				} catch (InterruptedException e) {
					// ignore
				}
			}
		}

		boolean closeProvider = true;
		synchronized (this) {
			if (inEventHandler) {
				throw new IllegalStateException("cannot invoke this method from within an event handler");
			}
			if (tracer.debug) {
				tracer.log("[DiscoveryCache-" + getLocalMemberName() + "] User request to close cache...", Level.DEBUG);
			}

			// Only the first close removes entities and calls doClose; later calls only log.
			if (!isClosed) {

				// Remove all local entities
				if (tracer.debug) {
					tracer.log("[DiscoveryCache-" + getLocalMemberName() + "] Removing local entities from cache...", Level.DEBUG);
				}
				HstrTable.Node node;
				DiscoveryEntity entity;
				ListIterator<Map.Entry<String, HstrTable.Node>> iterator = table.fastValueIterator();
				while (iterator.hasNext()) {

					node = iterator.next().getValue();
					entity = (DiscoveryEntity) node.getObject();
					// Each local entity becomes a zombie and its removal ESA is broadcast, so
					// peers drop it, with no events raised. remove() leaves local entities in the
					// table, so this walk is not disturbed.
					if (entity != null && !entity.wasDiscovered()) {

						if (tracer.debug) {
							tracer.log("[DiscoveryCache-" + getLocalMemberName() + "] Removing entity " + entity + "...", Level.DEBUG);
						}

						remove(entity.getType(), entity.getName(), false);
					}
				}
				// Set only after the walk, because remove() goes through get(), which refuses a
				// closed cache.
				isClosed = true;
			} else {
				if (tracer.debug) {
					tracer.log("[DiscoveryCache-" + getLocalMemberName() + "] Cache is already closed.", Level.DEBUG);
				}
				closeProvider = false;
			}
		}

		// doClose runs outside the monitor, and only on the first close.
		if (closeProvider) {
			doClose();
		}
		
		// Remove the shutdown hook
		if (shutdownHook != null && Thread.currentThread() != shutdownHook) {
			try {
				Runtime.getRuntime().removeShutdownHook(shutdownHook);
			} catch (Exception e) {
				// Ignore - may be shutting down
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final String toString() {
		// Dumps the whole table, zombies included.
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		table.dump(new PrintStream(os));
		return os.toString();
	}
}
