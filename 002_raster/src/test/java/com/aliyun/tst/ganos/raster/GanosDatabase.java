/*
 * Connects the tests to the PostgreSQL database. Connection settings come from the PG environment
 * variables, with fallbacks. load runs the rasters.sql script once per JVM, and execute runs SQL
 * on a fresh connection for each call. info, params and read build the store settings and the read
 * requests that the reader tests use.
 */
package com.aliyun.tst.ganos.raster;

import java.awt.Rectangle;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Arrays;

import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.coverage.grid.GridEnvelope2D;
import org.geotools.coverage.grid.GridGeometry2D;
import org.geotools.coverage.grid.io.AbstractGridFormat;
import org.geotools.geometry.jts.ReferencedEnvelope;
import org.opengis.parameter.GeneralParameterValue;
import org.opengis.parameter.ParameterValue;

/** The Ganos stand-in database (stubs/ganos) as the tests reach it, with the sample rasters. */
final class GanosDatabase {
    static final String HOST = env("PGHOST", "localhost");
    static final int PORT = Integer.parseInt(env("PGPORT", "5432"));
    static final String DATABASE = env("PGDATABASE", "ganos");
    static final String USER = env("PGUSER", "ganos");
    static final String PASSWORD = env("PGPASSWORD", "ganos");
    private static boolean loaded;

    /**
     * An empty variable counts as unset, so the fallback applies.
     */
    private static String env(String name, String fallback) {
        String value = System.getenv(name);
        return value == null || value.isEmpty() ? fallback : value;
    }

    /** Loads rasters.sql once. */
    static synchronized void load() throws Exception {
        if (!loaded) {
            // The whole script goes out as one statement string. loaded is set only after the
            // script succeeds, so a failed load is retried on the next call. synchronized keeps
            // two test classes from loading at once.
            execute(new String(GanosDatabase.class.getResourceAsStream("/rasters.sql").readAllBytes(), StandardCharsets.UTF_8));
            loaded = true;
        }
    }

    static void execute(String sql, Object... values) throws SQLException {
        try (Connection connection = DriverManager.getConnection(
                        String.format("jdbc:postgresql://%s:%d/%s", HOST, PORT, DATABASE), USER, PASSWORD)) {
            // Without values, a plain Statement runs the text, which lets callers chain several
            // ;-separated statements. With values, the placeholders are bound 1-based, so
            // values[0] fills the first ?.
            if (values.length == 0) {
                connection.createStatement().execute(sql);
                return;
            }
            PreparedStatement statement = connection.prepareStatement(sql);
            for (int i = 0; i < values.length; i++) {
                statement.setObject(i + 1, values[i]);
            }
            statement.execute();
        }
    }

    static RasterDatasetInfo info(String table, String column) {
        RasterDatasetInfo info = new RasterDatasetInfo();
        info.setHost(HOST);
        info.setPort(PORT);
        info.setDatabase(DATABASE);
        info.setUserName(USER);
        info.setPassword(PASSWORD);
        info.setSchema("public");
        info.setTable(table);
        info.setColumn(column);
        // Picks the row with id 1; the coverage name defaults to the table name.
        info.setFilter("id = 1");
        info.setName(table);
        return info;
    }

    /** The grid geometry parameter of a read of box (minx, miny, maxx, maxy) into width x height pixels, and more. */
    static GeneralParameterValue[] params(RasterReader reader, double[] box, int width, int height, GeneralParameterValue... more) {
        ParameterValue<GridGeometry2D> gg = AbstractGridFormat.READ_GRIDGEOMETRY2D.createValue();
        // box is (minx, miny, maxx, maxy), while ReferencedEnvelope takes x1, x2, y1, y2, hence
        // the indices 0, 2, 1, 3. The envelope is given in the reader's own CRS.
        gg.setValue(new GridGeometry2D(new GridEnvelope2D(new Rectangle(0, 0, width, height)),
                new ReferencedEnvelope(box[0], box[2], box[1], box[3], reader.getCoordinateReferenceSystem())));
        // The grid geometry goes last, after any extra parameters.
        GeneralParameterValue[] params = Arrays.copyOf(more, more.length + 1);
        params[more.length] = gg;
        return params;
    }

    static GridCoverage2D read(RasterReader reader, double[] box, int width, int height, GeneralParameterValue... more) throws Exception {
        return reader.read(params(reader, box, width, height, more));
    }
}
