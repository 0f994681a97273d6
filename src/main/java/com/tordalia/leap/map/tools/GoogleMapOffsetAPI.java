/*
 * Looks up longitude and latitude offsets in a 0.1-degree grid loaded once from a classpath
 * resource and applies them to positions. Class initialization calls initOffsetData, which creates
 * a one-decimal formatter before loading, because the loader uses it to build keys. Each key joins
 * a node's formatted longitude and latitude with an underscore. getMapOffset returns either the
 * nearest node's offset or a bilinear interpolation of the four surrounding nodes.
 * getMapPosWithOffset and getMapPosOfOrigin add or subtract the result.
 */
package com.tordalia.leap.map.tools;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.Hashtable;

public class GoogleMapOffsetAPI {
    /**
     * Only value 1 loads and uses the table; other values leave every offset null.
     */
    private static int offsetDataSrcType = 1;
    /**
     * Equals 0.1, not 0.01, so initOffsetData chooses the one-decimal key format.
     */
    private static double offsetDataPrecision = 0.1;
    public final static String DEFAULT_OFFSET_DATA_FILE = "/com/tordalia/leap/map/tools/google_map_offset_data.txt";
    private static String mapOffsetDataFile = null;
    /**
     * The same formatter builds keys in the loader and rebuilds them in lookups, so both sides
     * round alike.
     */
    private static DecimalFormat df = null;
    
    private static Hashtable<String,MapPos> offsetTable = null;
    /**
     * Must follow the null initializers of offsetTable and df, or they would wipe what this call
     * loads; the field still reads false while the call runs.
     */
    private static boolean initOffsetData = initOffsetData();
    
    public MapPos getNewMapPos()
    {
        MapPos pos = new MapPos();
        return pos;
    }
    
    /**
     * Reads trimmed lines that do not start with # and have exactly four comma-separated fields:
     * node longitude, node latitude, longitude offset, latitude offset. For example,
     * 118.8,32.0,0.001,0.002 stores key 118.8_32.0 with offset (0.001, 0.002). A missing resource
     * is caught and yields null, and a repeated key keeps the last line's offset.
     */
    public static Hashtable<String,MapPos> loadOffsetDataFromFile()
    {
         String offsetDataFile = mapOffsetDataFile;            
         if (offsetDataFile == null) offsetDataFile = DEFAULT_OFFSET_DATA_FILE;            
         BufferedReader reader = null;
         
         // Reused for every line, so a field that fails to parse keeps the value it held from the
         // previous line.
         double[] offsetData = new double[4];
         try {
             reader = new BufferedReader(new InputStreamReader(GoogleMapOffsetAPI.class.getResourceAsStream(offsetDataFile)));            
         }
         catch (Exception ex) {
             ex.printStackTrace();
             return null;
         }
        
         Hashtable<String,MapPos> tempOffsetTable = new Hashtable<String,MapPos>();
         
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
             if (data.length == 4) {
                 for (int i = 0; i < 4; i++) {
                     try {
                        offsetData[i] = Double.parseDouble(data[i].trim());                        
                     } catch (Exception ex) {
                     }
                 }
                 // Formatting the key needs df, so this loader depends on initOffsetData having
                 // created df first.
                 String posStr = df.format(offsetData[0]) + "_" + df.format(offsetData[1]);
                 
                 MapPos curPosOffset = new MapPos(offsetData[2], offsetData[3]);
                 
                 tempOffsetTable.put(posStr, curPosOffset);
             }
         }        
         try {
             reader.close();
         } catch (Exception ex) {
         }
         return tempOffsetTable;
    }
    
    
    /**
     * Returns true at once after a successful load; after a failure the field stays false and a
     * later call retries.
     */
    public static boolean initOffsetData()
    {
        if (initOffsetData == true) return true;
        String formatStr = "0.0";
        if (offsetDataPrecision == 0.01) formatStr = "0.00";
        
        df = new DecimalFormat("######" + formatStr);
        boolean res = false;        
        if (offsetDataSrcType == 1) {
            Hashtable<String,MapPos> tempOffsetTable = loadOffsetDataFromFile();
            if (tempOffsetTable == null) return false;
            else offsetTable = tempOffsetTable;
            return true;
        }
        return res;
    }
    
    /**
     * Formats both coordinates to one decimal, so small floating-point error from adding 0.1 to a
     * corner coordinate still produces the stored key. Returns null for an absent node; the
     * position must not be null.
     */
    private static MapPos getHashMapOffset(MapPos curPos)
    {
        String posIndex = df.format(curPos.longitude) + "_" + df.format(curPos.latitude);
        MapPos resOffset = offsetTable.get(posIndex);
        return resOffset;
    }    
    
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
     * Returns null for a null position, for an unmatched algorithm, or when none of the needed
     * nodes exist.
     */
    public static MapPos getMapOffset(MapPos oriPos, Algorithm algorithm)
    {
        if (oriPos == null) return null;
        MapPos posOffset = null;
        double longi = 0, lati = 0;
        if (offsetDataSrcType == 1) {
            double posScale = 1 / offsetDataPrecision;
            if (algorithm == Algorithm.Nearest) {                
                // Example: (118.780819, 32.022542) rounds to the node (118.8, 32.0).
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
                // There is no wider retry here: a missing neighbour stays null and
                // calcInterpolationOffset falls back to the other corner.
                MapPos leftTopOffset = getHashMapOffset(leftTopPos);
                
                //右顶部
                MapPos rightTopPos = new MapPos(longi + offsetDataPrecision, lati + offsetDataPrecision);
                MapPos rightTopOffset = getHashMapOffset(rightTopPos);            
                
                //右下角
                MapPos rightBottomPos = new MapPos(longi + offsetDataPrecision, lati);
                MapPos rightBottomOffset = getHashMapOffset(rightBottomPos);
                
                                               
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
    
    public static MapPos getMapPosWithOffset(MapPos oriPos, Algorithm algorithm)
    {
        MapPos posOffset = getMapOffset(oriPos, algorithm);
        // With no offset found, the input object itself is returned, which is null for a null
        // input.
        if (posOffset == null) return oriPos;
        MapPos newPos = new MapPos(oriPos.longitude + posOffset.longitude, oriPos.latitude + posOffset.latitude);
        return newPos;
    }
    
    public static MapPos getMapPosOfOrigin(MapPos oriPos, Algorithm algorithm)
    {
        // The offset comes from the given position itself, so this undoes getMapPosWithOffset
        // exactly only where the shifted and unshifted points share the same offset.
        MapPos posOffset = getMapOffset(oriPos, algorithm);
        if (posOffset == null) return oriPos;
        MapPos newPos = new MapPos(oriPos.longitude - posOffset.longitude, oriPos.latitude - posOffset.latitude);
        return newPos;
    }

    public static void main(String[] args)
    {        
        MapPos oriPos = new MapPos(105.5, 38.8);
        System.out.println("Ori: " + oriPos.longitude + "," + oriPos.latitude);
        
        MapPos curPos = getMapPosWithOffset(oriPos, Algorithm.Nearest);        
        System.out.println("1:   " + curPos.longitude + "," + curPos.latitude);
        curPos = getMapPosWithOffset(oriPos, Algorithm.Interpolation);        
        System.out.println("2:   " + curPos.longitude + "," + curPos.latitude);
        
        System.out.println(new DecimalFormat("######" + "0.0"));
    }

}
