/*
 * Looks up longitude and latitude offsets in a grid of nodes about 0.01 degrees apart, loaded once
 * from a classpath resource, and applies them to positions. Class initialization calls
 * initOffsetData, which builds a two-decimal formatter and fills offsetTable with packed integer
 * key/value pairs read from the resource. getMapOffset snaps a position to grid nodes and decodes
 * each node's value through getHashMapOffset. It then takes either the nearest node or a bilinear
 * interpolation of four corners. getMapPosWithOffset and getMapPosOfOrigin add or subtract that
 * offset, and all state is static.
 */
package com.tordalia.leap.map.tools;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.Hashtable;

public class BaiduMapOffsetAPI {
    /**
     * Only value 1, a table read from a resource, is handled by initOffsetData and getMapOffset;
     * any other value leaves the table unloaded and every offset null.
     */
    private static int offsetDataSrcType = 1;
    private static double offsetDataPrecision = 0.01000000000000001;
    /**
     * Wider step, used only when a neighbouring node one fine step away is absent from the table.
     */
    private static double offsetDataPrecision01 = 0.1000000000000001;
    /**
     * Used whenever mapOffsetDataFile is null, which it is throughout the code shown.
     */
    public final static String DEFAULT_OFFSET_DATA_FILE = "/com/tordalia/leap/map/tools/baidu_map_offset_data.txt";
    private static String mapOffsetDataFile = null;
    /**
     * Rounds coordinates to two decimals before they are packed into keys; it is created in
     * initOffsetData, so lookups depend on initialization having run.
     */
    private static DecimalFormat df = null;
    
    private static Hashtable<Integer,Integer> offsetTable = null;
    /**
     * Declared after offsetTable and df so that their null initializers run first; placed earlier,
     * those assignments would wipe what this call loads. While the call runs the field still reads
     * false, so the early return inside initOffsetData does not skip loading.
     */
    private static boolean initOffsetData = initOffsetData();
    
    public MapPos getNewMapPos()
    {
        MapPos pos = new MapPos();
        return pos;
    }
    
    /**
     * Skips trimmed lines starting with # and turns lines with exactly two comma-separated fields
     * into integer key/value entries; other lines are ignored. A missing resource makes the reader
     * constructor throw, which is caught and yields null. A repeated key keeps the last line's
     * value, and a non-integer field throws NumberFormatException out of the method.
     */
    public static Hashtable<Integer,Integer> loadOffsetDataFromFile()
    {
         String offsetDataFile = mapOffsetDataFile;            
         if (offsetDataFile == null) offsetDataFile = DEFAULT_OFFSET_DATA_FILE;            
         BufferedReader reader = null;
         try {
             reader = new BufferedReader(new InputStreamReader(BaiduMapOffsetAPI.class.getResourceAsStream(offsetDataFile)));            
         }
         catch (Exception ex) {
             ex.printStackTrace();
             return null;
         }
        
         Hashtable<Integer,Integer> tempOffsetTable = new Hashtable<Integer,Integer>();
         
         String lineStr = null;
         while (true) {    
             try {
                 lineStr = reader.readLine(); 
             } catch (Exception ex) {
             }       
             if (lineStr == null) break;
             lineStr = lineStr.trim();           
             if (lineStr.indexOf("#") == 0) continue;  
             String[] data = lineStr.split(",");
             if (data.length == 2) {
                 tempOffsetTable.put(Integer.parseInt(data[0]), Integer.parseInt(data[1]));
             }
         }        
         try {
             reader.close();
         } catch (Exception ex) {
         }
         return tempOffsetTable;
    }
    
    
    /**
     * Returns true at once after a successful load; on failure it returns false and the field
     * stays false, so a later call tries loading again.
     */
    public static boolean initOffsetData()
    {
        if (initOffsetData == true) return true;
        String formatStr = "0.00";
        // The stored precision is not exactly 0.01, so this test is false, but the pattern is
        // "0.00" either way.
        if (offsetDataPrecision == 0.01) formatStr = "0.00";
        
        // Pattern ######0.00 keeps at least one integer digit and exactly two decimals, e.g.
        // 118.780819 formats as 118.78.
        df = new DecimalFormat("######" + formatStr);
        boolean res = false;        
        if (offsetDataSrcType == 1) {
            Hashtable<Integer,Integer> tempOffsetTable = loadOffsetDataFromFile();
            if (tempOffsetTable == null) return false;
            else offsetTable = tempOffsetTable;
            return true;
        }
        return res;
    }
    
