/*
 * Registers two measurement flags from one factory in a static initializer, each with true as its
 * second argument. a reads the client flag and b reads the service flag on every call, and zza
 * always returns true.
 */
package unnamed;

public final class GbraidCampaignFlags implements ja3 {
    public static final yv2 clientFlag;
    public static final yv2 serviceFlag;

    static {
        nw2 flagFactory = new nw2(aw2.a("com.google.android.gms.measurement")).f().e();
        clientFlag = flagFactory.d("measurement.gbraid_campaign.gbraid.client", true);
        serviceFlag = flagFactory.d("measurement.gbraid_campaign.gbraid.service", true);
    }

    @Override
    public final boolean a() {
        // The cast unboxes the flag value, so a null value would throw NullPointerException here.
        return (Boolean) clientFlag.b();
    }

    @Override
    public final boolean b() {
        return (Boolean) serviceFlag.b();
    }

    @Override
    public final boolean zza() {
        return true;
    }
}
