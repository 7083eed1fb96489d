/*
 * Registers four measurement flags from one factory in a static initializer but keeps only the
 * session stitching token flag, which a() reads on every call. zza always returns true.
 */
package unnamed;

public final class SessionStitchingFlags implements nb3 {
    public static final yv2 sessionStitchingEnabled;

    static {
        nw2 flagFactory = new nw2(aw2.a("com.google.android.gms.measurement")).f().e();
        flagFactory.d("measurement.collection.enable_session_stitching_token.client.dev", true);
        flagFactory.d("measurement.collection.enable_session_stitching_token.first_open_fix", true);
        // Unlike the other three flags, this one is registered with false.
        sessionStitchingEnabled = flagFactory.d("measurement.session_stitching_token_enabled", false);
        flagFactory.d("measurement.link_sst_to_sid", true);
    }

    @Override
    public final boolean a() {
        return (Boolean) sessionStitchingEnabled.b();
    }

    @Override
    public final boolean zza() {
        return true;
    }
}
