package com.dalnovex.goutong.xmpp;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.dalnovex.goutong.model.MessageModel;

/**
 * Receives the chat messages and the login conflicts that XmppDaemonService sees. Written by
 * hand in the shape that aidl generates.
 */
public interface IXmppMessageMonitor extends IInterface {

	public static abstract class Stub extends Binder implements IXmppMessageMonitor {
		private static final String DESCRIPTOR = "com.dalnovex.goutong.xmpp.IXmppMessageMonitor";

		/**
		 * Both ends must use the same codes. Changing the numbering breaks callers built with the
		 * old one.
		 */
		static final int TRANSACTION_onMessageReceived = IBinder.FIRST_CALL_TRANSACTION + 0;
		static final int TRANSACTION_onConflictReceived = IBinder.FIRST_CALL_TRANSACTION + 1;

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		public static IXmppMessageMonitor asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			// In the same process the local object is returned and called directly, with no
			// parceling.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin instanceof IXmppMessageMonitor) {
				return (IXmppMessageMonitor) iin;
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
			// This answers the binder's query for the interface name.
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;

			case TRANSACTION_onMessageReceived: {
				// This throws SecurityException when the token names another interface.
				data.enforceInterface(DESCRIPTOR);
				String from = data.readString();
				MessageModel message = null;
				// An int marker comes before the message: 0 means null and anything else means a
				// parcelled MessageModel follows. The Proxy writes 1 or 0.
				if (data.readInt() != 0) {
					message = MessageModel.CREATOR.createFromParcel(data);
				}
				this.onMessageReceived(from, message);
				reply.writeNoException();
				return true;
			}

			case TRANSACTION_onConflictReceived:
				data.enforceInterface(DESCRIPTOR);
				// The status string may be null if the sender passed null.
				this.onConflictReceived(data.readString());
				reply.writeNoException();
				return true;
			}
			// Unknown codes go to the default Binder handling.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IXmppMessageMonitor {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			@Override
			public void onMessageReceived(String from, MessageModel message) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(from);
					// The marker lets a null message cross the binder. The order must stay string,
					// marker, message to match onTransact.
					if (message != null) {
						data.writeInt(1);
						message.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					// With flags 0 the call waits for the other side. readException rethrows a
					// reported exception.
					mRemote.transact(TRANSACTION_onMessageReceived, data, reply, 0);
					reply.readException();
				} finally {
					// The parcels are recycled in finally, so they go back to the pool even if
					// transact throws.
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void onConflictReceived(String status) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(status);
					mRemote.transact(TRANSACTION_onConflictReceived, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}
	}

	public void onMessageReceived(String from, MessageModel message) throws RemoteException;

	public void onConflictReceived(String status) throws RemoteException;
}
