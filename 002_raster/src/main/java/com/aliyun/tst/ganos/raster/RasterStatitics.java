package com.aliyun.tst.ganos.raster;

/**
 * The statistics of one raster band, parsed from its ST_Statistics JSON, with the 2nd and 98th
 * percentiles that a stretch uses.
 */
public class RasterStatitics {
    private double min;
    private double max;
    private double mean;
    private double std;
    private double P2;
    private double P98;

    public double getMin() {
        return min;
    }

    public void setMin(double min) {
        this.min = min;
    }

    public double getMax() {
        return max;
    }

    public void setMax(double max) {
        this.max = max;
    }

    public double getMean() {
        return mean;
    }

    public void setMean(double mean) {
        this.mean = mean;
    }

    public double getStd() {
        return std;
    }

    public void setStd(double std) {
        this.std = std;
    }

    public double getP2() {
        return P2;
    }

    public void setP2(double p2) {
        P2 = p2;
    }

    public double getP98() {
        return P98;
    }

    public void setP98(double p98) {
        P98 = p98;
    }
}
