/*
 * Turns a raw traffic file of sensor detections into a file or data set of vehicle records. The
 * input is loaded with RawTrafficDataFileTXTDecoder. A new output is built from the input header.
 * Each detection is then pushed into a MultiDetectorAlgorithm set up as one lane with detectors 0
 * and 1, and every vehicle it emits is added to the output through ReceiveVehs. The two
 * WhereToFindDetector strategies differ only in where the detector id comes from: the record's
 * first class value, handled per channel, or the record's channel id.
 */
package com.wellalin.trafficsensors;

import geocounts.formats.io.RawTrafficDataFileTXTDecoder;
import geocounts.formats.io.RawTrafficDataFileTXTEncoder;
import geocounts.traffic.formats.AxleFieldsEnum;
import geocounts.traffic.formats.ChannelData;
import geocounts.traffic.formats.EquipmentChannelElementField;
import geocounts.traffic.formats.RawTrafficData;
import geocounts.traffic.formats.RawTrafficDataHeader;
import geocounts.traffic.formats.VehicleFieldsEnum;
import geocounts.traffic.formats.VehicleRec;

import java.io.File;
import java.io.IOException;

public class DetectorGCIO {
  public static abstract class WhereToFindDetector
  {
    
    /**
     * Reads the sensorspacing entry of the site equipment record for this channel. A missing entry
     * raises an exception naming the channel, and text that is not a number makes
     * Double.parseDouble throw.
     */
    protected double getSpacingM(RawTrafficData input,int channelID) throws Exception
    {
      String spacingM=input.header.S.SE.getChannelRec(channelID, EquipmentChannelElementField.sensorspacing);
      if(spacingM==null) throw new Exception("No sensor spacing found for channel "+channelID);
      return Double.parseDouble(spacingM);
    }
    
    public abstract void doConvertDetectionsToVehicles(RawTrafficData input,RawTrafficData output) throws Exception;

    
    /**
     * The output keeps the input's format version and site section but gets its own producer
     * version. It declares the naxles and speed vehicle fields and the aspace axle field, because
     * those are the values the algorithm and ReceiveVehs fill in.
     */
    protected RawTrafficData createRawTrafficData(RawTrafficDataHeader header) throws Exception{
      RawTrafficData result = new RawTrafficData();
      result.header.F.FV.copyFrom(header.F.FV);
      result.header.F.FV.producerVersion = "GC Detectors to Vehicles Algorithm 8";
      
      result.header.S.copyFrom(header.S);
      
      // add all required fields
      result.header.VV.addField(VehicleFieldsEnum.naxles);
      result.header.VV.addField(VehicleFieldsEnum.speed);
      result.header.VA.addField(AxleFieldsEnum.aspace);
      return result;
    }
    
    public final void convertDetectionsToVehicles(File gcFile,File fileOutput) throws Exception{
      // The existence check runs before any decoding, so an existing file is left untouched and no
      // conversion work is done.
      if(fileOutput.exists()) throw new IOException("File exists: "+fileOutput.getName());
      
      RawTrafficData output=convertDetectionsToVehicles(gcFile);
      
      RawTrafficDataFileTXTEncoder.writeData(fileOutput, output);
    }
    
    public final RawTrafficData convertDetectionsToVehicles(File gcFile) throws Exception{
      RawTrafficData input=RawTrafficDataFileTXTDecoder.loadFromFile(gcFile, true);
      
      RawTrafficData result=createRawTrafficData(input.header);
      
      doConvertDetectionsToVehicles(input, result);
      
      // Sorting happens once, after all vehicles have been added, because ClassContainsDetector
      // appends the vehicles of one channel after those of the previous one.
      result.sortObservations();
      
      return result;
    }
  }
  
  static class ClassContainsDetector extends WhereToFindDetector
  {

    @Override
    public void doConvertDetectionsToVehicles(RawTrafficData input, RawTrafficData output) throws Exception {
      // Each channel gets its own sensor spacing and its own algorithm instance, so detections
      // from different channels are never paired, while all vehicles land in the same output.
      for(ChannelData ch: input.header.S.getAllChannels()){
        double spacingM=getSpacingM(input,ch.getChannelID());
        convertDetectionsToVehicles(input,ch.getChannelID(),spacingM, output);
      }
    }
    