    /**
     * Builds the key from hundredths of a degree: (118.78, 32.02) gives 118780000 + 3202 =
     * 118783202. Latitude hundredths fill the low four digits, so keys stay distinct only while
     * latitude is below 100. Returns null for a null position or an absent key.
     */
    private static MapPos getHashMapOffset(MapPos curPos)
    {
        if (curPos != null) {
            double lonti = Double.parseDouble(df.format(curPos.longitude));
            double lati = Double.parseDouble(df.format(curPos.latitude));           
            int index = (int) Math.round(lonti * 100 * 10000 + lati * 100);
            Integer value = offsetTable.get(index);
            if (value != null) {
                // 编码值：高位为经度偏移，低五位为纬度偏移（单位 1e-6 度）
                double lontiV = (value - 500000000) / 100000 / 1000000.0;
                double latiV = (value - 500000000) % 100000 / 1000000.0;
                return new MapPos(lontiV, latiV);
            }
        }
        return null;
    }    
    
    /**
     * Linear interpolation of each offset component: start + (point - startPos) / (endPos -
     * startPos) * (end - start). For example, offsets 0.001 at 118.78 and 0.003 at 118.79 give
     * 0.002 at 118.785. If one endpoint offset is null the other is returned as is; if both are
     * null the result is null.
     */
    private static MapPos calcInterpolationOffset(double interpolationPoint, double startPointPos, MapPos startPointOffset,
            double endPointPos, MapPos endPointOffset)
    {
        if (startPointOffset == null) return endPointOffset;
        if (endPointOffset == null) return startPointOffset;
            
        double scale = endPointPos - startPointPos;
        double longitude = startPointOffset.longitude + (interpolationPoint - startPointPos) * (endPointOffset.longitude - startPointOffset.longitude) / scale;
        double latitude = startPointOffset.latitude + (interpolationPoint - startPointPos) * (endPointOffset.latitude - startPointOffset.latitude) / scale;
        
        MapPos resPos = new MapPos(longitude, latitude);
        return resPos;
    }
    
