/*
 * Receives ownership change events from the port library and matches each known event type, with
 * no action taken for any of them.
 */
package dorrolia;

import gnu.io.CommPortOwnershipListener;

public class CommPortOwnershipListenerImpl implements CommPortOwnershipListener
{
    /**
     * Set by CommPortIdentifierWrapper.addPortOwnershipListener; it is null until then.
     */
    protected CommPortIdentifierWrapper thePort;

  @Override
    public void ownershipChange(int eventType)
    {
        switch (eventType)
        {
            case CommPortOwnershipListener.PORT_OWNED:
            {
                break;
            }
            case CommPortOwnershipListener.PORT_OWNERSHIP_REQUESTED:
            {
                break;
            }
            case CommPortOwnershipListener.PORT_UNOWNED:
            {
                break;
            }
        }
    }
}
