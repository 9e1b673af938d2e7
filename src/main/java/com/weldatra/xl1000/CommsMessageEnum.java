/*
 * Catalogues the message types of a device protocol. Each constant carries a numeric message ID, a
 * CommsMessageGroupEnum category, a readable name, a length and two direction flags. Constants are
 * built through one of two constructors: the six-argument form sets every field, while the
 * three-argument form fills in a length of 1 and both flags false. Callers read the values through
 * the getters. The constant names spell the ID in hexadecimal, so _0x1A carries 26. IDs are not
 * unique, so the constant itself, not its ID, identifies a message.
 */
package com.weldatra.xl1000;

public enum CommsMessageEnum
{
	/**
	 * Both Link Establish entries share ID 4 and differ only in constant, length and flags: this
	 * one has length 3 with the first flag set, and the next has length 19 with the second flag
	 * set. A lookup by ID 4 alone would match two constants.
	 */
	_0x04( 			CommsMessageGroupEnum.Communication, 	4, 	3, true, false, 	"Link Establish (From Host)" ),
	_0x04b( 		CommsMessageGroupEnum.Communication, 	4, 	19, false, true,	"Link Establish (From XL-1000)" ),
	/**
	 * From here on every entry uses the three-argument constructor, so getLength returns 1 for
	 * each of them and both flags are false.
	 */
	_0x05( 			CommsMessageGroupEnum.Communication, 	5, 						"Poll" ),
	_0x06( 			CommsMessageGroupEnum.Communication, 	6, 						"Packet Nack" ),

	/**
	 * General IDs run from 17 to 61 in steps of one, except that 50 to 52 (0x32 to 0x34) have no
	 * entry; the group then continues in the 0x90 and 0xF0 ranges.
	 */
	_0x11( 			CommsMessageGroupEnum.General, 		 17, 					"Acknowledge" ),           
	_0x12( 			CommsMessageGroupEnum.General, 		 18, 					"Negative Acknowledge" ),  
	_0x13( 			CommsMessageGroupEnum.General, 		 19, 					"Resend" ),               
	_0x14( 			CommsMessageGroupEnum.General, 		 20, 					"Ping" ),                 
	_0x15( 			CommsMessageGroupEnum.General, 		 21, 					"Reset" ),                
	_0x16( 			CommsMessageGroupEnum.General, 		 22, 					"Retune Loop" ),          
	/**
	 * Most General entries form triples on consecutive IDs: a Set request, a Get request, then the
	 * reply carrying the values, for example 23 Set Site Parameters, 24 Get Site Parameters and 25
	 * Site Parameters.
	 */
	_0x17( 			CommsMessageGroupEnum.General, 		 23, 					"Set Site Parameters" ),   
	_0x18( 			CommsMessageGroupEnum.General, 		 24, 					"Get Site Parameters" ),   
	_0x19( 			CommsMessageGroupEnum.General, 		 25, 					"Site Parameters" ),      
	_0x1A( 			CommsMessageGroupEnum.General, 		 26, 					"Set Time" ),             
	_0x1B( 			CommsMessageGroupEnum.General, 		 27, 					"Get Time" ),             
	_0x1C( 			CommsMessageGroupEnum.General, 		 28, 					"Time" ),                 
	_0x1D( 			CommsMessageGroupEnum.General, 		 29, 					"Set I/O" ),              
	_0x1E( 			CommsMessageGroupEnum.General, 		 30, 					"Get I/O" ),              
	_0x1F( 			CommsMessageGroupEnum.General, 		 31, 					"I/O" ),                  
	_0x20( 			CommsMessageGroupEnum.General, 		 32, 					"Set Loop Parameters" ),  
	_0x21( 			CommsMessageGroupEnum.General, 		 33, 					"Get Loop Parameters" ),  
	_0x22( 			CommsMessageGroupEnum.General, 		 34, 					"Loop Parameters" ),      
	_0x23( 			CommsMessageGroupEnum.General, 		 35, 					"Set Lane Parameters" ),  
	_0x24( 			CommsMessageGroupEnum.General, 		 36, 					"Get Lane Parameters" ),  
	_0x25( 			CommsMessageGroupEnum.General, 		 37, 					"Lane Parameters" ),       
	_0x26( 			CommsMessageGroupEnum.General, 		 38, 					"Set Loop Classification Parameters" ),      
	_0x27( 			CommsMessageGroupEnum.General, 		 39, 					"Get Loop Classification Parameters" ),      
	_0x28( 			CommsMessageGroupEnum.General, 		 40, 					"Loop Classification Parameters" ),          
	_0x29( 			CommsMessageGroupEnum.General, 		 41, 					"Set Loop Profile Parameters" ),             
	_0x2A( 			CommsMessageGroupEnum.General, 		 42, 					"Get Loop Profile Parameters" ),             
	_0x2B( 			CommsMessageGroupEnum.General, 		 43, 					"Loop Profile Parameters" ),                 
	_0x2C( 			CommsMessageGroupEnum.General, 		 44, 					"Set Piezo Parameters" ),                    
	_0x2D( 			CommsMessageGroupEnum.General, 		 45, 					"Get Piezo Parameters" ),                    
	_0x2E( 			CommsMessageGroupEnum.General, 		 46, 					"Piezo Parameters" ),                        
	_0x2F( 			CommsMessageGroupEnum.General, 		 47, 					"Set HiOcc" ),                               
	_0x30( 			CommsMessageGroupEnum.General, 		 48, 					"Get HiOcc" ),                               
	_0x31( 			CommsMessageGroupEnum.General, 		 49, 					"HiOcc" ),                                   
	_0x35( 			CommsMessageGroupEnum.General, 		 53, 					"Set Detector Configuration" ),              
	_0x36( 			CommsMessageGroupEnum.General, 		 54, 					"Get Detector Configuration" ),              
	_0x37( 			CommsMessageGroupEnum.General, 		 55, 					"Detector Configuration" ),                  
	_0x38( 			CommsMessageGroupEnum.General, 		 56, 					"Set Axle Classification Parameters" ),      
	_0x39( 			CommsMessageGroupEnum.General, 		 57, 					"Get Axle Classification Parameters" ),      
	_0x3A( 			CommsMessageGroupEnum.General, 		 58, 					"Axle Classification Parameters" ),          
	_0x3B( 			CommsMessageGroupEnum.General, 		 59, 					"Set Axle Classification Bin Parameters" ),  
	_0x3C( 			CommsMessageGroupEnum.General, 		 60, 					"Get Axle Classification Bin Parameters" ),  
	_0x3D( 			CommsMessageGroupEnum.General, 		 61, 					"Axle Classification Bin Parameters" ),                                            
	/**
	 * Declaration order does not follow ID order: these General entries with IDs 144 to 245 come
	 * before the Data entries starting at 64. So ordinal() and values() order cannot be used to
	 * sort messages by ID.
	 */
	_0x90( 			CommsMessageGroupEnum.General, 		 144, 			"Set Weight Classification Bin Parameters" ),
	_0x91( 			CommsMessageGroupEnum.General, 		 145, 			"Get Weight Classification Bin Parameters" ),
	_0x92( 			CommsMessageGroupEnum.General, 		 146, 			"Weight Classification Bin Parameters" ),    
	_0xF0( 			CommsMessageGroupEnum.General, 		 240, 			"Set Site Description" ),                    
	_0xF1( 			CommsMessageGroupEnum.General, 		 241, 			"Get Site Description" ),                    
	_0xF2( 			CommsMessageGroupEnum.General, 		 242, 			"Site Description" ),                        
	/**
	 * ID 243 (0xF3) has no entry; Get Versions (244) pairs with its reply Versions (245) without a
	 * matching Set.
	 */
	_0xF4( 			CommsMessageGroupEnum.General, 		 244, 			"Get Versions" ),                            
	_0xF5( 			CommsMessageGroupEnum.General, 		 245, 			"Versions" ),                  
	
