/*
 * Holds one process-wide LockPatternUtils built from the Application; getLockPatternUtils returns
 * null until init has run.
 */
package com.zaldalio.gzk.lock;

import android.app.Application;

import com.zaldalio.gzk.lock.view.LockPatternUtils;

public class LockApp {
    private static LockPatternUtils mLockPatternUtils;
    
    public static void init(Application context){
        mLockPatternUtils = new LockPatternUtils(context);
    }
    
    public static LockPatternUtils getLockPatternUtils(){
        return mLockPatternUtils;
    }
}
