/*
 * Tests RasterSubImage and RasterMergeSubImages together. The tests cover offsets taken relative
 * to an origin, reads just outside a sub-image's bounds, little-endian sample decoding, the merged
 * extent, and how earlier images, nodata and the mask combine. The helpers build one-band
 * sub-images whose samples are raw little-endian bytes.
 */
package com.aliyun.tst.ganos.raster;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.Raster;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.junit.Test;

public class RasterSubImageTest {

    /**
     * Builds a one-band sub-image whose top-left pixel sits at the given row and column offsets.
     */
    static RasterSubImage image(int row, int column, int width, int height, byte[] samples) {
        RasterSubImage image = new RasterSubImage();
        image.setRowOffset(row);
        image.setColOffset(column);
        image.setWidth(width);
        image.setHeight(height);
        image.setBandSize(1);
        image.setImg(samples);
        return image;
    }

    /**
     * Packs the values little-endian, four bytes each, matching the byte order that
     * samplesAreLittleEndian expects from the sub-image.
     */
    static byte[] ints(int... values) {
        ByteBuffer buffer = ByteBuffer.allocate(values.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        buffer.asIntBuffer().put(values);
        return buffer.array();
    }

    static byte[] doubles(double... values) {
        ByteBuffer buffer = ByteBuffer.allocate(values.length * 8).order(ByteOrder.LITTLE_ENDIAN);
        buffer.asDoubleBuffer().put(values);
        return buffer.array();
    }

    @Test
    public void offsetsAreRelativeToTheOrigin() {
        RasterSubImage image = new RasterSubImage();
        // Each string is read as "(column,row)": 130 - 100 gives a column offset of 30, and 250 -
        // 200 gives a row offset of 50.
        image.parseOrigin("(100,200)");
        image.parseOffset("(130,250)");
        assertEquals(30, image.getColOffset());
        assertEquals(50, image.getRowOffset());
    }

    @Test
    public void readsClampOnePixelPastTheEdges() {
        // The 2x2 image covers rows 10..11. Row 9 is one above that and clamps to row 10, giving
        // 1. Row 12, column 2 clamps to row 11, column 1, giving 4. Row 13 is two rows past the
        // last row, and band 1 does not exist, so both read 0.
        RasterSubImage image = image(10, 0, 2, 2, new byte[] {1, 2, 3, 4});
        assertEquals(1, image.getAsByte(9, 0, 0));
        assertEquals(4, image.getAsByte(12, 2, 0));
        assertEquals(0, image.getAsByte(13, 0, 0));
        assertEquals(0, image.getAsByte(10, 0, 1));
        assertTrue(image.getValid(12, 2));
        assertFalse(image.getValid(13, 0));
    }

    @Test
    public void samplesAreLittleEndian() {
        assertEquals(0x1234, RasterSubImage.bytes2Short(new byte[] {0x34, 0x12}));
        assertEquals(65535, RasterSubImage.bytes2UShort(new byte[] {(byte) 0xFF, (byte) 0xFF}));
        // bytes2UInt returns a long, so a set top bit stays positive: 0x80000001 rather than a
        // negative int.
        assertEquals(0x80000001L, RasterSubImage.bytes2UInt(new byte[] {1, 0, 0, (byte) 0x80}));
        assertEquals(1.0f, RasterSubImage.bytes2Float(new byte[] {0, 0, (byte) 0x80, 0x3F}), 0);
        assertEquals(1.0, RasterSubImage.bytes2Double(new byte[] {0, 0, 0, 0, 0, 0, (byte) 0xF0, 0x3F}), 0);
        // With four bytes per sample, column 1 starts at byte 4, and the negative value -70000
        // decodes intact.
        RasterSubImage image = image(0, 0, 2, 1, ints(0x12345678, -70000));
        assertEquals(0x12345678, image.getAsInt(0, 0, 0));
        assertEquals(-70000, image.getAsInt(0, 1, 0));
    }

    @Test
    public void extentIsTheUnionOfTheSubImages() {
        // The first image spans columns 4..6 and rows 10..14; the second spans columns 1..2 and
        // rows 12..21. The Max values are exclusive ends: MaxX = 4 + 3 = 7 and MaxY = 12 + 10 =
        // 22.
        RasterEnvelope env = RasterMergeSubImages.GetExtent(Arrays.asList(image(10, 4, 3, 5, null), image(12, 1, 2, 10, null)));
        assertEquals(1, env.MinX);
        assertEquals(10, env.MinY);
        assertEquals(7, env.MaxX);
        assertEquals(22, env.MaxY);
    }

    /**
     * Merges 1x1 byte images into one band and returns pixel (0,0), which carries a second sample:
     * 255 where some image gave a value that is not nodata, and 0 where none did.
     */
    private static int[] merged(double nodata, RasterSubImage... images) {
        Raster raster = RasterMergeSubImages.MergeImagesUByte(Arrays.asList(images), 1, 1, 1, false,
                new double[] {nodata}, new boolean[] {true}).getRaster();
        return raster.getPixel(0, 0, (int[]) null);
    }

    @Test
    public void earlierImagesWinAndNodataFallsThroughToTheMask() {
        // The first image's 7 wins over 9. With 7 as nodata, the second image's 9 shows through.
        // When both are nodata, the value is 0 and the mask is 0.
        assertArrayEquals(new int[] {7, 255}, merged(0, image(0, 0, 1, 1, new byte[] {7}), image(0, 0, 1, 1, new byte[] {9})));
        assertArrayEquals(new int[] {9, 255}, merged(7, image(0, 0, 1, 1, new byte[] {7}), image(0, 0, 1, 1, new byte[] {9})));
        assertArrayEquals(new int[] {0, 0}, merged(7, image(0, 0, 1, 1, new byte[] {7}), image(0, 0, 1, 1, new byte[] {7})));
        Raster doubles = RasterMergeSubImages.MergeImagesDouble(Arrays.asList(image(0, 0, 1, 1, doubles(7)), image(0, 0, 1, 1, doubles(9))),
                1, 1, 1, false, new double[] {0}, new boolean[] {true}).getRaster();
        assertEquals(7, doubles.getSampleDouble(0, 0, 0), 0);
    }

    @Test
    public void mergedIntegersKeepAll32Bits() {
        // 70000 does not fit in 16 bits, and -5 is negative, so both values show that a merged
        // sample keeps its full signed 32 bits.
        Raster raster = RasterMergeSubImages.MergeImagesInt(Arrays.asList(image(0, 0, 2, 1, ints(70000, -5))), 2, 1, 1, false,
                new double[] {-1}, new boolean[] {true}).getRaster();
        assertEquals(70000, raster.getSample(0, 0, 0));
        assertEquals(-5, raster.getSample(1, 0, 0));
    }
}