	/**
	 * Data entries pair a Get request with its reply on consecutive IDs from 64 to 77, with the
	 * request always on the even ID.
	 */
	_0x40( 			CommsMessageGroupEnum.Data, 		 64,  	"Get Loop Data" ),  
	_0x41( 			CommsMessageGroupEnum.Data, 		 65,  	"Loop Data" ), 
	_0x42( 			CommsMessageGroupEnum.Data, 		 66,  	"Get Lane Data" ), 
	_0x43( 			CommsMessageGroupEnum.Data, 		 67,  	"Lane Data" ), 
	_0x44( 			CommsMessageGroupEnum.Data, 		 68,  	"Get Loop Classification Data" ),
	_0x45( 			CommsMessageGroupEnum.Data, 		 69,  	"Loop Classification Data" ), 
	_0x46( 			CommsMessageGroupEnum.Data, 		 70,  	"Get HiOcc Data" ), 
	_0x47( 			CommsMessageGroupEnum.Data, 		 71,  	"HiOcc Data" ), 
	_0x48( 			CommsMessageGroupEnum.Data, 		 72,  	"Get All Lane Data" ), 
	_0x49( 			CommsMessageGroupEnum.Data, 		 73,  	"All Lane Data" ), 
	_0x4A( 			CommsMessageGroupEnum.Data, 		 74,  	"Get Loop Failure State" ), 
	_0x4B( 			CommsMessageGroupEnum.Data, 		 75,  	"Loop Failure State" ), 
	_0x4C( 			CommsMessageGroupEnum.Data, 		 76,  	"Get Piezo Failure State" ), 
	_0x4D( 			CommsMessageGroupEnum.Data, 		 77,  	"Piezo Failure State" ), 

