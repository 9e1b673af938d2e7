package com.bravetro.emu;

import com.bravetro.emu.msg.Configuration;
import com.bravetro.emu.msg.Extra_Configuration;
import com.bravetro.emu.msg.Protocol_support_options;
import com.bravetro.emu.msg.TDPInstruction;
import com.bravetro.emu.msg.TDPPacket;
import com.bravetro.emu.msg.Vehicle;
import com.bravetro.emu.msg.WIM_Configuration;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;

/**
 * This runs forever but only listens on the ONE port.
 * the send messages back and forth happen elsewhere.
 * 
 */
public class EMUInstationPortListener extends Thread
{
    //State Data
    private final EMUInstationPortStateData state;

       
    //Simple stuff
    private final File msgDirRoot, gcVehicleDataDir;
    /**
     * The two Bluetooth flags are always false here; only the two traffic flags come from the
     * caller.
     */
    private final boolean addTrafficDaily, addTrafficRT, addBTDaily, addBTRT;
    private EMUInstationLogFile logFile; 
    private final ServerSocket socket;
    private final HashMap<String,EMUInstationConnection> connectionThreads = new HashMap<>();
    private final EMUInstation.CallbackComplete onComplete;
    private final EMUInstationPortListenerHelper portListenerHelper;

    protected EMUInstationPortListener( EMUInstation.CallbackComplete callback, EMUInstationPortListenerHelper helper,
            int port, String name, File tdcMsgDir, File gcVehicleDataDir, 
            boolean addDailyFileNormal, boolean addFileRT, long gcProjectID,
            EMUInstationLogFile log) throws IOException
    {
        super();

        state = new EMUInstationPortStateData( port, name);
        state.gcProjectID = gcProjectID;
        onComplete = callback;
        
        this.portListenerHelper = helper;
        this.msgDirRoot = tdcMsgDir;
        this.gcVehicleDataDir = gcVehicleDataDir;
        this.logFile = log;
        
        this.addTrafficDaily = addDailyFileNormal;
        this.addTrafficRT = addFileRT;
        this.addBTDaily = false;
        this.addBTRT = false;
            
        // The port is bound here, so construction throws IOException if the port cannot be bound.
        socket = new ServerSocket( port);
        super.setName( "EMU Instation " + state.port);

    }
    
    public int getPort()
    {
    	return state.port;
    }
    
    public EMUInstationLogFile getLogFile()
    {
        return logFile;
    }

    
    public synchronized EMUInstationPortStateData getStateData()
    {
        // The station list is rebuilt from the live connection map on every call, and the same
        // state object is returned each time.
        state.clearStationsInCurrentConnections();
        state.logFileSize=logFile.getSize();
        
        for(EMUInstationConnection c : this.connectionThreads.values())
        {
            state.addStationToCurrentConnections(c.getStationNumber(), c.startTime, c.getLastMessageTime(), c.bytesReceived);
        }
        
    	return state;
    }

    @Override
    public String toString()
    {
        return "EMU Instation " + state.port + " " + connectionThreads.size() + " connections";
    }

    
    
/*
 * Traffic and Bluetooth data (in non-GC native format) is saved inside config.msgDir in a subfolder with the IP address
 */
    private File getMessagesDir( String ipAddress)
    {
        File result = new File( msgDirRoot, ipAddress);
        // Creates only the last folder level; an existing folder is left as is.
        result.mkdir( );
        return result;
    }
    

