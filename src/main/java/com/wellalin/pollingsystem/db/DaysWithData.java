/*
 * Pairs two day values and wraps a list of them that can be iterated, counted and searched by the
 * first value.
 */
package com.wellalin.pollingsystem.db;

import java.util.ArrayList;
import java.util.Iterator;

public class DaysWithData {
  public static class DaysWithDataList implements Iterable<DaysWithData>{
    public final ArrayList<DaysWithData> list = new ArrayList<DaysWithData>();
    @Override
    public Iterator<DaysWithData> iterator() {
      return list.iterator();
    }
    public int size(){
      return list.size();
    }
    public boolean add(DaysWithData d){
      return list.add(d);
    }
    /**
     * Both lookups unbox the stored Long to compare with the primitive, so an entry whose
     * daysWithData is null throws NullPointerException; the first match wins.
     */
    public boolean contains(long l){
      for(DaysWithData c:list){
        if (c.daysWithData == l){
          return true;              
        }
      }
      return false;
    }
    public DaysWithData getByDay(long day){
      for(DaysWithData dwd : list){
        if (day == dwd.daysWithData) return dwd;
      }
      return null;
    }
  }
  
  public Long daysWithData;
  public Long daysTWithData;
  
}
