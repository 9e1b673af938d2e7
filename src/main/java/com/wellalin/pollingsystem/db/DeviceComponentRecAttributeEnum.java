/*
 * Maps each stored attribute of a component to code that parses a string into the record and reads
 * it back as text, and serves as a comparator on that attribute. Each constant carries its
 * database key and whether it is sensitive, which only password is. The default convert goes
 * through Nullifier.nullify, numeric constants turn null into "0" before parsing, and owner and
 * operator use a lower-casing fixer. compare tries the numeric value first and falls back to text.
 */
package com.wellalin.pollingsystem.db;

import com.vaultagemedia.apputils.Nullifier;

import java.util.Comparator;

public enum DeviceComponentRecAttributeEnum implements Comparator<DeviceComponentRec> {
  serialnumber("serialnum"){
    // Setting is a no-op, so the serial number cannot be written through this attribute, though it
    // can still be read and sorted on.
    @Override
    public void set(String value, DeviceComponentRec target){}
    @Override
    public String getValue(DeviceComponentRec component) {
      return component.serialNumber();
    }
  },
  refscanid("refscanid"){
    @Override
    public String convert(String value) {
      return convertNullToZero(value);
    }
    // Null parses as 0, but a non-numeric string throws NumberFormatException to the caller.
    @Override
    public void set(String value, DeviceComponentRec target){target.lastScan.scanID = Long.parseLong(convert(value));}
    @Override
    public Number getNumericValue(DeviceComponentRec component){return component.lastScan.scanID;}
    @Override
    public String getValue(DeviceComponentRec component) {
      return Long.toString(component.lastScan.scanID);
    }    
  },
  /**
   * Created with no database key, so getDBKey returns null for this constant, as it does for
   * photourl.
   */
  refscantime(null){
    @Override
    public String convert(String value) {
      return convertNullToZero(value);
    }
    @Override
    public void set(String value, DeviceComponentRec target){target.lastScan.setTime(Long.parseLong(convert(value)));}
    @Override
    public Number getNumericValue(DeviceComponentRec component){return component.lastScan.getTime();}
    @Override
    public String getValue(DeviceComponentRec component) {
      return Long.toString(component.lastScan.getTime());
    }    
  },
  condition("compcon"){
    // Accepts an ordinal such as "2" (suspect) or a name such as "faulty"; if both fail, including
    // on null or an out-of-range ordinal, the current condition is kept.
    @Override
    public void set(String value, DeviceComponentRec target){
      DeviceComponentCondition condition = target.condition;
      try{
        condition = DeviceComponentCondition.values()[Integer.parseInt(value)];
      }catch(Exception e){
        try{
          condition = DeviceComponentCondition.valueOf(value);
        }catch(Exception e2){}
      }
      target.condition=condition;
    }
    // Writes the constant name, which set reads back through valueOf after the ordinal parse
    // fails.
    @Override
    public String getValue(DeviceComponentRec component) {
      return component.condition.name();
    }  
  },
  photourl(null){
    @Override
    public void set(String value, DeviceComponentRec target){target.photoURL = convert(value);}
    @Override
    public String getValue(DeviceComponentRec component) {
      return component.photoURL;
    }     
  },
  operator("operator"){
    @Override
    public String convert(String value){
      return FixStringEnum.FixStringAsLwrCase.apply(value);
    }
    @Override
    public void set(String value, DeviceComponentRec target){target.operator = convert(value);}
    @Override
    public String getValue(DeviceComponentRec component) {
      return component.operator;
    }
  },
  comment("comment"){
    @Override
    public void set(String value, DeviceComponentRec target){target.comment = convert(value);}
    @Override
    public String getValue(DeviceComponentRec component) {
      return component.comment;
    }
  },
  assetclassid("assetclass"){
    // setAssetClassID lower-cases the converted value before storing it.
    @Override
    public void set(String value, DeviceComponentRec target){
      target.setAssetClassID(convert(value));      
    }
    @Override
    public String getValue(DeviceComponentRec component) {
      return component.getAssetClassID();
    }  
  },
  componenttype("comptype"){
    @Override
    public void set(String value, DeviceComponentRec target){
      target.componentType = convert(value);      
    }
    @Override
    public String getValue(DeviceComponentRec component) {
      return component.componentType;
    }  
  },
  keyvalue("keyvalue"){
    // The raw value goes straight to the DeviceKeys holder without convert.
    @Override
    public void set(String value, DeviceComponentRec target){
      target.key.set(value);
    }
    @Override
    public String getValue(DeviceComponentRec component) {
      return component.key.toString();
    }  
  },
  /**
   * The only sensitive constant; getValue still returns the holder's text, and isSensitive is the
   * one marker of that.
   */
  password("password",true){
    @Override
    public void set(String value, DeviceComponentRec target){
      target.password.set(value);
    }
    @Override
    public String getValue(DeviceComponentRec component) {
      return component.password.toString();
    }  
  },
  purchasevalue("purchasevalue"){
    @Override
    public String convert(String value) {
      return convertNullToZero(value);
    }
    // Parsed as a double then cast, truncating toward zero, e.g. "1299.7" stores 1299; no scaling
    // happens here, and weightkg behaves the same way.
    @Override
    public void set(String value, DeviceComponentRec target){
      target.purchaseValueCents = (int)Double.parseDouble(convert(value));
    }
    @Override
    public String getValue(DeviceComponentRec component) {
      return Integer.toString(component.purchaseValueCents);
    }  
    @Override
    public Number getNumericValue(DeviceComponentRec component){return component.purchaseValueCents;}
  },
  modelnumber("modelnum"){
    @Override
    public void set(String value, DeviceComponentRec target){
      target.modelNumber = convert(value);      
    }
    @Override
    public String getValue(DeviceComponentRec component) {
      return component.modelNumber;
    }  
  },
  lotnumber("lotnum"){
    @Override
    public void set(String value, DeviceComponentRec target){
      target.lotNumber = convert(value);      
    }
    @Override
    public String getValue(DeviceComponentRec component) {
      return component.lotNumber;
    }  
  },
  owner("owner"){
    @Override
    public String convert(String value){
      return FixStringEnum.FixStringAsLwrCase.apply(value);
    }
    @Override
    public void set(String value, DeviceComponentRec target){
      target.owner = convert(value);      
    }
    @Override
    public String getValue(DeviceComponentRec component) {
      return component.owner;
    }  
  },
  ownerassetid("ownerassetid"){
    @Override
    public String convert(String value){
      return FixStringEnum.FixString.apply(value);
    }
    @Override
    public void set(String value, DeviceComponentRec target){
      target.ownerAssetID = convert(value);      
    }
    @Override
    public String getValue(DeviceComponentRec component) {
      return component.ownerAssetID;
    }  
  },
  weightkg("weightkg"){
    @Override
    public String convert(String value) {
      return convertNullToZero(value);
    }
    @Override
    public void set(String value, DeviceComponentRec target){
      target.weightKg = (int)Double.parseDouble(convert(value));
    }
    @Override
    public Number getNumericValue(DeviceComponentRec component){return component.weightKg;}    
    @Override
    public String getValue(DeviceComponentRec component) {
      return Integer.toString(component.weightKg);
    }  

  },
  lifemeasure("lifemeasure"){
    @Override
    public String convert(String value) {
      return convertNullToZero(value);
    }
    @Override
    public void set(String value, DeviceComponentRec target){
      target.lifeMeasure = Double.parseDouble(convert(value));
    }
    @Override
    public String getValue(DeviceComponentRec component) {
      return Double.toString(component.lifeMeasure);
    }  
    @Override
    public Number getNumericValue(DeviceComponentRec component){return component.lifeMeasure;}
  };
  public final boolean isSensitive;

