/*
 * Callback run on data arrival; it may throw, and the adapter passes any exception to its handler.
 */
package dorrolia;

public interface SerialPortEventDataAvailableListener
{
    public void serialEvent() throws Exception;
}
