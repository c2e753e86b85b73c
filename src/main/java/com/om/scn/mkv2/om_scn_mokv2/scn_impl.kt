/*
 * Wraps a binding to an agent. createSDKBinder binds through AgentSDKBinder with mCallbacks, and
 * onAgentAvailable stores the AgentSDK and shares it with MessagingClient. The sleep-lock and
 * self-update methods work only after that callback has set mAgentSDK; before then they return "E:
 * no agent" or just log. onAgentLost drops the binder, agent and lock, so the next ensureBound
 * creates a fresh binder. The lock methods report their outcome as strings, "OK" or text starting
 * with "E", instead of throwing.
 */
package com.om.scn.mkv2.om_scn_mokv2

import android.app.Activity
import android.util.Log

import com.norsarel.odin.libagent.AgentSDK
import com.norsarel.odin.libagent.AgentSDKBinder
import com.norsarel.odin.libagent.AutoSleepLock
import com.norsarel.orderman.communicationservices.MessagingClient

import java.io.File

class scn_impl {
    private var TAG = "SCN"
    private var mAgentSDK: AgentSDK? = null
    private var mAgentSDKBinder: AgentSDKBinder? = null
    private var mAutoSleepLock: AutoSleepLock? = null

    private var mHaveReadConfig = false

    private val mCallbacks = object : AgentSDKBinder.Callbacks {
        override fun onAgentAvailable(agentSDK: AgentSDK) {
            Log.d(TAG, "onAgentAvailable")
            mAgentSDK = agentSDK
            // The same agent is handed to MessagingClient, so messaging uses the instance that is
            // currently bound.
            MessagingClient.setAgentSDK(agentSDK)
        }

        override fun onAgentLost() {
            Log.d(TAG, "onAgentLost")
            // The binder is closed and all agent state is nulled, so ensureBound will bind again
            // and a new lock will be created from the next agent.
            mAgentSDKBinder?.close()
            mAgentSDKBinder = null
            mAgentSDK = null
            mAutoSleepLock = null
        }
    }

    public fun autoSleepLockAcquire(timeout: Int):String{
        try{
            val agent = mAgentSDK
            if(agent !== null){
                // One lock is created per agent and then reused. A failed acquire nulls it, so the
                // next call creates a new one.
                if(mAutoSleepLock === null){
                    mAutoSleepLock = agent.createAutoSleepLock()
                }
                val lock=mAutoSleepLock!!
                lock.acquire(timeout)
                Log.d(TAG, "AutoSleepLock acquired (timeout=$timeout)")
                return("OK")
            }else{
                return("E: no agent")
            }
        }catch (e: Exception) {
            Log.e(TAG, "AutoSleepLock acquire failed", e)
            mAutoSleepLock = null
            return("E: ${e.message}")
        }
    }

    public fun autoSleepLockRelease():String{
        try{
            // Releasing when no lock is held also returns "OK". The finally block clears the lock
            // even after a failure, so the next acquire creates a fresh one.
            mAutoSleepLock?.release()
            Log.d(TAG, "AutoSleepLock released")
            return("OK")
        }catch (e:Exception){
            Log.e(TAG, "AutoSleepLock release failed", e)
            return("E: ${e.message}")
        }finally {
            mAutoSleepLock = null
        }
    }

    public fun doSelfUpdate(path:String) {
        Log.d(TAG, "Trying to self-update")
        try {
            val agentSDK = mAgentSDK
            if (agentSDK != null) {
                var f = File(path)
                Log.d(TAG, "Will update from $f")
                // Any exception from this call is caught below and only logged, so callers get no
                // failure signal.
                agentSDK.updateMyApplication(f, false)
            } else {
                Log.w(TAG, "No agent SDK connection")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Cannot self-update", e)
        }
    }


    // Closes the binding to the agent; ensureBound creates a new one on the next acquire.
    fun unbind() {
        mAgentSDKBinder?.close()
        mAgentSDKBinder = null
    }

    fun ensureBound(context: Activity) {
        // Binds only when no binder is held. It does not wait for onAgentAvailable, so the agent
        // may still be null afterwards.
        if (mAgentSDKBinder == null) {
            createSDKBinder(context)
        }
    }

    /**
     * Closes and replaces any existing binder. Returns "E" when create yields null, which is logged
     * as the agent not being installed.
     */
    public fun createSDKBinder(context: Activity):String {
        // The previous binder is closed first, so at most one binding is held at a time.
        mAgentSDKBinder?.close()
        mAgentSDKBinder = AgentSDKBinder.create(context, mCallbacks)
        if (mAgentSDKBinder == null) {
            Log.e(TAG, "Error: Agent is not installed!")
            return("E")
        }

        return("OK")
    }

}
