/*
 * Checks that the JDBC URL follows host, port, database and ssl. It also checks that the pool key
 * depends on the connection alone, not on the table.
 */
package com.aliyun.tst.ganos.raster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class RasterDatasetInfoTest {

    @Test
    public void urlAndCacheStringFollowTheConnection() {
        RasterDatasetInfo a = GanosDatabase.info("rgb", "rast");
        RasterDatasetInfo b = GanosDatabase.info("dem", "rast");
        a.setHost("db");
        b.setHost("db");
        a.setPort(5433);
        b.setPort(5433);
        assertEquals("jdbc:postgresql://db:5433/" + a.getDatabase(), a.exportToUrl());
        // rgb and dem differ only in table, so they share one key.
        assertEquals(a.exportToCacheString(), b.exportToCacheString());

        b.setPort(5434);
        assertNotEquals(a.exportToCacheString(), b.exportToCacheString());
        a.setSsl(true);
        assertEquals("jdbc:postgresql://db:5433/" + a.getDatabase() + "?sslmode=require", a.exportToUrl());
    }
}
