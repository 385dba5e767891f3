/*
 * Mosaics a list of sub-images into one pixel-interleaved raster of a requested width and height.
 * GetExtent takes the union of the sub-images' row and column boxes. Each MergeImages* variant
 * then maps every output pixel into that union with ResizeMap and walks the sub-images in list
 * order. It takes the first sample that is valid and either not nodata (without alpha) or fully
 * opaque (with alpha). A mask band records which pixels were filled: an appended last band, or the
 * source's own last band when hasAlpha is set. The variants differ only in sample type and the
 * marker value used in that band.
 */
package com.aliyun.tst.ganos.raster;

import java.awt.image.BufferedImage;
import java.util.List;
import java.util.logging.Logger;

import org.geotools.util.logging.Logging;

/**
 * Holds only static methods and a static logger, so no state is kept between merges.
 */
public class RasterMergeSubImages {
    /** Logger. */
    protected final static Logger logger = Logging
            .getLogger("org.geotools.data.ganos.raster.mergesubimages");

    /**
     * Returns the pixel-space bounding box of all sub-images, with X for columns and Y for rows.
     * Example: images at (row 0, col 0, 100x100) and (row 50, col 200, 100x100) give MinX 0, MinY
     * 0, MaxX 300, MaxY 150. The list must hold at least one image because element 0 seeds the
     * bounds; every merge method checks for null or empty before calling.
     */
    public static RasterEnvelope GetExtent(List<RasterSubImage> images) {
        long row_min = images.get(0).getRowOffset();
        long col_min = images.get(0).getColOffset();
        // Max edges are offset plus size, so they lie one past the last covered row or column.
        long row_max = row_min + images.get(0).getHeight();
        long col_max = col_min + images.get(0).getWidth();

        // Starts at index 1 because the first image already seeded all four bounds; each later
        // image can only lower the minimums or raise the far edges.
        for (int i = 1; i < images.size(); i++) {
            row_min = Math.min(row_min, images.get(i).getRowOffset());
            col_min = Math.min(col_min, images.get(i).getColOffset());
            row_max = Math.max(row_max, images.get(i).getRowOffset() + images.get(i).getHeight());
            col_max = Math.max(col_max, images.get(i).getColOffset() + images.get(i).getWidth());
        }
        RasterEnvelope env = new RasterEnvelope();
        env.MinX = (int) col_min;
        env.MinY = (int) row_min;
        env.MaxX = (int) col_max;
        env.MaxY = (int) row_max;

        return env;
    }

    /**
     * Maps an output pixel index back into source pixel space: scale by the source-to-output
     * ratio, round down, then shift by the envelope origin. Example: coord 10, ratio 4.0, offset
     * 100 gives floor(40.0) + 100 = 140. Flooring picks the source pixel under the output pixel's
     * leading edge, a nearest-neighbour lookup with no interpolation.
     */
    public static int ResizeMap(int coord, double ratio, int offset) {
        return (int) Math.floor(coord * ratio) + offset;
    }

