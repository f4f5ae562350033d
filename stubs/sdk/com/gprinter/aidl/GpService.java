// Stand-in for the Gprinter SDK's printer service binder interface; the app only passes it along.
package com.gprinter.aidl;

import android.os.IInterface;

public interface GpService extends IInterface {
}
