/*
 * Reads sample rasters through RasterReader, opened the way GeoServer opens one: the info is
 * serialised to JSON, and GridFormatFinder picks the format and makes the reader. The rasters load
 * once per class. Some tests build tables of their own (nocrs, flat, cells) with DROP and CREATE,
 * so reruns start afresh. Each read names a box in the raster's CRS and an output size, which
 * together set the resolution and so the pyramid level.
 */
package com.aliyun.tst.ganos.raster;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.awt.Color;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import javax.sql.DataSource;

import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.coverage.grid.io.AbstractGridFormat;
import org.geotools.coverage.grid.io.GridFormatFinder;
import org.geotools.referencing.CRS;
import org.geotools.util.factory.Hints;
import org.junit.BeforeClass;
import org.junit.Test;
import org.opengis.parameter.ParameterValue;

public class RasterReaderTest {
    /**
     * The rgb raster's full extent is 64 pixels over 6400 units, or 100 per pixel at the base
     * level. Red is 4 × column, green is 4 × row and blue is 2 × row² mod 256, which is how the
     * expected values below are built.
     */
    private static final double[] RGB_BOX = {0, 0, 6400, 6400};
    /**
     * Degrees over the 32 × 32 dem raster; read at 32 × 32 pixels, this is 0.01 per pixel.
     */
    private static final double[] DEM_BOX = {100, 30, 100.32, 30.32};
    /**
     * The tiled raster's extent; its 64-cell span gives 10 units per pixel at the base level.
     */
    private static final double[] TILES_BOX = {0, 0, 640, 320};

    @BeforeClass
    public static void loadRasters() throws Exception {
        GanosDatabase.load();
    }

    /** A reader as GeoServer opens one: the format that GridFormatFinder finds for the store URL. */
    private static RasterReader open(String table, String column, Consumer<RasterDatasetInfo> options, Hints hints) {
        RasterDatasetInfo info = GanosDatabase.info(table, column);
        // The options change the info before it is serialised, so the JSON is both what the finder
        // tests and what the reader parses.
        options.accept(info);
        String url = JSONObject.toJSONString(info);
        return (RasterReader) GridFormatFinder.findFormat(url).getReader(url, hints);
    }

    private static RasterReader open(String table, String column, Consumer<RasterDatasetInfo> options) {
        return open(table, column, options, null);
    }

    private static <T> ParameterValue<T> value(ParameterValue<T> parameter, T value) {
        parameter.setValue(value);
        return parameter;
    }

    private static int[] pixel(GridCoverage2D coverage, int x, int y) {
        RenderedImage image = coverage.getRenderedImage();
        // Offsets by the image's minimum x and y, which need not be zero, so (0, 0) is always the
        // top-left output pixel.
        return image.getData().getPixel(image.getMinX() + x, image.getMinY() + y, (int[]) null);
    }

    @Test
    public void opensADataset() throws Exception {
        RasterReader reader = open("rgb", "rast", info -> info.setName("sample"));
        assertEquals("sample", reader.getGridCoverageNames()[0]);
        assertEquals(CRS.decode("EPSG:3857"), reader.getCoordinateReferenceSystem());
        // 6400 units over a 64-cell span means a base resolution of 100. Levels of 100, 200 and
        // 400 mean two overviews beside the base.
        assertEquals(6400, reader.getOriginalEnvelope().getMaximum(0), 0);
        assertEquals(64, reader.getOriginalGridRange().getSpan(0));
        assertArrayEquals(new double[][] {{100, 100}, {200, 200}, {400, 400}}, reader.getResolutionLevels());
        assertEquals(2, reader.getNumOverviews("sample"));
        assertArrayEquals(new String[] {"HAS_CUSTOM_BAND_DOMAIN", "CUSTOM_BAND_DOMAIN"}, reader.getMetadataNames());
        assertEquals("true", reader.getMetadataValue("HAS_CUSTOM_BAND_DOMAIN"));
        assertEquals(",", reader.getMetadataValue("CUSTOM_BAND_DOMAIN"));
        assertTrue(reader.getDynamicParameters().contains(RasterFormat.CUSTOM_BAND));

        // A missing table makes the reader constructor fail; the format logs the failure and
        // returns null.
        assertNull(new RasterFormat().getReader(JSONObject.toJSONString(GanosDatabase.info("missing", "rast"))));
    }

