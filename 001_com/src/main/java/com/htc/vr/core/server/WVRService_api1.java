/*
 * Implements IWVRService_api1 by routing named string settings to an injected Logger. The
 * constructor gets the app component from the owner's VRServerApp and injects mLogger, so the
 * object must be built after the service is attached to its application. getString and setString
 * classify each name with getType and pass only logger names on; any other name returns null or
 * false.
 */
package com.htc.vr.core.server;

import android.app.Service;
import android.os.RemoteException;

import com.htc.vr.internal.IWVRService_api1;
import com.htc.vr.core.nano.VRCORE;

import javax.inject.Inject;

public class WVRService_api1 extends IWVRService_api1.Stub {

    private final static int TYPE_UNKNOW = 0;
    private final static int TYPE_LOGGER = 1;

    @Inject Logger mLogger;
    private Service mOwner;

    public WVRService_api1(Service owner) {
        mOwner = owner;
        ((VRServerApp) mOwner.getApplication()).getAppComponent()
            .inject(this);

    }

    @Override
    public String getApiVersion() throws RemoteException {
        Logger.Log(VRCORE.Logger_BC, "[BC] IWVRService_api1::getApiVersion");
        return "3.1.1";
    }

    @Override
    public String getString(String name) throws RemoteException {

        Logger.Log(VRCORE.Logger_BC, "[BC] IWVRService_api1::getString");

        switch (getType(name)) {
        case TYPE_LOGGER:
            // The full name, prefix included, is passed to the logger.
            return mLogger.get(name);
        default:
            Logger.Log("Unknow name: " + name);
        }

        return null;
    }

    @Override
    public boolean setString(String name, String value) throws RemoteException {

        Logger.Log("( " + name + ", " + value + ")");

        Logger.Log(VRCORE.Logger_BC, "[BC] IWVRService_api1::setString");

        switch (getType(name)) {
        case TYPE_LOGGER:
            return mLogger.set(name, value);
        default:
            Logger.Log("Unknow name: " + name);
        }

        return false;
    }

    // Names prefixed with the logger's class name and "_" are routed to the logger.
    private int getType(String name) {
        // Example: if mLogger's class simple name is Logger, "logger_level" splits into [logger,
        // level], the first token matches case-insensitively, and the name goes to the logger.
        // "level" or "logger_" yields one token, since split drops trailing empty strings, and is
        // unknown. A null name throws NullPointerException here.
        String [] tokens = name.split("_");

        if (tokens.length > 1) {
            if (tokens[0].equalsIgnoreCase(mLogger.getClass().getSimpleName())) {
                return TYPE_LOGGER;
            }
        }

        return TYPE_UNKNOW;
    }
}
