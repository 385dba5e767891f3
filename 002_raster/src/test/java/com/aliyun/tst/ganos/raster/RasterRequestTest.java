/*
 * Checks that RasterRequest reads its fields from a GeoTools read-parameter array: custom band
 * names survive only if they are numbers, the transparent colour becomes opaque, null parameters
 * stay null and the band indexes pass through unchanged.
 */
package com.aliyun.tst.ganos.raster;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.Color;
import java.util.Arrays;

import org.geotools.coverage.grid.io.AbstractGridFormat;
import org.junit.Test;
import org.opengis.parameter.GeneralParameterValue;
import org.opengis.parameter.ParameterValue;

public class RasterRequestTest {

    private static <T> ParameterValue<T> value(ParameterValue<T> parameter, T value) {
        parameter.setValue(value);
        return parameter;
    }

    @Test
    public void extractsTheParameters() {
        RasterRequest request = new RasterRequest(new GeneralParameterValue[] {
                value(RasterFormat.CUSTOM_BAND.createValue(), Arrays.asList("2", "x", null, "007")),
                value(AbstractGridFormat.INPUT_TRANSPARENT_COLOR.createValue(), new Color(10, 20, 30, 40)),
                value(AbstractGridFormat.BACKGROUND_COLOR.createValue(), null),
                value(AbstractGridFormat.READ_GRIDGEOMETRY2D.createValue(), null),
                value(AbstractGridFormat.BANDS.createValue(), new int[] {2, 0})});

        // "x" and null are dropped, and "007" comes back as "7", so the names are parsed as
        // numbers and written out again.
        assertArrayEquals(new String[] {"2", "7"}, request.getCustomBands());
        assertEquals(new Color(10, 20, 30), request.getInputTransparentColor());
        // The input alpha of 40 is not kept; the colour read back has alpha 255.
        assertEquals(255, request.getInputTransparentColor().getAlpha());
        assertNull(request.getBackgroundValues());
        assertNull(request.getRequestedBBox());
        assertArrayEquals(new int[] {2, 0}, request.getBands());
    }

    @Test
    public void customBandsWithNoNumberKeepTheEarlierOnes() {
        // A null parameter array is accepted, and a later list with no numeric entry leaves the
        // bands set by the earlier call.
        RasterRequest request = new RasterRequest(null);
        request.setCustomBands(Arrays.asList("1"));
        request.setCustomBands(Arrays.asList("red", null));
        assertArrayEquals(new String[] {"1"}, request.getCustomBands());
    }
}
