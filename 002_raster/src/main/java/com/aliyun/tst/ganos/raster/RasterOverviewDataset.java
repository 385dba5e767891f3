/*
 * Opens a raster whose coarse levels sit in an overview table and whose fine levels sit in a base
 * table named in the overview's metadata, then reads image windows from whichever table suits the
 * requested scale. Open runs GetOverviewInfo first, because it fills the extent, band count and
 * the base table, column and level that the later steps use. GetBaseResolution then supplies the
 * base resolution, which Open uses to rescale width and height and which calcPyramidLevel divides
 * by. subsetValue either decodes one clipped blob from the overview or merges clipped tiles from
 * the base table. Query steps return false or null on any exception instead of throwing.
 */
package com.aliyun.tst.ganos.raster;

import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

import org.geotools.util.logging.Logging;

public class RasterOverviewDataset extends RasterDataset
{
    private static final Logger logger = Logging.getLogger("org.geotools.data.ganos.raster.overviewdataset");
    /**
     * Base table and column come from the overview metadata in GetOverviewInfo, with JSON quotes
     * stripped, and stay null until then.
     */
    private String baseTableName;
    private String baseColumnName;
    /**
     * Ground units per base pixel, set by GetBaseResolution; zero until it succeeds, and
     * calcPyramidLevel divides by them.
     */
    private double baseXRes = 0;
    private double baseYRes = 0;
    /**
     * Level read from the overview metadata: requested levels at or above it read the overview
     * table, lower ones read base tiles.
     */
    private int basePyramidLevel = 0;

