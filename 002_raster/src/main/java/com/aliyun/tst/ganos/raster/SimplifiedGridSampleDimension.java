package com.aliyun.tst.ganos.raster;

import javax.measure.Unit;

import org.geotools.coverage.GridSampleDimension;
import org.opengis.coverage.ColorInterpretation;
import org.opengis.coverage.SampleDimensionType;

/**
 * A sample dimension built from its type, colour interpretation, nodata value (none when NaN),
 * value range, scale, offset and unit. An unbounded range (the full double range that a
 * floating-point band without statistics gets) is kept to the float range, which GeoTools'
 * categories can hold. GeoTools builds categories for gray bands only and takes a coverage band's
 * colour interpretation from the image's colour model, so the colour is not handed on.
 */
public class SimplifiedGridSampleDimension extends GridSampleDimension {

    private static final long serialVersionUID = 1L;

    public SimplifiedGridSampleDimension(String description, SampleDimensionType type, ColorInterpretation color,
            double nodata, double minimum, double maximum, double scale, double offset, Unit<?> unit) {
        super(description, type, null, null, null, Double.isNaN(nodata) ? null : new double[] {nodata},
                Math.max(minimum, -Float.MAX_VALUE), Math.min(maximum, Float.MAX_VALUE), scale, offset, unit);
    }
}
