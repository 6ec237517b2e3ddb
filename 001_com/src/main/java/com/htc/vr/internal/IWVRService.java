/*
 * Binder interface, with an AIDL-style Stub and Proxy, for a service that reports a minimum and
 * maximum API version and returns a binder for a requested version. A service subclasses the
 * abstract Stub. A client calls asInterface, which returns the local object when it lives in the
 * same process and otherwise wraps the binder in a Proxy. Each Proxy call writes the interface
 * token and then its arguments into a Parcel, transacts by code, and reads any exception before
 * the result. onTransact reads the data in the same order and dispatches on the same codes.
 */
package com.htc.vr.internal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IWVRService extends IInterface{

    int getMinApiVersion() throws RemoteException;
    int getMaxApiVersion() throws RemoteException;
    IBinder getApi(int version) throws RemoteException;

    abstract class Stub extends Binder implements IWVRService {
        /**
         * Token that every proxy call writes and enforceInterface checks, and also the key
         * queryLocalInterface looks up, so both sides must use the identical string.
         */
        private static final String DESCRIPTOR = "com.htc.vr.internal.IWVRService";

        /* Construct the stub at attach it to the interface. */
        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface in the same
            // process returns it directly instead of a proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IWVRService interface,
         * generating a proxy if needed.
         */
        public static IWVRService asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IWVRService))) {
                return ((IWVRService) iin);
            }
            // A remote binder, or a local one registered under another interface, gets a Proxy
            // that marshals each call through transact.
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the framework's descriptor query without checking a token.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_getMinApiVersion: {
                    // Throws SecurityException when the parcel does not start with this DESCRIPTOR
                    // token.
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.getMinApiVersion();
                    // writeNoException must come before the result because the proxy calls
                    // readException before it reads the int.
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getMaxApiVersion: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.getMaxApiVersion();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getApi: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0;
                    // The version is read from the slot just after the token, matching where the
                    // proxy wrote it.
                    _arg0 = data.readInt();
                    IBinder _result = this.getApi(_arg0);
                    reply.writeNoException();
                    reply.writeStrongBinder(_result);
                    return true;
                }
            }
            // Codes not handled here fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IWVRService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public int getMinApiVersion() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getMinApiVersion, data, reply, 0);
                    // Rethrows any exception the service recorded in the reply before the result
                    // is read.
                    reply.readException();
                    _result = reply.readInt();
                } finally {
                    // The finally block recycles both parcels even when transact or readException
                    // throws.
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public int getMaxApiVersion() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getMaxApiVersion, data, reply, 0);
                    reply.readException();
                    _result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public IBinder getApi(int version) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                IBinder _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(version);
                    mRemote.transact(Stub.TRANSACTION_getApi, data, reply, 0);
                    reply.readException();
                    // The binder may be null when the service returned none for this version.
                    _result = reply.readStrongBinder();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }
        }

        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION. Stub and Proxy must agree on them, so
         * changing one breaks calls with any peer that still uses the old value.
         */
        static final int TRANSACTION_getMinApiVersion = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_getMaxApiVersion = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getApi = IBinder.FIRST_CALL_TRANSACTION + 2;
    }
}