    /**
     * Merges signed 8-bit sub-images, marking filled pixels with Byte.MAX_VALUE (127). bandcount
     * counts the source bands, including alpha when hasAlpha is set. When hasAlpha is false,
     * noDatas and hasNodata are read for each of the bandcount bands. Pixels that no sub-image
     * fills keep 0 in every band, mask included.
     */
    @SuppressWarnings("Duplicates")
    public static BufferedImage MergeImagesByte(List<RasterSubImage> images, int width,
            int height, int bandcount, boolean hasAlpha, double[] noDatas, boolean[] hasNodata) {
        // With a source alpha band, that band (index bandcount-1) doubles as the mask, so the
        // layouts match. Without one, a trailing mask band is appended. Example: 3 data bands
        // without alpha give dstBand 4.
        int dstBand = bandcount;
        if(!hasAlpha) {
            dstBand += 1;
        }
        // Samples are pixel-interleaved: all dstBand values of one pixel sit together, row after
        // row. The array starts zero-filled, which is also the unfilled state of every mask slot.
        byte[] data = new byte[dstBand * width * height];

        // A null or empty list yields an all-zero raster of the requested shape. This check also
        // keeps GetExtent from reading element 0 of an empty list.
        if (images == null || images.isEmpty()) {
            return RasterImageBuilder.CovertImageByte(data, width, height, dstBand, true);
        }

        RasterEnvelope env = RasterMergeSubImages.GetExtent(images);
        // Source pixels per output pixel along each axis; above 1 shrinks, below 1 enlarges.
        // Example: an envelope 1000 rows tall rendered at height 250 gives row_scale 4.0.
        double row_scale = (double) env.getHeight() / (double) height;
        double colum_scale = (double) env.getWidth() / (double) width;

        for (int row = 0; row < height; row++) {
            for (int column = 0; column < width; column++) {
                // Index of the pixel's first band; its mask slot is pos+dstBand-1. Example: width
                // 256, row 2, column 3, dstBand 4 gives (2*256+3)*4 = 2060, with the mask at 2063.
                int pos = (row * width + column) * dstBand;
                // Resets the mask so the first-hit test below starts from unfilled.
                data[pos+dstBand-1] = 0;
                // Images are tried in list order, so earlier entries win where sub-images overlap.
                for (RasterSubImage image : images) {
                    // Once an earlier image has filled this pixel, the remaining images are
                    // skipped.
                    if (data[pos+dstBand-1] == Byte.MAX_VALUE) {
                        break;
                    }
                    // Images that are not valid at the mapped source point are passed over. The
                    // same row and column mapping is recomputed for every read below.
                    if (image.getValid(ResizeMap(row, row_scale, env.MinY),
                            ResizeMap(column, colum_scale, env.MinX))) {
                        if(!hasAlpha){ // 没有alpha通道
                            boolean valid_nodata = true;
                            // Bands equal to their nodata value are left untouched. If every band
                            // is nodata, the mask stays 0 and the next image gets its chance at
                            // this pixel.
                            for(int band = 0;band < bandcount;band++){
                                byte cell_data = image.getAsByte(ResizeMap(row, row_scale, env.MinY),
                                        ResizeMap(column, colum_scale, env.MinX),band);
                                // The nodata value is narrowed to the sample type before
                                // comparing. Example: nodata 255.0 becomes (byte) -1, so a cell
                                // read as -1 counts as nodata. With hasNodata false for a band,
                                // every value in it is data.
                                if(!hasNodata[band] || cell_data != (byte) noDatas[band]){
                                    data[pos + band] = cell_data;
                                    valid_nodata = false;
                                }
                            }
                            // One non-nodata band is enough to mark the pixel filled, which ends
                            // the image loop on the next pass.
                            if (!valid_nodata){
                                data[pos + dstBand - 1] = Byte.MAX_VALUE;
                            }
                        }else { // 有alpha通道
                            // With alpha, the last source band is the alpha channel and only a
                            // fully opaque sample counts. Any lower alpha, partial transparency
                            // included, falls through to the next image. Nodata values are not
                            // consulted on this path.
                            byte alpha = image.getAsByte(ResizeMap(row, row_scale, env.MinY),
                                    ResizeMap(column, colum_scale, env.MinX), bandcount - 1);
                            if (alpha == Byte.MAX_VALUE ) {
                                data[pos+dstBand-1] = Byte.MAX_VALUE;
                                // Copies only the colour bands; the alpha slot was set to the
                                // marker just above.
                                for(int band = 0;band < bandcount-1;band++){
                                    data[pos + band] = image.getAsByte(ResizeMap(row, row_scale, env.MinY),
                                            ResizeMap(column, colum_scale, env.MinX),band);
                                }
                                // Leaves the image loop at once rather than waiting for the mask
                                // test at the top of the next pass.
                                break;
                            }
                        }

                    }
                }
            }
        }

        // The builder receives the interleaved array together with dstBand, so it must read the
        // same band layout built here.
        return RasterImageBuilder.CovertImageByte(data, width, height, dstBand, true);
    }

