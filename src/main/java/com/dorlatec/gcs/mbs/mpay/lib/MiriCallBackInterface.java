/*
 * Callback that receives one result object when some execution completes.
 */
package com.dorlatec.gcs.mbs.mpay.lib;

public interface MiriCallBackInterface {
    public void onExecutionCompleted(Object returnObject);
}