    /**
     * Returns null for a null position, for an algorithm that matches neither branch, or when none
     * of the needed nodes are in the table.
     */
    public static MapPos getMapOffset(MapPos oriPos, Algorithm algorithm)
    {
        if (oriPos == null) return null;
        MapPos posOffset = null;
        double longi = 0, lati = 0;
        if (offsetDataSrcType == 1) {
            double posScale = 1 / offsetDataPrecision;
            if (algorithm == Algorithm.Nearest) {                
                // Rounds to the closest node, e.g. 118.780819 becomes 118.78; that single lookup
                // is returned directly, so an absent node gives null.
                longi = Math.round(oriPos.longitude * posScale)/posScale;
                lati = Math.round(oriPos.latitude * posScale)/posScale;
                posOffset = getHashMapOffset(new MapPos(longi, lati));
                
                return posOffset;
            } else if (algorithm == Algorithm.Interpolation) {
                //跟最近邻算法不同，这里是要取包含给定点的矩形块的左下角坐标；比如小块宽度为0.01,给定的坐标是(116.123456, 39.411111)，要取的为(116.12,39.41)
                longi = (int)(oriPos.longitude * posScale) / posScale;
                lati = (int)(oriPos.latitude * posScale) / posScale;
                MapPos leftBottomPos = new MapPos(longi, lati);
                MapPos leftBottomOffset = getHashMapOffset(leftBottomPos);
                //左上角
                MapPos leftTopPos = new MapPos(longi, lati + offsetDataPrecision);
                MapPos leftTopOffset = getHashMapOffset(leftTopPos);
                // When the node one fine step away is absent, the wider step is tried and the
                // position variable is replaced too, so the interpolation below measures distance
                // to the node actually looked up.
                if (leftTopOffset == null) {
                    leftTopPos = new MapPos(longi, lati + offsetDataPrecision01);
                    leftTopOffset = getHashMapOffset(leftTopPos);
                }
                //右顶部
                MapPos rightTopPos = new MapPos(longi + offsetDataPrecision, lati + offsetDataPrecision);
                MapPos rightTopOffset = getHashMapOffset(rightTopPos);    
                if (rightTopOffset == null) {
                    rightTopPos = new MapPos(longi + offsetDataPrecision01, lati + offsetDataPrecision01);
                    rightTopOffset = getHashMapOffset(rightTopPos);
                }
                //右下角
                MapPos rightBottomPos = new MapPos(longi + offsetDataPrecision, lati);
                MapPos rightBottomOffset = getHashMapOffset(rightBottomPos);
                if (rightBottomOffset == null) {
                    rightBottomPos = new MapPos(longi + offsetDataPrecision01, lati);
                    rightBottomOffset = getHashMapOffset(rightBottomPos);
                }
                
                                               
                //取左右上部点坐标的偏移量
                MapPos topPosOffset = calcInterpolationOffset(oriPos.longitude, leftTopPos.longitude, leftTopOffset, rightTopPos.longitude, rightTopOffset);
                //取左右下部点坐标的偏移量
                MapPos bottomPosOffset = calcInterpolationOffset(oriPos.longitude, leftBottomPos.longitude, leftBottomOffset, rightBottomPos.longitude, rightBottomOffset);                
                
                //给点坐标的偏移量
                posOffset = calcInterpolationOffset(oriPos.latitude, leftBottomPos.latitude, bottomPosOffset, leftTopPos.latitude, topPosOffset);  
              
            }
        }
        return posOffset;
    }
    
    /**
     * When no offset is found, the same input object is returned, which is null for a null input.
     */
    public static MapPos getMapPosWithOffset(MapPos oriPos, Algorithm algorithm)
    {
        MapPos posOffset = getMapOffset(oriPos, algorithm);
        if (posOffset == null) return oriPos;
        MapPos newPos = new MapPos(oriPos.longitude + posOffset.longitude, oriPos.latitude + posOffset.latitude);
        return newPos;
    }
    
    /**
     * Subtracts the offset looked up at the given position itself; that offset can differ from the
     * one at the unshifted point, so this undoes getMapPosWithOffset exactly only where both
     * points share the same offset.
     */
    public static MapPos getMapPosOfOrigin(MapPos oriPos, Algorithm algorithm)
    {
        MapPos posOffset = getMapOffset(oriPos, algorithm);
        if (posOffset == null) return oriPos;
        MapPos newPos = new MapPos(oriPos.longitude - posOffset.longitude, oriPos.latitude - posOffset.latitude);
        return newPos;
    }

    /**
     * Prints a fixed point and its shifted positions under both algorithms.
     */
    public static void main(String[] args)
    {
        MapPos oriPos = new MapPos(105.55, 38.88);
        System.out.println("Ori: " + oriPos.longitude + "," + oriPos.latitude);
        
        MapPos curPos = getMapPosWithOffset(oriPos, Algorithm.Nearest);        
        System.out.println("1:   " + curPos.longitude + "," + curPos.latitude);
        curPos = getMapPosWithOffset(oriPos, Algorithm.Interpolation);        
        System.out.println("2:   " + curPos.longitude + "," + curPos.latitude);
        
        System.out.println(new DecimalFormat("######" + "0.0"));
    }

}
