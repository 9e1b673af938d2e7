/*
 * Ends a port listener's life in the Instation by removing the finished listener thread from its
 * parent's registry of running listeners.
 */
package com.bravetro.emu;

class CallbackCompleteDefault implements EMUInstation.CallbackComplete
{

    private final EMUInstation parent;

    CallbackCompleteDefault(EMUInstation parent)
    {
        this.parent = parent;
    }

    @Override
    public void finished(EMUInstationPortListener serviceThread)
    {
        parent.removeThread(serviceThread);
    }

    
}
