/*
 * Lists the sensor message types. Each constant has a numeric message ID, and interpret turns a
 * received Z1Message into the matching response class by creating an instance and filling it with
 * set. SmartSensorHDMessage.createSendRead puts the constant's ID into the header of a request, so
 * one constant serves both to build a request and to decode its reply.
 */
package com.ellarex.smartsensorhd.polling;

import com.ellarex.smartsensorhd.polling.msg.M000;
import com.ellarex.smartsensorhd.polling.msg.M003;
import com.ellarex.smartsensorhd.polling.msg.M00E;
import com.ellarex.smartsensorhd.polling.msg.M013;
import com.ellarex.smartsensorhd.polling.msg.M017;
import com.ellarex.smartsensorhd.polling.msg.M01D;
import com.ellarex.smartsensorhd.polling.msg.M027;
import com.ellarex.smartsensorhd.polling.msg.M02A;
import com.ellarex.smartsensorhd.polling.msg.M063;
import com.ellarex.smartsensorhd.polling.msg.M067;
import com.ellarex.smartsensorhd.polling.msg.M072;
import com.ellarex.smartsensorhd.polling.msg.MessageResponse;
import com.ellarex.smartsensorhd.z1.Z1Message;

public enum SmartSensorHDCommands 
{
//						  ID  Read Write
	GEN									(0x0,	true, true, "Legacy General Configuration (R/W)."){
		@Override public MessageResponse interpret(Z1Message msg) throws Exception
		{
			M000 result = new M000(); result.set(msg); return result;
		}},
	DATA_CONFIG							(0x3,	true, true, "Data Configuration (R/W)."){
		@Override public MessageResponse interpret(Z1Message msg) throws Exception
		{
			M003 result = new M003(); result.set(msg); return result;
		}},
	SET_GET_SYSTEM_TIME					(0xE,	true, true, "Set/Get System Time (R/W)"){
		@Override public MessageResponse interpret(Z1Message msg) throws Exception
		{
			M00E result = new M00E(); result.set(msg); return result;
		}},
	CLASSIFICATION_CONFIG				(0x13,	true, true, "Classification Configuration (R/W)"){
		@Override public MessageResponse interpret(Z1Message msg) throws Exception
		{
			M013 result = new M013(); result.set(msg); return result;
		}},
	LEGACY_ACTIVE_LANE_INFO				(0x17,	true, true, "Legacy Active Lane Information (R/W)"){
		@Override public MessageResponse interpret(Z1Message msg) throws Exception
		{
			M017 result = new M017(); result.set(msg); return result;
		}},
	SPEED_BIN_CONFIG					(0x1D,	true, true, "Speed Bins Configuration (R/W) NOTE: only available in V1.3 and newer"){
		@Override public MessageResponse interpret(Z1Message msg) throws Exception
		{
			M01D result = new M01D(); result.set(msg); return result;
		}},
	ACTIVE_LANE_INFO					(0x27,	true, true, "Active Lane Information"){
		@Override public MessageResponse interpret(Z1Message msg) throws Exception
		{
			M027 result = new M027(); result.set(msg); return result;
		}},
	/**
	 * This constant and the three after it pass false for write, so they are marked as read-only
	 * messages.
	 */
	GENERAL_CONFIG						(0x2A,  true, false, "General Configuration"){
		@Override public MessageResponse interpret(Z1Message msg) throws Exception
		{
			M02A result = new M02A(); result.set(msg); return result;
		}},
	EVENT_DATA_BULK_DOWNLOAD			(0x63,	true, false, "Event Data Bulk Download"){
		@Override public MessageResponse interpret(Z1Message msg) throws Exception
		{
			M063 result = new M063(); result.set(msg); return result;
		}},
	GET_ACTIVE_EVENTS					(0x67,	true, false, "Get Active Events"){
		@Override public MessageResponse interpret(Z1Message msg) throws Exception
		{
			M067 result = new M067(); result.set(msg); return result;
		}},
	/**
	 * Interval data replies are decoded into M072, whose M072Data records fill
	 * HD125LoggerDataFile's download store.
	 */
	GET_VARIABLE_SIZE_INTERNAL_DATA		(0x72,	true, false, "Get Variable Size Interval Data"){
		@Override public MessageResponse interpret(Z1Message msg) throws Exception
		{
			M072 result = new M072(); result.set(msg); return result;
		}};
	
	
	/**
	 * The message ID that createSendRead writes into the request body header.
	 */
	public final int ID;
	
	/**
	 * Only the ID argument is kept in a field.
	 */
	SmartSensorHDCommands(int ID, boolean read, boolean write, String description)
	{
		this.ID = ID;
	}
	
	/**
	 * Each constant overrides this with a body that creates its own response type, fills it from
	 * the message and returns it. Any exception thrown by set reaches the caller.
	 */
	public abstract MessageResponse interpret(Z1Message msg) throws Exception;
}
