/*
 * Base for objects replicated by ObjectSyncSession: subclasses define full and delta
 * serialization. The dirty and pending flags tell the session's snapshot writer whether to send a
 * create record, a delta or nothing.
 */
package com.galsavel.net;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class SyncObject {

	private static int idCounter;

	private static synchronized int nextId() {
		return ++idCounter;
	}

	/**
	 * Ids come from one counter shared by all subclasses in the process, starting at 1; a received
	 * object has its id replaced by the sender's.
	 */
	private int objectId = nextId();

	public int flags;

	private boolean dirty;
	private boolean pending;
	private ObjectSyncSession session;

	final void setObjectId(int id) {
		objectId = id;
	}

	public final int getObjectId() {
		return objectId;
	}

	public final void attach(ObjectSyncSession session) {
		if (session == null)
			return;
		this.session = session;
		session.registerObject(this);
		// Both flags are set, so the next incremental snapshot sends a create record for it.
		this.dirty = true;
		this.pending = true;
	}

	public final void detach() {
		if (session == null)
			return;
		session.unregisterObject(this);
	}

	public abstract void readFull(DataInputStream in) throws IOException;

	public abstract void writeFull(DataOutputStream out) throws IOException;

	public abstract void readDelta(DataInputStream in) throws IOException;

	public abstract void writeDelta(DataOutputStream out) throws IOException;

	public final void markDirty() {
		this.dirty = true;
	}

	public final boolean isDirty() {
		return dirty;
	}

	final void clearDirty() {
		dirty = false;
		pending = false;
	}

	public final boolean isPending() {
		return pending;
	}

	public final String toString() {
		return new StringBuffer().append(getClass().getName()).append("#")
				.append(objectId).toString();
	}

}
