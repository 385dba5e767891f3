/*
 * Wraps flat arrays of pixel samples in BufferedImages. Each typed CovertImage method picks the
 * per-band bit depths for its element type and band count, wraps the array in the matching
 * DataBuffer, and passes both to CovertImageImp. CovertImageImp then builds a pixel-interleaved
 * sample model and a component colour model over that buffer. Only one to four bands are
 * supported, and any other count yields null. Samples must be interleaved band by band within each
 * pixel, with rows following each other.
 */
package com.aliyun.tst.ganos.raster;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferDouble;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferShort;
import java.awt.image.DataBufferUShort;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.util.logging.Logger;

import org.geotools.util.logging.Logging;

public class RasterImageBuilder {


    private static final Logger LOGGER = Logging.getLogger("org.geotools.data.ganos.raster.builder");

    /**
     * Bit depth per band for each element type, one entry per band; the chosen array goes to
     * ComponentColorModel, and its length must match the image's component count.
     */
    public static final int[] BITS_1BAND_BYTE = {8};
    public static final int[] BITS_2BAND_BYTE = {8,8};
    public static final int[] BITS_3BAND_BYTE = {8,8,8};
    public static final int[] BITS_4BAND_BYTE = {8,8,8,8};
    public static final int[] BITS_1BAND_SHORT = {16};
    public static final int[] BITS_2BAND_SHORT = {16,16};
    public static final int[] BITS_3BAND_SHORT = {16,16,16};
    public static final int[] BITS_4BAND_SHORT = {16,16,16,16};
    public static final int[] BITS_1BAND_INT = {32};
    public static final int[] BITS_2BAND_INT = {32,32};
    public static final int[] BITS_3BAND_INT = {32,32,32};
    public static final int[] BITS_4BAND_INT = {32,32,32,32};
    public static final int[] BITS_1BAND_FLOAT = {32};
    public static final int[] BITS_2BAND_FLOAT = {32,32};
    public static final int[] BITS_3BAND_FLOAT = {32,32,32};
    public static final int[] BITS_4BAND_FLOAT = {32,32,32,32};
    public static final int[] BITS_1BAND_DOUBLE = {64};
    public static final int[] BITS_2BAND_DOUBLE = {64,64};
    public static final int[] BITS_3BAND_DOUBLE = {64,64,64};
    public static final int[] BITS_4BAND_DOUBLE = {64,64,64,64};
    /**
     * Band offsets within a pixel: band k sits k elements after the pixel's first sample, which
     * gives an interleaved layout such as RGBRGB for three bands.
     */
    public final static int[] OFFSETS_1 = {0};
    public final static int[] OFFSETS_2 = {0,1};
    public final static int[] OFFSETS_3 = {0,1,2};
    public final static int[] OFFSETS_4 = {0,1,2,3};

    /**
     * Builds the image from a buffer that is already sized. type must be the DataBuffer type
     * constant that matches dbuffer, and nBits must have one entry per band.
     */
    public static BufferedImage CovertImageImp(DataBuffer dbuffer, int[] nBits, int type, int width, int height, int band, boolean alpha) {
        int trans = Transparency.TRANSLUCENT;
        int pixelStride = 0;
        for (int i=0; i<nBits.length; ++i) {
            pixelStride += nBits[i];
        }
        pixelStride /= 8;
        // Stride is counted in array elements, not bytes, so there is one sample per band: a
        // 3-band pixel spans 3 elements whatever the element type.
        pixelStride = band;
        int[] bandOffset = null;
        // gray for 1 and 2 bands, linear RGB otherwise
        ColorSpace cs = ColorSpace.getInstance(ColorSpace.CS_LINEAR_RGB);
        // One or two bands use the gray colour space and three or four use linear RGB; odd counts
        // are opaque, while even counts carry one extra band and are marked BITMASK.
        switch (band) {
            case 1:
                trans = Transparency.OPAQUE;
                cs = ColorSpace.getInstance(ColorSpace.CS_GRAY);
                bandOffset = OFFSETS_1;
                break;
            case 2:
                trans = Transparency.BITMASK;
                cs = ColorSpace.getInstance(ColorSpace.CS_GRAY);
                bandOffset = OFFSETS_2;
                break;
            case 3:
                trans = Transparency.OPAQUE;
                bandOffset = OFFSETS_3;
                break;
            case 4:
                trans = Transparency.BITMASK;
                bandOffset = OFFSETS_4;
                break;
            default:
                return null;
        }
        // Row stride is width times band count, e.g. width 256 with 4 bands gives 1024 elements
        // per row, so rows must follow each other with no padding.
        SampleModel sampleModel = new PixelInterleavedSampleModel(type, width, height, pixelStride, width*pixelStride, bandOffset);
        WritableRaster raster = Raster.createWritableRaster(sampleModel, dbuffer, null);
        // The colour model's component count must equal the raster's band count, so alpha must be
        // true for 2 or 4 bands and false for 1 or 3; otherwise an IllegalArgumentException is
        // thrown while building the colour model or the image.
        ColorModel cm = new ComponentColorModel(cs, nBits, alpha, false, trans, type);
        // Samples are not premultiplied by alpha, and no image properties are attached.
        return new BufferedImage(cm, raster, false, null);
    }

