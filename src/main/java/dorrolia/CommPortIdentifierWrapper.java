/*
 * Wraps an RXTX port identifier so callers can read its name, owner and type without using the
 * library type directly. It also keeps the one ownership listener it attached, so that listener
 * can be detached later. toString returns the port name, so a list of wrappers shows as port
 * names.
 */
package dorrolia;

import gnu.io.CommPortIdentifier;

public class CommPortIdentifierWrapper
{
    final protected CommPortIdentifier commPort;
    /**
     * Holds the listener last attached by addPortOwnershipListener; it is null before any attach
     * and after removeOwnerListener.
     */
    private CommPortOwnershipListenerImpl portOwnerListener;

    protected CommPortIdentifierWrapper(CommPortIdentifier cpi)
    {
        this.commPort = cpi;
    }

    @Override
    public String toString()
    {
        return getName();
    }
    public String getName()
    {
        return this.commPort.getName();
    }

    public String getCurrentOwner()
    {
        return this.commPort.getCurrentOwner();
    }

    public int getPortType()
    {
        return this.commPort.getPortType();
    }

    /**
     * True only when the library reports the serial type; other port kinds give false.
     */
    public boolean isCommPort()
    {
        return this.commPort.getPortType() == CommPortIdentifier.PORT_SERIAL;
    }

    public boolean isCurrentlyOwned()
    {
        return this.commPort.isCurrentlyOwned();
    }
    
    /**
     * Registers with the library first, then links the listener back to this wrapper and replaces
     * any listener stored earlier.
     */
    public void addPortOwnershipListener( CommPortOwnershipListenerImpl o )
    {
         this.commPort.addPortOwnershipListener(o);
         o.thePort = this;
         this.portOwnerListener = o;
    }
    
    public void removeOwnerListener()
    {
        // Calling this with nothing attached, or twice, is a no-op.
        if(this.portOwnerListener == null)
        {
            return;
        }
        this.commPort.removePortOwnershipListener(this.portOwnerListener);
        this.portOwnerListener = null;
    }
}