    public String GetBaseTableName()
    {
        return baseTableName;
    }
    public String GetBaseColumn()
    {
        return baseColumnName;
    }
    public String GetOverviewTableName()
    {
        // The overview is the table and column the dataset info was opened with; the base ones
        // come from its metadata.
        return rdi.getTable();
    }
    public String GetOverviewColumn()
    {
        return rdi.getColumn();
    }
    public RasterOverviewDataset(RasterDatasetInfo rdi)
    {
        super(rdi);
        this.rdi = rdi;
    }
    /**
     * Doubles each single quote so the value can sit inside a single-quoted SQL literal, e.g. a'b
     * becomes a''b; null passes through as null.
     */
    private static String escapeLiteral(String value)
    {
        return value == null ? null : value.replace("'", "''");
    }
    /**
     * Reads nodata per band from the first row of the base table, with one ST_Nodata call per band
     * index from 0, e.g. bandCount 2 gives ST_Nodata(a.col, 0),ST_Nodata(a.col, 1). bandCount must
     * already be set by GetOverviewInfo, and the arrays are sized to it only while still null.
     */
    @Override
    public boolean GetNoDatas(){
        if(noDatas == null)
            noDatas = new double[bandCount];
        if(hasNodata == null)
            hasNodata = new boolean[bandCount];
        StringBuilder bands = new StringBuilder();
        for(int i = 0; i < bandCount; i++){
            if(i >  0)
                bands.append(",");
            bands.append(String.format("ST_Nodata(a.%s, %d)", GetBaseColumn(), i));
        }
        String sql = String.format("SELECT %s  FROM %s.%s a  LIMIT 1", bands.toString(), rdi.getSchema(),
                GetBaseTableName());
        logger.log(RasterFormat.LoggerLevel, sql);
        ResultSet rs = ExecuteQuery(sql);
        try {
            for(int i = 0; i < bandCount; i++){
                noDatas[i] = rs.getDouble(i+1);
                // A SQL null means the band has no nodata value; getDouble then returned 0, which
                // is stored but flagged false.
                hasNodata[i] = !rs.wasNull();
            }
        } catch (Exception e) {
            // On failure the arrays may be partly filled; the result set is closed either way.
            return false;
        } finally {
            CloseResultSet(rs);
        }
        return true;
    }
    /**
     * Derives base ground resolution from the first base raster's pixel size and world extent: an
     * extent ((0,0),(100,50)) on a 200 by 100 raster gives 0.5 and 0.5.
     */
    public boolean GetBaseResolution()
    {
        String sql= String.format("SELECT ST_width(a.%s), ST_height(a.%s), ST_extent(a.%s, 0, 'World')  FROM %s.%s a LIMIT 1",
                GetBaseColumn(), GetBaseColumn(), GetBaseColumn(), rdi.getSchema(), GetBaseTableName());
        logger.log(RasterFormat.LoggerLevel, sql);
        ResultSet rs  = ExecuteQuery(sql);
        try{
            int Width  = rs.getInt(1);
            int Height = rs.getInt(2);
            String sExtent  = rs.getString(3);
            // Parentheses become spaces and the text is split on commas into four numbers;
            // parseDouble ignores the surrounding blanks. Min and max are taken since the corners
            // may come in either order.
            sExtent = sExtent.replace('(', ' ');
            sExtent = sExtent.replace(')', ' ');
            sExtent = sExtent.trim();
            String[] coords = sExtent.split(",");
            double MinX = Math.min(Double.parseDouble(coords[0]),Double.parseDouble(coords[2]));
            double MinY = Math.min(Double.parseDouble(coords[1]),Double.parseDouble(coords[3]));
            double MaxX = Math.max(Double.parseDouble(coords[0]),Double.parseDouble(coords[2]));
            double MaxY = Math.max(Double.parseDouble(coords[1]),Double.parseDouble(coords[3]));
            baseXRes = (MaxX - MinX)/Width;
            baseYRes = (MaxY - MinY)/Height;
        }
        catch(Exception e)
        {
            return false;
        }
        finally
        {
            CloseResultSet(rs);
        }
        return true;
    }
    /**
     * Reads one overview row chosen by the dataset info's filter, left-joined to spatial_ref_sys
     * by SRID, plus the overview block of its metadata attributes naming the base table, column
     * and pyramid level.
     */
    public boolean GetOverviewInfo()
    {
        logger.log(RasterFormat.LoggerLevel, "Try to open overview ganos raster dataset :");
        logger.log(RasterFormat.LoggerLevel, "\tHost=" + rdi.getHost());
        logger.log(RasterFormat.LoggerLevel, "\tPort=" + Integer.toString(rdi.getPort()));
        logger.log(RasterFormat.LoggerLevel, "\tDatabase=" + rdi.getDatabase());
        logger.log(RasterFormat.LoggerLevel, "\tUserName=" + rdi.getUserName());
        logger.log(RasterFormat.LoggerLevel, "\tTable=" + rdi.getTable());
        logger.log(RasterFormat.LoggerLevel, "\tColumn=" + rdi.getColumn());
        logger.log(RasterFormat.LoggerLevel, "\tRid=" + rdi.getRid());
        String sql = String.format("SELECT ST_RasterID(a.%s), ST_numBands(a.%s), ST_width(a.%s), ST_height(a.%s), ST_cellType(a.%s), ST_srid(a.%s), ST_TopPyramidLevel(a.%s), s.srtext, ST_extent(a.%s, 'World'::CoorSpatialOption), s.auth_name, s.auth_srid, ((st_metadata(a.%s)::json->'attributes')::json->'overview')->'table', ((st_metadata(a.%s)::json->'attributes')::json->'overview')->'column', ((st_metadata(a.%s)::json->'attributes')::json->'overview')->'pyramidLevel'  FROM %s.%s a LEFT JOIN spatial_ref_sys s  ON ST_SRID(a.%s) = s.srid WHERE %s limit 1",
                GetOverviewColumn(), GetOverviewColumn(), GetOverviewColumn(), GetOverviewColumn(),
                GetOverviewColumn(), GetOverviewColumn(), GetOverviewColumn(),GetOverviewColumn(),
                GetOverviewColumn(), GetOverviewColumn(), GetOverviewColumn(), rdi.getSchema(),
                GetOverviewTableName(), GetOverviewColumn(), rdi.getFilter());

        logger.log(RasterFormat.LoggerLevel, sql);
        ResultSet rs = ExecuteQuery(sql);
        try {
            // The rid is replaced with the id of the row actually found.
            rdi.setRid(rs.getString(1));
            bandCount = rs.getInt(2);
            width = rs.getInt(3);
            height = rs.getInt(4);
            cellType = StringToCellType(rs.getString(5));
            srid = rs.getInt(6);
            pyramidLevel = rs.getInt(7);
            spatialRef = rs.getString(8);
            String sExtent  = rs.getString(9);
            sExtent = sExtent.replace('(', ' ');
            sExtent = sExtent.replace(')', ' ');
            sExtent = sExtent.trim();
            String[] coords = sExtent.split(",");
            // Same extent parsing as in GetBaseResolution; this is the overview's extent in world
            // coordinates.
            minX =  Math.min(Double.parseDouble(coords[0]), Double.parseDouble(coords[2]));
            minY =  Math.min(Double.parseDouble(coords[1]), Double.parseDouble(coords[3]));
            maxX =  Math.max(Double.parseDouble(coords[0]), Double.parseDouble(coords[2]));
            maxY =  Math.max(Double.parseDouble(coords[1]), Double.parseDouble(coords[3]));

            setAuthName(rs.getString(10));
            setAuthSrid(rs.getInt(11));

            // The JSON fields come back as quoted text, so quotes are removed, e.g. "3" becomes 3;
            // a missing field gives null, which throws here and makes the method return false.
            baseTableName = rs.getString(12);
            baseTableName = baseTableName.replace("\"","");
            baseColumnName = rs.getString(13);
            baseColumnName = baseColumnName.replace("\"","");
            String pyramid_Level = rs.getString(14);
            pyramid_Level = pyramid_Level.replace("\"","");
            basePyramidLevel = Integer.parseInt(pyramid_Level);

        } catch (Exception e) {
            return false;
        } finally {
            CloseResultSet(rs);
        }

        // Logged only when the read succeeded.
        logger.log(RasterFormat.LoggerLevel, "raster dataset Info :");
        logger.log(RasterFormat.LoggerLevel, "\tbandCount=" + Integer.toString(bandCount));
        logger.log(RasterFormat.LoggerLevel, "\twidth=" + Integer.toString(width));
        logger.log(RasterFormat.LoggerLevel, "\theight=" + Integer.toString(height));
        logger.log(RasterFormat.LoggerLevel, "\tcellType=" + getCellTypeAsString());
        logger.log(RasterFormat.LoggerLevel, "\tsrid=" + Integer.toString(srid));
        logger.log(RasterFormat.LoggerLevel, "\tpyramidLevel=" + Integer.toString(pyramidLevel));
        logger.log(RasterFormat.LoggerLevel, "\tspatialRef=" + spatialRef);
        logger.log(RasterFormat.LoggerLevel, "\tminx=" + Double.toString(minX));
        logger.log(RasterFormat.LoggerLevel, "\tminY=" + Double.toString(minY));
        logger.log(RasterFormat.LoggerLevel, "\tmaxX=" + Double.toString(maxX));
        logger.log(RasterFormat.LoggerLevel, "\tmaxY=" + Double.toString(maxY));
        return true;
    }
    /**
     * Order matters: base table and extent must be known before the base resolution, and both
     * before width, height and level. With an extent 100 wide and baseXRes 0.5, width becomes 200
     * base pixels. The level becomes the overview's top level plus the base level minus one, e.g.
     * 3 and 4 give 6. Each later step runs only if the earlier ones return true.
     */
    @Override
    protected boolean Open()
    {
        if(!GetOverviewInfo())
            return false;
        if(!GetBaseResolution())
            return false;
        width = (int)((maxX - minX)/baseXRes);
        height = (int)((maxY - minY)/baseYRes);
        pyramidLevel = pyramidLevel + basePyramidLevel;
        pyramidLevel--;
        return  GetNoDatas() && GetStatistics() && GetColorInterps();
    }
    /**
     * Turns the window's ground units per pixel into a power-of-two step above base resolution.
     * Example: 1000 units over 250 pixels is 4 per pixel; with baseXRes 0.5 the scale is 8 and
     * log2 gives 3; if y gives 2.32, the smaller is taken and ceil yields 3.
     */
    @Override
    public int calcPyramidLevel(int w, int h, double gnd_Width, double gnd_Height) {
        double win_xRes = gnd_Width / w;
        double win_yRes = gnd_Height / h;
        double xScale = win_xRes / baseXRes;
        double yScale = win_yRes / baseYRes;

        // A window finer than base resolution on either axis reads level 0.
        if (xScale <= 0.99 || yScale <= 0.99)
            return 0;

        xScale = Math.log(xScale) / Math.log(2);
        // A scale between 0.99 and 1 has a negative log and is clamped to 0.
        if (xScale < 0) {
            xScale = 0;
        }

        yScale = Math.log(yScale) / Math.log(2);
        if (yScale < 0) {
            yScale = 0;
        }
        int scale = (int) Math.ceil(Math.min(xScale, yScale));
        return scale;
    }