    public RawTrafficData convertDetectionsToVehicles(RawTrafficData input,int channelID) throws Exception{
      RawTrafficData result=createRawTrafficData(input.header);
      
      double spacingM=getSpacingM(input,channelID);
      convertDetectionsToVehicles(input,channelID,spacingM, result);
      
      return result;
    }
    
    private void convertDetectionsToVehicles(RawTrafficData input,int channelID,double spacingM,RawTrafficData result) throws Exception {
      ReceiveVehs receiver=new ReceiveVehs(result,channelID);
      // A fresh algorithm is created for every call, so no registry state carries over between
      // channels.
      MultiDetectorAlgorithm algorithm=MultiDetectorAlgorithm.createAsSingleLane(0, 1, spacingM, true, receiver);
      for(VehicleRec det: input.observations()){
        if(det.channelID==channelID){
          // Records from other channels are skipped, and the first class value is used as the
          // detector id. A weight reading of 0 is pushed for every detection.
          algorithm.pushDetection(det.getTime(), det.otherClassifications.vclassType[0], 0);
        }
      }
      algorithm.close();
    }
  }

  class ChannelContainsDetector extends WhereToFindDetector
  {
    @Override
    public void doConvertDetectionsToVehicles(RawTrafficData input, RawTrafficData output) throws Exception 
    {
      // All records, whatever their channel, form a single lane that uses channel 0's spacing.
      // Each record's channel id is its detector id, and the resulting vehicles are labelled
      // channel 1.
      double spacingM=getSpacingM(input,0);
      
      ReceiveVehs receiver=new ReceiveVehs(output,1);
      MultiDetectorAlgorithm algorithm=MultiDetectorAlgorithm.createAsSingleLane(0, 1, spacingM, true, receiver);
      for(VehicleRec det: input.observations()){
        algorithm.pushDetection(det.getTime(), det.channelID, 0);
      }
      algorithm.close();
    }
  }
  
  /**
   * Ignores single axle detections. Each received vehicle is stamped with the configured channel
   * and given naxles from the size of its axle list before it is appended to the shared result.
   */
  private static class ReceiveVehs implements VehicleRecReceiver
  {
    public final RawTrafficData result;
    private final int channelID;
    
    private ReceiveVehs(RawTrafficData r,int ch) throws Exception {
      result=r;
      channelID=ch;
    }
    
    @Override
    public void receive(AxleDetection item) {
      // do nothing
    }

    @Override
    public void receive(VehicleRec rec) throws Exception {
      rec.channelID=channelID;
      rec.naxles=rec.axles.size();
      result.addObservation(rec);
    }
  }
  
  /**
   * Convert detections to vehicles and write them to a file.
   * An input file is read and the class value or channel value is used as detector ID (0 or 1)
   * @param gcFile input file with detections
   * @param fileOutput output file with vehicles, must not exist.
   * @param useChannelsOrClass false means detector IDs are class values, true means channel id
   * @throws Exception
   */
  public void convert(File gcFile,File fileOutput,boolean useChannelsOrClass, TwoDetectorAlgorithm.TwoDetectorAlgorithmMonitor monitor) throws Exception{
    WhereToFindDetector wtfd;
    // With true, channel ids are used as detector ids; with false, class values are used,
    // processed channel by channel.
    if(useChannelsOrClass){
      wtfd=new ChannelContainsDetector();
    }
    else{
      wtfd=new ClassContainsDetector();
    }
    
    wtfd.convertDetectionsToVehicles(gcFile, fileOutput);
  }
  
  /**
   * convert detections to vehicles and return the result.
   * An input file is read and the class value or channel value is used as detector ID (0 or 1)
   * @param gcFile input file with detections
   * @param useChannelsOrClass false means detector IDs are class values, true means channel id
   * @throws Exception
   */
  public RawTrafficData convert(File gcFile,boolean useChannelsOrClass, TwoDetectorAlgorithm.TwoDetectorAlgorithmMonitor monitor) throws Exception{
    WhereToFindDetector wtfd;
    if(useChannelsOrClass){
      wtfd=new ChannelContainsDetector();
    }
    else{
      wtfd=new ClassContainsDetector();
    }
    
    return wtfd.convertDetectionsToVehicles(gcFile);
  }
}