    @Test
    public void requestsThatArriveTogetherShareOnePool() throws Exception {
        AtomicInteger pools = new AtomicInteger();
        RasterConnectionPools connections = new RasterConnectionPools() {
            @Override
            public DataSource createNewDataSource(RasterDatasetInfo rdi) {
                pools.incrementAndGet();
                // Holding pool creation for 500 ms makes both requests overlap. A count of one
                // shows that the second request did not build a pool of its own for the same key.
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                return super.createNewDataSource(rdi);
            }
        };
        RasterDatasetInfo info = GanosDatabase.info("rgb", "rast");
        info.setUserName("pool-test"); // a pool key of its own; its connections are refused
        Thread other = new Thread(() -> connections.getConnection(info));
        other.start();
        connections.getConnection(info);
        other.join();
        assertEquals(1, pools.get());
    }

    @Test
    public void crsFallsBackToTheHintThenTheDefault() throws Exception {
        // The same dem table reports EPSG:3857 with the hint and EPSG:4326 without it. A copy
        // whose srid is set to 0 falls back to the format's default CRS.
        RasterReader hinted = open("dem", "rast", info -> {}, new Hints(Hints.DEFAULT_COORDINATE_REFERENCE_SYSTEM, CRS.decode("EPSG:3857")));
        assertEquals(CRS.decode("EPSG:3857"), hinted.getCoordinateReferenceSystem());
        assertEquals(CRS.decode("EPSG:4326"), open("dem", "rast", info -> {}).getCoordinateReferenceSystem());

        GanosDatabase.execute("DROP TABLE IF EXISTS nocrs; CREATE TABLE nocrs AS SELECT id, rast FROM dem; UPDATE nocrs SET rast.srid = 0");
        assertEquals(AbstractGridFormat.getDefaultCRS(), open("nocrs", "rast", info -> {}).getCoordinateReferenceSystem());
    }

    @Test
    public void readsABoxOfAnRgbRaster() throws Exception {
        // A 1000 × 1400 box read into 10 × 14 pixels keeps 100 units per pixel. Pixel (2, 2) lies
        // at column 10 + 2 = 12 and row 2 from the top, so it reads red 48, green 8 and blue 8.
        GridCoverage2D coverage = GanosDatabase.read(open("rgb", "rast", info -> {}), new double[] {1000, 5000, 2000, 6400}, 10, 14);
        assertEquals(10, coverage.getRenderedImage().getWidth());
        assertEquals(14, coverage.getRenderedImage().getHeight());
        assertArrayEquals(new int[] {4 * 12, 4 * 2, 2 * 2 * 2}, pixel(coverage, 2, 2));
        assertEquals("RedBand", coverage.getSampleDimension(0).getDescription().toString());
        assertEquals("BlueBand", coverage.getSampleDimension(2).getDescription().toString());
        assertEquals(252, coverage.getSampleDimension(0).getMaximumValue(), 0);

        Locale locale = Locale.getDefault();
        // Germany's default locale writes decimals with a comma. The same read must still give the
        // same pixel, and the finally block restores the JVM default for later tests.
        Locale.setDefault(Locale.GERMANY);
        try {
            assertArrayEquals(new int[] {4 * 12, 4 * 2, 2 * 2 * 2},
                    pixel(GanosDatabase.read(open("rgb", "rast", info -> {}), new double[] {1000, 5000, 2000, 6400}, 10, 14), 2, 2));
        } finally {
            Locale.setDefault(locale);
        }

        // PostgreSQL arrays start at 1, hence pixels[i + 1]. The 12288 values are 64 × 64 × 3
        // interleaved samples, and index i % 3 == 2 is blue. Blue becomes 255 everywhere, while
        // red and green are copied.
        GanosDatabase.execute("DROP TABLE IF EXISTS flat; CREATE TABLE flat AS SELECT id, rast FROM rgb;"
                + " UPDATE flat SET rast.pixels = ARRAY(SELECT CASE i % 3 WHEN 2 THEN 255 ELSE (rast).pixels[i + 1] END FROM generate_series(0, 12287) i)");
        GridCoverage2D flat = GanosDatabase.read(open("flat", "rast", info -> {}), RGB_BOX, 64, 64);
        assertArrayEquals(new int[] {4 * 7, 4 * 9, 255}, pixel(flat, 7, 9));
        // A blue band that holds the single value 255 still reports 255 as its minimum.
        assertEquals(255, flat.getSampleDimension(2).getMinimumValue(), 0);
    }

