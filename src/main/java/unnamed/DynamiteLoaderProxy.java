/*
 * Client-side binder proxy for the remote interface named in the constructor. Both calls write the
 * context wrapper, module name, version and extra wrapper in that order, and the receiving side
 * must read them in the same order. The returned binder is then turned back into an ok0 through
 * ok0.a.g.
 */
package unnamed;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public final class DynamiteLoaderProxy extends yd2 implements IInterface {
   public DynamiteLoaderProxy(IBinder binder) {
      super(binder, "com.google.android.gms.dynamite.IDynamiteLoaderV2");
   }

   public final ok0 loadModule(ok0 contextWrapper, String moduleName, int moduleVersion, ok0 extraWrapper) throws RemoteException {
      Parcel data = this.g();
      jk2.d(data, contextWrapper);
      data.writeString(moduleName);
      data.writeInt(moduleVersion);
      jk2.d(data, extraWrapper);
      // Uses transaction code 2; loadVersionedModule differs only in using code 3.
      Parcel reply = this.f(2, data);
      IBinder binder = reply.readStrongBinder();
      ok0 result = ok0.a.g(binder);
      // The reply is recycled only after the binder has been read, because a recycled parcel must
      // not be read again.
      reply.recycle();
      return result;
   }

   public final ok0 loadVersionedModule(ok0 contextWrapper, String moduleName, int moduleVersion, ok0 extraWrapper) throws RemoteException {
      Parcel data = this.g();
      jk2.d(data, contextWrapper);
      data.writeString(moduleName);
      data.writeInt(moduleVersion);
      jk2.d(data, extraWrapper);
      Parcel reply = this.f(3, data);
      IBinder binder = reply.readStrongBinder();
      ok0 result = ok0.a.g(binder);
      reply.recycle();
      return result;
   }
}
