/*
 * Runs discovery over IP multicast. doOpen parses the descriptor address into a group host and
 * port. It picks a network interface from the "localIfAddr" property or by search, requires the
 * group to be a multicast address, allocates 8192-byte send and receive buffers, opens a
 * MulticastSocket on the group port, joins the group, and starts a daemon Receiver thread. The
 * receiver blocks on the socket and turns each datagram into a packet for onPacket. doBroadcast
 * serializes into the single send buffer and sends to the group, and doClose closes the socket and
 * waits for the receiver to end.
 */
package com.prilavia.discovery.impl.mcast;

import com.prilavia.discovery.EDiscoveryException;
import com.prilavia.discovery.impl.DiscoveryCacheBase;
import com.prilavia.emx.EEmxNwLnkInetAddrFormatException;
import com.prilavia.emx.EmxNwLnkInetAddr;
import com.prilavia.io.IOBuffer;
import com.prilavia.pkt.EPktException;
import com.prilavia.pkt.PktFactory;
import com.prilavia.pkt.PktPacket;
import com.prilavia.trace.Tracer;
import com.prilavia.util.UtlAddressDescriptor;
import com.prilavia.util.UtlNet;
import com.prilavia.util.UtlThread;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.nio.ByteBuffer;

final class McastDiscoveryCache extends DiscoveryCacheBase {

	// Our receiver
	private final class Receiver extends Thread {
		/**
		 * One datagram object is reused for every receive and is backed by receiveBuffer, so the
		 * receiver must be created after doOpen allocates the buffers.
		 */
		private final DatagramPacket datagram;
		/**
		 * Volatile so that a shutdown called from doClose's thread is seen by the run loop.
		 */
		private volatile boolean done = false;
		
		Receiver() {
			setName("X-EDP-McastReceiver");
			setDaemon(true);
			datagram = new DatagramPacket(receiveBuffer, receiveBuffer.length);
		}
		
		public final void run() {
			UtlThread.setDefaultCPUAffinityMask();
			while (!done) {
				try {
					// Blocks until data arrives; closing the socket in shutdown makes this throw,
					// and because done is already true the catch stays silent and the loop ends.
					socket.receive(datagram);
					if (tracer.debug) {
						tracer.log("[McastDiscoveryCache-" + getLocalMemberName() + "] Received a datagram [len=" + datagram.getLength() + "]...", Tracer.Level.DEBUG);
					}
					onReceipt(datagram);
				} catch (Throwable t) {
					// An unexpected error is logged and the receiver shuts itself down, which
					// closes the socket and ends the loop.
					if (!done) {
						tracer.log("[McastDiscoveryCache-" + getLocalMemberName() + "] Error encountered while receiving on socket [" + t.toString()
								+ "] Shutting down...", Tracer.Level.SEVERE);
						shutdown();
					}
				}
			}
		}
	
		final void shutdown() {
			done = true;
			socket.close();
		}
	}

	// Configuration
	private InetAddress groupAddr;
	private int groupPort;

	// State
	private MulticastSocket socket;
	private Receiver receiver;
	private byte[] sendBuffer;
	private byte[] receiveBuffer;
	private ByteBuffer receiveByteBuffer;

	// Constants
	private final static int MAX_SERIALIZED_PACKET_LEN = 8192;
	
	McastDiscoveryCache(
		UtlAddressDescriptor descriptor,
		int flags
	) throws EDiscoveryException {
		super(descriptor, flags);
	}

	private final DatagramPacket serialize(PktPacket packet) throws EDiscoveryException {
		// Writes into sendBuffer from offset 0 and returns the byte count, which becomes the
		// datagram length; every broadcast shares this one buffer.
		int serializeLen = packet.serialize(sendBuffer, 0);
		DatagramPacket datagram = new DatagramPacket(
			sendBuffer, 
			0, 
			serializeLen,
			groupAddr,
			groupPort
		);
		if (tracer.debug) {
			tracer.log("[McastDiscoveryCache-" + getLocalMemberName() + "] Serialized packet len =" + datagram.getLength() + ".", Tracer.Level.DEBUG);
		}
		return datagram;
	}
	
	private final PktPacket deserialize(DatagramPacket datagram) throws EPktException {
		// deserialize reads from receiveByteBuffer, which wraps the same array, so the received
		// bytes are visible there only if the datagram still uses receiveBuffer at offset 0.
		if (datagram.getData() != receiveBuffer) {
			throw new InternalError("Buffer in receipt datagram is different from receive buffer!");
		}
		if (datagram.getOffset() != 0) {
			throw new InternalError("Data offset in receipt datagram is != 0!");
		}
		return PktFactory.getInstance().createPacket(receiveByteBuffer, 0, datagram.getLength());
	}
	
	private final void onReceipt(DatagramPacket datagram) {
		try {
			// Errors are logged and swallowed here so that one bad datagram does not stop the
			// receiver loop.
			PktPacket packet = deserialize(datagram);
			onPacket(packet);
			packet.dispose();
		} catch (Exception e) {
			tracer.log("[McastDiscoveryCache-" + getLocalMemberName() + "] Failed to deserialize a discovery datagram into a packet [" + e.toString() + "]", Tracer.Level.SEVERE);
			e.printStackTrace();
		}
	}
	
