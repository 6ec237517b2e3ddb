/*
 * Defines a Binder interface with three calls: setParameter with an optional Bundle, show and
 * hide. It also holds the two halves that carry those calls between processes. A caller gets its
 * handle from Stub.asInterface, which returns the Stub itself in the owning process and a Proxy
 * elsewhere. The Proxy packs each call into a Parcel and sends it under a transaction code, and
 * Stub.onTransact unpacks the same layout and invokes the matching method on the implementing
 * subclass. Proxy and Stub must write and read fields in identical order and agree on codes and
 * descriptor.
 */
package com.htc.vr.sdk.overlay;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IVROverlayCameraApi extends IInterface {

	public static abstract class Stub extends Binder implements IVROverlayCameraApi {

        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION shared by both sides; renumbering one side
         * without the other routes calls to the wrong method.
         */
        static final int TRANSACTION_setParameter = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_show = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_hide = (IBinder.FIRST_CALL_TRANSACTION + 2);

        /**
         * Written as the interface token by every Proxy call and checked by enforceInterface in
         * onTransact, so both processes must use the identical string.
         */
        private static final String DESCRIPTOR = "com.htc.vr.sdk.overlay.IVROverlayCameraApi";

        public Stub() {
            // Registers this object under DESCRIPTOR so queryLocalInterface in the same process
            // returns it directly instead of a Proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IVROverlayCameraApi asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);

            if (((iin != null) && (iin instanceof IVROverlayCameraApi))) {
                return (IVROverlayCameraApi) iin;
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
                // Answers Binder's standard descriptor query used to identify the interface.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_setParameter: {
                    data.enforceInterface(DESCRIPTOR);
                    
                    Bundle param;
                    // The leading int is the presence marker written by Proxy.setParameter: 0
                    // means null, anything else means a Bundle follows.
                    if (0 != data.readInt()) {
                    	param = Bundle.CREATOR.createFromParcel(data);
                    } else {
                    	param = null;
                    }
                    
                    setParameter(param);
                    reply.writeNoException();
                    
                    return true;
                }
                case TRANSACTION_show: {
                    data.enforceInterface(DESCRIPTOR);
                    
                    show();
                    reply.writeNoException();
                    
                    return true;
                }
                case TRANSACTION_hide: {
                    data.enforceInterface(DESCRIPTOR);
                    
                    hide();
                    reply.writeNoException();
                    
                    return true;
                }
            }
            // Unknown codes fall back to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IVROverlayCameraApi {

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
            public void setParameter(Bundle param) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (null != param) {
	                    data.writeInt(1);
	                    param.writeToParcel(data, 0);
                    } else {
                    	data.writeInt(0);
                    }
                    // Flag 0 makes this a two-way call that blocks until the remote onTransact
                    // returns; readException then rethrows any exception the remote side recorded
                    // in the reply.
                    mRemote.transact(Stub.TRANSACTION_setParameter, data, reply, 0);
                    reply.readException();
                } finally {
                    // Parcels come from a shared pool and are returned in finally, so they are
                    // released even when transact throws; neither may be used afterwards.
                    reply.recycle();
                    data.recycle();
                }
            }
            
            @Override
            public void show() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_show, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void hide() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_hide, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    void setParameter(Bundle param) throws RemoteException;
    void show() throws RemoteException;
    void hide() throws RemoteException;
}