    @Test
    public void readsA16BitRasterWithNodata() throws Exception {
        GridCoverage2D coverage = GanosDatabase.read(open("dem", "rast", info -> {}), DEM_BOX, 32, 32);
        assertEquals(DataBuffer.TYPE_SHORT, coverage.getRenderedImage().getSampleModel().getDataType());
        // Cell (0, 0) holds the nodata value. The other cells follow 100 × row + column − 1000, so
        // (5, 3) is 300 + 5 − 1000 = −695. The minimum skips the nodata: it is −999, at (1, 0),
        // and the maximum is 2131, at (31, 31).
        assertEquals(-9999, pixel(coverage, 0, 0)[0]);
        assertEquals(100 * 3 + 5 - 1000, pixel(coverage, 5, 3)[0]);
        assertEquals(-999, coverage.getSampleDimension(0).getMinimumValue(), 0);
        assertEquals(2131, coverage.getSampleDimension(0).getMaximumValue(), 0);
        assertEquals("GrayIndex", coverage.getSampleDimension(0).getDescription().toString());
    }

    @Test
    public void readsEveryCellType() throws Exception {
        int[] types = {DataBuffer.TYPE_BYTE, DataBuffer.TYPE_BYTE, DataBuffer.TYPE_USHORT, DataBuffer.TYPE_SHORT,
                DataBuffer.TYPE_INT, DataBuffer.TYPE_INT, DataBuffer.TYPE_FLOAT, DataBuffer.TYPE_DOUBLE};
        String[] cellTypes = {"8BUI", "8BSI", "16BUI", "16BSI", "32BUI", "32BSI", "32BF", "64BF"};
        // Every cell gets i % 100 in row-major order, values that fit all eight cell types. Each
        // pass changes the type and reopens the reader, and (5, 3) holds (32 × 3 + 5) % 100 = 1.
        // Both 8-bit types come back as bytes, and both 32-bit integer types as ints.
        GanosDatabase.execute("DROP TABLE IF EXISTS cells; CREATE TABLE cells AS SELECT id, rast FROM dem;"
                + " UPDATE cells SET rast.pixels = ARRAY(SELECT i % 100 FROM generate_series(0, 1023) i)");
        for (int i = 0; i < cellTypes.length; i++) {
            GanosDatabase.execute("UPDATE cells SET rast.celltype = ?", cellTypes[i]);
            Raster data = GanosDatabase.read(open("cells", "rast", info -> {}), DEM_BOX, 32, 32).getRenderedImage().getData();
            assertEquals(cellTypes[i], types[i], data.getDataBuffer().getDataType());
            assertEquals(cellTypes[i], (32 * 3 + 5) % 100, data.getSampleDouble(data.getMinX() + 5, data.getMinY() + 3, 0), 0);
        }
    }

    @Test
    public void picksThePyramidLevelForTheOutputSize() throws Exception {
        // 6400 units into 16 pixels is 400 per pixel, the third level. Pixel (3, 5) carries base
        // cell (12, 20): red 48, green 80, and blue 2 × 400 mod 256 = 32.
        GridCoverage2D coverage = GanosDatabase.read(open("rgb", "rast", info -> {}), RGB_BOX, 16, 16);
        assertEquals(16, coverage.getRenderedImage().getWidth());
        assertArrayEquals(new int[] {4 * 4 * 3, 4 * 4 * 5, 2 * 20 * 20 % 256}, pixel(coverage, 3, 5));
    }

