/*
 * GridFormatFinder asks each registered format whether it accepts a source. Only the JSON of an
 * info that names a table and a column should pick RasterFormat.
 */
package com.aliyun.tst.ganos.raster;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.io.File;

import org.geotools.coverage.grid.io.GridFormatFinder;
import org.junit.Test;

public class RasterFormatTest {

    @Test
    public void gridFormatFinderFindsTheFormatForAStoreUrlOnly() {
        String url = JSONObject.toJSONString(GanosDatabase.info("rgb", "rast"));
        assertTrue(GridFormatFinder.findFormat(url) instanceof RasterFormat);

        assertFalse(GridFormatFinder.findFormat(new File("missing.tif")) instanceof RasterFormat);
        assertFalse(GridFormatFinder.findFormat("not json") instanceof RasterFormat);
        // Valid JSON that lacks a table and a column is refused as well.
        assertFalse(GridFormatFinder.findFormat("{\"host\":\"localhost\"}") instanceof RasterFormat);
    }
}
