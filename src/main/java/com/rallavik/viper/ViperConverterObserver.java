/*
 * Converts each retrieved binary Viper file into a Viper1 ASCII text file when the polling system
 * reports a "retrieved" activity. init must run first to set the output root, and each device gets
 * its own subfolder named by its device ID. Any other activity is ignored. Any failure is printed
 * and then passed to error with the activity name plus "_handler".
 */
package com.rallavik.viper;

import com.deus.wim.viper.ViperFileReaderASCII;
import com.deus.wim.viper.ViperVehicleRecord;
import com.deus.wim.viper.decoder2.LaneVBV;
import com.deus.wim.viper.decoder2.ViperBinary2;
import com.deus.wim.viper.decoder2.ViperBinary2FileData;
import com.wellalin.pollingsystem.PollingLogFileEvent;
import com.wellalin.pollingsystem.TrafficLoggerObserver;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ViperConverterObserver implements TrafficLoggerObserver {

	//========================================================================
	// Members

	private File _outputDir;

	//========================================================================
	// Methods

	public void init( final String value ) throws Exception {
		_outputDir = new File( value );
	}

	public void action( final String activity, Object data) {
		try {
			if( activity.equalsIgnoreCase( "retrieved" )) {
				final PollingLogFileEvent event = (PollingLogFileEvent) data;
				// Only the first returned file is converted, and the cast assumes that the event
				// data is a PollingLogFileEvent.
				final File f = event.filesReturned[0].getDownloadFile();

				// The name is cut at its first dot, so "13021117.vbv" becomes "13021117.txt". A
				// name without a dot makes indexOf return -1, so substring throws and control goes
				// to the catch.
				final String name = f.getName().substring( 0, f.getName().indexOf( '.' ));
				final File outDir = new File( _outputDir, event.getDeviceID() );
				if( !outDir.exists() ) {
					outDir.mkdir();
				}
				final File outFile = new File( outDir, name + ".txt" );

				final ViperBinary2 reader = new ViperBinary2();
				final ViperBinary2FileData dataFile = reader.load( f, true );
				final List<ViperVehicleRecord> records = new ArrayList<ViperVehicleRecord>();
				for( final LaneVBV lane : dataFile.laneVehicles ) {
					records.add( lane.toViper1Vehicle( dataFile.header, dataFile.laneSettings ));
				}
				final ViperFileReaderASCII encode = new ViperFileReaderASCII();
				encode.toRecord1File( records, dataFile.header.toViper1Header(), outFile );
			}
		} catch( Exception e ) {
			e.printStackTrace();
			error( activity + "_handler", e );
		}
	}

	public void other( final String msg ) {
	}

	public void error( final String activity, Throwable err ) {
	}
}