    /**
     * Collects one sub-image per row, reading the current row before calling next, so the result
     * set must already be on its first row. Columns are read as 1 band count, 2 width, 3 height, 5
     * pixels, 6 origin and 7 offset; column 4 is not read.
     */
    public List<RasterSubImage> parseSubsetList(ResultSet rs)
    {
        int subset_band = 0;
        int subset_height = 0;
        int subset_width = 0;
        List<RasterSubImage> rtn = new ArrayList<RasterSubImage>();

        try {
            do {
                RasterSubImage sv = new RasterSubImage();

                subset_band = rs.getInt(1);
                // continue in a do-while jumps to the loop condition, so a skipped row still
                // advances the result set.
                if(rs.wasNull())        continue;
                subset_width = rs.getInt(2);
                // Rows with a null value or a width or height of 1 or less are dropped.
                if(rs.wasNull() || subset_width <= 1)  continue;
                subset_height = rs.getInt(3);
                if(rs.wasNull() || subset_height <= 1)  continue;
                byte[] subset_pixels = rs.getBytes(5);
                if(rs.wasNull())        continue;
                sv.setHeight(subset_height);
                sv.setWidth(subset_width);
                sv.setImg(subset_pixels);
                sv.setBandSize(subset_band);
                sv.parseOrigin(rs.getString(6));
                if(rs.wasNull())        continue;
                sv.parseOffset(rs.getString(7));
                if(rs.wasNull()) continue;
                rtn.add(sv);
            } while (rs.next() == true);
        } catch (Exception e) {
            // Any exception discards tiles already collected and returns null; the result set is
            // closed in both cases.
            return null;
        } finally {
            CloseResultSet(rs);
        }
        return  rtn;
    }
    @Override
    public BufferedImage parseSubset(ResultSet rs)
    {
        int subset_band = 0;
        int subset_height = 0;
        int subset_width = 0;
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

        // Pixels are little-endian, matching the NDR endian asked for in subsetValue, and are
        // viewed as an array of the cell type's width, e.g. 12 bytes of 16-bit cells give 6
        // shorts. The last argument is true for four or more bands. A cell type not listed returns
        // null.
        switch (cellType)
        {
            case CELLTYPE_8BUI:
            case CELLTYPE_8BSI:
                return RasterImageBuilder.CovertImageByte(subset_pixels, subset_width, subset_height, subset_band, subset_band>=4);
            case CELLTYPE_16BUI:
            {
                short[] short_array = new short[subset_pixels.length / 2];
                ByteBuffer.wrap(subset_pixels).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(short_array);
                return RasterImageBuilder.CovertImageUShort(short_array, subset_width, subset_height, subset_band, subset_band>=4);
            }
            case CELLTYPE_16BSI:
            {
                short[] short_array = new short[subset_pixels.length / 2];
                ByteBuffer.wrap(subset_pixels).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(short_array);
                return RasterImageBuilder.CovertImageShort(short_array, subset_width, subset_height, subset_band, subset_band>=4);
            }
            case CELLTYPE_32BUI:
            case CELLTYPE_32BSI:
            {
                int[] int_array = new int[subset_pixels.length / 4];
                ByteBuffer.wrap(subset_pixels).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer().get(int_array);
                return RasterImageBuilder.CovertImageInt(int_array, subset_width, subset_height, subset_band, subset_band>=4);
            }

            case CELLTYPE_32BF:
            {
                float[] float_array = new float[subset_pixels.length / 4];
                ByteBuffer.wrap(subset_pixels).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer().get(float_array);
                return RasterImageBuilder.CovertImageFloat(float_array, subset_width, subset_height, subset_band, subset_band>=4);
            }
            case CELLTYPE_64BF:
            {
                double[] double_array = new double[subset_pixels.length / 8];
                ByteBuffer.wrap(subset_pixels).order(ByteOrder.LITTLE_ENDIAN).asDoubleBuffer().get(double_array);
                return RasterImageBuilder.CovertImageDouble(double_array, subset_width, subset_height, subset_band, subset_band>=4);
            }
        }
        return null;
    }

