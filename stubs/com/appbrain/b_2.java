// Stand-in for the ad service, which is not served: the option that MainActivity2 passes.
package com.appbrain;

public enum b_2 {
    j
}
