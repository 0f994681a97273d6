/*
 * Routes offset requests to one of two grid tables: a case-insensitive match of "baidu" selects
 * BaiduMapOffsetAPI, and any other value, null included, selects GoogleMapOffsetAPI. The chosen
 * class loads its table when it first initializes, so the first call for a map type triggers that
 * load.
 */
package com.tordalia.leap.map.tools;

public class MapOffsetAPI {
    public static MapPos getMapPosWithOffset(MapPos oriPos, Algorithm algorithm, String mapType)
    {
        // Adds the chosen table's offset; a position with no offset comes back unchanged.
        if ("baidu".equalsIgnoreCase(mapType)) return BaiduMapOffsetAPI.getMapPosWithOffset(oriPos, algorithm);
        else  return GoogleMapOffsetAPI.getMapPosWithOffset(oriPos, algorithm);
    }

    /**
     * 通过带偏移的坐标，返回原始点的位置
     * @param mapType 地图类型 baidu为百度，其余为谷歌
     */
    public static MapPos getMapPosOfOrigin(MapPos oriPos, Algorithm algorithm, String mapType)
    {
        if ("baidu".equalsIgnoreCase(mapType)) return BaiduMapOffsetAPI.getMapPosOfOrigin(oriPos, algorithm);
        else  return GoogleMapOffsetAPI.getMapPosOfOrigin(oriPos, algorithm);
    }
    
    /**
     * 根据当前位置点返回该点的偏移量
     * @return 经度、纬度偏移量
     */
    public static MapPos getMapOffset(MapPos oriPos, Algorithm algorithm, String mapType)
    {
        if ("baidu".equalsIgnoreCase(mapType)) return BaiduMapOffsetAPI.getMapOffset(oriPos, algorithm);
        else  return GoogleMapOffsetAPI.getMapOffset(oriPos, algorithm);
    }
}
