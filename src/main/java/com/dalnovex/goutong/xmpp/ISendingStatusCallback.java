package com.dalnovex.goutong.xmpp;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Outcome of sending one chat message, reported by XmppDaemonService. Written by hand in the shape
 * that aidl generates.
 */
public interface ISendingStatusCallback extends IInterface {

	public static abstract class Stub extends Binder implements ISendingStatusCallback {
		private static final String DESCRIPTOR = "com.dalnovex.goutong.xmpp.ISendingStatusCallback";

		/**
		 * Both ends must use the same codes. Renumbering or reordering breaks any caller built
		 * with the old numbers.
		 */
		static final int TRANSACTION_onSended = IBinder.FIRST_CALL_TRANSACTION + 0;
		static final int TRANSACTION_onError = IBinder.FIRST_CALL_TRANSACTION + 1;

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		public static ISendingStatusCallback asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			// In the same process the local object is returned and called directly, with no
			// parceling.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin instanceof ISendingStatusCallback) {
				return (ISendingStatusCallback) iin;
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

			case TRANSACTION_onSended:
				// This throws SecurityException when the caller's token names another interface.
				data.enforceInterface(DESCRIPTOR);
				this.onSended(data.readLong());
				reply.writeNoException();
				return true;

			case TRANSACTION_onError: {
				data.enforceInterface(DESCRIPTOR);
				// Reads must follow the Proxy's write order exactly, the long and then the int.
				long msgId = data.readLong();
				int code1 = data.readInt();
				this.onError(msgId, code1);
				reply.writeNoException();
				return true;
			}
			}
			// Unknown codes go to the default Binder handling.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements ISendingStatusCallback {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			@Override
			public void onSended(long msgId) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeLong(msgId);
					// With flags 0 the call waits for the other side. readException rethrows an
					// exception reported back from there.
					mRemote.transact(TRANSACTION_onSended, data, reply, 0);
					reply.readException();
				} finally {
					// The parcels are recycled in finally, so they go back to the pool even if
					// transact throws.
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void onError(long msgId, int code) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeLong(msgId);
					data.writeInt(code);
					mRemote.transact(TRANSACTION_onError, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}
	}

	public void onSended(long msgId) throws RemoteException;

	public void onError(long msgId, int code) throws RemoteException;
}
