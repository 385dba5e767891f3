/*
 * Reads one raster stored in a database table and turns clipped windows of it into images.
 * OpenDataset first runs a metadata query to choose between this class and RasterOverviewDataset.
 * Open then loads size, bands, cell type, SRID, pyramid depth and extent, writes the raster id
 * into the shared RasterDatasetInfo, and fills per-band statistics, nodata values and colour
 * interpretations, each with its own query filtered by that id. Later, subsetValue picks a pyramid
 * level from the requested ground size and asks the database to clip the intersecting area as
 * little-endian band-interleaved pixels; makeBufferedImage decodes them by cell type, optionally
 * smooths them with a 3x3 mean, and passes them to RasterImageBuilder. Every query goes through
 * ExecuteQuery, which returns a cursor already on its first row, and its result is released by
 * CloseResultSet, which closes the result set, its statement and its connection.
 */
package com.aliyun.tst.ganos.raster;

import com.alibaba.fastjson.JSONObject;

import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.geotools.util.logging.Logging;

/**
 * Holds the metadata of one raster and produces images of sub-areas; the fields keep their
 * defaults until Open fills them.
 */
public class RasterDataset {
    /**
     * Shared by all instances; routine traces use RasterFormat.LoggerLevel and failures use
     * SEVERE.
     */
    private static final Logger logger = Logging.getLogger("org.geotools.data.ganos.raster.dataset");
    /**
     * Integer codes for pixel types. StringToCellType only ever yields codes 5 to 12 or 0, so Open
     * never sets codes 1 to 4.
     */
    public static final int CELLTYPE_1BUI = 1;
    public static final int CELLTYPE_2BUI = 2;
    public static final int CELLTYPE_4BUI = 3;
    public static final int CELLTYPE_4BI = 4;
    public static final int CELLTYPE_8BUI = 5;
    public static final int CELLTYPE_8BSI = 6;
    public static final int CELLTYPE_16BUI = 7;
    public static final int CELLTYPE_16BSI = 8;
    public static final int CELLTYPE_32BUI = 9;
    public static final int CELLTYPE_32BSI = 10;
    public static final int CELLTYPE_32BF = 11;
    public static final int CELLTYPE_64BF = 12;

    /**
     * Pixel dimensions at full resolution, set by Open from the first matching row; both are
     * divisors in the resolution calculation.
     */
    protected int height = 0;
    protected int width = 0;
    /**
     * srid is the raster's own reference id. auth_srid and auth_name come from the joined
     * spatial_ref_sys row and read as 0 and empty when no row matches.
     */
    protected int srid = 0;
    protected int auth_srid = 0;
    protected String auth_name;
    protected int cellType = RasterDataset.CELLTYPE_8BUI;
    protected int bandCount = 1;
    /**
     * Highest pyramid level available; calcPyramidLevel never returns more than this.
     */
    protected int pyramidLevel = 0;
    /**
     * Ground extent in the raster's coordinates; Open normalises it so each min value is at most
     * the matching max value.
     */
    protected double minX = 0.0;
    protected double minY = 0.0;
    protected double maxX = 0.0;
    protected double maxY = 0.0;
    /**
     * Well-known text of the reference system from spatial_ref_sys; it is null after Open when the
     * join finds no row.
     */
    protected String spatialRef = "";
    protected RasterDatasetInfo rdi;
    /**
     * Per-band arrays indexed from zero and sized to bandCount when first created; each boolean
     * twin records whether the matching database value was non-null.
     */
    protected double[] noDatas = null;
    protected boolean[] hasNodata = null;
    /**
     * An entry stays null wherever hasStatitics is false; hasPercentile is only allocated when
     * stretching is on.
     */
    protected RasterStatitics[] rasterStatitics = null;
    protected boolean[] hasStatitics = null;
    protected boolean[] hasPercentile = null;
    protected String [] colorInterps = null;

    /**
     * Gives the name used in ST_Clip's celltype option; codes 1 to 4 and 0 give an empty string,
     * which the clip request then carries as is.
     */
    public String getCellTypeAsString() {
        switch (this.getCellType()) {
            case RasterDataset.CELLTYPE_8BUI:
                return "8BUI";
            case RasterDataset.CELLTYPE_8BSI:
                return "8BSI";
            case RasterDataset.CELLTYPE_16BUI:
                return "16BUI";
            case RasterDataset.CELLTYPE_16BSI:
                return "16BSI";
            case RasterDataset.CELLTYPE_32BUI:
                return "32BUI";
            case RasterDataset.CELLTYPE_32BSI:
                return "32BSI";
            case RasterDataset.CELLTYPE_32BF:
                return "32BF";
            case RasterDataset.CELLTYPE_64BF:
                return "64BF";
            default:
                return "";
        }
    }

