/*
 * Holds one discovery entry: owner, type, name, host, an instance UUID, a list of address
 * descriptors, and an age that counts toward a maximum. The constructor fills a new XString from
 * each string argument instead of keeping the argument itself. A missing host becomes the local
 * host name and a missing instance becomes a random UUID. Package-private methods let code in this
 * package advance or reset the age, test expiry against maxAge, and flag the entry as a zombie.
 * toString folds all of this into one bracketed line.
 */
package com.prilavia.discovery.impl;

import com.prilavia.discovery.DiscoveryObject;
import com.prilavia.discovery.IDiscoveryCache;
import com.prilavia.discovery.IDiscoveryEntity;
import com.prilavia.lang.XString;
import com.prilavia.raw.RawDataFactory;
import com.prilavia.raw.RawUUID;
import com.prilavia.util.UtlAddressDescriptor;
import com.prilavia.util.UtlNet;

import java.util.Iterator;
import java.util.List;
import java.util.UUID;

final class DiscoveryEntity extends DiscoveryObject implements IDiscoveryEntity {

	private final IDiscoveryCache cache;
	private final XString owner;
	private final XString type;
	private final XString name;
	private final XString host;
	private final RawUUID instance;
	private final List<UtlAddressDescriptor> descriptors;
	private final boolean discovered;
	
	/**
	 * Fixed at construction; age moves toward it through incrementAge or setAge.
	 */
	private final short maxAge;
	private short age;
	
	private boolean zombie;
	
	DiscoveryEntity(
		IDiscoveryCache cache,
		XString owner, 
		XString type, 
		XString name, 
		XString host, 
		RawUUID instance,
		List<UtlAddressDescriptor> descriptors, 
		boolean discovered, 
		short age, 
		short maxAge	
	) {
		this.cache = cache;
		this.owner = XString.create(0, false);
		this.owner.initializeFrom(owner);
		this.type = XString.create(0, false);
		this.type.initializeFrom(type);
		this.name = XString.create(0, false);
		this.name.initializeFrom(name);
		// With no host given, the local display host name is used, with "<unknown>" passed as the
		// fallback argument.
		if (host == null) {
			this.host = XString.create(UtlNet.getLocalHostNameForDisplay("<unknown>"));
		} else {
			this.host = XString.create(0, false);
			this.host.initializeFrom(host);
		}
		this.instance = RawDataFactory.createRawUUID(false);
		// With no instance given, the entry gets a fresh random UUID, so two such entries almost
		// surely differ.
		if (instance == null) {
			this.instance.initializeRandom();
		} else {
			this.instance.initializeFrom(instance);
		}
		// The list is stored as given, so getAddressDescriptors returns the caller's own list
		// object.
		this.descriptors = descriptors;
		this.discovered = discovered;
		this.age = age;
		this.maxAge = maxAge;
		
		zombie = false;
	}
	
	/**
	 * Joins the descriptors with commas inside angle brackets, for example "<A,B>" for two entries
	 * and "<>" for an empty list.
	 */
	private final String descriptorsString() {
		StringBuilder builder = new StringBuilder("<");
		Iterator<UtlAddressDescriptor> iter = descriptors.iterator();
		while (iter.hasNext()) {
			builder.append(iter.next().toString());
			if (iter.hasNext()) {
				builder.append(",");
			}
		}
		builder.append(">");
		return builder.toString();
	}
	
	final void setZombie() {
		zombie = true;
	}
	
	final void clearZombie() {
		zombie = false;
	}
	
	final boolean isZombie() {
		return zombie;
	}
	
	@Override
	public final IDiscoveryCache getCache() {
		return cache;
	}

	@Override
	public final String getOwner() {
		return owner.getValue();
	}

	@Override
	public final XString getOwnerAsRaw() {
		return owner;
	}
	
	@Override
	public final String getType() {
		return type.getValue();
	}

	@Override
	public final XString getTypeAsRaw() {
		return type;
	}
	
	@Override
	public final String getName() {
		return name.getValue();
	}

	@Override
	public final XString getNameAsRaw() {
		return name;
	}
	
	@Override
	public final String getHost() {
		return host.getValue();
	}

	@Override
	public final XString getHostAsRaw() {
		return host;
	}
	
	@Override
	public final UUID getInstance() {
		return instance.getValue();
	}

	@Override
	public final RawUUID getInstanceAsRaw() {
		return instance;
	}
	
	@Override
	public final short getMaxAge() {
		return maxAge;
	}

	final void setAge(short age) {
		this.age = age;
	}
	
	@Override
	public final short getAge() {
		return age;
	}
	
	/**
	 * Pre-increment returns the new value: with age 4 and maxAge 5 it returns 5, and hasExpired is
	 * then true.
	 */
	final short incrementAge() {
		return ++age;
	}
	
	/**
	 * The entry is expired once age reaches maxAge, so a maxAge of 0 makes a fresh entry with age
	 * 0 expired at once.
	 */
	final boolean hasExpired() {
		return age >= maxAge;
	}

	@Override
	public final List<UtlAddressDescriptor> getAddressDescriptors() {
		return descriptors;
	}

	@Override
	public final boolean wasDiscovered() {
		return discovered;
	}
	
	@Override
	public String toString() {
		// D marks a discovered entry and L any other; Z marks a zombie and A any other.
		return "[" + getOwner() + "," + 
			getInstance() + "," +
			getType() + "," +
			getName() + "," +
			getHost() + "," +
			descriptorsString() + "," +
			getAge() + "/" + getMaxAge() + "," +
			(wasDiscovered()? "D" : "L") + "," +
			(isZombie()? "Z" : "A") + 
			"]";
	}
	
}