    @Override
    public BufferedImage subsetValue(int w, int h, double[] coords, RasterRequest request)
    {
        // coords hold minx, miny, maxx, maxy. The level uses the whole requested window, while the
        // clip box is that window cut to the dataset extent: a dataset from 0 to 100 and a request
        // from -10 to 50 clip from 0 to 50.
        int pydLevel = calcPyramidLevel(w, h, Math.abs(coords[2]-coords[0]), Math.abs(coords[3]-coords[1]));
        double minx = Math.max(minX, coords[0]);
        double miny = Math.max(minY, coords[1]);
        double maxx = Math.min(maxX, coords[2]);
        double maxy = Math.min(maxY, coords[3]);
        String sql;
        // getBandsString also fills in the request's default bands, past which the reader names
        // the merge's mask band Alpha; the chosen bands are read in both branches.
        String band_string = getBandsString(request);
        String[] customBands = request.getCustomBands();
        if (customBands != null) {
            band_string = String.join(",", customBands);
        }
        // The count is taken from the comma list before escaping, e.g. 1,2,3 gives 3.
        int band_count = band_string.split(",").length;
        band_string = escapeLiteral(band_string);
        // At or above the base level the overview table is clipped at the relative level, e.g.
        // level 5 with base 4 reads overview level 1, from the row with id 1 only. Locale.ROOT
        // keeps the %f decimals written with a dot. Width and height are the clip dimensions plus
        // one.
        if(pydLevel >= basePyramidLevel) {
            sql = String.format(Locale.ROOT, "SELECT %s as band_count,width(ST_ClipDimension(%s, %d, '((%f,%f),(%f,%f))'))+1 as width, height(ST_ClipDimension(%s, %d, '((%f,%f),(%f,%f))'))+1 as height,  %d as compress, ST_Clip(%s, %d, '%s', '((%f,%f),(%f,%f))'::box, 'World'::boxtype, '{\"interleaving\": \"BIP\", \"celltype\":\"%s\", \"compression\":\"%s\", \"endian\":\"NDR\"}') as value from %s WHERE id = 1",
                    band_count,
                    GetOverviewColumn(), pydLevel - basePyramidLevel, minx, miny, maxx, maxy,
                    GetOverviewColumn(), pydLevel - basePyramidLevel, minx, miny, maxx, maxy,
                    0, GetOverviewColumn(), pydLevel - basePyramidLevel, band_string, minx, miny, maxx, maxy,
                    getCellTypeAsString(),"none", GetOverviewTableName());

        }else{
            // Below the base level every base tile whose extent overlaps the box is clipped at the
            // requested level. The last two columns give, in raster coordinates, the box's
            // upper-left corner and the upper-left corner of the tile extent cut by the box;
            // parseSubsetList reads them as origin and offset. The extent text is reshaped into
            // BOX text for box2d.
            sql = String.format(Locale.ROOT, "SELECT ST_NumBands(%s) as band_count,width(ST_ClipDimension(%s, %d, '((%f,%f),(%f,%f))'))+1 as width, height(ST_ClipDimension(%s, %d, '((%f,%f),(%f,%f))'))+1 as height,  %d as compress, ST_Clip(%s, %d, '%s', '((%f, %f), (%f, %f))'::box, 'World'::boxtype, '{\"interleaving\": \"BIP\", \"celltype\":\"%s\", \"compression\":\"%s\", \"endian\":\"NDR\"}') as value, ST_World2RastCoord(%s, %d, point(%f, %f)), ST_World2RastCoord(%s, %d, point(ST_XMIN(ST_Intersection(box2d('BOX'||Replace(Replace(ST_Extent(%s)::text, ',', ' '),') (', ','))::geometry, ST_MakeBox2D(ST_Point(%f, %f),ST_Point(%f ,%f)))),ST_YMAX(ST_Intersection(box2d('BOX'||Replace(Replace(ST_Extent(%s)::text, ',', ' '),') (', ','))::geometry, ST_MakeBox2D(ST_Point(%f, %f),ST_Point(%f ,%f))))) )from %s Where ST_Extent(%s) && '((%f, %f),(%f, %f))'::box",
                    GetBaseColumn(),
                    GetBaseColumn(),
                    pydLevel,
                    minx, miny, maxx, maxy,
                    GetBaseColumn(),
                    pydLevel,
                    minx, miny, maxx, maxy,
                    0, GetBaseColumn(), pydLevel, band_string, minx, miny, maxx, maxy,
                    getCellTypeAsString(),"none",
                    GetBaseColumn(),
                    pydLevel, minx, maxy,
                    GetBaseColumn(),
                    pydLevel, GetBaseColumn(), minx, miny, maxx, maxy,
                    GetBaseColumn(), minx, miny, maxx, maxy,
                    GetBaseTableName(),
                    GetBaseColumn(), minx, miny, maxx, maxy
            );
        }
        logger.log(RasterFormat.LoggerLevel, sql);
        ResultSet rs  = ExecuteQuery(sql);

        // The same test picks the decoder, since the two queries return different row shapes.
        if(pydLevel >= basePyramidLevel) {
            return parseSubset(rs);
        }else{
            List<RasterSubImage> images = parseSubsetList(rs);
            // The tiles' clips hold the chosen bands, not ST_NumBands of the tiles.
            for (int i = 0; images != null && i < images.size(); i++) {
                images.get(i).setBandSize(band_count);
            }
            // Tiles are merged into a w by h image with band_count bands and the nodata values
            // from GetNoDatas; 8BUI uses the unsigned merge and 8BSI the signed one, and a cell
            // type not listed returns null.
            switch (cellType)
            {
                case CELLTYPE_8BUI:
                    return RasterMergeSubImages.MergeImagesUByte(images, w, h, band_count, false, noDatas, hasNodata);
                case CELLTYPE_8BSI:
                    return RasterMergeSubImages.MergeImagesByte(images, w, h, band_count, false, noDatas, hasNodata);
                case CELLTYPE_16BUI:
                    return RasterMergeSubImages.MergeImagesUShort(images, w, h, band_count, false, noDatas, hasNodata);
                case CELLTYPE_16BSI:
                    return RasterMergeSubImages.MergeImagesShort(images, w, h, band_count, false, noDatas, hasNodata);
                case CELLTYPE_32BUI:
                case CELLTYPE_32BSI:
                    return RasterMergeSubImages.MergeImagesInt(images, w, h, band_count, false, noDatas, hasNodata);
                case CELLTYPE_32BF:
                    return RasterMergeSubImages.MergeImagesFloat(images, w, h, band_count, false, noDatas, hasNodata);
                case CELLTYPE_64BF:
                    return RasterMergeSubImages.MergeImagesDouble(images, w, h, band_count, false, noDatas, hasNodata);
            }
        }
        return null;
    }
}
