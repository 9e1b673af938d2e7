/*
 * Queues console commands for an external executable and runs them one at a time on a single
 * background thread. sendFiles turns each existing file into an upload command, wrapped in toggle
 * commands when there are several files, and addCommand pushes each command onto the thread's
 * bounded FIFO queue. The thread polls the queue, tells the callback about the command, starts the
 * process with the exe path, "console", the op id, the service and the params, drains its output
 * and waits for it to exit. init must run first because it creates the thread, and kill waits for
 * the queue to empty before stopping the loop.
 */
package com.wellalin.pollingsystem.posting;

import com.wellalin.pollingsystem.PollingFilePosting;
import com.wellalin.pollingsystem.TrafficLoggerPollingEntry;
import com.wellalin.pollingsystem.TrafficLoggerPollingSystemConfig;

import java.io.File;
import java.io.InputStream;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * interface to the Wellalin Uplink application and associated commands
 */
public class UplinkApplication implements PollingFilePosting {

	
	/**
	 * Each constant's id is the verb placed on the command line.
	 */
	public static enum UplinkConsoleOp {
		toggleds("togleds"),
		uploadfilewithdest("uploadecmfile"),
		uploadfile;
		
		final private String id;
		
		private UplinkConsoleOp()
		{
			// Without an explicit id the constant's own name is used, so uploadfile sends
			// "uploadfile".
			this.id = this.name();
		}
		
		private UplinkConsoleOp( String id ){ 
			this.id = id;
		}
		
		public String getId(){            return id;};
	}
	
	
	public UplinkApplication()
	{
		// nothing to do here
	}
		
	
	private File pathToUplinkEXE;
	@Override
	public void init( TrafficLoggerPollingSystemConfig systemConfig ){
		
		// A null config path is replaced here because passing null to the File constructor throws
		// NullPointerException.
		this.pathToUplinkEXE = new File( systemConfig.pathToUplinkEXE != null ? systemConfig.pathToUplinkEXE : "");
		// The thread is created and started only here, so sendFiles and kill need init to have run
		// first.
		this.uplink = new UplinkProcessThread(this, systemConfig.Uplink_Retarded_Max_QueueSize_FIXME );               
		this.uplink.start();
	}
	
	@Override
	public void kill() throws InterruptedException{
		uplink.kill();
	}
	
	
	@Override
	public boolean ready()
	{
		// Ready means only that the executable file exists; nothing is started or checked beyond
		// that.
		return pathToUplinkEXE.exists();	
	}
	
	private void toggleDS( String service, String dsName, boolean onOrOff, PostingActivityCallBack callback  )
	{
		addCommand( 
				UplinkConsoleOp.toggleds, 
				service, 
				new String[]{ dsName, Boolean.toString( onOrOff ) }, 
				callback);	
	}
	
	
	
	@Override
	public void sendFiles(
			TrafficLoggerPollingEntry entry,
			int callID, 
			File root,
			File[] containers,
			PostingActivityCallBack callback) {
		
		// Only the entry's service and ds_name are passed on; callID is not used on this path.
		sendFiles( entry.service, entry.ds_name, root, containers, callback );
	}

	
	
	public void sendFiles( 
			String service,
			String dsName, 
			File root,
			File[] containers,
			PostingActivityCallBack callback)
	{
		// turn off the ds for more than one file...
		if (containers.length > 1){
			// For example, three files queue five commands: toggle off, three uploads, toggle on.
			// The toggles are queued even when some files turn out to be missing.
			toggleDS( service, dsName, false, callback );
		}
		
		
		
		// A destination root switches to the uploadecmfile verb and adds the root path as a third
		// param.
		final UplinkConsoleOp OP = root != null ? 
				UplinkConsoleOp.uploadfilewithdest : 
				UplinkConsoleOp.uploadfile;
		
		for (File f : containers)
		{
			// Null or missing files are skipped and queue no command.
			if (f != null && f.exists() ){
				String[] PARAMS = root != null ? 
						new String[]{ dsName, f.getAbsolutePath(), root.getPath()} : 
						new String[]{ dsName, f.getAbsolutePath() } ;
				
				addCommand( OP, service, PARAMS, callback );
			}
		}		
	
		// turn the DS back on after a multi-file download
		if (containers.length > 1) {
			toggleDS( service, dsName, true, callback );
		}
	}

	

	/**
	 * The process is started from toCommandArray, so each parameter stays one argument even
	 * when it contains spaces.
	 */
	class UplinkConsoleCommand 
	{
		UplinkConsoleOp op;
		String service;
		String[] params;
		/**
		 * This callback receives a pollingEvent just before the command's process is started.
		 */
		final PostingActivityCallBack callback;
		
