/*
 * Holds an integer pixel rectangle whose width and height are plain differences, e.g. MinX 0 and
 * MaxX 256 give width 256.
 */
package com.aliyun.tst.ganos.raster;

public class RasterEnvelope {
    public int MinX;
    public int MinY;
    public int MaxX;
    public int MaxY;

    public int getHeight() {
        return MaxY - MinY;
    }

    public int getWidth() {
        return MaxX - MinX;
    }
}
