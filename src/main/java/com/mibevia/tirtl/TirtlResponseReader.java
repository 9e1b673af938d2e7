/*
 * Reads lines from a BufferedReader on its own thread and passes each one to a
 * TirtlAsyncDataHandler, printing any line the handler declines. execute starts the thread; stop
 * clears the flag that is checked before each read. Any exception ends the loop and its stack
 * trace is printed.
 */
package com.mibevia.tirtl;

import java.io.BufferedReader;

public class TirtlResponseReader implements Runnable {
	private boolean running;
	
	private BufferedReader br;
	private TirtlAsyncDataHandler handler;
	
	public TirtlResponseReader(BufferedReader reader, TirtlAsyncDataHandler handler) throws Exception {
		this.br=reader;
		this.handler=handler;
	}

    public final void execute() {
        Thread t=new Thread(this,"Tirtl Logger");
        t.start();
    }

    
	@Override
	public void run() {
        running=true;
		try {
	        while( running) {
	         	String nextLine = br.readLine();
	         	if( handler.handleData(nextLine)) {
	        	}else {
	        		System.out.println("Not used: "+nextLine);
	        	}
	        }
        
		}catch(Exception ex) {
            handleError(ex);
		}
	}

	public void stop() {
		running=false;
	}

	private void handleError(Exception ex) {
		ex.printStackTrace();
	}
}
