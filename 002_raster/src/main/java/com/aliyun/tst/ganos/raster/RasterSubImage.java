/*
 * Holds one rectangular block of raster pixels as a raw byte buffer and reads single samples from
 * it by global row and column. The buffer is pixel-interleaved: each pixel holds bandSize samples
 * of one type side by side, rows follow each other, and multi-byte samples are little-endian,
 * decoded by the static bytes2* helpers. parseOrigin and then parseOffset place the block relative
 * to an origin, and each getAs* reader subtracts that offset before indexing the buffer. A bad
 * band, or a position outside the block and its one-pixel border, returns 0 instead of failing.
 */
package com.aliyun.tst.ganos.raster;

import java.util.logging.Logger;

import org.geotools.util.logging.Logging;

public class RasterSubImage {

    protected static final Logger logger = Logging.getLogger("org.geotools.data.ganos.raster.subimage");
    /**
     * Sample bytes in row-major order with bands interleaved; width, height and bandSize must
     * match its length for the readers' index math to stay inside it.
     */
    private byte[] img = null;
    /**
     * Global position of the block's first row and column, made relative to originalRow and
     * originalColumn once parseOffset has run.
     */
    private long rowOffset = 0l, columnOffset = 0l;
    private int bandSize = 4, width = 0, height = 0;
    /**
     * Origin that parseOrigin sets and parseOffset subtracts, so it must be parsed first.
     */
    public int originalRow = 0, originalColumn = 0;

    /**
     * Little-endian, with b[0] as the low byte: {0x34, 0x12} gives 0x1234, and {0xFF, 0xFF} gives
     * -1 because the result stays a signed 16-bit value.
     */
    public static short bytes2Short(byte[] b) {
        short l = 0;
        l = b[0];
        l &= 0xff;
        l |= ((long) b[1] << 8);
        l &= 0xffff;
        return l;
    }

    /**
     * Same byte order as bytes2Short, but the int result keeps the mask, so {0xFF, 0xFF} gives
     * 65535.
     */
    public static int bytes2UShort(byte[] b) {
        int l = 0;
        l = b[0] & 0xff;
        l |= ((long) b[1] << 8);
        l &= 0xffff;
        return l;
    }

    /**
     * Each shifted byte is sign-extended, so the mask after each step clears those extra bits
     * before the next byte is merged. Only b[3]'s sign survives, so {0xFF, 0xFF, 0xFF, 0xFF} gives
     * -1.
     */
    public static int bytes2Int(byte[] b) {
        int l = b[0];
        l &= 0xff;
        l |= ((long) b[1] << 8);
        l &= 0xffff;
        l |= ((long) b[2] << 16);
        l &= 0xffffff;
        l |= ((long) b[3] << 24);
        return l;
    }

    /**
     * Little-endian, assembled in the same order as bytes2Int; the last mask drops the sign of
     * b[3], so {0,0,0,0x80} gives 2^31.
     */
    public static long bytes2UInt(byte[] b) {
        long l = b[0];
        l &= 0xff;
        l |= ((long) b[1] << 8);
        l &= 0xffff;
        l |= ((long) b[2] << 16);
        l &= 0xffffff;
        l |= ((long) b[3] << 24);
        l &= 0xffffffffl;
        return l;
    }

    /**
     * Builds the int exactly as bytes2Int does and reads it as IEEE 754 bits, so {0, 0, 0x80,
     * 0x3F} gives 1.0f.
     */
    public static float bytes2Float(byte[] b) {
        int l = b[0];
        l &= 0xff;
        l |= ((long) b[1] << 8);
        l &= 0xffff;
        l |= ((long) b[2] << 16);
        l &= 0xffffff;
        l |= ((long) b[3] << 24);
        return Float.intBitsToFloat(l);
    }

    /**
     * Eight little-endian bytes, b[0] lowest, with a mask after each merge as in bytes2Int, read
     * as IEEE 754 double bits.
     */
    public static double bytes2Double(byte[] b) {
        long l = b[0];
        l &= 0xff;
        l |= ((long) b[1] << 8);
        l &= 0xffff;
        l |= ((long) b[2] << 16);
        l &= 0xffffff;
        l |= ((long) b[3] << 24);
        l &= 0xffffffffl;
        l |= ((long) b[4] << 32);
        l &= 0xffffffffffl;
        l |= ((long) b[5] << 40);
        l &= 0xffffffffffffl;
        l |= ((long) b[6] << 48);
        l &= 0xffffffffffffffl;
        l |= ((long) b[7] << 56);
        return Double.longBitsToDouble(l);
    }

    public byte[] getImg() {
        return img;
    }