	private final NetworkInterface findSuitableNetworkInterface() throws EDiscoveryException {
		if (tracer.debug) {
			tracer.log("[McastDiscoveryCache-" + getLocalMemberName() + "] Finding a suitable network interface for use...", Tracer.Level.DEBUG);
		}
		try {
			return UtlNet.getFirstActiveNetworkInterface(new UtlNet.DebugTracer() {

				@Override
				public boolean isEnabled() {
					return tracer.debug;
				}

				@Override
				public void log(String msg) {
					tracer.log("[McastDiscoveryCache-" + getLocalMemberName() + "] " + msg, Tracer.Level.DEBUG);
				}
			}, true);
		} catch (Exception e) {
			throw new EDiscoveryException("Error encountered while finding a multicast enabled interface to use [" + e.toString() + "]");
		}
	}
	
	@Override
	protected final void doOpen() throws EDiscoveryException {
		EmxNwLnkInetAddr emxInetAddr;
		try {
			emxInetAddr = EmxNwLnkInetAddr.parse(descriptor.address);
		} catch (IllegalArgumentException e) {
			throw new EDiscoveryException(new EEmxNwLnkInetAddrFormatException(descriptor.address));
		}

		// Get a local network interface
		NetworkInterface localIf = null;
		// getByInetAddress can return null for an address bound to no interface; the code then
		// falls through to the automatic search below.
		String localIfAddr = (String)descriptor.props.get("localIfAddr");
		if (localIfAddr != null) {
			try {
				localIf = NetworkInterface.getByInetAddress(InetAddress.getByName(localIfAddr));
			} catch (Exception e) {
				throw new EDiscoveryException("Failed to get network interface associated with specified local network address '" + localIfAddr + "' [" + e.toString() + "]");
			}
		} 
		if (localIf == null) {
			localIf = findSuitableNetworkInterface();
		}
		if (localIf == null) {
			throw new EDiscoveryException("A multicast enabled network interface was not specified and could not be found");
		}
		
		// setup address
		try {
			groupAddr = InetAddress.getByName(emxInetAddr.host);
			groupPort = emxInetAddr.port;
		} catch (Exception e) {
			throw new EDiscoveryException("Failed to resolve address '" + emxInetAddr.host + "'");
		}
		// A resolvable but non-multicast address, such as a unicast host, is rejected before any
		// socket is created.
		if (!groupAddr.isMulticastAddress()) {
			throw new EDiscoveryException("'" + groupAddr + "(" + emxInetAddr.host + ")' is not a multicast address");
		}
		
		// Create buffers
		sendBuffer = new byte[MAX_SERIALIZED_PACKET_LEN];
		receiveByteBuffer = IOBuffer.allocateByteBuffer(MAX_SERIALIZED_PACKET_LEN, false);
		// receiveBuffer is the backing array of receiveByteBuffer, so bytes written by
		// socket.receive appear in the ByteBuffer without a copy.
		receiveBuffer = receiveByteBuffer.array();
		
		// Create the multicast socket
		if (tracer.debug) {
			tracer.log("[McastDiscoveryCache-" + getLocalMemberName() + "] Creating multicast socket (port=" + groupPort + ")...", Tracer.Level.DEBUG);
		}
		try {
			// The socket is bound to the group port so that datagrams sent to the group on that
			// port arrive here.
			socket = new MulticastSocket(groupPort);
		} catch (Exception e) {
			throw new EDiscoveryException("Failed to create multicast socket (port=" + groupPort + ") [" + e.toString() + "]");
		}
		
		// Configure the multicast addresses to use
		tracer.log("[McastDiscoveryCache-" + getLocalMemberName() + "@" + emxInetAddr.host + ":" + groupPort + "] Using network interface " + UtlNet.formatNetworkInterfaceDescriptor(localIf), Tracer.Level.INFO);
		try {
			socket.setNetworkInterface(localIf);
		} catch (Exception e) {
			// Closes the socket before throwing so that a failed open does not leave it bound.
			socket.close();
			throw new EDiscoveryException("Failed to set local network interface " + UtlNet.formatNetworkInterfaceDescriptor(localIf) + " [" + e.toString() + "]");
		}
		if (tracer.debug) {
			tracer.log("[McastDiscoveryCache-" + getLocalMemberName() + "] Joining multicast group '" + groupAddr + "'...", Tracer.Level.DEBUG);
		}
		try {
			socket.joinGroup(groupAddr);
		} catch (Exception e) {
			socket.close();
			throw new EDiscoveryException("Failed to join multicast group '" + groupAddr + "' [" + e.toString() + "]");
		}
		
		// Create our receiver
		receiver = new Receiver();
		receiver.start();
	}

	@Override
	protected final void doBroadcast(PktPacket packet) throws EDiscoveryException {
		try {
			socket.send(serialize(packet));
		} catch (Exception e) {
			// An EDiscoveryException from serialize passes through unchanged; any other exception
			// is wrapped.
			throw (e instanceof EDiscoveryException ? (EDiscoveryException)e : new EDiscoveryException(e));
		}
	}

	@Override
	protected final void doClose() {
		// Closing the socket inside shutdown unblocks the pending receive so that the thread can
		// finish.
		receiver.shutdown();
		// join is retried after each interrupt until the receiver has ended; the interrupt status
		// is not restored.
		for (;;) {
			try {
				receiver.join();
				break;
			} catch (InterruptedException e) {
				continue;
			}
		}
	}
}