    @Test
    public void averageFilterTakesThe3x3Mean() throws Exception {
        // Rows 4, 5 and 6 hold blue values of 32, 50 and 72. Without the filter, pixel (5, 5) is
        // 50. With it, the 3 × 3 mean of about 51.33 comes out as 51.
        double[] box = {0, 0, 1600, 6400};
        assertEquals(2 * 25, pixel(GanosDatabase.read(open("rgb", "rast", info -> {}), box, 16, 64), 5, 5)[2]);
        assertEquals(2 * (16 + 25 + 36) / 3, pixel(GanosDatabase.read(open("rgb", "rast", info -> info.setAverage(true)), box, 16, 64), 5, 5)[2]);
        // 16BSI: the window around column 1, row 10 holds -100..102, whose mean is 1.
        assertEquals(1, pixel(GanosDatabase.read(open("dem", "rast", info -> info.setAverage(true)), DEM_BOX, 32, 32), 1, 10)[0]);
    }

    @Test
    public void readsAnOverviewCoarseFromTheOverviewAndFineFromTheTiles() throws Exception {
        RasterReader reader = open("tiles_ov", "ov", info -> {});
        assertEquals(64, reader.getOriginalGridRange().getSpan(0));

        // 16 × 8 pixels over 640 × 320 units is 40 units per pixel, coarse enough to come from the
        // overview. The 64 × 32 read below keeps the base 10 units per pixel and comes from the
        // tiles.
        GridCoverage2D coarse = GanosDatabase.read(reader, TILES_BOX, 16, 8);
        assertEquals(16, coarse.getRenderedImage().getWidth());
        assertEquals(200000 + 4 * 1000 + 4 * 2, pixel(coarse, 10, 1)[0]);

        GridCoverage2D fine = GanosDatabase.read(reader, TILES_BOX, 64, 32);
        assertEquals(64, fine.getRenderedImage().getWidth());
        assertEquals(2, fine.getNumSampleDimensions());
        assertArrayEquals(new int[] {100000 + 3000 + 31, Integer.MAX_VALUE}, pixel(fine, 31, 3));
        assertArrayEquals(new int[] {200000 + 3000 + 8, Integer.MAX_VALUE}, pixel(fine, 40, 3));

        // BANDS {1} and CUSTOM_BAND ["1"] both put band 1 first; its values double those of band 0
        // at these pixels, and the output still has two bands.
        GridCoverage2D second = GanosDatabase.read(reader, TILES_BOX, 64, 32, value(AbstractGridFormat.BANDS.createValue(), new int[] {1}));
        assertArrayEquals(new int[] {2 * (100000 + 3000 + 31), Integer.MAX_VALUE}, pixel(second, 31, 3));
        GridCoverage2D custom = GanosDatabase.read(reader, TILES_BOX, 64, 32, value(RasterFormat.CUSTOM_BAND.createValue(), Arrays.asList("1")));
        assertArrayEquals(new int[] {2 * (200000 + 3000 + 8), Integer.MAX_VALUE}, pixel(custom, 40, 3));
    }

    @Test
    public void stretchMapsP2ToP98OntoBytes() throws Exception {
        GridCoverage2D rgb = GanosDatabase.read(open("rgb", "rast", info -> info.setStretch(true)), RGB_BOX, 64, 64);
        Raster data = rgb.getRenderedImage().getData();
        assertEquals(DataBuffer.TYPE_BYTE, data.getDataBuffer().getDataType());
        assertEquals(3, data.getNumBands());
        // red 4*column: P2 = 4, P98 = 248
        assertEquals(0, pixel(rgb, 0, 0)[0]);
        // Column 32 is red 128, and (128 − 4) × 255 / 244 ≈ 129.6 rounds to 130. Column 0 (red 0)
        // clips to 0, and column 63 (red 252) clips to 255.
        assertEquals(Math.round((128 - 4) * 255.0 / (248 - 4)), pixel(rgb, 32, 0)[0]);
        assertEquals(255, pixel(rgb, 63, 0)[0]);

        // The 16-bit dem also stretches to a single band of bytes, as does the overview read of
        // the tiled raster below.
        GridCoverage2D gray = GanosDatabase.read(open("dem", "rast", info -> info.setStretch(true)), DEM_BOX, 32, 32);
        assertEquals(1, gray.getRenderedImage().getSampleModel().getNumBands());
        assertEquals(DataBuffer.TYPE_BYTE, gray.getRenderedImage().getSampleModel().getDataType());

        GridCoverage2D tiles = GanosDatabase.read(open("tiles_ov", "ov", info -> info.setStretch(true)), TILES_BOX, 16, 8);
        assertEquals(DataBuffer.TYPE_BYTE, tiles.getRenderedImage().getSampleModel().getDataType());
        assertEquals(255, pixel(tiles, 15, 7)[0]);
    }