    /**
     * A null buffer is ignored, leaving any earlier one in place.
     */
    public void setImg(byte[] img) {
        if (img == null) return;
        this.img = img;
    }

    public int getBandSize() {
        return bandSize;
    }

    public void setBandSize(int bandSize) {
        this.bandSize = bandSize;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public long getRowOffset() {
        return rowOffset;
    }

    public void setRowOffset(int rowOffset) {
        this.rowOffset = rowOffset;
    }

    public long getColOffset() {
        return columnOffset;
    }

    public void setColOffset(long colOffset) {
        this.columnOffset = colOffset;
    }


    /**
     * Valid bands run from 0 to bandSize - 1, and every reader returns 0 for any other index.
     */
    public boolean checkBandIndex(int band) {
        if (band < 0 || band > bandSize - 1) return false;
        return true;
    }

    /**
     * Scales both indices and rounds them up before the check, so row 3 at scale 0.5 tests row 2.
     */
    public boolean getValid(int row, int column, double row_scale, double column_scale) {
        return getValid((int) java.lang.Math.ceil(row * row_scale), (int) java.lang.Math.ceil(column * column_scale));
    }

    /**
     * Both ends are inclusive: with rowOffset 10 and height 5, rows 10 through 15 pass and row 9
     * fails. Columns follow the same rule with columnOffset and width.
     */
    public boolean getValid(int row, int column) {
        if (row >= rowOffset && column >= columnOffset && row <= rowOffset + height && column <= columnOffset + width)
            return true;
        return false;
    }

    // rows just outside the sub image are clamped to its first or last row
    private long mapToImageRow(int global_row) {
        // With rowOffset 10 and height 5, rows 10 to 14 map to 0 to 4, row 9 to 0, row 15 to 4,
        // and any other row to -1, which the readers treat as outside.
        if (global_row >= rowOffset && global_row < rowOffset + height) {
        } else if (global_row == rowOffset - 1) {
            return 0;
        } else if (global_row == rowOffset + height) {
            return height - 1;
        } else return -1;
        return global_row - rowOffset;
    }

    // columns just outside the sub image are clamped to its first or last column
    private long mapToImageColumn(int global_col) {
        // Mirrors mapToImageRow using columnOffset and width; the empty first branch falls through
        // to the subtraction below.
        if (global_col >= columnOffset && global_col < columnOffset + width) {
        } else if (global_col == columnOffset - 1) {
            return 0;
        } else if (global_col == columnOffset + width) {
            return width - 1;
        } else return -1;
        return global_col - columnOffset;
    }

    public byte getAsByte(int row, int column, int band) {
        if (!checkBandIndex(band)) return 0;
        long realRow = mapToImageRow(row);
        long realColumn = mapToImageColumn(column);
        if (realRow == -1 || realColumn == -1) return 0;
        // One byte per sample, so a pixel spans bandSize bytes. With width 4 and bandSize 3, row 1
        // column 2 band 1 reads img[(1*4+2)*3 + 1] = img[19].
        int pos = (int) (realRow * width + realColumn) * getBandSize();
        return img[pos + band];
    }
    public short getAsUByte(int row, int column, int band) {
        if (!checkBandIndex(band)) return 0;
        long realRow = mapToImageRow(row);
        long realColumn = mapToImageColumn(column);
        if (realRow == -1 || realColumn == -1) return 0;
        int pos = (int) (realRow * width + realColumn) * getBandSize();
        // Masking with 0xFF reads the byte as 0 to 255, so 0xFF gives 255 where getAsByte gives
        // -1.
        return (short)(img[pos + band] & 0xFF);
    }

    public short getAsShort(int row, int column, int band) {
        if (!checkBandIndex(band)) return 0;
        long realRow = mapToImageRow(row);
        long realColumn = mapToImageColumn(column);
        if (realRow == -1 || realColumn == -1) return 0;
        // Two bytes per sample: the pixel starts at (row*width+column)*2*bandSize, and each band
        // adds 2 bytes.
        int pos = (int) (realRow * width + realColumn) * 2 * getBandSize();
        pos += band * 2;
        byte[] val = new byte[2];
        System.arraycopy(img, pos, val, 0, 2);
        return bytes2Short(val);
    }
    public int getAsUShort(int row, int column, int band) {
        if (!checkBandIndex(band)) return 0;
        long realRow = mapToImageRow(row);
        long realColumn = mapToImageColumn(column);
        if (realRow == -1 || realColumn == -1) return 0;
        int pos = (int) (realRow * width + realColumn) * 2 * getBandSize();
        pos += band * 2;
        byte[] val = new byte[2];
        System.arraycopy(img, pos, val, 0, 2);
        return bytes2UShort(val);
    }
    public int getAsInt(int row, int column, int band) {
        if (!checkBandIndex(band)) return 0;
        long realRow = mapToImageRow(row);
        long realColumn = mapToImageColumn(column);
        if (realRow == -1 || realColumn == -1) return 0;
        // With width 4 and bandSize 3, row 1 column 2 band 1 starts at (1*4+2)*4*3 + 1*4 = 76 and
        // reads bytes 76 to 79.
        int pos = (int) (realRow * width + realColumn) * 4 * getBandSize();
        pos += band * 4;
        byte[] val = new byte[4];
        System.arraycopy(img, pos, val, 0, 4);
        return bytes2Int(val);
    }
    public long getAsUInt(int row, int column, int band) {
        if (!checkBandIndex(band)) return 0;
        long realRow = mapToImageRow(row);
        long realColumn = mapToImageColumn(column);
        if (realRow == -1 || realColumn == -1) return 0;
        int pos = (int) (realRow * width + realColumn) * 4 * getBandSize();
        pos += band * 4;
        byte[] val = new byte[4];
        System.arraycopy(img, pos, val, 0, 4);
        return bytes2UInt(val);
    }

    public float getAsFloat(int row, int column, int band) {
        if (!checkBandIndex(band)) return 0;
        long realRow = mapToImageRow(row);
        long realColumn = mapToImageColumn(column);
        if (realRow == -1 || realColumn == -1) return 0;
        // Same 4-byte layout as getAsInt; only the decoding differs.
        int pos = (int) (realRow * width + realColumn) * 4 * getBandSize();
        pos += band * 4;
        byte[] val = new byte[4];
        System.arraycopy(img, pos, val, 0, 4);
        return bytes2Float(val);
    }

    public double getAsDouble(int row, int column, int band) {
        if (!checkBandIndex(band)) return 0;
        long realRow = mapToImageRow(row);
        long realColumn = mapToImageColumn(column);
        if (realRow == -1 || realColumn == -1) return 0;
        // Eight bytes per sample, so each pixel takes 8*bandSize bytes.
        int pos = (int) (realRow * width + realColumn) * 8 * getBandSize();
        pos += band * 8;
        byte[] val = new byte[8];
        System.arraycopy(img, pos, val, 0, 8);
        return bytes2Double(val);
    }

    /**
     * The scaled overloads multiply each index by its scale and round up before the plain read, so
     * row 7 at scale 0.5 reads row 4.
     */
    public byte getAsByte(int row, int column, int band, double row_scale, double column_scale) {
        return getAsByte((int) java.lang.Math.ceil(row * row_scale), (int) java.lang.Math.ceil(column * column_scale), band);
    }

    public short getAsShort(int row, int column, int band, double row_scale, double column_scale) {
        return getAsShort((int) java.lang.Math.ceil(row * row_scale), (int) java.lang.Math.ceil(column * column_scale), band);
    }

    public int getAsInt(int row, int column, int band, double row_scale, double column_scale) {
        return getAsInt((int) java.lang.Math.ceil(row * row_scale), (int) java.lang.Math.ceil(column * column_scale), band);
    }

    public float getAsFloat(int row, int column, int band, double row_scale, double column_scale) {
        return getAsFloat((int) java.lang.Math.ceil(row * row_scale), (int) java.lang.Math.ceil(column * column_scale), band);
    }

    public double getAsDouble(int row, int column, int band, double row_scale, double column_scale) {
        return getAsDouble((int) java.lang.Math.ceil(row * row_scale), (int) java.lang.Math.ceil(column * column_scale), band);
    }

    /**
     * Expects text such as "(100,200)": the parentheses become spaces and are trimmed, the first
     * number is the column and the second the row. A space after the comma makes Integer.parseInt
     * throw NumberFormatException.
     */
    public void parseOrigin(String point){
        point = point.replace('(',' ');
        point = point.replace(')',' ');
        point = point.trim();
        String[] coords = point.split(",");
        originalRow = Integer.parseInt(coords[1]);
        originalColumn = Integer.parseInt(coords[0]);
    }
    /**
     * Parses the same "(column,row)" form and subtracts the origin, so origin "(100,200)" and
     * offset "(164,232)" give columnOffset 64 and rowOffset 32. If parseOrigin has not run yet,
     * the offset stays absolute.
     */
    public void parseOffset(String point){
        point = point.replace('(',' ');
        point = point.replace(')',' ');
        point = point.trim();
        String[] coords = point.split(",");
        rowOffset = Integer.parseInt(coords[1]);
        columnOffset = Integer.parseInt(coords[0]);
        rowOffset = rowOffset - originalRow;
        columnOffset = columnOffset - originalColumn;
    }
}
