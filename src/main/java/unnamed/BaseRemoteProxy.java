/*
 * Wraps a remote IBinder with helpers that stamp request parcels with the interface descriptor and
 * send them as one-way calls, as calls that return a reply, or as calls whose reply is only
 * checked for a remote exception. Every sender recycles the request it is given, so callers must
 * not reuse it.
 */
package unnamed;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import androidx.annotation.NonNull;

public abstract class BaseRemoteProxy implements IInterface
{
	public final IBinder mRemote;
	public final String DESCRIPTOR;

	public BaseRemoteProxy(IBinder remoteBinder, String remoteDescriptor)
	{
		mRemote = remoteBinder;
		DESCRIPTOR = remoteDescriptor;
	}

	public final void sendOneWay(int command, Parcel data)
	{
		try
		{
			mRemote.transact(command, data, null, IBinder.FLAG_ONEWAY);
		}
		catch (RemoteException e)
		{
			// the RemoteException is passed on without being declared
			throw sneakyThrow(e);
		}
		finally
		{
			data.recycle();
		}
	}

	@NonNull
	public final Parcel newRequestParcel()
	{
		Parcel request = Parcel.obtain();
		request.writeInterfaceToken(DESCRIPTOR);
		return request;
	}

	@NonNull
	public final Parcel transactForReply(int requestKind, Parcel request) throws RemoteException
	{
		Parcel reply = Parcel.obtain();
		try
		{
			mRemote.transact(requestKind, request, reply, 0);
			reply.readException();
		}
		catch (RemoteException | RuntimeException e)
		{
			reply.recycle();
			throw e;
		}
		finally
		{
			request.recycle();
		}
		return reply;
	}

	public final void transactVoid(int requestKind, Parcel request) throws RemoteException
	{
		Parcel reply = Parcel.obtain();
		try
		{
			mRemote.transact(requestKind, request, reply, 0);
			reply.readException();
		}
		finally
		{
			request.recycle();
			reply.recycle();
		}
	}

	@NonNull
	@Override
	public final IBinder asBinder()
	{
		return mRemote;
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