  /**
   * Default for text attributes; numeric and lower-cased constants override it.
   */
  public String convert(String value){
    return Nullifier.nullify(value);    
  }
  protected String convertNullToZero(String value){
    return (value==null)?"0":value;
  }
  private String dbKey;//field name in database column
  DeviceComponentRecAttributeEnum(String db){
    this(db,false);
  }
  DeviceComponentRecAttributeEnum(String db,boolean isSensitive){
    this.dbKey=db;
    this.isSensitive = isSensitive;
  }
  public abstract void set(String value, DeviceComponentRec target);
  public abstract String getValue(DeviceComponentRec component);
  /**
   * Null for text attributes, which makes compareNumbers return 0 and leaves ordering to
   * compareStrings.
   */
  public Number getNumericValue(DeviceComponentRec component){
    return null;
  }
  public String getDBKey(){
    return dbKey;
  }
  /**
   * Example for weightkg: 5 against 12 gives a negative result; equal numbers, or any text
   * attribute, fall through to comparing getValue strings.
   */
  @Override
  public int compare(DeviceComponentRec o1, DeviceComponentRec o2) {
    int result = compareNumbers(o1, o2);
    if (result != 0) return result;
    return compareStrings(o1, o2);    
  }
  /**
   * Returns 0 unless both sides yield a number, so a missing number on one side counts as a tie.
   */
  public int compareNumbers(DeviceComponentRec o1, DeviceComponentRec o2) {
    Number _1 = getNumericValue(o1);
    Number _2 = getNumericValue(o2);
    if (_1 != null && _2 != null) return Double.compare(_1.doubleValue(), _2.doubleValue());
    return 0;
  }
  /**
   * Each value passes through Nullifier.notNull and then a case-sensitive compareTo, so "Z" sorts
   * before "a".
   */
  public int compareStrings(DeviceComponentRec o1, DeviceComponentRec o2){
    String _1 = Nullifier.notNull(getValue(o1)).toString();
    String _2 = Nullifier.notNull(getValue(o2)).toString();   
    return _1.compareTo(_2);    
  }
}