    /**
     * Each typed variant maps its band count to the bit table of its element type and sizes the
     * buffer to width*height*band elements, e.g. 256x256 with 3 bands gives 196608, which is how
     * many samples the raster expects data to hold.
     */
    public static BufferedImage CovertImageByte(byte[] data, int width, int height, int band, boolean alpha) {
        int[] nBits = null;
        if (band == 1)
            nBits = RasterImageBuilder.BITS_1BAND_BYTE;
        else if (band == 2)
            nBits = RasterImageBuilder.BITS_2BAND_BYTE;
        else if (band == 3)
            nBits = RasterImageBuilder.BITS_3BAND_BYTE;
        else if (band == 4)
            nBits = RasterImageBuilder.BITS_4BAND_BYTE;
        else
            return null;
        DataBuffer dbuffer = new DataBufferByte(data, width * height * band);
        return CovertImageImp(dbuffer, nBits, DataBuffer.TYPE_BYTE, width, height, band, alpha);

    }

    /**
     * Unsigned 16-bit samples use the same layout as CovertImageShort; only the buffer type
     * differs, so values whose high bit is set are read as large positive numbers.
     */
    public static BufferedImage CovertImageUShort(short[] data, int width, int height, int band, boolean alpha) {
        int[] nBits = null;
        if (band == 1)
            nBits = RasterImageBuilder.BITS_1BAND_SHORT;
        else if (band == 2)
            nBits = RasterImageBuilder.BITS_2BAND_SHORT;
        else if (band == 3)
            nBits = RasterImageBuilder.BITS_3BAND_SHORT;
        else if (band == 4)
            nBits = RasterImageBuilder.BITS_4BAND_SHORT;
        else
            return null;
        DataBuffer dbuffer = new DataBufferUShort(data, width * height * band);
        return CovertImageImp(dbuffer, nBits, DataBuffer.TYPE_USHORT, width, height, band, alpha);
    }

    /**
     * Signed counterpart of CovertImageUShort: the same short array is read with negative values
     * wherever the high bit is set.
     */
    public static BufferedImage CovertImageShort(short[] data, int width, int height, int band, boolean alpha) {
        int[] nBits = null;
        if (band == 1)
            nBits = RasterImageBuilder.BITS_1BAND_SHORT;
        else if (band == 2)
            nBits = RasterImageBuilder.BITS_2BAND_SHORT;
        else if (band == 3)
            nBits = RasterImageBuilder.BITS_3BAND_SHORT;
        else if (band == 4)
            nBits = RasterImageBuilder.BITS_4BAND_SHORT;
        else
            return null;
        DataBuffer dbuffer = new DataBufferShort(data, width * height * band);
        return CovertImageImp(dbuffer, nBits, DataBuffer.TYPE_SHORT, width, height, band, alpha);
    }

    /**
     * Each int holds one band's sample rather than a packed ARGB pixel, since the sample model
     * gives every band its own element.
     */
    public static BufferedImage CovertImageInt(int[] data, int width, int height, int band, boolean alpha) {
        int[] nBits = null;
        if (band == 1)
            nBits = RasterImageBuilder.BITS_1BAND_INT;
        else if (band == 2)
            nBits = RasterImageBuilder.BITS_2BAND_INT;
        else if (band == 3)
            nBits = RasterImageBuilder.BITS_3BAND_INT;
        else if (band == 4)
            nBits = RasterImageBuilder.BITS_4BAND_INT;
        else
            return null;
        DataBuffer dbuffer = new DataBufferInt(data, width * height * band);
        return CovertImageImp(dbuffer, nBits, DataBuffer.TYPE_INT, width, height, band, alpha);
    }

    /**
     * The floating-point variants use 32-bit and 64-bit depths with the matching float or double
     * buffer types.
     */
    public static BufferedImage CovertImageFloat(float[] data, int width, int height, int band, boolean alpha) {
        int[] nBits = null;
        if (band == 1)
            nBits = RasterImageBuilder.BITS_1BAND_FLOAT;
        else if (band == 2)
            nBits = RasterImageBuilder.BITS_2BAND_FLOAT;
        else if (band == 3)
            nBits = RasterImageBuilder.BITS_3BAND_FLOAT;
        else if (band == 4)
            nBits = RasterImageBuilder.BITS_4BAND_FLOAT;
        else
            return null;
        DataBuffer dbuffer = new DataBufferFloat(data, width * height * band);
        return CovertImageImp(dbuffer, nBits, DataBuffer.TYPE_FLOAT, width, height, band, alpha);
    }

    public static BufferedImage CovertImageDouble(double[] data, int width, int height, int band, boolean alpha) {
        int[] nBits = null;
        if (band == 1)
            nBits = RasterImageBuilder.BITS_1BAND_DOUBLE;
        else if (band == 2)
            nBits = RasterImageBuilder.BITS_2BAND_DOUBLE;
        else if (band == 3)
            nBits = RasterImageBuilder.BITS_3BAND_DOUBLE;
        else if (band == 4)
            nBits = RasterImageBuilder.BITS_4BAND_DOUBLE;
        else
            return null;
        DataBuffer dbuffer = new DataBufferDouble(data, width * height * band);
        return CovertImageImp(dbuffer, nBits, DataBuffer.TYPE_DOUBLE, width, height, band, alpha);
    }

}
