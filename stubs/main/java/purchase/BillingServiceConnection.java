// Stand-in for the Myket in-app billing client's ServiceConnection: a bound service completes setup.
package purchase;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import setup.SetupListener;

public class BillingServiceConnection implements ServiceConnection {
    private final ServiceBilling serviceBilling;
    private final SetupListener setupListener;

    public BillingServiceConnection(ServiceBilling serviceBilling, SetupListener setupListener) {
        this.serviceBilling = serviceBilling;
        this.setupListener = setupListener;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        serviceBilling.connected = true;
        serviceBilling.b = true;
        setupListener.onConnected();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Still bound: only set up again once the service reconnects.
        serviceBilling.b = false;
    }
}
