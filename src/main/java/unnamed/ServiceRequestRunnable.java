/*
 * Runnable that captures a measurement service, bundle data, a callback and a string. When run, it
 * hands the last three unchanged to M on the object reached through the service's e_3 field and
 * its I() call.
 */
package unnamed;

import com.google.android.gms.measurement.internal.AppMeasurementDynamiteService;

public final class ServiceRequestRunnable implements Runnable {
    public final BundleData bundleData;
    public final ServiceCallback callback;
    public final String value;
    public final AppMeasurementDynamiteService service;

    public ServiceRequestRunnable(AppMeasurementDynamiteService service, BundleData bundleData, ServiceCallback callback, String value) {
        this.bundleData = bundleData;
        this.callback = callback;
        this.value = value;
        this.service = service;
    }

    @Override
    public final void run() {
        this.service.e_3.I().M(this.bundleData, this.callback, this.value);
    }
}
