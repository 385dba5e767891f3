/*
 * GeoTools format factory that reports itself available when the RasterReader class can be loaded,
 * creates RasterFormat instances on request and offers no implementation hints.
 */
package com.aliyun.tst.ganos.raster;

import java.awt.RenderingHints;
import java.util.Collections;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.geotools.coverage.grid.io.GridFormatFactorySpi;
import org.geotools.util.logging.Logging;

public final class RasterFormatFactory implements GridFormatFactorySpi {

    private final static Logger logger =  Logging.getLogger("org.geotools.data.ganos.raster.factory");

    @Override
    public boolean isAvailable() {
        boolean available = true;
        try {
            // Loading the class is the whole test; no reader object is created.
            Class.forName("com.aliyun.tst.ganos.raster.RasterReader");
        } catch (ClassNotFoundException cnf) {
            available = false;
        }
        return available;
    }

    @Override
    public RasterFormat createFormat(){
        try {
            logger.log(RasterFormat.LoggerLevel, "create ganos raster format");
            return new RasterFormat();
        }
        catch (Exception e){
            // The exception is logged without its details and swallowed, so callers get null
            // instead of an exception.
            logger.log(Level.SEVERE, "create ganos raster format failed");
        }
        return null;
    }

    @Override
    public Map<RenderingHints.Key, ?> getImplementationHints() {
        return Collections.emptyMap();
    }
}