		private UplinkConsoleCommand( PostingActivityCallBack _callback){
			callback = _callback;
		}
	
		/**
		 * The parts are joined with spaces for display only; the process itself is built from
		 * toCommandArray.
		 */
		public String toString(){
			StringBuilder cmd = new StringBuilder();
			
			// {exe} console {op} {service} {params...}
			cmd.append( pathToUplinkEXE.getAbsolutePath() );
			cmd.append(' ');
			cmd.append("console");
			cmd.append(' ');
			cmd.append(this.op.getId());
			cmd.append(' ');
			cmd.append(this.service);
			getParamsAsString(cmd);
			return cmd.toString();
		}
	
		/**
		 * A space is written before each param, so the text starts with a space whenever params is
		 * not empty.
		 */
		public void getParamsAsString(StringBuilder cmd){
			for (String p : params){
				cmd.append(' ');
				cmd.append(p);
			}
		}
		
		/**
		 * For service "s" and params {"d", "true"}, run reports "s, d true".
		 */
		public String getParamsAsString(){
			StringBuilder result = new StringBuilder();
			getParamsAsString(result);
			return result.toString(); 
		}
		
		private String[] toCommandArray(){
			// Four fixed slots come first, so two params give an array of length six.
			String[] cmd = new String[4 + params.length];
			cmd[0] = pathToUplinkEXE.getAbsolutePath();
			cmd[1] = "console";
			cmd[2] = this.op.getId();
			cmd[3] = this.service;
			System.arraycopy(params, 0, cmd, 4, params.length);
			return cmd;
		}
	}
	
	
	
	/**
	 * The dsName argument is stored as the command's service. ArrayBlockingQueue.add throws
	 * IllegalStateException instead of returning false when the queue is full.
	 */
	private boolean addCommand( UplinkConsoleOp op, String dsName, String[] params, PostingActivityCallBack callback ){
		
		UplinkConsoleCommand cmd = new UplinkConsoleCommand(callback);
		cmd.op = op;
		cmd.service = dsName;
		cmd.params = params;
		return this.uplink.pushCommand( cmd );
	}

	
	
	private UplinkProcessThread uplink;	

	/**
	 * Handles the actual application execution - singular so that 
	 * we don't end up with many instances being executed 
	 * simultaneously.
	 */
	class UplinkProcessThread 
		extends Thread
	{
		private final Queue<UplinkConsoleCommand> commands; 
		private UplinkApplication uapp;
		private boolean isDone = false;
		
		

		
		/**
		 * Queues a command to be run by this thread.
		 *  
		 * @param value
		 * @return
		 */
		protected boolean pushCommand( UplinkConsoleCommand value ){
			return commands.add( value );
		}
		
		
		protected void kill() throws InterruptedException
		{
			// Checks once a second until run has taken every command; the last command may still
			// be running when isDone is set.
			while (commands.size() > 0){
				Thread.sleep(1000);
			}
			isDone = true;
		}
		
		protected UplinkProcessThread( UplinkApplication ua, int maxQueueSize ){
			this.uapp = ua;
			
			// The capacity is fixed here, and a size below one throws IllegalArgumentException.
			commands = new ArrayBlockingQueue<UplinkConsoleCommand>( maxQueueSize );  
		}
		
		@Override
		public void run()
		{		
			while (!isDone)
			{	// keep running until killed 
				
				// poll returns null on an empty queue without blocking, so an idle loop only
				// sleeps.
				UplinkConsoleCommand nextCommand = commands.poll();
				try 
				{
					if ( nextCommand != null ){
						
						nextCommand.callback.pollingEvent( nextCommand.op.getId(), nextCommand.service+","+nextCommand.getParamsAsString() );
						
						ProcessBuilder pb = new ProcessBuilder( nextCommand.toCommandArray() );
						// Merging stderr into stdout leaves a single stream to drain.
						pb.redirectErrorStream(true);
						Process p = pb.start();
						// Closing stdin gives the child end of input at once.
						p.getOutputStream().close();
						InputStream out = p.getInputStream();
						try {
							byte[] buf = new byte[1024];
							// The output is read and discarded so the child cannot block on a full
							// pipe.
							while (out.read(buf) != -1) {}
						} finally {
							out.close();
						}
						// Waiting for exit keeps at most one process running at a time.
						p.waitFor();
						
					}
					// Sleeps two seconds after every poll, whether or not a command ran; any
					// exception is dropped and the loop goes on.
					sleep(2000);
				}
				catch( Exception e){}
			}
		
		}
	}	
}