    /**
     * Unsigned 8-bit variant of the same merge. Samples are read as shorts through getAsUByte and
     * stored as their low 8 bits. The marker is 0xFF, which is 255 unsigned and -1 as a signed
     * byte.
     */
    @SuppressWarnings("Duplicates")
    public static BufferedImage MergeImagesUByte(List<RasterSubImage> images, int width,
            int height, int bandcount,boolean hasAlpha, double[] noDatas, boolean[] hasNodata) {
        int dstBand = bandcount;
        if(!hasAlpha) {
            dstBand += 1;
        }
        byte[] data = new byte[dstBand * width * height];

        if (images == null || images.isEmpty()) {
            return RasterImageBuilder.CovertImageByte(data, width, height, dstBand, true);
        }

        RasterEnvelope env = RasterMergeSubImages.GetExtent(images);
        double row_scale = (double) env.getHeight() / (double) height;
        double colum_scale = (double) env.getWidth() / (double) width;

        for (int row = 0; row < height; row++) {
            for (int column = 0; column < width; column++) {
                int pos = (row * width + column) * dstBand;
                data[pos+dstBand-1] = 0;

                for (RasterSubImage image : images) {
                    // Masking with 0xFF compares the stored byte as unsigned, so the marker
                    // matches even though the byte itself reads as -1.
                    if ((data[pos+dstBand-1] & 0xFF) == 0xFF) {
                        break;
                    }

                    if (image.getValid(ResizeMap(row, row_scale, env.MinY),
                            ResizeMap(column, colum_scale, env.MinX))) {
                        if(!hasAlpha){ // 没有alpha通道
                            boolean valid_nodata = true;
                            for(int band = 0;band < bandcount;band++){
                                short cell_data = image.getAsUByte(ResizeMap(row, row_scale, env.MinY),
                                        ResizeMap(column, colum_scale, env.MinX),band);
                                // Nodata is compared as a short. Example: nodata 255.0 becomes
                                // (short) 255 and matches a cell value of 255.
                                if(!hasNodata[band] || cell_data != (short) noDatas[band]){
                                    // Keeps the low 8 bits, so 255 is stored as the byte -1 and
                                    // reads back as 255 once masked.
                                    data[pos + band] = (byte) (cell_data & 0xFF);
                                    valid_nodata = false;
                                }
                            }
                            if (!valid_nodata){
                                data[pos + dstBand - 1] = (byte) 0xFF;
                            }
                        }else { // 有alpha通道
                            short alpha = image.getAsUByte(ResizeMap(row, row_scale, env.MinY),
                                    ResizeMap(column, colum_scale, env.MinX), bandcount - 1);
                            // Alpha counts as opaque only when its low 8 bits are 255.
                            if ((alpha & 0xFF) == 0xFF) {
                                data[pos+dstBand-1] = (byte) 0xFF;
                                for(int band = 0;band < bandcount-1;band++){
                                    data[pos + band] = image.getAsByte(ResizeMap(row, row_scale, env.MinY),
                                            ResizeMap(column, colum_scale, env.MinX),band);
                                }
                                break;
                            }
                        }
                    }
                }
            }
        }
        return RasterImageBuilder.CovertImageByte(data, width, height, dstBand, true);
    }

    /**
     * Unsigned 16-bit variant. Samples are read as ints through getAsUShort and stored as their
     * low 16 bits in a short array. 0xFFFF marks filled pixels.
     */
    @SuppressWarnings("Duplicates")
    public static BufferedImage MergeImagesUShort(List<RasterSubImage> images, int width,
            int height, int bandcount,boolean hasAlpha, double[] noDatas, boolean[] hasNodata) {
        int dstBand = bandcount;
        if(!hasAlpha) {
            dstBand += 1;
        }
        short[] data = new short[dstBand * height * width];
        if (images == null || images.isEmpty()) {
            return RasterImageBuilder.CovertImageUShort(data, width, height, dstBand,true);
        }

        RasterEnvelope env = RasterMergeSubImages.GetExtent(images);
        double row_scale = (double) env.getHeight() / (double) height;
        double colum_scale = (double) env.getWidth() / (double) width;

        for (int row = 0; row < height; row++) {
            for (int column = 0; column < width; column++) {
                int pos = (row * width + column) * dstBand;
                data[pos+dstBand-1] = 0;

                for (RasterSubImage image : images) {
                    // (short) 0xFFFF is -1, so comparing against -1 detects the marker stored
                    // below.
                    if (data[pos+dstBand-1] == -1) {
                        break;
                    }

                    if (image.getValid(ResizeMap(row, row_scale, env.MinY),
                            ResizeMap(column, colum_scale, env.MinX))) {
                        if(!hasAlpha){ // 没有alpha通道
                            boolean valid_nodata = true;
                            for(int band = 0;band < bandcount;band++){
                                int cell_data = image.getAsUShort(ResizeMap(row, row_scale, env.MinY),
                                        ResizeMap(column, colum_scale, env.MinX),band);
                                // Example: nodata 65535.0 is compared as the int 65535.
                                if(!hasNodata[band] || cell_data != (int) noDatas[band]){
                                    // Masking to 16 bits and casting maps 0..65535 onto the whole
                                    // short range; 40000, for example, is stored as -25536.
                                    data[pos + band] = (short) (cell_data & 0xFFFF);
                                    valid_nodata = false;
                                }
                            }
                            if (!valid_nodata){
                                data[pos + dstBand - 1] = (short) 0xFFFF;
                            }
                        }else { // 有alpha通道
                            int alpha = image.getAsUShort(ResizeMap(row, row_scale, env.MinY),
                                    ResizeMap(column, colum_scale, env.MinX), bandcount - 1);
                            // Alpha counts as opaque only when its low 16 bits are all set, i.e.
                            // 65535.
                            if ((alpha & 0xFFFF) == 0xFFFF) {
                                data[pos+dstBand-1] = (short) 0xFFFF;
                                for(int band = 0;band < bandcount-1;band++){
                                    data[pos + band] = (short) image.getAsUShort(ResizeMap(row, row_scale, env.MinY),
                                            ResizeMap(column, colum_scale, env.MinX),band);
                                }
                                break;
                            }
                        }
                    }
                }
            }
        }

        return RasterImageBuilder.CovertImageUShort(data, width, height, dstBand,true);
    }

