package com.dalnovex.goutong.xmpp;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Result of an XMPP login, reported by XmppDaemonService. Written by hand in the shape that aidl
 * generates.
 */
public interface IXmppLoginStatusCallback extends IInterface {

	public static abstract class Stub extends Binder implements IXmppLoginStatusCallback {
		private static final String DESCRIPTOR = "com.dalnovex.goutong.xmpp.IXmppLoginStatusCallback";

		/**
		 * Both ends must use the same codes. Changing the numbering breaks callers built with the
		 * old one.
		 */
		static final int TRANSACTION_onSuccess = IBinder.FIRST_CALL_TRANSACTION + 0;
		static final int TRANSACTION_onError = IBinder.FIRST_CALL_TRANSACTION + 1;

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		public static IXmppLoginStatusCallback asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			// In the same process the local object is returned and called directly, with no
			// parceling.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin instanceof IXmppLoginStatusCallback) {
				return (IXmppLoginStatusCallback) iin;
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

			case TRANSACTION_onSuccess:
				// This throws SecurityException when the token names another interface. onSuccess
				// carries no arguments.
				data.enforceInterface(DESCRIPTOR);
				this.onSuccess();
				reply.writeNoException();
				return true;

			case TRANSACTION_onError:
				data.enforceInterface(DESCRIPTOR);
				// The single int written by the Proxy's onError is read here.
				this.onError(data.readInt());
				reply.writeNoException();
				return true;
			}
			// Unknown codes go to the default Binder handling.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IXmppLoginStatusCallback {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			@Override
			public void onSuccess() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// With flags 0 the call waits for the other side. readException rethrows a
					// reported exception.
					mRemote.transact(TRANSACTION_onSuccess, data, reply, 0);
					reply.readException();
				} finally {
					// The parcels are recycled in finally, so they go back to the pool even if
					// transact throws.
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void onError(int code) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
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

	public void onSuccess() throws RemoteException;

	public void onError(int code) throws RemoteException;
}