    @Override
    public void run()
    {
        try
        {
        	// Connection numbers start at 1 and only increase for the life of this listener.
        	int threadID = 0;
        	
        	// While the user does not halt this thread, keep receiving data
            while(!this.isInterrupted())
            {
				// Blocked on the next connection
            	Socket client = socket.accept();
    	        logFile.log( client.getInetAddress(), "Incoming", null);
                // The helper hears of each unit that connects (no packet is known yet) and may refuse it.
                if (portListenerHelper != null && !portListenerHelper.connectionMade( client.getInetAddress().getHostAddress(), null, null))
                {
                    client.close();
                    continue;
                }
                
                File rawMessages = getMessagesDir( client.getInetAddress().getHostAddress());
                SaveVehiclePacketToGCFormat svpf = new SaveVehiclePacketToGCFormat( client.getInetAddress().getHostAddress(), 
                        gcVehicleDataDir, addTrafficDaily, addTrafficRT, addBTDaily, addBTRT, this.portListenerHelper);
                
                @SuppressWarnings("resource")
				EMUInstationConnection.DataHandler handler = new DownloadDataConversation( this, rawMessages, svpf);
                threadID++;
                EMUInstationConnection conn = new EMUInstationConnection( threadID, client, handler, logFile);
                
                // Counted as soon as it is accepted, before the conversation starts.
                state.connected( client.getInetAddress().getHostAddress() );
		
		// Add the connection to a map (into the thread), and start it
                addConnection(conn);
                conn.start();
            }
            
            //Interrupt signaled
            for(EMUInstationConnection conn : connectionThreads.values())
            {
            	// Only reached when the interrupt is seen between two accepts.
            	conn.interrupt();
            }
	} 
	catch (Exception ex)
        {
            logFile.log( this, "Error", ex);
        }

        // The socket is closed on every exit path before the completion callback runs.
        if (!socket.isClosed())
        try
        {
            socket.close();
        }
        catch (Exception ex)
        {
            //ignore errors closing the socket
        }
        
        onComplete.finished( this);
    }
    
    protected void stopConnection() throws IOException
    {
        interrupt();
    	socket.close();
    }

	/**
	 * Adds and removes share this object's lock; removal arrives through a handler's close.
	 */
	private synchronized void addConnection( EMUInstationConnection conn)
	{
		// Keyed by thread name, so a second connection with the same name replaces the first
		// entry.
		connectionThreads.put( conn.getName(), conn);
	}

	private synchronized void remove( EMUInstationConnection conn, Exception ex)
	{
		
		if (conn == null) return;
		connectionThreads.remove( conn.getName());
	        
        if (ex != null) logFile.log( conn.getClientIPAddress(), "Error", ex);
        
	        logFile.log( conn.getClientIPAddress(), "Completed", conn.bytesReceived + " bytes read");
	}
	
	
	
    
	public static class ProtocolItemNotSupported extends Exception
    {
        private static final long serialVersionUID = 1L;
        public final Protocol_support_options missingOption;
        
        public ProtocolItemNotSupported( Protocol_support_options o)
        {
            super( "Missing " + o.name());
            missingOption = o;
        }
    }
    
    /**
	 * Once we are able to negotiate the protocol, we can communicate through
	 * this handler interface. Each step of the way, the interface will return
	 * the message to send to the EMU
	 */
	public static class TDCMessageHandler implements EMUInstationConnection.DataHandler
	{
		/**
		 * The parent object that gets notified as the conversation progresses...
		 */
		private final EMUInstationPortListener parent;

		/**
		 * The last instruction to be handed out...so we can get information if
		 * needed pertaining to that instruction
		 */
		protected TDPInstruction lastInstruction;
		private Configuration config;
		private Extra_Configuration extra_Configuration;
		private WIM_Configuration configwim;

		/**
		 * Default CONSTRUCTOR
		 */
		public TDCMessageHandler(EMUInstationPortListener o)
		{
			parent = o;
		}

		/**
		 * Forwards the request to the parent's log()..if there is a parent
		 * 
		 * @param event
		 * @param context
		 */
		protected void log(String event, Object context)
		{
			// Without a parent, log messages are dropped.
			if (parent != null) parent.logFile.log( this.parent.getPort(), event, context);
		}

