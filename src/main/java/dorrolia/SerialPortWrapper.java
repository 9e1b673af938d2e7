/*
 * Owns one open serial port and the identifier it came from. createSerialPort resolves the name
 * and attaches the optional ownership listener. It then opens the port and, when a data listener
 * is given, wires it through the adapter with data-available notification turned on. Callers then
 * set line parameters, use the streams, and call close, which detaches both listeners and releases
 * the port. After close the port field is null, so updateBaudRate and any later close return
 * without effect.
 */
package dorrolia;

import gnu.io.SerialPort;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.function.Consumer;

public class SerialPortWrapper implements Closeable
{
    private SerialPort serialPort;
    private CommPortIdentifierWrapper thePortId;

    /**
     * The ownership listener is attached before opening, so it is registered before the open call
     * changes the port's owner. ID is passed as the owner name and TIMEOUT_OPEN as the open
     * timeout in milliseconds.
     */
    protected static SerialPortWrapper createSerialPort( String commPortName,
                                                         String ID,
                                                         final int TIMEOUT_OPEN,
                                                         SerialPortEventDataAvailableListener eventListener,
                                                         CommPortOwnershipListenerImpl ownerListener)
        throws Exception
    {
        final CommPortIdentifierWrapper cpi = WrapperFactory.getPortIdentifier(commPortName);
        if(ownerListener != null)
        {
          cpi.addPortOwnershipListener(ownerListener);
        }

        SerialPortWrapper result = new SerialPortWrapper();
        result.serialPort = (SerialPort)cpi.commPort.open(ID, TIMEOUT_OPEN);
        result.thePortId = cpi;
        if(eventListener != null)
        {
            // onError is an instance field, so it is already set on the new object and each port
            // gets its own handler, which prints the stack trace.
            SerialPortEventDataAvailableAdapter adapter = new SerialPortEventDataAvailableAdapter(eventListener, result.onError);
            result.serialPort.addEventListener(adapter);
            // Without this call the port does not report data-available events, so the adapter
            // would never call the listener.
            result.serialPort.notifyOnDataAvailable(true);
        }
        return result;
    }


    public CommPortIdentifierWrapper getCommPortIdentifier()
    {
        return this.thePortId;
    }

    public InputStream getInputStream() throws IOException
    {
        return this.serialPort.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException
    {
        return this.serialPort.getOutputStream();
    }

    public PrintWriter newPrintWriter() throws IOException
    {
        return new PrintWriter(this.serialPort.getOutputStream());
    }

    /**
     * Order is data bits, stop bits, parity; parity 2 matches SerialPort.PARITY_EVEN and 0 matches
     * PARITY_NONE, the values setBits_7_1_EVEN and setBits_8_1_NONE pass directly.
     */
    public static int[] getDataStopParityBit_7_1_EVEN()
    {
        return new int[]{7, 1, 2};
    }

    public static int[] getDataStopParityBit_8_1_NONE()
    {
        return new int[]{8, 1, 0};
    }

    public void setBits_7_1_EVEN(int baudRate) throws Exception
    {
        this.serialPort.setSerialPortParams(baudRate, 7, 1, 2);
    }

    public void setBits_8_1_NONE(int baudRate) throws Exception
    {
        this.serialPort.setSerialPortParams(baudRate, 8, 1, 0);
    }

    /** Passes on the baud rate change to the ultimate target */
    public void updateBaudRate( int baudRate ) throws Exception
    {
        if(this.serialPort == null)
        {
            return;
        }
        // Reads back the port's current data bits, stop bits and parity, so only the baud rate
        // changes; for example, a port set with setBits_7_1_EVEN(9600) then given 19200 stays 7,
        // 1, even.
        this.serialPort.setSerialPortParams( baudRate, this.serialPort.getDataBits(), this.serialPort.getStopBits(), this.serialPort.getParity());
    }

    @Override
    public void close()
    {
        // A second close finds the field null and returns.
        if(this.serialPort == null)
        {
            return;
        }
        try
        {
            try
            {
                // Listener removal sits inside a try whose finally closes the port, so the port is
                // released even if removing a listener throws.
                this.thePortId.removeOwnerListener();
                this.serialPort.removeEventListener();
            }
            finally
            {
                this.serialPort.close();
            }
        }
        finally
        {
            // Cleared in an outer finally, so the field is null even when close throws, and later
            // calls take the early return.
            this.serialPort = null;
        }
        try
        {
            try
            {
                if(this.serialPort != null)
                {
                    this.serialPort.removeEventListener();
                }
            }
            finally
            {
                if(this.serialPort != null)
                {
                    this.serialPort.close();
                }
            }
        }
        catch (Exception e)
        {
            //Non critical
        }
    }

    public boolean isCD()
    {
        return this.serialPort.isCD();
    }

    public boolean isCTS()
    {
        return this.serialPort.isCTS();
    }

    public boolean isRTS()
    {
        return this.serialPort.isRTS();
    }

    private final Consumer<Exception> onError = new ErrorConsumer();

    /**
     * The default handler for adapter errors; it prints the stack trace and does not rethrow.
     */
    static class ErrorConsumer implements Consumer<Exception>
    {
        @Override
        public void accept( Exception ex )
        {
            ex.printStackTrace();
        }
    }
}
