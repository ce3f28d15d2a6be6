/*
 * Keeps a set of SyncObject instances in step between a hosting device and its clients over packet
 * connections, and also carries opaque data plus pause and resume signals. A host calls start,
 * gets links through onConnection, and then calls poll and sendSnapshot repeatedly. poll reads
 * every queued packet per link and dispatches its one-byte-tagged records, while sendSnapshot
 * serializes create, delta and remove records from the shared object table. Links move between the
 * pending list and the clients list as they authenticate, drop and rejoin, and a client-side
 * session uses serverLink instead.
 */
package com.galsavel.net;

import com.galsavel.SyncListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class ObjectSyncSession implements
		ConnectionListener {

	/**
	 * One-byte record tags. A single packet may hold several records back to back, and
	 * readMessages switches on these values.
	 */
	private static final int SC_DATA = 0;
	private static final int SC_AUTHREQ = 1;
	private static final int SC_REAUTHREQ = 2;
	private static final int SC_AUTHRESP = 3;
	private static final int SC_DISCONNECT = 4;
	private static final int SC_PAUSE = 5;
	private static final int SC_RESUME = 6;
	/**
	 * Object records: a create carries id, class name, a full block and a delta block; a delta
	 * update carries an id and one length-prefixed block; a remove carries a count, then that many
	 * ids.
	 */
	private static final int OBJS_CREATE = 7;
	private static final int OBJS_UPDATE_DELTA = 8;
	private static final int OBJS_REMOVE = 9;

	/**
	 * True once start has run; the clients and pendingClients paths depend on it, while
	 * client-side paths use serverLink.
	 */
	protected boolean hosting;
	protected boolean active;
	protected SyncListener listener;
	protected BluetoothServer transport;
	/**
	 * Authenticated links that receive broadcasts, snapshots and pause signals; its size is what
	 * onConnection checks against maxClients.
	 */
	protected Vector clients;
	/**
	 * Links not yet accepted, plus dropped links whose connection is null; these keep their id,
	 * name and info so a later rejoin request can match them.
	 */
	protected Vector pendingClients;
	protected int maxClients;
	/**
	 * Pre-incremented for each accepted connection, so the first link gets id 1; id 0 is used by
	 * pauseFor and resumeFor to mean the host itself.
	 */
	protected int clientCounter;
	/**
	 * Maps an object id (as Integer) to its SyncObject; the read path, writeSnapshot and
	 * registration share it and lock it around changes.
	 */
	protected Hashtable syncObjects;
	/**
	 * Ids removed since the last incremental snapshot; they are sent as one remove record and then
	 * cleared.
	 */
	protected Vector removedObjectIds;
	protected ClientLink serverLink;
	protected String serverAddress;
	/**
	 * localPaused is this side's own pause request. On a host, remotePaused says whether the host
	 * or any client holds a pause; on a client, it says whether the host has announced one.
	 */
	protected boolean localPaused;
	protected boolean remotePaused;

	/**
	 * Starts hosting with fresh collections and a counter reset so ids restart at 1, and creates a
	 * server transport with this session as its connection listener. Returns false without changes
	 * if the session is already active.
	 */
	public final boolean start(String serviceUuid, int maxClients, SyncListener listener) {
		if (active)
			return false;
		hosting = true;
		clientCounter = 0;
		clients = new Vector();
		pendingClients = new Vector();
		syncObjects = new Hashtable();
		removedObjectIds = new Vector();
		this.maxClients = maxClients;
		this.listener = listener;
		transport = BluetoothServer.create(this, serviceUuid);
		transport.start();
		active = true;
		return true;
	}

	/**
	 * Ends hosting: sends one disconnect record to every link that still has a connection, closes
	 * those connections, and then nulls all tables, so the host-side collections no longer exist
	 * afterwards.
	 */
	public final boolean stop() {
		if (!active || !hosting)
			return false;
		active = false;
		// active is cleared before the transport stops, so onConnection ignores any late
		// connection while the lists are walked.
		transport.stop();
		transport = null;
		ByteArrayOutputStream bytearrayoutputstream;
		DataOutputStream dataoutputstream;
		bytearrayoutputstream = new ByteArrayOutputStream();
		dataoutputstream = new DataOutputStream(bytearrayoutputstream);
		try {
			// The same one-byte packet is reused for every link.
			dataoutputstream.writeByte(SC_DISCONNECT);
		} catch (Exception _ex) {
			return false;
		}

		Enumeration enumeration;
		ClientLink clientlink;
		enumeration = clients.elements();
		while (enumeration.hasMoreElements()) {
			clientlink = (ClientLink) enumeration.nextElement();
			// A send failure is ignored because the link is closed next regardless.
			try {
				clientlink.connection.send(bytearrayoutputstream.toByteArray(),
						true);
			} catch (Exception _ex) {
			}
			clientlink.connection.close();
			clientlink.connection = null;
			clientlink.state = 2;
		}

		enumeration = pendingClients.elements();
		while (enumeration.hasMoreElements()) {
			clientlink = (ClientLink) enumeration.nextElement();
			// dropped clients wait here without a connection
			if (clientlink.connection == null)
				continue;
			try {
				clientlink.connection.send(bytearrayoutputstream.toByteArray(),
						true);
			} catch (Exception _ex) {
			}
			clientlink.connection.close();
			clientlink.connection = null;
			clientlink.state = 2;
		}

		removedObjectIds = null;
		syncObjects = null;
		pendingClients = null;
		clients = null;
		return true;
	}

	/**
	 * Removes the link with the given id from whichever list holds it, closes its connection, and
	 * releases any pause it held. Example: if id 3 is in clients it is removed from clients; if it
	 * is still pending it is removed from pendingClients.
	 */
	public final boolean disconnectClient(int clientId) {
		if (!active || !hosting)
			return false;
		ClientLink clientlink = null;
		boolean found = false;
		boolean connected = false;
		// Both lists are locked, so the search and the removal cannot interleave with another
		// change to either list.
		synchronized (clients) {
			synchronized (pendingClients) {
				for (Enumeration enumeration = clients.elements(); enumeration
						.hasMoreElements();)
					if ((clientlink = (ClientLink) enumeration.nextElement()).id == clientId) {
						found = true;
						connected = true;
						break;
					}

				if (!found) {
					for (Enumeration enumeration1 = pendingClients
							.elements(); enumeration1.hasMoreElements();) {
						if ((clientlink = (ClientLink) enumeration1
								.nextElement()).id != clientId)
							continue;
						found = true;
						break;
					}

				}
				if (found) {
					if (connected)
						clients.removeElement(clientlink);
					else
						pendingClients.removeElement(clientlink);
				}
			}
		}
		if (!found)
			return false;
		try {
			clientlink.connection.close();
			clientlink.connection = null;
			// The link is already out of clients, so resumeFor does not find it and decides from
			// the host's own pause and the remaining clients' flags alone.
			if (clientlink.paused)
				resumeFor(clientlink.id);
		} catch (Exception _ex) {
			return false;
		}
		return true;
	}

	/**
	 * Client-side leave: sends a disconnect record to the host, closes the connection and marks
	 * the link closed. Returns false if this is not an active client or if sending fails.
	 */
	public final boolean disconnect() {
		if (!active || hosting)
			return false;
		active = false;
		ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
		DataOutputStream dataoutputstream = new DataOutputStream(
				bytearrayoutputstream);
		try {
			dataoutputstream.writeByte(SC_DISCONNECT);
			serverLink.connection.send(bytearrayoutputstream.toByteArray(),
					true);
			serverLink.connection.close();
			serverLink.connection = null;
			serverLink.state = 2;
		} catch (Exception _ex) {
			return false;
		}
		return true;
	}

	/**
	 * Client-side rejoin: opens a new connection to serverAddress and sends a rejoin request with
	 * the id, name and info from the earlier session, which the host matches against its dropped
	 * link.
	 */
	public final boolean connect() {
		if (!active || hosting || serverLink == null)
			return false;
		serverLink.connection = PacketConnection.open(serverAddress);
		if (serverLink.connection == null)
			return false;
		// State 0 makes broadcast refuse to send until the host answers with an accepted auth
		// response, which sets state 1.
		serverLink.state = 0;
		if (!sendHandshake(true)) {
			serverLink.connection.close();
			serverLink.connection = null;
			return false;
		}
		return true;
	}

	/**
	 * The transport calls this for each incoming connection on a host. Only authenticated clients
	 * count toward maxClients; a connection beyond that is closed at once, and any other becomes a
	 * pending link that must send an auth request.
	 */
	public final void onConnection(PacketConnection packetconnection) {
		if (!active)
			return;
		if (clients.size() >= maxClients) {
			packetconnection.close();
			return;
		}
		synchronized (pendingClients) {
			ClientLink clientlink = new ClientLink();
			// Ids are not reused within one hosting run: after three earlier connections, the next
			// gets 4.
			clientlink.id = ++clientCounter;
			clientlink.connection = packetconnection;
			clientlink.state = 0;
			pendingClients.addElement(clientlink);
		}
	}

	/**
	 * Wraps data as a data record (tag, length, bytes) and sends it. On a host, clientId -1 sends
	 * to every authenticated client and any other value only to that id; on a client, clientId is
	 * ignored and the record goes to the host, but only once state is 1.
	 */
	public final boolean broadcast(byte[] data, int clientId) {
		if (hosting) {
			if (clients.size() == 0)
				return true;
		} else if (serverLink.state != 1)
			return false;
		ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
		DataOutputStream dataoutputstream = new DataOutputStream(
				bytearrayoutputstream);
		try {
			dataoutputstream.writeByte(SC_DATA);
			dataoutputstream.writeInt(data.length);
			dataoutputstream.write(data);
		} catch (Exception _ex) {
			return false;
		}
		data = bytearrayoutputstream.toByteArray();
		if (hosting) {
			ClientLink clientlink;
			for (Enumeration enumeration = clients.elements(); enumeration
					.hasMoreElements();) {
				clientlink = (ClientLink) enumeration.nextElement();
				if (clientId != -1 && clientId != clientlink.id)
					continue;
				try {
					clientlink.connection.send(data, true);
				} catch (Exception _ex) {
					// A failed send drops the link, and the listener is told it disconnected.
					dropClient(clientlink);
				}
			}

			return true;
		}
		try {
			serverLink.connection.send(data, true);
		} catch (Exception _ex) {
			dropClient(serverLink);
			return false;
		}
		return true;
	}

	/**
	 * Drains every packet the link has queued and dispatches each record in order; it returns when
	 * receive yields null or the link has lost its connection. An EOFException ends the current
	 * packet normally; any other exception drops the link, and the null-connection check then
	 * stops the loop.
	 */
	private void readMessages(ClientLink clientlink) {
		
		while (true) {
			// the link may have been dropped while handling the last packet
			if (clientlink.connection == null)
				return;
			byte[] messages = clientlink.connection.receive();
			if(messages == null)return;
			ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(
					messages);
			DataInputStream datainputstream = new DataInputStream(
					bytearrayinputstream);
			// a packet holds several messages; EOF marks its end
			try {
				while (true) {
					switch (datainputstream.readByte()) {
					case SC_DATA:
						// Data records are length-prefixed, and the loop fills the buffer across
						// short reads. A -1 means the packet ended mid-record, which counts as
						// malformed and drops the link.
						byte[] data = new byte[datainputstream.readInt()];
						int received = 0;
						do {
							int n = datainputstream.read(data, received,
									data.length - received);
							if (n == -1)
								throw new IOException("Invalid data format");
							received += n;
						} while (received < data.length);
						listener.onDataReceived(clientlink.id, data);
						break;

					// Host side of a first join: the listener decides. On acceptance the link
					// keeps its name and info for later rejoins, moves from pending to clients and
					// is told its id; if the host is paused, a pause record goes in the same
					// packet, so the new client starts paused.
					case SC_AUTHREQ:
						String name = datainputstream.readUTF();
						String info = datainputstream.readUTF();
						synchronized (pendingClients) {
							ByteArrayOutputStream bytearrayoutputstream1 = new ByteArrayOutputStream();
							DataOutputStream dataoutputstream1 = new DataOutputStream(
									bytearrayoutputstream1);
							if (listener.acceptClient(clientlink.id)) {
								clientlink.name = name;
								clientlink.info = info;
								dataoutputstream1.writeByte(SC_AUTHRESP);
								dataoutputstream1.writeBoolean(true);
								// The client stores this id and presents it in a later rejoin
								// request.
								dataoutputstream1.writeInt(clientlink.id);
								if (remotePaused)
									dataoutputstream1.writeByte(SC_PAUSE);
								clientlink.connection.send(bytearrayoutputstream1
										.toByteArray(), true);
								clientlink.state = 0;
								pendingClients.removeElement(clientlink);
								synchronized (clients) {
									clients.addElement(clientlink);
								}
								listener.onConnected(clientlink.id);
							} else {
								dataoutputstream1.writeByte(SC_AUTHRESP);
								dataoutputstream1.writeBoolean(false);
								// A rejected link gets id 0 and stays pending with its connection
								// open.
								dataoutputstream1.writeInt(0);
								clientlink.connection.send(bytearrayoutputstream1
										.toByteArray(), true);
							}
						}
						break;

					// Rejoin: the new connection arrives as its own pending link, and the request
					// names the old id. The old link takes over the new connection only if its
					// name and info match and the listener accepts. The temporary link is then
					// discarded and clientlink is repointed, so later records in the same packet
					// are attributed to the restored id.
					case SC_REAUTHREQ:
						int dstClientId = datainputstream.readInt();
						String rejoinName = datainputstream.readUTF();
						String rejoinInfo = datainputstream.readUTF();
						synchronized (pendingClients) {
							for (Enumeration enumeration = pendingClients
									.elements(); enumeration.hasMoreElements();) {
								ClientLink clientlink1 = (ClientLink) enumeration
										.nextElement();
								if (clientlink1.id != dstClientId)
									continue;
								ByteArrayOutputStream bytearrayoutputstream2 = new ByteArrayOutputStream();
								DataOutputStream dataoutputstream2 = new DataOutputStream(
										bytearrayoutputstream2);
								if (clientlink1.name.equals(rejoinName)
										&& clientlink1.info.equals(rejoinInfo)
										&& listener.acceptClient(dstClientId)) {
									dataoutputstream2.writeByte(SC_AUTHRESP);
									dataoutputstream2.writeBoolean(true);
									dataoutputstream2.writeInt(dstClientId);
									clientlink.connection.send(bytearrayoutputstream2
											.toByteArray(), true);
									clientlink1.state = 0;
									clientlink1.connection = clientlink.connection;
									pendingClients.removeElement(clientlink);
									pendingClients.removeElement(clientlink1);
									synchronized (clients) {
										clients.addElement(clientlink1);
									}
									clientlink = clientlink1;
									listener.onReconnected(clientlink1.id);
								} else {
									dataoutputstream2.writeByte(SC_AUTHRESP);
									dataoutputstream2.writeBoolean(false);
									dataoutputstream2.writeInt(0);
									clientlink.connection.send(bytearrayoutputstream2
											.toByteArray(), true);
								}
								break;
							}

						}
						break;

					// Client side: an accepted response stores the assigned id and sets state 1,
					// which unlocks broadcast. A rejected response reports the received id, which
					// is 0, as disconnected.
					case SC_AUTHRESP:
						boolean accepted = datainputstream.readBoolean();
						serverLink.id = datainputstream.readInt();
						if (accepted) {
							serverLink.state = 1;
							listener.onConnected(serverLink.id);
						} else {
							listener.onDisconnected(serverLink.id);
						}
						break;

					// The peer is leaving, so the link is closed. On a host, a link that was in
					// clients stays in pending for a possible rejoin.
					case SC_DISCONNECT:
						dropClient(clientlink);
						break;
					// On a host, a client's pause is recorded on its link, and the listener is
					// told only when this turns the session from running to paused. A client
					// simply follows the host's announcement.
					case SC_PAUSE:
						if (hosting) {
							boolean alreadyPaused = remotePaused;
							pauseFor(clientlink.id);
							if (!alreadyPaused && remotePaused)
								listener.onPaused();
						} else {
							remotePaused = true;
							listener.onPaused();
						}
						break;

					// On a host, the session resumes only when neither the host nor any client
					// still holds a pause, as decided in resumeFor.
					case SC_RESUME:
						if (hosting) {
							boolean wasPaused = remotePaused;
							resumeFor(clientlink.id);
							if (wasPaused && !remotePaused)
								listener.onResumed();
						} else {
							remotePaused = false;
							listener.onResumed();
						}
						break;

					// A create record either updates the existing object with that id or builds a
					// new one by reflection from the class name. The class must be a SyncObject
					// subclass with an accessible no-argument constructor, and the new instance's
					// id is overwritten with the sender's. Both blocks are then applied, full
					// state first.
					case OBJS_CREATE:
						int objectId = datainputstream.readInt();
						SyncObject syncobject = (SyncObject) syncObjects
								.get(new Integer(objectId));
						String className = datainputstream.readUTF();
						if (syncobject == null) {
							Class objectClass;
							try {
								objectClass = Class.forName(className);
							} catch (Exception _ex) {
								throw new IOException("Unknown object class");
							}
							if (!SyncObject.class.isAssignableFrom(objectClass))
								throw new IOException("Unknown object class");
							syncobject = (SyncObject) objectClass.newInstance();
							syncobject.setObjectId(objectId);
						}
						synchronized (syncObjects) {
							syncObjects.put(new Integer(objectId), syncobject);
						}
						byte[] block = new byte[datainputstream.readInt()];
						int read = 0;
						int n;
						do {
							n = datainputstream.read(block, read, block.length
									- read);
							if (n == -1)
								throw new IOException("Invalid data format");
							read += n;
						} while (read < block.length);
						bytearrayinputstream = new ByteArrayInputStream(block);
						syncobject
								.readFull(new DataInputStream(bytearrayinputstream));
						// the writer follows the full state with the delta block
						block = new byte[datainputstream.readInt()];
						read = 0;
						do {
							n = datainputstream.read(block, read, block.length
									- read);
							if (n == -1)
								throw new IOException("Invalid data format");
							read += n;
						} while (read < block.length);
						syncobject.readDelta(new DataInputStream(
								new ByteArrayInputStream(block)));
						break;

					// A delta for an unknown id is still read in full so the stream stays aligned
					// with the next record, and is then ignored.
					case OBJS_UPDATE_DELTA:
						int updatedId = datainputstream.readInt();
						SyncObject updated = (SyncObject) syncObjects
								.get(new Integer(updatedId));
						byte[] delta = new byte[datainputstream.readInt()];
						int offset = 0;
						int got;
						do {
							got = datainputstream.read(delta, offset, delta.length
									- offset);
							if (got == -1)
								throw new IOException("Invalid data format");
							offset += got;
						} while (offset < delta.length);
						bytearrayinputstream = new ByteArrayInputStream(delta);
						DataInputStream deltaStream = new DataInputStream(
								bytearrayinputstream);
						if (updated != null)
							updated.readDelta(deltaStream);
						break;
					// Each known id is removed locally and also queued in removedObjectIds, so the
					// next snapshot this session writes lists it as well; unknown ids are skipped.
					case OBJS_REMOVE:
						int count = datainputstream.readInt();
						for (int i = 0; i < count; i++) {
							int removedId = datainputstream.readInt();
							if (syncObjects.get(new Integer(removedId)) == null)
								continue;
							synchronized (syncObjects) {
								syncObjects.remove(new Integer(removedId));
							}
							synchronized (removedObjectIds) {
								removedObjectIds.addElement(new Integer(removedId));
							}
						}

						break;

					// An unknown tag cannot be skipped because the record's length is unknown, so
					// it counts as malformed and drops the link.
					default:
						throw new IOException("Unknown message");
					}
				}
			} catch (EOFException _ex) {
			} 
			catch (Exception _ex) {
				dropClient(clientlink);
			}
		}
	}

	/**
	 * Incoming packets are read only here, so this must be called regularly. A host reads
	 * authenticated links first, then pending links that still have a connection; a client reads
	 * its server link.
	 */
	public final void poll() {
		if (hosting) {
			for (Enumeration enumeration = clients.elements(); enumeration
					.hasMoreElements(); readMessages((ClientLink) enumeration
					.nextElement()))
				;
			Enumeration enumeration1 = pendingClients.elements();
			do {
				if (!enumeration1.hasMoreElements())
					break;
				ClientLink clientlink1;
				if ((clientlink1 = (ClientLink) enumeration1.nextElement()).connection != null)
					readMessages(clientlink1);
			} while (true);
		} else {
			if (serverLink.connection != null)
				readMessages(serverLink);
		}
	}

	/**
	 * Writes an incremental snapshot (new objects in full, changed objects as deltas, removals)
	 * and sends it. A client sends it through broadcast as a data record, so the host's listener
	 * receives these bytes as data.
	 */
	public final void sendSnapshot() {
		ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
		DataOutputStream dataoutputstream = new DataOutputStream(
				bytearrayoutputstream);
		try {
			writeSnapshot(dataoutputstream, false);
			if (!hosting) {
				broadcast(bytearrayoutputstream.toByteArray(), -1);
				return;
			}
			// a host's records go to its clients as they are, not wrapped as
			// data, so that their sessions apply them
			byte[] data = bytearrayoutputstream.toByteArray();
			for (Enumeration enumeration = clients.elements(); enumeration
					.hasMoreElements();) {
				ClientLink clientlink = (ClientLink) enumeration.nextElement();
				try {
					clientlink.connection.send(data, true);
				} catch (Exception _ex) {
					dropClient(clientlink);
				}
			}
		} catch (Exception _ex) {
		}
	}

	/**
	 * Appends object and removal records to dataoutputstream. With full false, only pending
	 * objects get a create record and only dirty ones a delta, and the flags and removal list are
	 * cleared, so the next call sends only later changes. With full true, every object gets a
	 * create record and nothing is cleared.
	 */
	private void writeSnapshot(DataOutputStream dataoutputstream,
			boolean full) {
		// One scratch buffer is reset before each block, so the block's length can be written
		// ahead of its bytes.
		ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
		DataOutputStream dataoutputstream1 = new DataOutputStream(
				bytearrayoutputstream);
		try {
			synchronized (syncObjects) {
				for (Enumeration enumeration = syncObjects.elements(); enumeration
						.hasMoreElements();) {
					SyncObject syncobject;
					int objectId;

					syncobject = (SyncObject) enumeration.nextElement();
					objectId = syncobject.getObjectId();
					if (full || syncobject.isPending()) {
						dataoutputstream.writeByte(OBJS_CREATE);
						dataoutputstream.writeInt(objectId);
						dataoutputstream.writeUTF(syncobject.getClass()
								.getName());
						bytearrayoutputstream.reset();
						syncobject.writeFull(dataoutputstream1);
						byte[] block = bytearrayoutputstream.toByteArray();
						dataoutputstream.writeInt(block.length);
						dataoutputstream.write(block);
						bytearrayoutputstream.reset();
						syncobject.writeDelta(dataoutputstream1);
						block = bytearrayoutputstream.toByteArray();
						dataoutputstream.writeInt(block.length);
						dataoutputstream.write(block);
						// Example: a newly attached object is pending and dirty, so it gets a
						// create record and is cleared here. It therefore skips the delta record
						// below in the same pass.
						if (!full)
							syncobject.clearDirty();
					}
					if (syncobject.isDirty()) {
						dataoutputstream.writeByte(OBJS_UPDATE_DELTA);
						dataoutputstream.writeInt(objectId);
						bytearrayoutputstream.reset();
						syncobject.writeDelta(dataoutputstream1);
						byte[] block = bytearrayoutputstream.toByteArray();
						dataoutputstream.writeInt(block.length);
						dataoutputstream.write(block);
						if (!full)
							syncobject.clearDirty();
					}
				}

			}
			// When nothing has been removed, no remove record is written at all.
			if (removedObjectIds.isEmpty())
				return;
			synchronized (removedObjectIds) {
				dataoutputstream.writeByte(OBJS_REMOVE);
				dataoutputstream.writeInt(removedObjectIds.size());
				for (Enumeration enumeration1 = removedObjectIds.elements(); enumeration1
						.hasMoreElements(); dataoutputstream
						.writeInt(((Integer) enumeration1.nextElement())
								.intValue()))
					;
				if (!full)
					removedObjectIds.removeAllElements();
				return;
			}
		} catch (Exception _ex) {
			return;
		}
	}

	/**
	 * Sends the join request over serverLink; a rejoin also carries the id the host assigned
	 * earlier. writeUTF rejects null, so name and info must be set, or this returns false.
	 */
	private boolean sendHandshake(boolean reconnect) {
		ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
		DataOutputStream dataoutputstream = new DataOutputStream(
				bytearrayoutputstream);
		try {
			dataoutputstream.writeByte(reconnect ? SC_REAUTHREQ : SC_AUTHREQ);
			if (reconnect)
				dataoutputstream.writeInt(serverLink.id);
			dataoutputstream.writeUTF(serverLink.name);
			dataoutputstream.writeUTF(serverLink.info);
			serverLink.connection.send(bytearrayoutputstream.toByteArray(),
					true);
		} catch (Exception _ex) {
			return false;
		}
		return true;
	}

	/**
	 * Closes a link after an error or a disconnect and reports it to the listener. On a host, an
	 * authenticated link moves to pendingClients with a null connection so a rejoin can find it,
	 * and any pause it held is released; a pending link is simply removed.
	 */
	private void dropClient(ClientLink clientlink) {
		if (hosting) {
			synchronized (clients) {
				synchronized (pendingClients) {
					if (clients.contains(clientlink)) {
						clients.removeElement(clientlink);
						pendingClients.addElement(clientlink);
						if (clientlink.paused)
							resumeFor(clientlink.id);
					} else {
						pendingClients.removeElement(clientlink);
					}
				}
			}
		}
		clientlink.connection.close();
		clientlink.connection = null;
		clientlink.state = 2;
		listener.onDisconnected(clientlink.id);
	}

	public final boolean isRemotePaused() {
		return remotePaused;
	}

	/**
	 * Requests a pause and returns true at once if already paused locally. A host records its own
	 * pause through pauseFor with id 0. A client marks itself paused and asks the host, which
	 * decides whether the session pauses.
	 */
	public final boolean pause() {
		if (localPaused)
			return true;
		if (hosting)
			return pauseFor(0);
		localPaused = true;
		ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
		DataOutputStream dataoutputstream = new DataOutputStream(
				bytearrayoutputstream);
		try {
			dataoutputstream.writeByte(SC_PAUSE);
			serverLink.connection.send(bytearrayoutputstream.toByteArray(),
					true);
		} catch (Exception _ex) {
			dropClient(serverLink);
			return false;
		}
		return true;
	}

	/**
	 * On a host, onResumed fires only if this ends the session pause, which also needs every
	 * client's pause to be released.
	 */
	public final boolean resume() {
		if (!localPaused)
			return true;
		localPaused = false;
		if (hosting) {
			boolean wasPaused = remotePaused;
			boolean resumed = resumeFor(0);
			if (wasPaused && !remotePaused)
				listener.onResumed();
			return resumed;
		}
		ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
		DataOutputStream dataoutputstream = new DataOutputStream(
				bytearrayoutputstream);
		try {
			dataoutputstream.writeByte(SC_RESUME);
			serverLink.connection.send(bytearrayoutputstream.toByteArray(),
					true);
		} catch (Exception _ex) {
			dropClient(serverLink);
			return false;
		}
		return true;
	}

	/**
	 * Records a pause for a client id, or for the host itself with id 0. If the session was not
	 * yet paused, it sets remotePaused and sends one pause record to every client; an id not in
	 * clients changes nothing. Example: if client 2 pauses and then client 5, only the first sends
	 * the record.
	 */
	private boolean pauseFor(int clientId) {
		boolean paused = false;
		if (clientId != 0) {
			for (Enumeration enumeration = clients.elements(); enumeration
					.hasMoreElements();) {
				ClientLink clientlink;
				if ((clientlink = (ClientLink) enumeration.nextElement()).id != clientId)
					continue;
				if (clientlink.paused)
					return true;
				clientlink.paused = true;
				paused = true;
				break;

			}

		} else {
			if (localPaused)
				return true;
			localPaused = true;
			paused = true;
		}
		if (!remotePaused && paused) {
			remotePaused = true;
			ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
			DataOutputStream dataoutputstream = new DataOutputStream(
					bytearrayoutputstream);
			try {
				dataoutputstream.writeByte(SC_PAUSE);
			} catch (Exception _ex) {
				return false;
			}
			byte[] data = bytearrayoutputstream.toByteArray();
			Enumeration enumeration1 = clients.elements();
			do {
				if (!enumeration1.hasMoreElements())
					break;
				ClientLink clientlink1 = (ClientLink) enumeration1
						.nextElement();
				try {
					clientlink1.connection.send(data, true);
				} catch (Exception _ex) {
					dropClient(clientlink1);
				}
			} while (true);
		}
		return true;
	}

	/**
	 * Releases the pause held by a client id, or by the host with id 0. The session resumes only
	 * when the host is not paused and no client still has its paused flag set, and then one resume
	 * record goes to every client. Example: with clients 2 and 5 paused, resumeFor(2) sends
	 * nothing, and resumeFor(5) then sends the resume.
	 */
	private boolean resumeFor(int clientId) {
		if (!remotePaused)
			return true;
		if (clientId != 0) {
			for (Enumeration enumeration = clients.elements(); enumeration
					.hasMoreElements();) {
				ClientLink clientlink;
				if ((clientlink = (ClientLink) enumeration.nextElement()).id == clientId) {
					if (!clientlink.paused)
						return true;
					clientlink.paused = false;
					break;
				}
			}
			
		} else if (localPaused) {
			return true;
		}
		if (!localPaused) {
			boolean pause = true;
			for (Enumeration enumeration = clients.elements(); enumeration
					.hasMoreElements();) {
				ClientLink clientlink;
				if ((clientlink = (ClientLink) enumeration.nextElement()).paused) {
					pause = false;
					break;
				}
			}

			if (pause) {
				remotePaused = false;
				ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
				DataOutputStream dataoutputstream = new DataOutputStream(
						bytearrayoutputstream);
				try {
					dataoutputstream.writeByte(SC_RESUME);
				} catch (Exception _ex) {
					return false;
				}
				byte[] data = bytearrayoutputstream.toByteArray();
				Enumeration enumeration1 = clients.elements();
				do {
					if (!enumeration1.hasMoreElements())
						break;
					ClientLink clientlink1 = (ClientLink) enumeration1
							.nextElement();
					try {
						clientlink1.connection.send(data, true);
					} catch (Exception _ex) {
						dropClient(clientlink1);
					}
				} while (true);
				return true;
			}
		}
		return true;
	}

	/**
	 * Adds an object to the host's table under its current id; a client ignores it, since its
	 * table fills only from received create records. Hashtable.contains tests values, so
	 * registering the same object twice has no effect.
	 */
	final synchronized void registerObject(SyncObject syncobject) {
		if (!hosting || syncobject == null || syncObjects.contains(syncobject))
			return;
		Integer integer = new Integer(syncobject.getObjectId());
		synchronized (syncObjects) {
			syncObjects.put(integer, syncobject);
		}
	}

	/**
	 * Removes an object from the host's table and queues its id, so the next snapshot tells
	 * clients to remove it too.
	 */
	final void unregisterObject(SyncObject syncobject) {
		if (!hosting || syncobject == null
				|| !syncObjects.contains(syncobject))
			return;
		Integer integer = new Integer(syncobject.getObjectId());
		synchronized (syncObjects) {
			syncObjects.remove(integer);
		}
		synchronized (removedObjectIds) {
			removedObjectIds.addElement(integer);
		}
	}

	/**
	 * Per-peer record: on a host, one per connection; on a client, the single link to the host.
	 * state is 0 after connecting or accepting, 1 once a client's join is accepted, and 2 once its
	 * connection is closed.
	 */
	private static final class ClientLink {

		int id;
		PacketConnection connection;
		int state;
		String name;
		String info;
		/**
		 * Set while this client holds a pause; resumeFor checks all such flags before resuming.
		 */
		boolean paused;

		private ClientLink() {
		}

	}

}