    /**
     * Signed 16-bit variant; Short.MAX_VALUE (32767) marks filled pixels.
     */
    @SuppressWarnings("Duplicates")
    public static BufferedImage MergeImagesShort(List<RasterSubImage> images, int width,
            int height, int bandcount, boolean hasAlpha, double[] noDatas, boolean[] hasNodata) {
        int dstBand = bandcount;
        if(!hasAlpha) {
            dstBand += 1;
        }
        short[] data = new short[dstBand * height * width];
        if (images == null || images.isEmpty()) {
            return RasterImageBuilder.CovertImageShort(data, width, height, dstBand, true);
        }
        RasterEnvelope env = RasterMergeSubImages.GetExtent(images);
        double row_scale = (double) env.getHeight() / (double) height;
        double colum_scale = (double) env.getWidth() / (double) width;

        for (int row = 0; row < height; row++) {
            for (int column = 0; column < width; column++) {
                int pos = (row * width + column) * dstBand;
                data[pos+dstBand-1] = 0;

                for (RasterSubImage image : images) {
                    if (data[pos+dstBand-1] == Short.MAX_VALUE) {
                        break;
                    }

                    if (image.getValid(ResizeMap(row, row_scale, env.MinY),
                            ResizeMap(column, colum_scale, env.MinX))) {
                        if(!hasAlpha){ // 没有alpha通道
                            boolean valid_nodata = true;
                            for(int band = 0;band < bandcount;band++){
                                short cell_data = image.getAsShort(ResizeMap(row, row_scale, env.MinY),
                                        ResizeMap(column, colum_scale, env.MinX),band);
                                // Example: nodata -9999.0 becomes (short) -9999 before the
                                // comparison.
                                if(!hasNodata[band] || cell_data != (short) noDatas[band]){
                                    data[pos + band] = cell_data;
                                    valid_nodata = false;
                                }
                            }
                            if (!valid_nodata){
                                data[pos + dstBand - 1] = Short.MAX_VALUE;
                            }
                        }else { // 有alpha通道
                            short alpha = image.getAsShort(ResizeMap(row, row_scale, env.MinY),
                                    ResizeMap(column, colum_scale, env.MinX), bandcount - 1);
                            // alpha is sign-extended to int before masking, so only 32767 passes.
                            // For alpha 32767 the result is 0x7FFF and matches. For -1 it is
                            // 0xFFFF (65535) and does not.
                            if ((alpha & 0xFFFF) == Short.MAX_VALUE) {
                                data[pos+dstBand-1] = Short.MAX_VALUE;
                                for(int band = 0;band < bandcount-1;band++){
                                    data[pos + band] = image.getAsShort(ResizeMap(row, row_scale, env.MinY),
                                            ResizeMap(column, colum_scale, env.MinX),band);
                                }
                                break;
                            }
                        }


                    }
                }
            }
        }


        return RasterImageBuilder.CovertImageShort(data, width, height, dstBand, true);
    }