    /**
     * Case-insensitive inverse of getCellTypeAsString. Any other name returns 0, which makes
     * makeBufferedImage return null. A null argument throws, and Open's catch turns that into a
     * failed open.
     */
    public int StringToCellType(String cellType) {
        if (cellType.equalsIgnoreCase("8BSI")) {
             return CELLTYPE_8BSI;
        } else if (cellType.equalsIgnoreCase("8BUI")) {
            return CELLTYPE_8BUI;
        } else if (cellType.equalsIgnoreCase("16BSI")) {
            return CELLTYPE_16BSI;
        } else if (cellType.equalsIgnoreCase("16BUI")) {
            return CELLTYPE_16BUI;
        } else if (cellType.equalsIgnoreCase("32BSI")) {
            return CELLTYPE_32BSI;
        } else if (cellType.equalsIgnoreCase("32BUI")) {
            return CELLTYPE_32BUI;
        } else if (cellType.equalsIgnoreCase("32BF")) {
            return CELLTYPE_32BF;
        } else if (cellType.equalsIgnoreCase("64BF")) {
            return CELLTYPE_64BF;
        }
        return 0;
    }

    /**
     * Only stores the connection description; nothing is read from the database until Open.
     */
    public RasterDataset(RasterDatasetInfo rdi) {
        this.rdi = rdi;
    }

    /*
       @param sql
       the query
       @return
       result set
        */
    public static ResultSet ExecuteQuery(String sql, RasterDatasetInfo rdi) {
        // The connection is released later by CloseResultSet through the statement, so every
        // non-null result must be handed to it.
        Connection conn = RasterConnectionPools.getInstance().getConnection(rdi);
        if (conn == null) {
            return null;
        }
        try {
            Statement Stmt = conn.createStatement();
            ResultSet rs = Stmt.executeQuery(sql);
            // The cursor is moved to the first row here, so callers read columns without calling
            // next themselves.
            rs.next();
            return rs;
        } catch (Exception e) {
            // On failure the connection is closed here and null is returned; callers then throw on
            // their first read and take their failure path.
            e.printStackTrace();
            try {
                conn.close();
            } catch (Exception e1) {

            }
            return null;
        }
    }

    /*
       @param sql
       the query
       @return
       result set
        */
    public ResultSet ExecuteQuery(String sql) {
        // Instance form bound to this dataset's RasterDatasetInfo.
        return ExecuteQuery(sql, this.rdi);
    }

    /**
     * Statement and connection are fetched before rs.close because JDBC does not allow
     * getStatement on a closed result set; they are then closed in the order result set,
     * statement, connection.
     */
    public static void CloseResultSet(ResultSet rs) {
        if (rs == null) {
            return;
        }
        try {
            Statement stmt = rs.getStatement();
            Connection conn = rs.getStatement().getConnection();
            rs.close();
            stmt.close();
            conn.close();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            logger.log(RasterFormat.LoggerLevel, "close  resultset");
        }
    }

    /**
     * Fetches every band's nodata value in one row with one column per band and zero-based band
     * numbers; for three bands the select list is ST_Nodata(a.col, 0), ST_Nodata(a.col, 1),
     * ST_Nodata(a.col, 2). It selects by the raster id that Open stored.
     */
    public boolean GetNoDatas() {
        // Arrays are created only when null, so a later call refills them in place and keeps the
        // size from the first call.
        if (noDatas == null) {
            noDatas = new double[bandCount];
        }
        if (hasNodata == null) {
            hasNodata = new boolean[bandCount];
        }
        StringBuilder bands = new StringBuilder();
        for (int i = 0; i < bandCount; i++) {
            if (i > 0) {
                bands.append(",");
            }
            bands.append(String.format("ST_Nodata(a.%s, %d)", rdi.getColumn(), i));
        }
        String sql = String.format("SELECT %s  FROM %s.%s a  WHERE cast(ST_RasterID(%s) AS VARCHAR)='%s'  LIMIT 1", bands.toString(), rdi.getSchema(), rdi.getTable(), rdi.getColumn(), rdi.getRid());
        logger.log(RasterFormat.LoggerLevel, sql);
        ResultSet rs = ExecuteQuery(sql);
        try {
            for (int i = 0; i < bandCount; i++) {
                // getDouble returns 0 for SQL NULL, so only hasNodata tells a missing nodata value
                // from a real 0.
                hasNodata[i] = (rs.getObject(i + 1) != null);
                noDatas[i] = rs.getDouble(i + 1);
            }
        } catch (Exception e) {
            // A null result set or an absent column throws here, and the method reports false.
            return false;
        } finally {
            CloseResultSet(rs);
        }
        return true;
    }

    /**
     * Valid only after Open succeeded; band is zero-based, in the same order as the query columns.
     */
    public boolean HasNoData(int band) {
        return hasNodata[band];
    }

    public double GetNoData(int band) {
        return noDatas[band];
    }

    public Boolean GetStretch() {
        return this.rdi.getStretch();
    }

