package com.garrotro.bonjovi;

import android.content.Intent;
import android.content.ServiceConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * Robolectric records a bind as if it were a start as well; this notes the intents bound, so the
 * Device does not deliver them to onStartCommand, which a bind never reaches on a device.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class BindRecorder extends ShadowContextImpl {

    static final Set<Intent> BOUND = Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));

    @Override
    @Implementation
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        BOUND.add(intent);
        return super.bindService(intent, connection, flags);
    }
}
