package com.aliyun.tst.ganos.raster;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import javax.measure.Unit;

import org.geotools.coverage.Category;
import org.geotools.coverage.GridSampleDimension;
import org.geotools.util.NumberRange;
import org.opengis.coverage.ColorInterpretation;
import org.opengis.coverage.SampleDimensionType;

/**
 * A sample dimension that keeps what it is built with: description, sample dimension type, colour
 * interpretation, nodata value (none when NaN), value range, scale, offset and unit. Any range is
 * kept as it is, whatever the sample type, a single value included, and the nodata stays out of
 * the minimum and maximum. A coverage copies a band's categories, not its getters, so the range
 * and the nodata stand in categories of their own, which GeoTools' getters read; a nodata inside
 * the range splits it in two.
 */
public class SimplifiedGridSampleDimension extends GridSampleDimension {

    private static final long serialVersionUID = 1L;

    private final SampleDimensionType type;

    private final ColorInterpretation color;

    private final Unit<?> unit;

    public SimplifiedGridSampleDimension(String description, SampleDimensionType type, ColorInterpretation color,
            double nodata, double minimum, double maximum, double scale, double offset, Unit<?> unit) {
        super(description, categories(description, nodata, minimum, maximum), scale, offset);
        this.type = type;
        this.color = color;
        this.unit = unit;
    }

    private static Category[] categories(String description, double nodata, double minimum, double maximum) {
        List<Category> categories = new ArrayList<Category>();
        if (!Double.isNaN(nodata)) {
            categories.add(new Category(Category.NODATA.getName(), (Color[]) null, NumberRange.create(nodata, nodata), false));
        }
        if (!(nodata >= minimum && nodata <= maximum)) {
            categories.add(new Category(description, (Color[]) null, NumberRange.create(minimum, maximum)));
        }
        if (minimum < nodata && nodata <= maximum) {
            categories.add(new Category(description, (Color[]) null, NumberRange.create(minimum, true, nodata, false)));
        }
        if (minimum <= nodata && nodata < maximum) {
            categories.add(new Category(description, (Color[]) null, NumberRange.create(nodata, false, maximum, true)));
        }
        return categories.toArray(new Category[0]);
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
    public Unit<?> getUnits() {
        return unit;
    }
}
