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

	private static final int SC_DATA = 0;
	private static final int SC_AUTHREQ = 1;
	private static final int SC_AUTHREQ2 = 2;
	private static final int SC_AUTHRESP = 3;
	private static final int SC_DISCONNECT = 4;
	private static final int SC_PAUSE = 5;
	private static final int SC_RESUME = 6;
	private static final int OBJS_CREATE = 7;
	private static final int OBJS_UPDATE_DELTA = 8;
	private static final int OBJS_REMOVE = 9;

	protected boolean hosting;
	protected boolean active;
	protected SyncListener listener;
	protected BluetoothServer transport;
	protected Vector clients;
	protected Vector pendingClients;
	protected int maxClients;
	protected int clientCounter;
	protected Hashtable syncObjects;
	protected Vector removedObjectIds;
	protected ClientLink serverLink;
	protected String serverAddress;
	protected boolean localPaused;
	protected boolean remotePaused;

	public final boolean start(String s, int i, SyncListener listener) {
		if (active)
			return false;
		hosting = true;
		clientCounter = 0;
		clients = new Vector();
		pendingClients = new Vector();
		syncObjects = new Hashtable();
		removedObjectIds = new Vector();
		maxClients = i;
		this.listener = listener;
		transport = BluetoothServer.create(this, s);
		transport.start();
		active = true;
		return true;
	}

	public final boolean stop() {
		if (!active || !hosting)
			return false;
		active = false;
		transport.stop();
		transport = null;
		ByteArrayOutputStream bytearrayoutputstream;
		DataOutputStream dataoutputstream;
		bytearrayoutputstream = new ByteArrayOutputStream();
		dataoutputstream = new DataOutputStream(bytearrayoutputstream);
		try {
			dataoutputstream.writeByte(SC_DISCONNECT);
		} catch (Exception _ex) {
			return false;
		}

		Enumeration enumeration;
		ClientLink clientlink;
		enumeration = clients.elements();
		while (enumeration.hasMoreElements()) {
			clientlink = (ClientLink) enumeration.nextElement();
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

	public final boolean disconnectClient(int i) {
		if (!active || !hosting)
			return false;
		ClientLink clientlink = null;
		boolean flag = false;
		boolean connected = false;
		synchronized (clients) {
			synchronized (pendingClients) {
				for (Enumeration enumeration = clients.elements(); enumeration
						.hasMoreElements();)
					if ((clientlink = (ClientLink) enumeration.nextElement()).id == i) {
						flag = true;
						connected = true;
						break;
					}

				if (!flag) {
					for (Enumeration enumeration1 = pendingClients
							.elements(); enumeration1.hasMoreElements();) {
						if ((clientlink = (ClientLink) enumeration1
								.nextElement()).id != i)
							continue;
						flag = true;
						break;
					}

				}
				if (flag) {
					if (connected)
						clients.removeElement(clientlink);
					else
						pendingClients.removeElement(clientlink);
				}
			}
		}
		if (!flag)
			return false;
		try {
			clientlink.connection.close();
			clientlink.connection = null;
			if (clientlink.paused)
				resumeFor(clientlink.id);
		} catch (Exception _ex) {
			return false;
		}
		return true;
	}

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

	public final boolean connect() {
		if (!active || hosting || serverLink == null)
			return false;
		serverLink.connection = PacketConnection.open(serverAddress);
		if (serverLink.connection == null)
			return false;
		serverLink.state = 0;
		if (!sendHandshake(true)) {
			serverLink.connection.close();
			serverLink.connection = null;
			return false;
		}
		return true;
	}

	public final void onConnection(PacketConnection packetconnection) {
		if (!active)
			return;
		if (clients.size() >= maxClients) {
			packetconnection.close();
			return;
		}
		synchronized (pendingClients) {
			ClientLink clientlink = new ClientLink();
			clientlink.id = ++clientCounter;
			clientlink.connection = packetconnection;
			clientlink.state = 0;
			pendingClients.addElement(clientlink);
		}
	}

	public final boolean broadcast(byte abyte0[], int i) {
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
			dataoutputstream.writeInt(abyte0.length);
			dataoutputstream.write(abyte0);
		} catch (Exception _ex) {
			return false;
		}
		abyte0 = bytearrayoutputstream.toByteArray();
		if (hosting) {
			ClientLink clientlink;
			for (Enumeration enumeration = clients.elements(); enumeration
					.hasMoreElements();) {
				clientlink = (ClientLink) enumeration.nextElement();
				if (i != -1 && i != clientlink.id)
					continue;
				try {
					clientlink.connection.send(abyte0, true);
				} catch (Exception _ex) {
					dropClient(clientlink);
				}
			}

			return true;
		}
		try {
			serverLink.connection.send(abyte0, true);
		} catch (Exception _ex) {
			dropClient(serverLink);
			return false;
		}
		return true;
	}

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
					case 0: // '\0'
						byte abyte0[] = new byte[datainputstream.readInt()];
						int i2 = 0;
						do {
							int j3 = datainputstream.read(abyte0, i2,
									abyte0.length - i2);
							if (j3 == -1)
								throw new IOException("Invalid data format");
							i2 += j3;
						} while (i2 < abyte0.length);
						listener.onDataReceived(clientlink.id, abyte0);
						break;

					case 1: // '\001'
						String s = datainputstream.readUTF();
						String s1 = datainputstream.readUTF();
						synchronized (pendingClients) {
							ByteArrayOutputStream bytearrayoutputstream1 = new ByteArrayOutputStream();
							DataOutputStream dataoutputstream1 = new DataOutputStream(
									bytearrayoutputstream1);
							if (listener.acceptClient(clientlink.id)) {
								clientlink.name = s;
								clientlink.info = s1;
								dataoutputstream1.writeByte(SC_AUTHRESP);
								dataoutputstream1.writeBoolean(true);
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
								dataoutputstream1.writeInt(0);
								clientlink.connection.send(bytearrayoutputstream1
										.toByteArray(), true);
							}
						}
						break;

					case 2: // '\002'
						int dstClientId = datainputstream.readInt();
						String s2 = datainputstream.readUTF();
						String s4 = datainputstream.readUTF();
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
								if (clientlink1.name.equals(s2)
										&& clientlink1.info.equals(s4)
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

					case 3: // '\003'
						boolean flag = datainputstream.readBoolean();
						serverLink.id = datainputstream.readInt();
						if (flag) {
							serverLink.state = 1;
							listener.onConnected(serverLink.id);
						} else {
							listener.onDisconnected(serverLink.id);
						}
						break;

					case 4: // '\004'
						dropClient(clientlink);
						break;
					case 5: // '\005'
						if (hosting) {
							boolean flag1 = remotePaused;
							pauseFor(clientlink.id);
							if (!flag1 && remotePaused)
								listener.onPaused();
						} else {
							remotePaused = true;
							listener.onPaused();
						}
						break;

					case 6: // '\006'
						if (hosting) {
							boolean flag2 = remotePaused;
							resumeFor(clientlink.id);
							if (flag2 && !remotePaused)
								listener.onResumed();
						} else {
							remotePaused = false;
							listener.onResumed();
						}
						break;

					case 7: // '\007'
						int j = datainputstream.readInt();
						SyncObject syncobject = (SyncObject) syncObjects
								.get(new Integer(j));
						String s3 = datainputstream.readUTF();
						if (syncobject == null) {
							Class class1;
							try {
								class1 = Class.forName(s3);
							} catch (Exception _ex) {
								throw new IOException("Unknown object class");
							}
							if (!SyncObject.class.isAssignableFrom(class1))
								throw new IOException("Unknown object class");
							syncobject = (SyncObject) class1.newInstance();
							syncobject.setObjectId(j);
						}
						synchronized (syncObjects) {
							syncObjects.put(new Integer(j), syncobject);
						}
						byte abyte1[] = new byte[datainputstream.readInt()];
						int j2 = 0;
						int k3;
						do {
							k3 = datainputstream.read(abyte1, j2, abyte1.length
									- j2);
							if (k3 == -1)
								throw new IOException("Invalid data format");
							j2 += k3;
						} while (j2 < abyte1.length);
						bytearrayinputstream = new ByteArrayInputStream(abyte1);
						syncobject
								.readFull(new DataInputStream(bytearrayinputstream));
						// the writer follows the full state with the delta block
						abyte1 = new byte[datainputstream.readInt()];
						j2 = 0;
						do {
							k3 = datainputstream.read(abyte1, j2, abyte1.length
									- j2);
							if (k3 == -1)
								throw new IOException("Invalid data format");
							j2 += k3;
						} while (j2 < abyte1.length);
						syncobject.readDelta(new DataInputStream(
								new ByteArrayInputStream(abyte1)));
						break;

					case 8: // '\b'
						int k = datainputstream.readInt();
						SyncObject syncobject1 = (SyncObject) syncObjects
								.get(new Integer(k));
						byte abyte2[] = new byte[datainputstream.readInt()];
						int k2 = 0;
						int l3;
						do {
							l3 = datainputstream.read(abyte2, k2, abyte2.length
									- k2);
							if (l3 == -1)
								throw new IOException("Invalid data format");
							k2 += l3;
						} while (k2 < abyte2.length);
						bytearrayinputstream = new ByteArrayInputStream(abyte2);
						DataInputStream datainputstream2 = new DataInputStream(
								bytearrayinputstream);
						if (syncobject1 != null)
							syncobject1.readDelta(datainputstream2);
						break;
					case 9: // '\t'
						int l = datainputstream.readInt();
						for (int i1 = 0; i1 < l; i1++) {
							int j1 = datainputstream.readInt();
							SyncObject syncobject2;
							if ((syncobject2 = (SyncObject) syncObjects
									.get(new Integer(j1))) == null)
								continue;
							synchronized (syncObjects) {
								syncObjects.remove(new Integer(j1));
							}
							synchronized (removedObjectIds) {
								removedObjectIds.addElement(new Integer(j1));
							}
						}

						break;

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
			byte abyte0[] = bytearrayoutputstream.toByteArray();
			for (Enumeration enumeration = clients.elements(); enumeration
					.hasMoreElements();) {
				ClientLink clientlink = (ClientLink) enumeration.nextElement();
				try {
					clientlink.connection.send(abyte0, true);
				} catch (Exception _ex) {
					dropClient(clientlink);
				}
			}
		} catch (Exception _ex) {
		}
	}

	private void writeSnapshot(DataOutputStream dataoutputstream,
			boolean full) {
		ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
		DataOutputStream dataoutputstream1 = new DataOutputStream(
				bytearrayoutputstream);
		try {
			synchronized (syncObjects) {
				for (Enumeration enumeration = syncObjects.elements(); enumeration
						.hasMoreElements();) {
					SyncObject syncobject;
					int i;

					syncobject = (SyncObject) enumeration.nextElement();
					i = syncobject.getObjectId();
					if (full || syncobject.isPending()) {
						dataoutputstream.writeByte(OBJS_CREATE);
						dataoutputstream.writeInt(i);
						dataoutputstream.writeUTF(syncobject.getClass()
								.getName());
						bytearrayoutputstream.reset();
						syncobject.writeFull(dataoutputstream1);
						byte abyte0[] = bytearrayoutputstream.toByteArray();
						dataoutputstream.writeInt(abyte0.length);
						dataoutputstream.write(abyte0);
						bytearrayoutputstream.reset();
						syncobject.writeDelta(dataoutputstream1);
						abyte0 = bytearrayoutputstream.toByteArray();
						dataoutputstream.writeInt(abyte0.length);
						dataoutputstream.write(abyte0);
						if (!full)
							syncobject.clearDirty();
					}
					if (syncobject.isDirty()) {
						dataoutputstream.writeByte(OBJS_UPDATE_DELTA);
						dataoutputstream.writeInt(i);
						bytearrayoutputstream.reset();
						syncobject.writeDelta(dataoutputstream1);
						byte abyte1[] = bytearrayoutputstream.toByteArray();
						dataoutputstream.writeInt(abyte1.length);
						dataoutputstream.write(abyte1);
						if (!full)
							syncobject.clearDirty();
					}
				}

			}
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

	private boolean sendHandshake(boolean flag) {
		ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
		DataOutputStream dataoutputstream = new DataOutputStream(
				bytearrayoutputstream);
		try {
			dataoutputstream.writeByte(flag ? SC_AUTHREQ2 : SC_AUTHREQ);
			if (flag)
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

	public final boolean resume() {
		if (!localPaused)
			return true;
		localPaused = false;
		if (hosting) {
			boolean flag = remotePaused;
			boolean flag1 = resumeFor(0);
			if (flag && !remotePaused)
				listener.onResumed();
			return flag1;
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

	private boolean pauseFor(int i) {
		boolean flag = false;
		if (i != 0) {
			for (Enumeration enumeration = clients.elements(); enumeration
					.hasMoreElements();) {
				ClientLink clientlink;
				if ((clientlink = (ClientLink) enumeration.nextElement()).id != i)
					continue;
				if (clientlink.paused)
					return true;
				clientlink.paused = true;
				flag = true;
				break;

			}

		} else {
			if (localPaused)
				return true;
			localPaused = true;
			flag = true;
		}
		if (!remotePaused && flag) {
			remotePaused = true;
			ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
			DataOutputStream dataoutputstream = new DataOutputStream(
					bytearrayoutputstream);
			try {
				dataoutputstream.writeByte(SC_PAUSE);
			} catch (Exception _ex) {
				return false;
			}
			byte abyte0[] = bytearrayoutputstream.toByteArray();
			Enumeration enumeration1 = clients.elements();
			do {
				if (!enumeration1.hasMoreElements())
					break;
				ClientLink clientlink1 = (ClientLink) enumeration1
						.nextElement();
				try {
					clientlink1.connection.send(abyte0, true);
				} catch (Exception _ex) {
					dropClient(clientlink1);
				}
			} while (true);
		}
		return true;
	}

	private boolean resumeFor(int i) {
		if (!remotePaused)
			return true;
		if (i != 0) {
			for (Enumeration enumeration = clients.elements(); enumeration
					.hasMoreElements();) {
				ClientLink clientlink;
				if ((clientlink = (ClientLink) enumeration.nextElement()).id == i) {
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
				byte abyte0[] = bytearrayoutputstream.toByteArray();
				Enumeration enumeration1 = clients.elements();
				do {
					if (!enumeration1.hasMoreElements())
						break;
					ClientLink clientlink1 = (ClientLink) enumeration1
							.nextElement();
					try {
						clientlink1.connection.send(abyte0, true);
					} catch (Exception _ex) {
						dropClient(clientlink1);
					}
				} while (true);
				return true;
			}
		}
		return true;
	}

	final synchronized void registerObject(SyncObject syncobject) {
		if (!hosting || syncobject == null || syncObjects.contains(syncobject))
			return;
		Integer integer = new Integer(syncobject.getObjectId());
		synchronized (syncObjects) {
			syncObjects.put(integer, syncobject);
		}
	}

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

	private static final class ClientLink {

		int id;
		PacketConnection connection;
		int state;
		String name;
		String info;
		boolean paused;

		private ClientLink() {
		}

	}

}
