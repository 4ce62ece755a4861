/*
 * Stand-in for MIWA's ALV2 BLE lock service (com.miwa.alv2core), a device SDK that no registry
 * serves: only startAuth, which this app calls. A real lock answers an authentication with a
 * result code broadcast as com.miwa.miwasppservice.action_notify; here the answer is the code of
 * the simulated lock in reach (setLockResultCode: 0 opens, any other code is the lock's error;
 * there is one lock, shared by every instance), posted to the main looper as the service would
 * deliver it. With no lock in reach (setLockInReach(false)) nothing answers.
 */
package com.miwa.alv2core.ble;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class Alv2ServiceStart {
    public static final String ACTION_NOTIFY = "com.miwa.miwasppservice.action_notify";
    public static final String EXTRA_AUTH_RESULT = "auth_result";

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private static volatile int lockResultCode;
    private static volatile boolean lockInReach = true;

    public Alv2ServiceStart(Context context) {
        this.context = context.getApplicationContext();
    }

    public static void setLockResultCode(int code) {
        lockResultCode = code;
    }

    public static void setLockInReach(boolean inReach) {
        lockInReach = inReach;
    }

    /** Authenticates the key with the lock in reach and broadcasts the lock's result code. */
    public void startAuth(long key, int alv2Rssi, int rdflRssi, int timeoutMillis) {
        if (!lockInReach) {
            return;
        }
        int code = lockResultCode;
        handler.post(() -> context.sendBroadcast(new Intent(ACTION_NOTIFY).putExtra(EXTRA_AUTH_RESULT, code)));
    }
}
