/*
 * Defines a Binder IPC contract for remote video-editing commands: scene creation from one or many
 * file paths, project restore, reverse compilation to an output file, progress polling, clip fit
 * mode and speed, and decoder and encoder switches. A client turns an IBinder into this interface
 * through Stub.asInterface, which gives the local object in the same process or a Proxy otherwise.
 * Proxy writes the interface token and each argument into a Parcel, sends it under a transaction
 * code, and reads back an exception marker and any result. Stub.onTransact on the service side
 * reads the same fields in the same order, calls the implementing method, and writes the reply in
 * the layout Proxy expects.
 */
package com.yixia.videoedit.Service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IYXAutoServiceInterface extends IInterface {
    /**
     * Server-side base: an implementation extends Stub, fills in the interface methods and is
     * handed out as an IBinder, and the platform delivers incoming calls to onTransact.
     */
    abstract class Stub extends Binder implements IYXAutoServiceInterface {
        /**
         * Every Proxy call writes this token first and every onTransact case checks it with
         * enforceInterface, so a parcel meant for another interface is rejected; it also names the
         * local object for attachInterface and queryLocalInterface.
         */
        private static final String DESCRIPTOR = "com.yixia.videoedit.Service.IYXAutoServiceInterface";
        /**
         * Transaction codes shared by Proxy and onTransact; a method must use the same number on
         * both sides and no two methods may share one. They start at 1, the value of
         * IBinder.FIRST_CALL_TRANSACTION.
         */
        static final int TRANSACTION_createScene = 2;
        static final int TRANSACTION_createSceneEx = 3;
        static final int TRANSACTION_getCompileProgress = 5;
        static final int TRANSACTION_restoreProject = 1;
        static final int TRANSACTION_reverseCompile = 4;
        static final int TRANSACTION_setClipFitMode = 6;
        static final int TRANSACTION_setUseHardDecoding = 8;
        static final int TRANSACTION_setUseHardwareEncoding = 7;
        static final int TRANSACTION_setUseMultiThreadDecoding = 10;
        static final int TRANSACTION_speedClip = 9;

        /**
         * Client-side implementation that forwards every call across mRemote; it holds no state
         * besides that binder.
         */
        private static class Proxy implements IYXAutoServiceInterface {
            private IBinder mRemote;

            Proxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            /**
             * Sends the path and resolution, blocks until the service replies because flag 0 makes
             * a two-way call, and maps the reply int to a boolean: 0 gives false, any other value
             * gives true.
             */
            public boolean createScene(String filePath, int videoOutRes) throws RemoteException {
                boolean result = true;
                // Parcels come from a pool and go back to it in the finally block, including when
                // transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(filePath);
                    data.writeInt(videoOutRes);
                    this.mRemote.transact(Stub.TRANSACTION_createScene, data, reply, 0);
                    // Rethrows an exception the service wrote into the reply; it has to be read
                    // before the result because onTransact writes the exception marker first.
                    reply.readException();
                    if (reply.readInt() == 0) {
                        result = false;
                    }
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public boolean createSceneEx(String[] filePathArray, int videoOutRes) throws RemoteException {
                boolean result = true;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // writeStringArray stores the length and then each string; onTransact rebuilds
                    // the array with createStringArray.
                    data.writeStringArray(filePathArray);
                    data.writeInt(videoOutRes);
                    this.mRemote.transact(Stub.TRANSACTION_createSceneEx, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() == 0) {
                        result = false;
                    }
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public float getCompileProgress() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    this.mRemote.transact(Stub.TRANSACTION_getCompileProgress, data, reply, 0);
                    reply.readException();
                    // The float is read straight after the exception marker, matching onTransact,
                    // which writes only that one value.
                    return reply.readFloat();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            public boolean restoreProject(String projectPath) throws RemoteException {
                // Starts false and flips on a non-zero reply, giving the same 0 to false, non-zero
                // to true mapping as the other boolean calls.
                boolean result = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(projectPath);
                    this.mRemote.transact(Stub.TRANSACTION_restoreProject, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        result = true;
                    }
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Returns nothing, but the call is still two-way, so the caller waits for onTransact
             * to return and readException can surface a remote failure.
             */
            public void reverseCompile(float startTime, float endTime, String outFilePath, int width, int height) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The write order start, end, path, width, height must match the reads in
                    // onTransact; swapping two floats or two ints would not fail, it would only
                    // misassign the values.
                    data.writeFloat(startTime);
                    data.writeFloat(endTime);
                    data.writeString(outFilePath);
                    data.writeInt(width);
                    data.writeInt(height);
                    this.mRemote.transact(Stub.TRANSACTION_reverseCompile, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public boolean setClipFitMode(int clipIndex, int fitModeType) throws RemoteException {
                boolean bRet = true;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(clipIndex);
                    data.writeInt(fitModeType);
                    this.mRemote.transact(Stub.TRANSACTION_setClipFitMode, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() == 0) {
                        bRet = false;
                    }
                    return bRet;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void setUseHardDecoding(String info, boolean enable) throws RemoteException {
                // Booleans travel as ints, 1 for true and 0 for false, and onTransact decodes them
                // with readInt() != 0.
                int enableValue = 0;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The info string goes before the flag; onTransact reads them in that order.
                    data.writeString(info);
                    if (enable) {
                        enableValue = 1;
                    }
                    data.writeInt(enableValue);
                    this.mRemote.transact(Stub.TRANSACTION_setUseHardDecoding, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void setUseHardwareEncoding(boolean enable) throws RemoteException {
                int enableValue = 0;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (enable) {
                        enableValue = 1;
                    }
                    data.writeInt(enableValue);
                    this.mRemote.transact(Stub.TRANSACTION_setUseHardwareEncoding, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void setUseMultiThreadDecoding(boolean enable) throws RemoteException {
                int enableValue = 0;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (enable) {
                        enableValue = 1;
                    }
                    data.writeInt(enableValue);
                    this.mRemote.transact(Stub.TRANSACTION_setUseMultiThreadDecoding, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public boolean speedClip(int clipIndex, float factor) throws RemoteException {
                boolean result = true;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(clipIndex);
                    data.writeFloat(factor);
                    this.mRemote.transact(Stub.TRANSACTION_speedClip, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() == 0) {
                        result = false;
                    }
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        /**
         * Registers this object under DESCRIPTOR so queryLocalInterface in the same process finds
         * it and asInterface can skip marshalling.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Gives null for a null binder, the object itself when the binder lives in this process
         * and implements the interface, and otherwise a new Proxy wrapping the binder, so the
         * caller does not need to know where the service runs.
         */
        public static IYXAutoServiceInterface asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof IYXAutoServiceInterface)) {
                return new Proxy(obj);
            }
            return (IYXAutoServiceInterface) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Dispatches an incoming call by code: each case checks the token, reads the arguments in
         * the order Proxy wrote them, calls the method on this object, then writes the
         * no-exception marker followed by any result. Returning true tells the Binder layer the
         * code was handled; unknown codes go to Binder's default handling.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // returnValue starts false on each call and is set only from a true _result, so the
            // reply int is 1 for true and 0 for false.
            boolean returnValue = false;
            boolean _result;
            switch (code) {
                case TRANSACTION_restoreProject:
                    // enforceInterface throws if the parcel's token is not DESCRIPTOR, so the
                    // method is not called with data meant for another interface.
                    data.enforceInterface(DESCRIPTOR);
                    _result = restoreProject(data.readString());
                    reply.writeNoException();
                    if (_result) {
                        returnValue = true;
                    }
                    reply.writeInt(returnValue ? 1 : 0);
                    return true;
                case TRANSACTION_createScene:
                    data.enforceInterface(DESCRIPTOR);
                    _result = createScene(data.readString(), data.readInt());
                    reply.writeNoException();
                    if (_result) {
                        returnValue = true;
                    }
                    reply.writeInt(returnValue ? 1 : 0);
                    return true;
                case TRANSACTION_createSceneEx:
                    data.enforceInterface(DESCRIPTOR);
                    // createStringArray reads back the length and strings that writeStringArray
                    // stored on the Proxy side.
                    _result = createSceneEx(data.createStringArray(), data.readInt());
                    reply.writeNoException();
                    if (_result) {
                        returnValue = true;
                    }
                    reply.writeInt(returnValue ? 1 : 0);
                    return true;
                case TRANSACTION_reverseCompile:
                    data.enforceInterface(DESCRIPTOR);
                    // Java evaluates arguments left to right, so the two readFloat calls yield
                    // start and then end, matching the Proxy's write order.
                    reverseCompile(data.readFloat(), data.readFloat(), data.readString(), data.readInt(), data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getCompileProgress:
                    data.enforceInterface(DESCRIPTOR);
                    // Its own variable because this result is a float, written after the
                    // no-exception marker where Proxy reads it.
                    float _result2 = getCompileProgress();
                    reply.writeNoException();
                    reply.writeFloat(_result2);
                    return true;
                case TRANSACTION_setClipFitMode:
                    data.enforceInterface(DESCRIPTOR);
                    _result = setClipFitMode(data.readInt(), data.readInt());
                    reply.writeNoException();
                    if (_result) {
                        returnValue = true;
                    }
                    reply.writeInt(returnValue ? 1 : 0);
                    return true;
                case TRANSACTION_setUseHardwareEncoding:
                    data.enforceInterface(DESCRIPTOR);
                    // Any non-zero int decodes as true, so only 0 turns the feature off.
                    setUseHardwareEncoding(data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_setUseHardDecoding:
                    data.enforceInterface(DESCRIPTOR);
                    setUseHardDecoding(data.readString(), data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_speedClip:
                    data.enforceInterface(DESCRIPTOR);
                    _result = speedClip(data.readInt(), data.readFloat());
                    reply.writeNoException();
                    if (_result) {
                        returnValue = true;
                    }
                    reply.writeInt(returnValue ? 1 : 0);
                    return true;
                case TRANSACTION_setUseMultiThreadDecoding:
                    data.enforceInterface(DESCRIPTOR);
                    setUseMultiThreadDecoding(data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                // Answers the platform's descriptor query with the interface name and no exception
                // marker.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    // Lets Binder handle codes this interface does not define; it returns false
                    // for codes it does not know either.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

    /**
     * Every method here declares RemoteException, which a Proxy call throws when the remote side
     * fails or its binder has died.
     */
    boolean createScene(String filePath, int videoOutRes) throws RemoteException;

    boolean createSceneEx(String[] filePathArray, int videoOutRes) throws RemoteException;

    float getCompileProgress() throws RemoteException;

    boolean restoreProject(String projectPath) throws RemoteException;

    void reverseCompile(float startTime, float endTime, String outFilePath, int width, int height) throws RemoteException;

    boolean setClipFitMode(int clipIndex, int fitModeType) throws RemoteException;

    void setUseHardDecoding(String info, boolean enable) throws RemoteException;

    void setUseHardwareEncoding(boolean enable) throws RemoteException;

    void setUseMultiThreadDecoding(boolean enable) throws RemoteException;

    boolean speedClip(int clipIndex, float factor) throws RemoteException;
}
