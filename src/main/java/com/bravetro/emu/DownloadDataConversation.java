/*
 * Drives one station download by answering each packet the station sends with the instruction for
 * what to send next. Meanwhile the Connect, Configuration, Extra_Configuration, vehicle and
 * Bluetooth messages are kept in one EMUSessionData. Packets can also be written to a debug
 * directory as files named by session ID, message count and packet type, the form that
 * ConvertConversationToGCFormat reads back. When the conversation closes, the collected data is
 * handed to the SaveVehicles callback.
 */
package com.bravetro.emu;

import com.bravetro.emu.msg.Bluetooth;
import com.bravetro.emu.msg.Configuration;
import com.bravetro.emu.msg.Connect;
import com.bravetro.emu.msg.Extra_Configuration;
import com.bravetro.emu.msg.Protocol_support_options;
import com.bravetro.emu.msg.TDPInstruction;
import com.bravetro.emu.msg.TDPPacket;
import com.bravetro.emu.msg.Vehicle;
import com.bravetro.emu.msg.VehicleOther;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

public class DownloadDataConversation extends EMUInstationPortListener.TDCMessageHandler
{
    /**
     * A null debugDir turns off debug file writing; a null vehicleSaver means nothing is saved on
     * close.
     */
    private File debugDir;
    private SaveVehicles vehicleSaver;


    /**
     * Number of messages received so far
     */
    private int messages = 0;

    /**
     * Data collected during this connection
     */
    public final EMUSessionData data = new EMUSessionData(System.currentTimeMillis());


    public DownloadDataConversation(EMUInstationPortListener parent, File debugDir, 
                                    SaveVehicles vehicleSaver)
    {
        super(parent);
        this.debugDir = debugDir;
        this.vehicleSaver = vehicleSaver;
    }

    /**
     * Throws when the station cannot transmit its oldest vehicle data, which ends the conversation
     * at the Connect packet before any instruction is returned.
     */
    private void assertSupport(Connect c) throws EMUInstationPortListener.ProtocolItemNotSupported
    {
        if (!c.Protocol_support.supports(Protocol_support_options.Transmit_oldest_Vehicle_data))
        {
            throw new EMUInstationPortListener.ProtocolItemNotSupported(Protocol_support_options.Transmit_oldest_Vehicle_data);
        }
    }
    
    public List<VehicleOther> getVehicles()
    {
        return data.vehicleother;
    }

    @Override
    public TDPInstruction getNextInstruction(TDPPacket currentPacket) throws Exception
    {
        // Counted before saving, so the first packet of a session is written as number 1.
        messages++;
        
        // A failed debug write is ignored so that it cannot interrupt the download.
        try
        {
            if(debugDir != null){
                saveDebugData(currentPacket);
            }
        }
        catch (Exception ex)
        {
           // Ignore debug file save errors
        }
        switch (currentPacket.getPacketType())
        {
            case Connect:
                // Connect must arrive first, because the Configuration case reads the protocol
                // support stored here.
                data.connect = (Connect)currentPacket.msg;
                this.assertSupport(data.connect);
                return TDPInstruction.XF;
            case Firmware_Version:                
                return TDPInstruction.XF;
            case Configuration:
                data.configuration = (Configuration)currentPacket.msg;
				
				// Stations that support the extended protocol are sent WA; all others are sent XB.
				if (data.connect.Protocol_support.supports(Protocol_support_options.Transmit_Extended_Protocol)) {
					return TDPInstruction.WA;
				}
				
                return TDPInstruction.XB;
            case Extra_Configuration:
                data.extra_configuration = (Extra_Configuration)currentPacket.msg;
				return TDPInstruction.XB;
            case Log:                
                return TDPInstruction.XB;
            case Environmental:              
                return TDPInstruction.XQ;
            case Vehicle:   
                Vehicle v = (Vehicle)currentPacket.msg;
                // Vehicles are kept even when the packet carries an error; the error is only
                // logged.
                data.vehicleother.addAll(v.vehicles);
				if(v.error != null){
					log("Vehicle Packet error", v.error);
				}
                return TDPInstruction.XD;
            case Bluetooth:   
				Bluetooth bt = (Bluetooth)currentPacket.msg;
                this.data.blueteeth.add(bt);
				return TDPInstruction.XN;
            // Any other packet type yields null.
            default:
                 return null;
        }
        
    }

    @Override
    public TDPInstruction getNextInstruction(byte value) 
    {
        // Answers the single byte 89 according to the last instruction sent: after XD comes XB,
        // after XN comes XM and after XQ comes XO. Any other byte or last instruction yields null.
        if(value == (byte) 89)
        {
            if(lastInstruction == TDPInstruction.XD)
            {
                return TDPInstruction.XB;
            }
			else if(lastInstruction == TDPInstruction.XN)
            {
                return TDPInstruction.XM;
            }
			else if(lastInstruction == TDPInstruction.XQ)
            {
                return TDPInstruction.XO;
            }
        }
        return null;
    }
    
    private void saveDebugData(TDPPacket p) throws Exception
    {
        // The name is the session ID, an underscore, the message count and then the packet type,
        // which GetSessionIDs and SessionDataFiles parse back.
        File saveTo = new File(debugDir,  data.sessionID + "_" + messages + "." + p.getPacketType() + ".dat");
        FileOutputStream fos = new FileOutputStream(saveTo);
        try
        {
           fos.write(p.asBytes());
        }
        finally
        {
            fos.flush();
            fos.close();
        }
        
    }
    
    
    @Override
    public void onClose() throws Exception
    {
        // Saving happens only when the conversation closes, so the saver sees every packet
        // received.
        if(this.vehicleSaver != null)
        {
          vehicleSaver.save(this);
        }
    }
    
    @Override
    public String toString()
    {
        return "DownloadDataConversation " + String.valueOf(this.vehicleSaver);
    }

    @Override
    public final String getStationNumber()
    {
        return data.getStationNumber();
    }

    /**
     * Callback that receives the finished conversation, with its collected data and vehicles.
     */
    public interface SaveVehicles
    {
        public void save(DownloadDataConversation conversation) throws Exception;
    } 

}