    /**
     * Signed 32-bit variant; Integer.MAX_VALUE marks filled pixels.
     */
    @SuppressWarnings("Duplicates")
    public static BufferedImage MergeImagesInt(List<RasterSubImage> images, int width,
            int height, int bandcount,boolean hasAlpha, double[] noDatas,boolean[] hasNodata) {
        int dstBand = bandcount;
        if(!hasAlpha) {
            dstBand += 1;
        }
        int[] data = new int[dstBand * height * width];

        if (images == null || images.isEmpty()) {
            return RasterImageBuilder.CovertImageInt(data, width, height, dstBand, true);
        }

        RasterEnvelope env = RasterMergeSubImages.GetExtent(images);
        double row_scale = (double) env.getHeight() / (double) height;
        double colum_scale = (double) env.getWidth() / (double) width;

        for (int row = 0; row < height; row++) {
            for (int column = 0; column < width; column++) {
                int pos = (row * width + column) * dstBand;
                data[pos+dstBand-1] = 0;

                for (RasterSubImage image : images) {
                    if (data[pos+dstBand-1] == Integer.MAX_VALUE) {
                        break;
                    }

                    if (image.getValid(ResizeMap(row, row_scale, env.MinY),
                            ResizeMap(column, colum_scale, env.MinX))) {
                        if(!hasAlpha){ // 没有alpha通道
                            boolean valid_nodata = true;
                            for(int band = 0;band < bandcount;band++){
                                int cell_data = image.getAsInt(ResizeMap(row, row_scale, env.MinY),
                                        ResizeMap(column, colum_scale, env.MinX),band);
                                // The cast truncates nodata toward zero, e.g. -9999.7 becomes
                                // -9999.
                                if(!hasNodata[band] || cell_data != (int) noDatas[band]){
                                    data[pos + band] = cell_data;
                                    valid_nodata = false;
                                }
                            }
                            if (!valid_nodata){
                                data[pos + dstBand - 1] = Integer.MAX_VALUE;
                            }
                        }else { // 有alpha通道
                            int alpha = image.getAsInt(ResizeMap(row, row_scale, env.MinY),
                                    ResizeMap(column, colum_scale, env.MinX), bandcount - 1);
                            // For an int, masking with 0xFFFFFFFF leaves the value unchanged. This
                            // test therefore accepts an alpha of exactly -1 or Integer.MAX_VALUE,
                            // and either way the output marker is Integer.MAX_VALUE.
                            if ((alpha & 0xFFFFFFFF) == 0xFFFFFFFF || // -1
                                    (alpha & 0xFFFFFFFF) == Integer.MAX_VALUE) {
                                data[pos+dstBand-1] = Integer.MAX_VALUE;
                                for(int band = 0;band < bandcount-1;band++){
                                    data[pos + band] = image.getAsInt(ResizeMap(row, row_scale, env.MinY),
                                            ResizeMap(column, colum_scale, env.MinX),band);
                                }
                                break;
                            }
                        }

                    }
                }
            }
        }

        return RasterImageBuilder.CovertImageInt(data, width, height, dstBand, true);
    }

    /**
     * Single-precision variant; Float.MAX_VALUE marks filled pixels, and nodata values are
     * narrowed to float before an exact comparison.
     */
    @SuppressWarnings("Duplicates")
    public static BufferedImage MergeImagesFloat(List<RasterSubImage> images, int width,
            int height, int bandcount,boolean hasAlpha, double[] noDatas, boolean[] hasNodata) {
        int dstBand = bandcount;
        if(!hasAlpha) {
            dstBand += 1;
        }
        float[] data = new float[dstBand * height * width];
        if (images == null || images.isEmpty()) {
            return RasterImageBuilder.CovertImageFloat(data, width, height,  dstBand, true);
        }
        RasterEnvelope env = RasterMergeSubImages.GetExtent(images);
        double row_scale = (double) env.getHeight() / (double) height;
        double colum_scale = (double) env.getWidth() / (double) width;

        for (int row = 0; row < height; row++) {
            for (int column = 0; column < width; column++) {
                int pos = (row * width + column) * dstBand;
                data[pos] = 0;

                for (RasterSubImage image : images) {
                    // The mask is read back as a float and must equal the marker exactly to stop
                    // the image loop.
                    if (data[pos+dstBand-1] == Float.MAX_VALUE) {
                        break;
                    }

                    if (image.getValid(ResizeMap(row, row_scale, env.MinY),
                            ResizeMap(column, colum_scale, env.MinX))) {
                        if(!hasAlpha){ // 没有alpha通道
                            boolean valid_nodata = true;
                            for(int band = 0;band < bandcount;band++){
                                float cell_data = image.getAsFloat(ResizeMap(row, row_scale, env.MinY),
                                        ResizeMap(column, colum_scale, env.MinX),band);
                                // The comparison is exact after narrowing. Example: a nodata of
                                // 0.1 is compared as 0.1f, so only a cell holding exactly that
                                // float is skipped.
                                if(!hasNodata[band] || cell_data != (float) noDatas[band]){
                                    data[pos + band] = cell_data;
                                    valid_nodata = false;
                                }
                            }
                            if (!valid_nodata){
                                data[pos + dstBand - 1] = Float.MAX_VALUE;
                            }
                        }else { // 有alpha通道
                            float alpha = image.getAsFloat(ResizeMap(row, row_scale, env.MinY),
                                    ResizeMap(column, colum_scale, env.MinX), bandcount - 1);
                            // Alpha must equal Float.MAX_VALUE exactly to count as opaque.
                            if (alpha == Float.MAX_VALUE) {
                                data[pos+dstBand-1] = Float.MAX_VALUE;
                                for(int band = 0;band < bandcount-1;band++){
                                    data[pos + band] = image.getAsFloat(ResizeMap(row, row_scale, env.MinY),
                                            ResizeMap(column, colum_scale, env.MinX),band);
                                }
                                break;
                            }
                        }

                    }
                }
            }
        }

        return RasterImageBuilder.CovertImageFloat(data, width, height, dstBand, true);
    }

