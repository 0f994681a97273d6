/*
 * Chooses how getMapOffset handles a point that lies between grid nodes.
 */
package com.tordalia.leap.map.tools;

public enum Algorithm {
    //最近邻法；取当前点周围最邻的点的偏移量
    Nearest,
    //插值法，根据当前点所在矩形块四个顶点的偏移量插值计算偏移量。
    Interpolation 
}
