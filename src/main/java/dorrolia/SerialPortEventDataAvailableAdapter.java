/*
 * Bridges the library's serial event callback to a no-argument listener. Events other than
 * data-available are dropped, and any exception the listener throws goes to the supplied handler
 * instead of propagating out of serialEvent.
 */
package dorrolia;

import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;

import java.util.function.Consumer;

/** Forwards data available events to a SerialPortEventDataAvailableListener, passing any exception to a handler.
 */
public class SerialPortEventDataAvailableAdapter implements SerialPortEventListener
{
    private final SerialPortEventDataAvailableListener listener;
    private final Consumer<Exception> handleException;

    protected SerialPortEventDataAvailableAdapter(SerialPortEventDataAvailableListener l, Consumer<Exception> s)
    {
        this.listener = l;
        this.handleException = s;
    }
    
    @Override
    public void serialEvent(SerialPortEvent serialPortEvent)
    {
        // Because of this filter, the listener runs only for data arrival, even if other
        // notifications are enabled on the port.
        if(serialPortEvent.getEventType() != SerialPortEvent.DATA_AVAILABLE)
        {
            return;
        }
        try
        {
           this.listener.serialEvent();
        }
        catch(Exception ex)
        {
            this.handleException.accept(ex);
        }
    }
}
