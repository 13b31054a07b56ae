// Stand-in for the ad service, which is not served: the two types that com.appbrain.t.d uses.
package com.appbrain.o;

public final class s {

    public interface a_2 {
        int a();
    }

    public interface b_2 {
    }
}
