/*
 * Handler that passes messages to onHandleMessage only while an owner object is set, so an owner
 * can detach and messages still queued are dropped. Setting or clearing the owner and handling a
 * message are all synchronized on the handler, so a message is never handled while the owner is
 * being changed.
 */
package com.briravex.utilities;

import android.os.Handler;
import android.os.Message;

public class EnhancedHandler extends Handler {
	private Object iOwner;

	public EnhancedHandler() {
		iOwner = null;
	}
	
	protected Object getOwner() {
		return iOwner;
	}
	
	protected void onOwnerAssigned() {
	}
	
	protected void onOwnerUnassigned() {
	}
	
	public boolean hasOwner() {
		return (iOwner != null);
	}
	
	public boolean isOrphan() {
		return (hasOwner() == false);
	}
	
	public synchronized void setOwner(Object owner) {
		iOwner = owner;
		onOwnerAssigned();
	}
	
	public synchronized void unsetOwner(Object owner) {
		// Only the current owner can clear itself; a call from an earlier owner after another has
		// taken over changes nothing.
		if (iOwner == owner) {
			iOwner = null;
			onOwnerUnassigned();
		}
	}
	
	protected void onHandleMessage(Message message) {
	}

	@Override
	public synchronized void handleMessage(Message message) {
		if (iOwner != null) onHandleMessage(message);
	}
	
	/**
	 * Removes queued messages for each what code given; a null array is ignored.
	 */
	protected void removeMessages(int[] messages) {
		if (messages != null) {
			for (int current : messages) removeMessages(current);
		}
	}
}
