package vive.wave.vr.oem.lib;

/**
 * Entry binder of the OEM service: the API range it offers and the binder of each API.
 */
interface IVROEMService {
    int getMinApiVersion();
    int getMaxApiVersion();
    IBinder getApi(int apiVersion);
}