    @Test
    public void bandsAndCustomBandsChooseTheBands() throws Exception {
        RasterReader reader = open("rgb", "rast", info -> {});
        // {2, 1, 0} puts blue first, so (7, 9) gives blue 2 × 81 = 162, then green 36, then red
        // 28.
        GridCoverage2D reordered = GanosDatabase.read(reader, RGB_BOX, 64, 64, value(AbstractGridFormat.BANDS.createValue(), new int[] {2, 1, 0}));
        assertArrayEquals(new int[] {2 * 9 * 9, 4 * 9, 4 * 7}, pixel(reordered, 7, 9));

        // A CUSTOM_BAND list of strings picks band 1 alone, the same single green band that BANDS
        // {1} gives.
        GridCoverage2D green = GanosDatabase.read(reader, RGB_BOX, 64, 64, value(RasterFormat.CUSTOM_BAND.createValue(), Arrays.asList("1")));
        assertArrayEquals(new int[] {4 * 9}, pixel(green, 7, 9));

        GridCoverage2D one = GanosDatabase.read(reader, RGB_BOX, 64, 64, value(AbstractGridFormat.BANDS.createValue(), new int[] {1}));
        assertArrayEquals(new int[] {4 * 9}, pixel(one, 7, 9));
    }

    @Test
    public void inputTransparentColourBecomesTransparent() throws Exception {
        GridCoverage2D coverage = GanosDatabase.read(open("rgb", "rast", info -> {}), RGB_BOX, 64, 64,
                value(AbstractGridFormat.INPUT_TRANSPARENT_COLOR.createValue(), Color.BLACK));
        // An alpha band is added. (0, 0) has red, green and blue all 0, so it matches black and
        // gets alpha 0. (1, 0) has red 4 and stays opaque.
        assertTrue(coverage.getRenderedImage().getColorModel().hasAlpha());
        assertEquals(0, pixel(coverage, 0, 0)[3]);
        assertEquals(255, pixel(coverage, 1, 0)[3]);
    }

    @Test
    public void backgroundColourIsTheNodata() throws Exception {
        GridCoverage2D coverage = GanosDatabase.read(open("rgb", "rast", info -> {}), RGB_BOX, 64, 64,
                value(AbstractGridFormat.BACKGROUND_COLOR.createValue(), new Color(255, 10, 20)));
        // Each colour component becomes the nodata value of its own band.
        assertEquals(255, coverage.getSampleDimension(0).getNoDataValues()[0], 0);
        assertEquals(10, coverage.getSampleDimension(1).getNoDataValues()[0], 0);
        assertEquals(20, coverage.getSampleDimension(2).getNoDataValues()[0], 0);
    }

    @Test
    public void boxOutsideGivesNullAndAFailedSubsetABlankImage() throws Exception {
        RasterReader reader = open("rgb", "rast", info -> {});
        // The box from 7000 to 8000 lies wholly east of the 6400 extent, so the read gives null.
        assertNull(GanosDatabase.read(reader, new double[] {7000, 0, 8000, 6400}, 10, 64));

        // Only 50 units, half a base pixel, overlap the extent. The read still returns an image
        // rather than null: one column by 128 rows of zeros.
        GridCoverage2D blank = GanosDatabase.read(reader, new double[] {6350, 0, 16350, 6400}, 100, 64);
        assertEquals(1, blank.getRenderedImage().getWidth());
        assertEquals(128, blank.getRenderedImage().getHeight());
        assertArrayEquals(new int[] {0, 0, 0}, pixel(blank, 0, 5));
    }
}
