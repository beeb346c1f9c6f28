// Stand-in for the Firebase components' factory that hands out one fixed instance.
package factories;

import android.content.Context;

public class InstanceFactory {
    public final int kind;
    public final Object instance;

    public InstanceFactory(int kind, Object instance) {
        this.kind = kind;
        this.instance = instance;
    }

    public Object create(Context context) {
        return instance;
    }
}
