/*
 * Plugs the raster table reader into GeoTools' format lookup. GridFormatFinder first calls
 * accepts, which checks that the source's text parses as RasterDatasetInfo JSON naming a table and
 * a column. It then calls getReader, which wraps the source in a RasterReader. The three writer
 * methods throw, so the format is read-only.
 */
package com.aliyun.tst.ganos.raster;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.geotools.coverage.grid.io.AbstractGridFormat;
import org.geotools.coverage.grid.io.imageio.GeoToolsWriteParams;
import org.geotools.parameter.DefaultParameterDescriptor;
import org.geotools.parameter.DefaultParameterDescriptorGroup;
import org.geotools.parameter.ParameterGroup;
import org.geotools.util.factory.Hints;
import org.geotools.util.logging.Logging;
import org.opengis.coverage.grid.Format;
import org.opengis.coverage.grid.GridCoverageWriter;
import org.opengis.parameter.GeneralParameterDescriptor;
import org.opengis.parameter.ParameterDescriptor;

/**
 * The read-only grid coverage format of Ganos rasters. Its source is a store URL holding
 * RasterDatasetInfo JSON.
 */
public final class RasterFormat extends AbstractGridFormat implements Format {

    private static final Logger LOGGER = Logging.getLogger("org.geotools.data.ganos.raster.format");

    /** The level of the detail logs. */
    public static final Level LoggerLevel = Level.FINE;

    /** The bands to read, as a list of band indices; a dynamic parameter of the reader. */
    public static final ParameterDescriptor<List> CUSTOM_BAND =
            new DefaultParameterDescriptor<>("CUSTOM_BAND", List.class, null, null);

    public RasterFormat() {
        // mInfo supplies the name and description that AbstractGridFormat reports, and it also
        // names the read parameter group built below.
        mInfo = new HashMap<>();
        mInfo.put("name", "GanosRaster");
        mInfo.put("description", "Ganos raster stored in a PostgreSQL database");
        mInfo.put("vendor", "Ganos");
        mInfo.put("version", "1.0");
        mInfo.put("docURL", "");
        // These are the standard read parameters the format offers callers. writeParameters stays
        // null because no writer exists.
        readParameters = new ParameterGroup(new DefaultParameterDescriptorGroup(mInfo,
                new GeneralParameterDescriptor[] {READ_GRIDGEOMETRY2D, INPUT_TRANSPARENT_COLOR,
                        BACKGROUND_COLOR, BANDS, OVERVIEW_POLICY, FOOTPRINT_BEHAVIOR, INTERPOLATION}));
        writeParameters = null;
    }

    @Override
    public RasterReader getReader(Object source) {
        return getReader(source, null);
    }

    @Override
    public RasterReader getReader(Object source, Hints hints) {
        try {
            return new RasterReader(source, hints);
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            return null;
        }
    }

    /** Accepts a source whose text is RasterDatasetInfo JSON naming a table and a column. */
    @Override
    public boolean accepts(Object source, Hints hints) {
        if (source == null) {
            return false;
        }
        try {
            // Any source is tried through toString. A File's path or plain text makes fastjson
            // throw, which yields false. JSON without a table or a column also yields false.
            RasterDatasetInfo rdi = JSONObject.parseObject(source.toString(), RasterDatasetInfo.class);
            return rdi != null && rdi.getTable() != null && rdi.getColumn() != null;
        } catch (RuntimeException e) {
            return false;
        }
    }

    @Override
    public GridCoverageWriter getWriter(Object destination) {
        throw new UnsupportedOperationException("The Ganos raster format is read-only.");
    }

    @Override
    public GridCoverageWriter getWriter(Object destination, Hints hints) {
        throw new UnsupportedOperationException("The Ganos raster format is read-only.");
    }

    @Override
    public GeoToolsWriteParams getDefaultImageIOWriteParameters() {
        throw new UnsupportedOperationException("The Ganos raster format is read-only.");
    }
}
