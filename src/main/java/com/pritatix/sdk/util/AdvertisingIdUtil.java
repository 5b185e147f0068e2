/*
 * Reads the device advertising ID by binding to the advertising-ID service in the
 * com.google.android.gms package and making a raw binder call, then caches the answer in mGaid.
 * getGaid answers from the cache when it is non-blank. Otherwise initGaid runs on a single
 * background thread: it checks that com.android.vending is installed, binds, waits up to ten
 * seconds for the binder, reads the ID and unbinds. The callback receives mGaid, which a failed
 * check or bind leaves unchanged and a failed remote call sets to null.
 */
package com.pritatix.sdk.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.pritatix.sdk.callback.Callable;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

/**
 * 工具类，将Google AdvertisingId 提供给使用者以获取其id
 */
public class AdvertisingIdUtil {
    private  AdvertisingConnection mAdvertisingConnection;
    private  AdvertisingInterface mAdvertisingInterface;
    private PackageManager mPackageManager;
    /**
     * Volatile because the executor thread writes it while getGaid reads it on the caller's
     * thread.
     */
    private volatile String mGaid;
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    private AdvertisingIdUtil() {
    }

    private static class AdvertisingIdUtilHolder{
        private static final AdvertisingIdUtil INSTANCE = new AdvertisingIdUtil();
    }

    public static AdvertisingIdUtil getInstance(){
        return AdvertisingIdUtilHolder.INSTANCE;
    }

    /**
     * Passes the binder from onServiceConnected, which Android delivers on the main thread, to the
     * worker waiting in getBinder, through a deque that holds one element.
     */
    private static final class AdvertisingConnection implements ServiceConnection {
        boolean retrieved = false;
        private final LinkedBlockingDeque<IBinder> queue = new LinkedBlockingDeque<>(1);

        /**
         * One-shot: a second call throws IllegalStateException. poll returns null when no binder
         * arrives within ten seconds.
         */
        public IBinder getBinder() throws InterruptedException {
            if (this.retrieved) {
                throw new IllegalStateException();
            } else {
                this.retrieved = true;
                return this.queue.poll(10, TimeUnit.SECONDS);
            }
        }

        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                // put blocks while the single slot is full.
                this.queue.put(service);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }


        public void onServiceDisconnected(ComponentName name) {
        }
    }

    private static final class AdvertisingInterface implements IInterface {
        private IBinder binder;

        public AdvertisingInterface(IBinder binder) {
            this.binder = binder;
        }

        public IBinder asBinder() {
            return this.binder;
        }

        /**
         * Writes the service's interface token, sends the first transaction code, and reads back a
         * possible remote exception and then the ID string. Any failure is caught here and yields
         * null, including a null binder left by the ten-second timeout; both parcels are recycled
         * in finally.
         */
        public String getId() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            String id = null;

            try {
                data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                this.binder.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
                reply.readException();
                id = reply.readString();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                reply.recycle();
                data.recycle();
            }

            return id;
        }
    }

    private void initGaid(final Context context, final Callable<String> callable){
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                boolean isBound = false;
                try {
                    if(mPackageManager == null) {
                        mPackageManager = context.getPackageManager();
                    }
                    // Throws NameNotFoundException when that package is absent, which skips the
                    // bind so the callback gets the current mGaid.
                    mPackageManager.getPackageInfo("com.android.vending", 0);
                    if(mAdvertisingConnection == null) {
                        mAdvertisingConnection = new AdvertisingConnection();
                    }

                    Intent intentAdvertising = new Intent("com.google.android.gms.ads.identifier.service.START");
                    intentAdvertising.setPackage("com.google.android.gms");

                    isBound = context.bindService(intentAdvertising, mAdvertisingConnection, Context.BIND_AUTO_CREATE);
                    if (isBound){
                        if(mAdvertisingInterface == null) {
                            // Blocks this worker thread up to ten seconds; the main thread has to
                            // stay free to deliver onServiceConnected in time.
                            mAdvertisingInterface = new AdvertisingInterface(mAdvertisingConnection.getBinder());
                        }
                        mGaid = mAdvertisingInterface.getId();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }finally {
                    // Runs before unbinding and on the executor thread, so the callback cannot
                    // assume it is on the main thread.
                    if (callable != null){
                        callable.call(mGaid);
                    }
                    if (isBound){
                        context.unbindService(mAdvertisingConnection);
                        // Its binder is gone with the binding: the next lookup binds a new connection.
                        mAdvertisingConnection = null;
                        mAdvertisingInterface = null;
                    }
                }
            }
        });

    }

    /**
     * Concurrent calls made before an ID is cached each queue a lookup, and the single-thread
     * executor runs them one after another.
     */
    public void getGaid(Context context,Callable<String> callable) {
        if (PreCheck.isAnyBlank(mGaid)) {
            initGaid(context,callable);
        }else {
            if (callable != null){
                callable.call(mGaid);
            }
        }
    }
}
