package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Part of the host: registers a receiver the way Android's activity manager does, which ignores a
 * second registration of the same receiver with an equal filter (Robolectric adds it again, so
 * each broadcast would reach that receiver twice).
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class SingleRegistration extends ShadowContextImpl {

    @Implementation
    @Override
    protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (w.broadcastReceiver == receiver && actions(w.intentFilter).equals(actions(filter))) {
                return null;
            }
        }
        return super.registerReceiver(receiver, filter);
    }

    private static java.util.List<String> actions(IntentFilter filter) {
        java.util.List<String> list = new java.util.ArrayList<>();
        filter.actionsIterator().forEachRemaining(list::add);
        return list;
    }
}