    /**
     * Checks whether the first row matching the filter carries overview metadata: the JSON text at
     * attributes.overview.table must have more than two characters. A missing key gives SQL NULL,
     * which getBoolean reads as false.
     */
    public static boolean IsOverview(RasterDatasetInfo rdi) {
        boolean isOverview = false;
        String sql = String.format("select length((((st_metadata(%s)::json->'attributes')::json->'overview')->'table')::text) > 2 from %s.%s  WHERE %s limit 1 ",
                rdi.getColumn(), rdi.getSchema(), rdi.getTable(), rdi.getFilter());
        logger.log(RasterFormat.LoggerLevel,sql);
        ResultSet rs = ExecuteQuery(sql, rdi);
        try {
            // Any failure, including a null result set, is logged and leaves the answer false, so
            // the plain dataset class is chosen.
            isOverview = rs.getBoolean(1);
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage());
        } finally {
            CloseResultSet(rs);
        }
        return isOverview;
    }

    /**
     * Factory that picks RasterOverviewDataset when IsOverview is true and this class otherwise,
     * then returns the instance only if its Open succeeds and null if it fails.
     */
    public static RasterDataset OpenDataset(RasterDatasetInfo rdi) {
        RasterDataset rtn = null;
        if (IsOverview(rdi)) {
            rtn = new RasterOverviewDataset(rdi);
        } else {
            rtn = new RasterDataset(rdi);
        }

        if (rtn.Open()) {
            return rtn;
        }
        logger.log(Level.SEVERE, "Failed to open dataset");
        return null;

    }

    /**
     * Loads the first row matching the configured filter. The raster id read here is written back
     * into the shared RasterDatasetInfo, and every later query in this class selects by that id
     * instead of the filter.
     */
    protected boolean Open() {
        logger.log(RasterFormat.LoggerLevel, "Try to open ganos raster dataset :");
        logger.log(RasterFormat.LoggerLevel, "\tHost=" + rdi.getHost());
        logger.log(RasterFormat.LoggerLevel, "\tPort=" + Integer.toString(rdi.getPort()));
        logger.log(RasterFormat.LoggerLevel, "\tDatabase=" + rdi.getDatabase());
        logger.log(RasterFormat.LoggerLevel, "\tUserName=" + rdi.getUserName());
        logger.log(RasterFormat.LoggerLevel, "\tTable=" + rdi.getTable());
        logger.log(RasterFormat.LoggerLevel, "\tColumn=" + rdi.getColumn());
        logger.log(RasterFormat.LoggerLevel, "\tRid=" + rdi.getRid());
        // Columns 1 to 11 hold, in order, the id, band count, width, height, cell type name, srid,
        // top pyramid level, srtext, world-space extent, authority name and authority code; the
        // LEFT JOIN keeps the row when the SRID has no spatial_ref_sys entry.
        String sql = String.format("SELECT ST_RasterID(a.%s), ST_numBands(a.%s), ST_width(a.%s), ST_height(a.%s), ST_cellType(a.%s), ST_srid(a.%s), ST_TopPyramidLevel(a.%s), s.srtext, ST_extent(a.%s, 'World'::CoorSpatialOption), s.auth_name, s.auth_srid  FROM %s.%s a LEFT JOIN spatial_ref_sys s  ON ST_SRID(a.%s) = s.srid WHERE %s limit 1",
                rdi.getColumn(), rdi.getColumn(), rdi.getColumn(), rdi.getColumn(), rdi.getColumn(), rdi.getColumn(), rdi.getColumn(), rdi.getColumn(), rdi.getSchema(), rdi.getTable(), rdi.getColumn(), rdi.getFilter());
        logger.log(RasterFormat.LoggerLevel, sql);
        ResultSet rs = ExecuteQuery(sql);
        try {
            rdi.setRid(rs.getString(1));
            bandCount = rs.getInt(2);
            width = rs.getInt(3);
            height = rs.getInt(4);
            cellType = StringToCellType(rs.getString(5));
            srid = rs.getInt(6);
            pyramidLevel = rs.getInt(7);
            spatialRef = rs.getString(8);
            String sExtent = rs.getString(9);
            //box (128176,817281,234536,1276960)
            sExtent = sExtent.replace('(', ' ');
            sExtent = sExtent.replace(')', ' ');
            sExtent = sExtent.trim();

            String[] coords = sExtent.split(",");
            // Taking min and max makes the result independent of corner order: x values 10 and 0
            // give minX 0 and maxX 10.
            minX = Math.min(Double.parseDouble(coords[0]), Double.parseDouble(coords[2]));
            minY = Math.min(Double.parseDouble(coords[1]), Double.parseDouble(coords[3]));
            maxX = Math.max(Double.parseDouble(coords[0]), Double.parseDouble(coords[2]));
            maxY = Math.max(Double.parseDouble(coords[1]), Double.parseDouble(coords[3]));
            setAuthName(rs.getString(10));
            setAuthSrid(rs.getInt(11));
        } catch (Exception e) {
            // Any failure, such as no matching row or an unparsable extent, fails the open; the
            // finally block still releases the connection.
            return false;
        } finally {
            CloseResultSet(rs);
        }
        logger.log(RasterFormat.LoggerLevel, "raster dataset Info :");
        logger.log(RasterFormat.LoggerLevel, "\tbandCount=" + Integer.toString(bandCount));
        logger.log(RasterFormat.LoggerLevel, "\twidth=" + Integer.toString(width));
        logger.log(RasterFormat.LoggerLevel, "\theight=" + Integer.toString(height));
        logger.log(RasterFormat.LoggerLevel, "\tcellType=" + this.getCellTypeAsString());
        logger.log(RasterFormat.LoggerLevel, "\tsrid=" + Integer.toString(srid));
        logger.log(RasterFormat.LoggerLevel, "\tpyramidLevel=" + Integer.toString(pyramidLevel));
        logger.log(RasterFormat.LoggerLevel, "\tspatialRef=" + spatialRef);
        logger.log(RasterFormat.LoggerLevel, "\tminx=" + Double.toString(minX));
        logger.log(RasterFormat.LoggerLevel, "\tminY=" + Double.toString(minY));
        logger.log(RasterFormat.LoggerLevel, "\tmaxX=" + Double.toString(maxX));
        logger.log(RasterFormat.LoggerLevel, "\tmaxY=" + Double.toString(maxY));


        // The statistics, nodata and colour-interpretation loads run in this order and stop at the
        // first failure; all three need the raster id and bandCount set above.
        return GetStatistics() && GetNoDatas() && GetColorInterps();
    }


    public String getSpatialRef() {
        return spatialRef;
    }

    public String getName() {
        return rdi.getName();
    }

    /**
     * Ground units per pixel at full resolution: an extent from 0 to 1000 over 500 columns gives
     * 2.0.
     */
    protected double getXResolution() {
        return (maxX - minX) / this.getWidth();
    }

    protected double getYResolution() {
        return (maxY - minY) / this.getHeight();
    }

    /**
     * Matches a pyramid level to the output by dividing the window's ground size per output pixel
     * by the native resolution, taking the base-2 logarithm and rounding. With a native resolution
     * of 1.0, a 256-pixel-wide request covering 1024 units gives ratio 4, log2 2, so level 2 if
     * the pyramid is that deep.
     */
    public int calcPyramidLevel(int w, int h, double gnd_Width, double gnd_Height) {
        logger.log(RasterFormat.LoggerLevel, String.format("CalcPramidLevel: width %d, height %d, gnd width %f, gnd height %f", w, h, gnd_Width, gnd_Height));
        double win_xRes, win_yRes;
        win_xRes = gnd_Width / w;
        win_yRes = gnd_Height / h;
        double xScale = win_xRes / this.getXResolution();
        double yScale = win_yRes / this.getYResolution();

        // A ratio of 0.99 or less on either axis means the output is at least as fine as the data,
        // so full resolution is used; a ratio between 0.99 and 1 gives a negative logarithm, which
        // the clamps below turn into 0.
        if (xScale <= 0.99 || yScale <= 0.99)
            return 0;

        xScale = Math.log(xScale) / Math.log(2);
        if (xScale < 0)
            xScale = 0;
        yScale = Math.log(yScale) / Math.log(2);
        if (yScale < 0)
            yScale = 0;
        double scale;
        // The smaller axis wins, so the level is never coarser than either axis allows; Math.round
        // sends ratio 3 (log2 about 1.58) to level 2.
        scale = Math.min(xScale, yScale);

        // The rounded level is capped at the deepest level the raster has.
        return (Math.min((int) Math.round(scale), this.pyramidLevel));
    }

    /**
     * When the request names no bands, defaults are written back into it before the list is built,
     * so the request reflects the bands actually used.
     */
    public String getBandsString(RasterRequest request) {
        if (request.getBands() == null) {
            // ToDo: Guess Order avoid two band for convert image.
            int size = Math.min(3, this.getBandCount()) == 2 ? 1 : Math.min(3, this.getBandCount());
            int[] bands = new int[size];
            for (int i = 0; i < size; i++)
                bands[i] = i;
            request.setBands(bands);
        }
        StringBuilder sBands = new StringBuilder();
        // At most the first three requested bands are emitted, so a request for [4,2,1,0] becomes
        // "4,2,1".
        for (int i = 0; i < Math.min(request.getBands().length, 3); i++) {
            if (i > 0) {
                sBands.append(",");
            }
            sBands.append(Integer.toString(request.getBands()[i]));
        }

        return sBands.toString();
    }

    /**
     * Replaces each interior pixel with the mean of its param-by-param neighbourhood in
     * band-interleaved data, where sample b of pixel (x, y) sits at (y*width + x)*band + b. With
     * param 3, k is 1 and the one-pixel border is left unchanged.
     */
    void arithmeticAverageFilter(byte[] data, int width, int height, int band, int param) {
        // With four or more bands only the first three are smoothed and later bands keep their
        // values; the index stride still uses the full band count.
        int band_handle = (band >= 4) ? 3 : band;
        int k = (param - 1) / 2;
        // 8BSI samples keep their sign; 8BUI ones are read as 0..255.
        int mask = cellType == CELLTYPE_8BSI ? -1 : 0xff;
        // Each pixel averages the unfiltered neighbours.
        byte[] source = data.clone();
        for (int h = k; h < height - k; h++) {
            for (int w = k; w < width - k; w++) {
                int[] sum = new int[band_handle];
                for (int x = w - k; x <= w + k; x++) {
                    for (int y = h - k; y <= h + k; y++) {
                        for (int b = 0; b < band_handle; b++) {
                            sum[b] += source[(y * width + x) * band + b] & mask;
                        }

                    }
                }
                for (int b = 0; b < band_handle; b++) {
                    // The sum is divided by param squared and truncated toward zero: nine 8BUI
                    // samples summing to 1000 give 111.
                    int value = (int) (sum[b] / Math.pow(param, 2));
                    data[(h * width + w) * band + b] = (byte) value;
                }
            }
        }
    }

    /**
     * Same windowed mean as the byte version for 16-bit samples; an int sum holds nine 16-bit
     * values without overflow, since 9 x 65535 is 589815.
     */
    void arithmeticAverageFilter(short[] data, int width, int height, int band, int param) {
        int band_handle = (band >= 4) ? 3 : band;
        int k = (param - 1) / 2;
        // 16BSI samples keep their sign; 16BUI ones are read as 0..65535.
        int mask = cellType == CELLTYPE_16BSI ? -1 : 0xffff;
        // Each pixel averages the unfiltered neighbours.
        short[] source = data.clone();
        for (int h = k; h < height - k; h++) {
            for (int w = k; w < width - k; w++) {
                int[] sum = new int[band_handle];
                for (int x = w - k; x <= w + k; x++) {
                    for (int y = h - k; y <= h + k; y++) {
                        for (int b = 0; b < band_handle; b++) {
                            sum[b] += source[(y * width + x) * band + b] & mask;
                        }

                    }
                }
                for (int b = 0; b < band_handle; b++) {
                    int value = (int) (sum[b] / Math.pow(param, 2));
                    // The cast keeps the low 16 bits, the same width the samples were decoded
                    // from.
                    data[(h * width + w) * band + b] = (short) value;
                }
            }
        }
    }

    /**
     * Long sums keep nine 32-bit samples from overflowing before the division.
     */
    void arithmeticAverageFilter(int[] data, int width, int height, int band, int param) {
        int band_handle = (band >= 4) ? 3 : band;
        int k = (param - 1) / 2;
        // Each pixel averages the unfiltered neighbours.
        int[] source = data.clone();
        for (int h = k; h < height - k; h++) {
            for (int w = k; w < width - k; w++) {
                long[] sum = new long[band_handle];
                for (int x = w - k; x <= w + k; x++) {
                    for (int y = h - k; y <= h + k; y++) {
                        for (int b = 0; b < band_handle; b++) {
                            sum[b] += source[(y * width + x) * band + b];
                        }

                    }
                }
                for (int b = 0; b < band_handle; b++) {
                    int value = (int) (sum[b] / Math.pow(param, 2));
                    data[(h * width + w) * band + b] = value;
                }
            }
        }
    }

    /**
     * Sums are kept in double to limit rounding error across the window before the mean is
     * narrowed back to float.
     */
    void arithmeticAverageFilter(float[] data, int width, int height, int band, int param) {
        int band_handle = (band >= 4) ? 3 : band;
        int k = (param - 1) / 2;
        // Each pixel averages the unfiltered neighbours.
        float[] source = data.clone();
        for (int h = k; h < height - k; h++) {
            for (int w = k; w < width - k; w++) {
                double[] sum = new double[band_handle];
                for (int x = w - k; x <= w + k; x++) {
                    for (int y = h - k; y <= h + k; y++) {
                        for (int b = 0; b < band_handle; b++) {
                            sum[b] += source[(y * width + x) * band + b];
                        }

                    }
                }
                for (int b = 0; b < band_handle; b++) {
                    float value = (float) (sum[b] / Math.pow(param, 2));
                    data[(h * width + w) * band + b] = value;
                }
            }
        }
    }

    void arithmeticAverageFilter(double[] data, int width, int height, int band, int param) {
        int band_handle = (band >= 4) ? 3 : band;
        int k = (param - 1) / 2;
        // Each pixel averages the unfiltered neighbours.
        double[] source = data.clone();
        for (int h = k; h < height - k; h++) {
            for (int w = k; w < width - k; w++) {
                double[] sum = new double[band_handle];
                for (int x = w - k; x <= w + k; x++) {
                    for (int y = h - k; y <= h + k; y++) {
                        for (int b = 0; b < band_handle; b++) {
                            sum[b] += source[(y * width + x) * band + b];
                        }

                    }
                }
                for (int b = 0; b < band_handle; b++) {
                    // The mean is stored without truncation, unlike the integer versions.
                    double value = sum[b] / Math.pow(param, 2);
                    data[(h * width + w) * band + b] = value;
                }
            }
        }
    }


    /**
     * Decodes the raw bytes according to this dataset's cellType, applies the 3x3 mean when
     * RasterDatasetInfo asks for averaging, and passes the typed array to the matching
     * RasterImageBuilder conversion, whose last argument is true when there are four or more
     * bands.
     */
    public BufferedImage makeBufferedImage(int subset_height, int subset_width, int subset_band, byte[] subset_pixels) {
        // Cell types without a case, including codes 1 to 4 and the 0 from an unknown name, fall
        // through to a null result.
        switch (this.cellType) {
            case CELLTYPE_8BUI:
            // Signed and unsigned 8-bit cells share one path; the filter's mask is what tells them
            // apart.
            case CELLTYPE_8BSI: {
                if (subset_pixels != null) {
                    if (rdi.getAverage()) {
                        arithmeticAverageFilter(subset_pixels, subset_width, subset_height, subset_band, 3);
                    }
                } else {
                    // A null buffer becomes an all-zero array of width times height times bands
                    // samples.
                    subset_pixels = new byte[subset_width * subset_height * subset_band]; //defult:black and transparent
                }
                return RasterImageBuilder.CovertImageByte(subset_pixels, subset_width, subset_height, subset_band, subset_band >= 4);
            }

            case CELLTYPE_16BUI: {
                short[] short_array = null;
                if (subset_pixels != null) {
                    short_array = new short[subset_pixels.length / 2];
                    // Samples are read little-endian, matching the NDR endian requested by
                    // subsetValue's ST_Clip; n bytes yield n/2 shorts, and an odd trailing byte is
                    // ignored.
                    ByteBuffer.wrap(subset_pixels).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(short_array);
                    if (rdi.getAverage()) {
                        arithmeticAverageFilter(short_array, subset_width, subset_height, subset_band, 3);
                    }
                } else {
                    short_array = new short[subset_width * subset_height * subset_band]; //defult:black and transparent
                }
                return RasterImageBuilder.CovertImageUShort(short_array, subset_width, subset_height, subset_band, subset_band >= 4);
            }
            case CELLTYPE_16BSI: {
                short[] short_array = null;
                if (subset_pixels != null) {
                    short_array = new short[subset_pixels.length / 2];
                    ByteBuffer.wrap(subset_pixels).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(short_array);
                    if (rdi.getAverage()) {
                        arithmeticAverageFilter(short_array, subset_width, subset_height, subset_band, 3);
                    }
                } else {
                    short_array = new short[subset_width * subset_height * subset_band]; //defult:black and transparent
                }
                return RasterImageBuilder.CovertImageShort(short_array, subset_width, subset_height, subset_band, subset_band >= 4);
            }
            // Signed and unsigned 32-bit cells share one decoding and one image conversion.
            case CELLTYPE_32BUI:
            case CELLTYPE_32BSI: {
                int[] int_array = null;
                if (subset_pixels != null) {
                    int_array = new int[subset_pixels.length / 4];
                    ByteBuffer.wrap(subset_pixels).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer().get(int_array);
                    if (rdi.getAverage()) {
                        arithmeticAverageFilter(int_array, subset_width, subset_height, subset_band, 3);
                    }
                } else {
                    int_array = new int[subset_width * subset_height * subset_band]; //defult:black and transparent
                }
                return RasterImageBuilder.CovertImageInt(int_array, subset_width, subset_height, subset_band, subset_band >= 4);
            }

            case CELLTYPE_32BF: {
                float[] float_array = null;
                if (subset_pixels != null) {
                    float_array = new float[subset_pixels.length / 4];
                    ByteBuffer.wrap(subset_pixels).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer().get(float_array);
                    if (rdi.getAverage()) {
                        arithmeticAverageFilter(float_array, subset_width, subset_height, subset_band, 3);
                    }
                } else {
                    float_array = new float[subset_width * subset_height * subset_band]; //defult:black and transparent
                }

                return RasterImageBuilder.CovertImageFloat(float_array, subset_width, subset_height, subset_band, subset_band >= 4);
            }

            case CELLTYPE_64BF: {
                double[] double_array = null;
                if (subset_pixels != null) {
                    double_array = new double[subset_pixels.length / 8];
                    // Eight bytes per sample, so a buffer of 64 bytes yields 8 doubles.
                    ByteBuffer.wrap(subset_pixels).order(ByteOrder.LITTLE_ENDIAN).asDoubleBuffer().get(double_array);
                    if (rdi.getAverage()) {
                        arithmeticAverageFilter(double_array, subset_width, subset_height, subset_band, 3);
                    }
                } else {
                    double_array = new double[subset_width * subset_height * subset_band]; //defult:black and transparent
                }
                return RasterImageBuilder.CovertImageDouble(double_array, subset_width, subset_height, subset_band, subset_band >= 4);
            }

        }
        return null;

    }

    /**
     * Reads band count, width, height and pixel bytes by position from columns 1, 2, 3 and 5 of
     * the row that subsetValue builds; column 4, the compression flag, is not read. The result set
     * and its connection are closed before any image work begins.
     */
    public BufferedImage parseSubset(ResultSet rs) {
        int subset_band = 0, subset_height = 0, subset_width = 0;
        boolean subset_compress = false;
        byte[] subset_pixels;
        try {
            subset_band = rs.getInt(1);
            subset_width = rs.getInt(2);
            subset_height = rs.getInt(3);
            subset_pixels = rs.getBytes(5);
        } catch (Exception e) {
            return null;
        } finally {
            CloseResultSet(rs);
        }

        // For rows from subsetValue, which adds 1 to each clip dimension, a value of 1 means the
        // clip had zero size, and no image is returned.
        if (subset_height == 1 || subset_width == 1)
            return null;

        if (subset_pixels == null) {
            return null;
        }
        return makeBufferedImage(subset_height, subset_width, subset_band, subset_pixels);
    }


    /**
     * coords holds minx, miny, maxx, maxy of the requested window, and w and h give its output
     * size in pixels; the absolute differences give a positive ground size even when the corners
     * are reversed.
     */
    public BufferedImage subsetValue(int w, int h, double[] coords, RasterRequest request) {
        int pydLevel = calcPyramidLevel(w, h, Math.abs(coords[2] - coords[0]), Math.abs(coords[3] - coords[1]));
        if (pydLevel > this.getPyramidLevel()) {
            pydLevel = this.getPyramidLevel();
        }
        // The request is intersected with the dataset extent so the clip box stays inside the
        // data: a dataset spanning x 0 to 1000 and a request from -200 to 500 give 0 to 500.
        double minx = Math.max(minX, coords[0]);
        double miny = Math.max(minY, coords[1]);
        double maxx = Math.min(maxX, coords[2]);
        double maxy = Math.min(maxY, coords[3]);
        logger.log(RasterFormat.LoggerLevel, String.format("Width:%d， Height: %d", w, h));
        logger.log(RasterFormat.LoggerLevel, String.format("Request Extent(%f, %f, %f, %f)", coords[0], coords[1], coords[2], coords[3]));
        logger.log(RasterFormat.LoggerLevel, String.format("Query Extent(%f, %f, %f, %f)", minx, miny, maxx, maxy));
        int band_count;
        String image, band_string;
        String[] customBands = request.getCustomBands();
        // Custom band strings are joined with commas; otherwise default or requested indices are
        // used. band_count counts the comma-separated items.
        band_string = (customBands != null) ? String.join(",", customBands) : getBandsString(request);
        band_count = band_string.split(",").length;
        // Single quotes are doubled because the band list is placed inside a quoted SQL literal.
        band_string = quoteLiteral(band_string);
        // Locale.ROOT forces '.' as the decimal separator, so the %f values form a valid box
        // literal under any default locale. The JSON options ask for band-interleaved,
        // uncompressed, little-endian pixels of this dataset's cell type, which is the layout
        // makeBufferedImage and the filters index.
        image = String.format(Locale.ROOT, "ST_Clip(%s, %d, '%s', '((%f,%f),(%f,%f))'::box, 'World'::boxtype, '{\"interleaving\": \"BIP\", \"celltype\":\"%s\", \"compression\":\"%s\", \"endian\":\"NDR\"}') as value ",
                rdi.getColumn(), pydLevel, band_string, minx, miny, maxx, maxy, this.getCellTypeAsString(), "None");

        // Column order must stay band_count, width, height, compress, value because parseSubset
        // reads by position; width and height are the clip dimensions plus 1, band_count is capped
        // at 3, and the row is selected by the id Open stored.
        String sql = String.format(Locale.ROOT, "SELECT %d as band_count,width(ST_ClipDimension(%s, %d, '((%f,%f),(%f,%f))'))+1 as width, height(ST_ClipDimension(%s, %d, '((%f,%f),(%f,%f))'))+1 as height,  %d as compress, %s from %s.%s WHERE cast(ST_RasterID(%s) AS VARCHAR)='%s'",
                Math.min(band_count, 3), rdi.getColumn(), pydLevel, minx, miny, maxx, maxy, rdi.getColumn(), pydLevel, minx, miny, maxx, maxy, 0, image, rdi.getSchema(), rdi.getTable(), rdi.getColumn(), rdi.getRid());

        logger.log(RasterFormat.LoggerLevel, sql);
        ResultSet rs = ExecuteQuery(sql);
        return parseSubset(rs);
    }


    /**
     * Null passes through unchanged; a'b becomes a''b.
     */
    private static String quoteLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getSrid() {
        return srid;
    }

    public void setSrid(int srid) {
        this.srid = srid;
    }

    public int getCellType() {
        return cellType;
    }

    public void setCellType(int cellType) {
        this.cellType = cellType;
    }

    public int getBandCount() {
        return bandCount;
    }

    /**
     * Changing the count after the loaders have run does not resize most per-band arrays, because
     * they are created only when null.
     */
    public void setBandCount(int bandCount) {
        this.bandCount = bandCount;
    }

    public int getPyramidLevel() {
        return pyramidLevel;
    }

    /**
     * Sets the upper bound on the level calcPyramidLevel may return.
     */
    public void setPyramidLevel(int pyramidLevel) {
        this.pyramidLevel = pyramidLevel;
    }

    public double getMinX() {
        return minX;
    }

    /**
     * The extent setters do not re-normalise, so callers must keep each min at or below its max
     * for the resolution and intersection arithmetic.
     */
    public void setMinX(double minX) {
        this.minX = minX;
    }

    public double getMinY() {
        return minY;
    }

    public void setMinY(double minY) {
        this.minY = minY;
    }

    public double getMaxX() {
        return maxX;
    }

    public void setMaxX(double maxX) {
        this.maxX = maxX;
    }

    public double getMaxY() {
        return maxY;
    }

    public void setMaxY(double maxY) {
        this.maxY = maxY;
    }

    public void setSpatialRef(String spatialRef) {
        this.spatialRef = spatialRef;
    }

    /**
     * The same object is shared with the caller, and Open writes the raster id into it.
     */
    public RasterDatasetInfo getRdi() {
        return rdi;
    }

    public void setRdi(RasterDatasetInfo rdi) {
        this.rdi = rdi;
    }

    public int getAuthSrid() {
        return auth_srid;
    }

    public void setAuthSrid(int auth_srid) {
        this.auth_srid = auth_srid;
    }

    public String getAuthName() {
        return auth_name;
    }

    /**
     * A null from the LEFT JOIN becomes an empty string, so a missing spatial_ref_sys row reads as
     * empty rather than null.
     */
    public void setAuthName(String auth_name) {
        this.auth_name = auth_name == null ? "" : auth_name;
    }


    //一个raster所有波段一个查询
    public boolean GetStatistics() {
        // Each band's st_statistics result is JSON text that fastjson parses into RasterStatitics;
        // a NULL column leaves that band's entry null and its flag false.
        if (rasterStatitics == null) {
            rasterStatitics = new RasterStatitics[bandCount];
        }
        if (hasStatitics == null) {
            hasStatitics = new boolean[bandCount];
        }
        StringBuilder bands = new StringBuilder();
        for (int i = 0; i < bandCount; i++) {
            if (i > 0) {
                bands.append(",");
            }
            bands.append(String.format("st_statistics(a.%s, %d)", rdi.getColumn(), i));
        }
        String sql = String.format("SELECT %s  FROM %s.%s a  WHERE cast(ST_RasterID(%s) AS VARCHAR)='%s'  LIMIT 1", bands.toString(), rdi.getSchema(), rdi.getTable(), rdi.getColumn(), rdi.getRid());
        logger.log(RasterFormat.LoggerLevel, sql);
        ResultSet rs = ExecuteQuery(sql);
        try {
            for (int i = 0; i < bandCount; i++) {
                String result = rs.getString(i + 1);
                // wasNull refers to the most recent read, so the getString for the same column
                // must come first.
                if (rs.wasNull()) {
                    hasStatitics[i] = false;
                } else {
                    rasterStatitics[i] = JSONObject.parseObject(result, RasterStatitics.class);
                    hasStatitics[i] = true;
                }
            }
        } catch (Exception e) {
            return false;
        } finally {
            CloseResultSet(rs);
        }

        //---Percentile----
        StringBuilder percBands = new StringBuilder();
        // Each band adds two columns, P2 then P98, so band i lands in columns 2i+1 and 2i+2; band
        // 1 uses columns 3 and 4.
        for (int i = 0; i < bandCount; i++) {
            if (i > 0) {
                percBands.append(",");
            }
            percBands.append(String.format("ST_Percentile(a.%s, %d,2),ST_Percentile(a.%s, %d,98)", rdi.getColumn(), i, rdi.getColumn(), i));
        }
        String percSql = String.format("SELECT %s  FROM %s.%s a  WHERE cast(ST_RasterID(%s) AS VARCHAR)='%s'  LIMIT 1", percBands.toString(), rdi.getSchema(), rdi.getTable(), rdi.getColumn(), rdi.getRid());
        logger.log(RasterFormat.LoggerLevel, percSql);
        // Without stretching, the percentile query is only logged and never run, and hasPercentile
        // keeps its earlier value.
        if (!this.rdi.getStretch()) {
            return true;
        }
        // Reallocated on every stretched call, unlike the other per-band arrays.
        hasPercentile = new boolean[bandCount];
        ResultSet _rs = ExecuteQuery(percSql);
        try {
            //两个结果为一个， P2  P98
            for (int i = 0; i < bandCount; i++) {
                float result_2 = _rs.getFloat(2 * i + 1);
                // Percentiles are attached only to bands that already have a statistics object; a
                // NULL P2 marks the band as lacking percentiles, and its P98 is then not read.
                if (_rs.wasNull() || rasterStatitics[i] == null) {
                    hasPercentile[i] = false;
                } else {
                    float result_98 = _rs.getFloat(2 * i + 2);
                    rasterStatitics[i].setP2(result_2);
                    rasterStatitics[i].setP98(result_98);
                    hasPercentile[i] = true;
                }
            }
        } catch (Exception e) {
            return false;
        } finally {
            CloseResultSet(_rs);
        }

        return true;
    }

    /**
     * Zero-based band index; valid once GetStatistics has run, which Open does.
     */
    public boolean HasStatistic(int band) {
        return hasStatitics[band];
    }


    public RasterStatitics GetStatistic(int band) {
        return rasterStatitics[band];
    }


    /**
     * Reads one st_colorInterp string per band in a single row and stores each as returned, so SQL
     * NULL becomes a null entry. The array is created only when null.
     */
    public boolean GetColorInterps() {
        if (colorInterps == null) {
            colorInterps = new String[bandCount];
        }

        StringBuilder bands = new StringBuilder();
        for (int i = 0; i < bandCount; i++) {
            if (i > 0) {
                bands.append(",");
            }
            bands.append(String.format("st_colorInterp(a.%s, %d)", rdi.getColumn(), i));
        }
        String sql = String.format("SELECT %s  FROM %s.%s a  WHERE cast(ST_RasterID(%s) AS VARCHAR)='%s'  LIMIT 1", bands.toString(), rdi.getSchema(), rdi.getTable(), rdi.getColumn(), rdi.getRid());
        logger.log(RasterFormat.LoggerLevel, sql);
        ResultSet rs = ExecuteQuery(sql);
        try {
            for (int i = 0; i < bandCount; i++) {
                colorInterps[i] = rs.getString(i + 1);
            }
        } catch (Exception e) {
            return false;
        } finally {
            CloseResultSet(rs);
        }
        return true;
    }


    /**
     * Zero-based band index into the array filled by GetColorInterps.
     */
    public String GetColorInterp(int band) {
        return colorInterps[band];
    }

}
