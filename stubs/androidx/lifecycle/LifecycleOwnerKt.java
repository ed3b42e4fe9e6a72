// Stand-in for androidx.lifecycle.LifecycleOwnerKt (lifecycle-runtime-ktx is not served here): the
// coroutine scope that lives as long as its owner. The one owner is MainActivity, whose scope
// (a MainScope) is cancelled in onDestroy.
package androidx.lifecycle;

import com.briberio.client.MainActivity;

import kotlinx.coroutines.CoroutineScope;

public final class LifecycleOwnerKt {
    private LifecycleOwnerKt() {
    }

    public static CoroutineScope getLifecycleScope(MainActivity owner) {
        return owner.lifecycleScope;
    }
}
