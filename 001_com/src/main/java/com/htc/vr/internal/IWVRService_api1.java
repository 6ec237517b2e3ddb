/*
 * Binder interface exposing an API version string, a string lookup and a key/value string setter
 * that reports success. It follows the same Stub and Proxy pattern as IWVRService, but under its
 * own descriptor. asInterface returns the local Stub when the binder lives in this process and
 * otherwise a Proxy. Each proxy method writes the token and its string arguments in order,
 * transacts, then reads the exception and the result, and onTransact mirrors that order.
 */
package com.htc.vr.internal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IWVRService_api1 extends IInterface{

    String getApiVersion() throws RemoteException;
    String getString(String intent) throws RemoteException;
    boolean setString(String key, String value) throws RemoteException;

    abstract class Stub extends Binder implements IWVRService_api1 {
        /**
         * Differs from IWVRService's descriptor, so a binder registered under one interface is
         * never returned locally by the other's asInterface.
         */
        private static final String DESCRIPTOR = "com.htc.vr.internal.IWVRService_api1";

        /* Construct the stub at attach it to the interface. */
        public Stub() {
            // Registers this object so that same-process callers of asInterface get it back
            // without a Proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IWVRService_api1 interface,
         * generating a proxy if needed.
         */
        public static IWVRService_api1 asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // The instanceof check means a local object registered under this descriptor but not
            // implementing this interface still gets a Proxy.
            if (((iin != null) && (iin instanceof IWVRService_api1))) {
                return ((IWVRService_api1) iin);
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
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_getApiVersion: {
                    // Throws SecurityException if the caller wrote a different interface token.
                    data.enforceInterface(DESCRIPTOR);
                    String _result = this.getApiVersion();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getString: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();
                    // Strings travel through the Parcel as written, so a null argument or result
                    // crosses as null.
                    String _result = this.getString(_arg0);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_setString: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    // The key is read before the value, matching the order in which
                    // Proxy.setString writes them; swapping either side swaps the arguments.
                    _arg0 = data.readString();
                    String _arg1;
                    _arg1 = data.readString();
                    boolean _result = this.setString(_arg0, _arg1);
                    reply.writeNoException();
                    // Booleans travel as an int, 1 for true and 0 for false.
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
            }
            // Unknown codes fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IWVRService_api1 {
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
            public String getApiVersion() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getApiVersion, data, reply, 0);
                    // Any exception raised by the service is rethrown here before the string is
                    // read.
                    reply.readException();
                    _result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public String getString(String intent) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Writes the single argument right after the token, which is where onTransact
                    // reads _arg0.
                    data.writeString(intent);
                    mRemote.transact(Stub.TRANSACTION_getString, data, reply, 0);
                    reply.readException();
                    _result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public boolean setString(String key, String value) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(key);
                    data.writeString(value);
                    mRemote.transact(Stub.TRANSACTION_setString, data, reply, 0);
                    reply.readException();
                    // Decodes the int written by onTransact, so 1 gives true and 0 gives false.
                    _result = reply.readInt() != 0;
                } finally {
                    // Both parcels return to the pool even when the transaction throws.
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }
        }

        /**
         * Each code must match between Proxy and Stub; changing one breaks calls with any peer
         * that still uses the old number.
         */
        static final int TRANSACTION_getApiVersion = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_getString = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_setString = IBinder.FIRST_CALL_TRANSACTION + 2;
    }
}
