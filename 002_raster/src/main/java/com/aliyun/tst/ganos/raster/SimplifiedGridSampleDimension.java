package com.aliyun.tst.ganos.raster;

import javax.measure.Unit;

import org.geotools.coverage.GridSampleDimension;
import org.opengis.coverage.ColorInterpretation;
import org.opengis.coverage.SampleDimensionType;

/**
 * A sample dimension that answers the values it is given (type, colour interpretation, nodata,
 * range, scale, offset and unit) without building categories from them.
 */
public class SimplifiedGridSampleDimension extends GridSampleDimension {

    private static final long serialVersionUID = 1L;
    private final SampleDimensionType type;
    private final ColorInterpretation color;
    private final double nodata;
    private final double minimum;
    private final double maximum;
    private final double scale;
    private final double offset;
    private final Unit<?> unit;

    public SimplifiedGridSampleDimension(String description, SampleDimensionType type, ColorInterpretation color,
            double nodata, double minimum, double maximum, double scale, double offset, Unit<?> unit) {
        super(description);
        this.type = type;
        this.color = color;
        this.nodata = nodata;
        this.minimum = minimum;
        this.maximum = maximum;
        this.scale = scale;
        this.offset = offset;
        this.unit = unit;
    }

    @Override
    public SampleDimensionType getSampleDimensionType() {
        return type;
    }

    @Override
    public ColorInterpretation getColorInterpretation() {
        return color;
    }

    @Override
    public double[] getNoDataValues() {
        return new double[] {nodata};
    }

    @Override
    public double getMinimumValue() {
        return minimum;
    }

    @Override
    public double getMaximumValue() {
        return maximum;
    }

    @Override
    public double getScale() {
        return scale;
    }

    @Override
    public double getOffset() {
        return offset;
    }

    @Override
    public Unit<?> getUnits() {
        return unit;
    }
}