	/**
	 * Autosend IDs run from 96 to 112 but skip 104 to 107 (0x68 to 0x6B) and 110 (0x6E).
	 */
	_0x60( 			CommsMessageGroupEnum.Autosend, 		 96,  	"Set Autosend State" ), 
	_0x61( 			CommsMessageGroupEnum.Autosend, 		 97,  	"Get Autosend State" ), 
	_0x62( 			CommsMessageGroupEnum.Autosend, 		 98,  	"Autosend State" ), 
	_0x63( 			CommsMessageGroupEnum.Autosend, 		 99,  	"Autosend Individual LVD Vehicle" ),
	_0x64( 			CommsMessageGroupEnum.Autosend, 		 100,  	"Autosend System Event" ), 
	_0x65( 			CommsMessageGroupEnum.Autosend, 		 101,  	"Autosend Lane Data" ), 
	_0x66( 			CommsMessageGroupEnum.Autosend, 		 102,  	"Autosend Loop Classification Data" ), 
	_0x67( 			CommsMessageGroupEnum.Autosend, 		 103,  	"Autosend Traffic Event" ), 
	_0x6C( 			CommsMessageGroupEnum.Autosend, 		 108,  	"Autosend Individual LPVD Vehicle" ),
	_0x6D( 			CommsMessageGroupEnum.Autosend, 		 109,  	"Autosend Loop Event" ), 
	_0x6F( 			CommsMessageGroupEnum.Autosend, 		 111,  	"Autosend Individual Binary Weight Vehicle" ),
	
	
	
	_0x70( 			CommsMessageGroupEnum.Autosend, 		 112,  	"Autosend Individual WIM Vehicle" ), 
	
	/**
	 * ServerCard entries 160 to 174 follow the Set, Get, reply triple pattern with no gaps.
	 */
	_0xA0( 			CommsMessageGroupEnum.ServerCard, 		 160,    "Set TCP/IP Parameters" ),
	_0xA1( 			CommsMessageGroupEnum.ServerCard, 		 161,    "Get TCP/IP Parameters" ),
	_0xA2( 			CommsMessageGroupEnum.ServerCard, 		 162,    "TCP/IP Parameters" ),
	_0xA3( 			CommsMessageGroupEnum.ServerCard, 		 163,    "Set FTP Parameters" ),
	_0xA4( 			CommsMessageGroupEnum.ServerCard, 		 164,    "Get FTP Parameters" ),
	_0xA5( 			CommsMessageGroupEnum.ServerCard, 		 165,    "FTP Parameters" ),
	_0xA6( 			CommsMessageGroupEnum.ServerCard, 		 166,    "Set Time Parameters" ),
	_0xA7( 			CommsMessageGroupEnum.ServerCard, 		 167,    "Get Time Parameters" ),
	_0xA8( 			CommsMessageGroupEnum.ServerCard, 		 168,    "Time Parameters" ),
	_0xA9( 			CommsMessageGroupEnum.ServerCard, 		 169,    "Set File Parameters" ),
	_0xAA( 			CommsMessageGroupEnum.ServerCard, 		 170,    "Get File Parameters" ),
	_0xAB( 			CommsMessageGroupEnum.ServerCard, 		 171,    "File Parameters" ), 
	_0xAC( 			CommsMessageGroupEnum.ServerCard, 		 172,    "Set Host Parameters" ),
	_0xAD( 			CommsMessageGroupEnum.ServerCard, 		 173,    "Get Host Parameters" ),
	/**
	 * The semicolon ends the constant list; the fields and constructors below apply to every
	 * constant above.
	 */
	_0xAE( 			CommsMessageGroupEnum.ServerCard, 		 174,    "Host Parameters" );
	
	
	private CommsMessageGroupEnum msgGroup;
	private int id;
	private String name;
	/**
	 * Holds 3 for _0x04, 19 for _0x04b and 1 for every other constant.
	 */
	private int length;
	/**
	 * Set to true only for _0x04, the one entry that passes true as the first flag.
	 */
	private boolean toDevice;
	/**
	 * Set to true only for _0x04b, the one entry that passes true as the second flag.
	 */
	private boolean fromDevice;
	
	/**
	 * Delegates to the full constructor with a length of 1 and both flags false; all entries
	 * except the two Link Establish ones are built this way.
	 */
	@Deprecated
	private CommsMessageEnum( CommsMessageGroupEnum msgGroup, int msgId, String name ) {
		this( msgGroup, msgId, 1, false, false, name );
	}
	
	/**
	 * Copies each argument into its field without checks, so duplicate IDs or any length value are
	 * accepted as given.
	 */
	private CommsMessageEnum( CommsMessageGroupEnum msgGroup, int msgId, int length, boolean toDevice, boolean fromDevice, String name  ) {
		this.msgGroup = msgGroup;
		this.id = msgId;
		this.length = length;
		this.name = name;
		this.toDevice = toDevice;
		this.fromDevice = fromDevice;
	}

	/**
	 * Returns the protocol ID, not the ordinal: _0x90 gives 144 even though it is declared before
	 * entries with smaller IDs, and 4 comes back for both Link Establish constants.
	 */
	public int getID() {
		return id;
	}
	
	public String getName() {
		return name;
	}
	
	public CommsMessageGroupEnum getGroup() {
		return msgGroup;
	}
	
	/**
	 * Returns 3 for _0x04, 19 for _0x04b and 1 for every other constant.
	 */
	public int getLength() {
		return length;
	}
	
	
}
