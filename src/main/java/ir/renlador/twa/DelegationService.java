package ir.renlador.twa;

import app.trusted.bridge.TrustedWebService;

/**
 * Delegation service of the trusted web activity.
 *
 * <p>The app adds no behaviour of its own here; everything is handled by
 * the base service.
 */
public class DelegationService extends TrustedWebService {

    /**
     * Only calls super. The base service carries all the behaviour.
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
