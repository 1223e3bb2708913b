/*
 * Registration listener for NsdManager whose callbacks all do nothing, so success and every
 * failure of registration or unregistration go unreported.
 */
package app.activation;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

public final class NsdRegistrationListener implements NsdManager.RegistrationListener {
    @Override public final void onServiceRegistered(NsdServiceInfo info) {}
    @Override public final void onRegistrationFailed(NsdServiceInfo info, int errorCode) {}
    @Override public final void onServiceUnregistered(NsdServiceInfo info) {}
    @Override public final void onUnregistrationFailed(NsdServiceInfo info, int errorCode) {}
}