    /**
     * Double-precision variant; nodata is compared with no cast, and Double.MAX_VALUE marks filled
     * pixels.
     */
    @SuppressWarnings("Duplicates")
    public static BufferedImage MergeImagesDouble(List<RasterSubImage> images, int width,
            int height, int bandcount,boolean hasAlpha, double[] noDatas, boolean[] hasNodata) {
        int dstBand = bandcount;
        if(!hasAlpha) {
            dstBand += 1;
        }
        double[] data = new double[dstBand * height * width];
        if (images == null || images.isEmpty()) {
            return RasterImageBuilder.CovertImageDouble(data, width, height, dstBand, true);
        }

        RasterEnvelope env = RasterMergeSubImages.GetExtent(images);
        double row_scale = (double) env.getHeight() / (double) height;
        double colum_scale = (double) env.getWidth() / (double) width;

        for (int row = 0; row < height; row++) {
            for (int column = 0; column < width; column++) {
                int pos = (row * width + column) * dstBand;
                data[pos] = 0;

                for (RasterSubImage image : images) {
                    if (data[pos+dstBand-1] == Double.MAX_VALUE) {
                        break;
                    }

                    if (image.getValid(ResizeMap(row, row_scale, env.MinY),
                            ResizeMap(column, colum_scale, env.MinX))) {
                        if(!hasAlpha){ // 没有alpha通道
                            boolean valid_nodata = true;
                            for(int band = 0;band < bandcount;band++){
                                double cell_data = image.getAsDouble(ResizeMap(row, row_scale, env.MinY),
                                        ResizeMap(column, colum_scale, env.MinX),band);
                                // The comparison is exact, so nodata must equal the returned
                                // double bit for bit in value to be skipped.
                                if(!hasNodata[band] || cell_data != noDatas[band]){
                                    data[pos + band] = cell_data;
                                    valid_nodata = false;
                                }
                            }
                            if (!valid_nodata){
                                data[pos + dstBand - 1] = Double.MAX_VALUE;
                            }
                        }else { // 有alpha通道
                            double alpha = image.getAsDouble(ResizeMap(row, row_scale, env.MinY),
                                    ResizeMap(column, colum_scale, env.MinX), bandcount - 1);
                            // Only an alpha of exactly Double.MAX_VALUE counts as opaque.
                            if (alpha == Double.MAX_VALUE) {
                                data[pos+dstBand-1] = Double.MAX_VALUE;
                                for(int band = 0;band < bandcount-1;band++){
                                    data[pos + band] = image.getAsDouble(ResizeMap(row, row_scale, env.MinY),
                                            ResizeMap(column, colum_scale, env.MinX),band);
                                }
                                break;
                            }
                        }


                    }
                }
            }
        }

        // Each variant returns through the builder method matching its array type, passing dstBand
        // so the mask band is carried along.
        return RasterImageBuilder.CovertImageDouble(data, width, height, dstBand, true);
    }
}