		@Override
		public final byte[] receive( EMUInstationConnection conn, byte[] data) throws Exception
		{
			// An empty read produces nothing to send back.
			if ( data.length == 0) 
			{
				log( "No data returned", "No new instruction");
				return new byte[ 0];
			} 
			else if ( data.length == 1)	//Handle the Protocol negotiation (Y or Z)
			{
				TDPInstruction nextInstruction = this.getNextInstruction( data[0]);

				if ( nextInstruction != null) // send it back to the reader
				{
					this.lastInstruction = nextInstruction;
					return nextInstruction.toBytes();
				}
				else
				{
					this.lastInstruction = null;
					return new byte[0];
				}
			}
			else
			{
				// A packet holds a two-byte begin tag 0xBAAC, a two-byte packet type at offset 2,
				// then the payload from offset 4.
				if ( TDPPacket.getInt2( data, 0) == TDPPacket.BEGIN_TAG ) // look for correct begin tag
				{
					log( "Packet Received", TDPPacket.getInt2( data, 2));

					TDPPacket p = convertTDPPacket( data);
					
					//Notify that we have converted
					log("Packet Converted", p.msg);

					//If you have to override the TDPPacket, go ahead
					TDPInstruction nextInstruction = this.getNextInstruction( p);

					//Respond frequently with instructions
					if ( nextInstruction != null) 
					{
						this.lastInstruction = nextInstruction;
						return nextInstruction.toBytes();
					}
				}
				else
					// If no next instruction, will stop/break the loop to read
					// next packet
					log( "Packet missing begin tag", data);

			}

			// Reached on a missing begin tag or when no instruction follows; the empty reply ends
			// receiving and clears lastInstruction.
			log( "No next instruction (" + data.length + ")", data);
			this.lastInstruction = null;
			return new byte[0]; // end receiving
		}


		public final TDPPacket convertTDPPacket( byte[] data) throws Exception
		{
			TDPPacket p = new TDPPacket();
			p.packetType = TDPPacket.getInt2( data, 2);
			p.setPayload( data, 4);

			// Configuration messages are kept in this handler so later Vehicle messages in the
			// same conversation get the latest ones; a Vehicle that comes before them gets nulls.
			if (p.msg != null)
				{
					if (p.msg instanceof Configuration)
					{
						config = (Configuration) p.msg;
					}
					else if (p.msg instanceof Extra_Configuration)
					{
						extra_Configuration = (Extra_Configuration) p.msg;
					}
					else if (p.msg instanceof WIM_Configuration)
					{
						configwim = (WIM_Configuration) p.msg;
					}
					else if (p.msg instanceof Vehicle)
					{
						Vehicle v = (Vehicle) p.msg;
						v.setConfig( config, extra_Configuration, configwim);
					}

					// compute the information
					p.msg.compute();
				}
			return p;
		}

		/**
		 * 
		 * ***************************************************************************************
		 * *************This should make a decision to send the next
		 * instruction*******************
		 * ***************************************************************************************
		 * based on the current packet you're looking at so you can build
		 * conversation.
		 * 
		 * @param currentPacket
		 * @return
		 * @throws Exception
		 */
		public TDPInstruction getNextInstruction( TDPPacket currentPacket) throws Exception
		{
			return null;
		}

		/**
		 * ***************************************************************************************
		 * *************This should make a decision to send the next
		 * instruction*******************
		 * ***************************************************************************************
		 * 
		 * @param Y_or_Z_indicator
		 * @return
		 * @throws Exception
		 */
		public TDPInstruction getNextInstruction( byte Y_or_Z_indicator) throws Exception
		{
			return null;
		}
		
		
		/**
		 * Validate the very last packet(sometimes can function as a hook)
		 */
		@Override
		public boolean messageIsComplete( byte[] fromEMU_1_or_2_bytes)
		{
			// Two bytes are checked for the close tag; any other length is judged only by its
			// first byte being Y or Z.
			if ( fromEMU_1_or_2_bytes.length == 2 )
			{
				int lastInt = TDPPacket.getInt2( fromEMU_1_or_2_bytes, 0);
				return lastInt == TDPPacket.END_TAG; //0xAFC3 is the close message
			}
			
			return (fromEMU_1_or_2_bytes[0] == 'Y' || fromEMU_1_or_2_bytes[0] == 'Z');

		}

		
		@Override
		public final void close( EMUInstationConnection conn, int bytesRead)
		{
			// An error from onClose is caught and passed to remove, so the connection still leaves
			// the parent's map and the error is logged.
			Exception ex = null;
			try
			{
				onClose();
			} catch (Exception e)
			{
				ex = e;
			}

			if (parent != null)
			{
				// Finally, remove from the parent's queue
				parent.remove( conn, ex);
			}
		}
		
		
		protected void onClose() throws Exception
		{
		}
		
		/**
		 * Handles any error thrown while the Data Coming in, or the data going out (from the handler)
		 */
		@Override
		public void handleError( EMUInstationConnection conn, String action, Exception ex)
		{
			log( action, ex);
		}

		@Override
		public String getStationNumber()
		{
			// No station number is known by default.
			return null;
		}

	}
    
    
	
}
