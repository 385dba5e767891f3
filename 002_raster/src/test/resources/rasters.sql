-- Sample rasters for the Ganos stand-in (stubs/ganos), loaded by the tests and by the example.
DROP TABLE IF EXISTS rgb, dem, tiles, tiles_ov;

-- 64x64 RGB, 8BUI, EPSG:3857, 100 m pixels, pyramid levels 0..2: red = 4*column, green = 4*row,
-- blue = 2*row*row modulo 256.
CREATE TABLE rgb (id integer, rast raster);
INSERT INTO rgb SELECT 1, ROW('rgb-1', 3857, '8BUI', 64, 64, 3, box(point(0, 0), point(6400, 6400)), 2,
    ARRAY[NULL, NULL, NULL]::float8[], ARRAY['RedBand', 'GreenBand', 'BlueBand'], '{}',
    ARRAY(SELECT CASE b WHEN 0 THEN 4 * c WHEN 1 THEN 4 * r ELSE 2 * r * r % 256 END
          FROM generate_series(0, 63) r, generate_series(0, 63) c, generate_series(0, 2) b ORDER BY r, c, b))::raster;

-- 32x32 elevations, 16BSI, EPSG:4326, 0.01 degree pixels: 100*row + column - 1000, with the
-- nodata value -9999 at the top-left pixel.
CREATE TABLE dem (id integer, rast raster);
INSERT INTO dem SELECT 1, ROW('dem-1', 4326, '16BSI', 32, 32, 1, box(point(100, 30), point(100.32, 30.32)), 0,
    ARRAY[-9999]::float8[], ARRAY['GrayIndex'], '{}',
    ARRAY(SELECT CASE WHEN r + c = 0 THEN -9999 ELSE 100 * r + c - 1000 END
          FROM generate_series(0, 31) r, generate_series(0, 31) c ORDER BY r, c))::raster;

-- A mosaic of two 32x32 tiles of two bands, 32BSI, 10 m pixels, side by side over x 0..640,
-- y 0..320: band 0 is 100000*tile + 1000*row + column, band 1 twice that, nodata -1.
CREATE TABLE tiles (id integer, tile raster);
INSERT INTO tiles SELECT t, ROW('tile-' || t, 3857, '32BSI', 32, 32, 2, box(point(320 * (t - 1), 0), point(320 * t, 320)), 1,
    ARRAY[-1, -1]::float8[], ARRAY['GrayIndex', 'Undefined'], '{}',
    ARRAY(SELECT (b + 1) * (100000 * t + 1000 * r + c)
          FROM generate_series(0, 31) r, generate_series(0, 31) c, generate_series(0, 1) b ORDER BY r, c, b))::raster
FROM generate_series(1, 2) t;

-- Its overview: level 2 of the tiles (40 m pixels) in one 16x8 raster.
CREATE TABLE tiles_ov (id integer, ov raster);
INSERT INTO tiles_ov SELECT 1, ROW('tiles-ov', 3857, '32BSI', 16, 8, 2, box(point(0, 0), point(640, 320)), 0,
    ARRAY[-1, -1]::float8[], ARRAY['GrayIndex', 'Undefined'], '{"attributes":{"overview":{"table":"tiles","column":"tile","pyramidLevel":"2"}}}',
    ARRAY(SELECT (b + 1) * (100000 * (c / 8 + 1) + 1000 * 4 * r + 4 * (c % 8))
          FROM generate_series(0, 7) r, generate_series(0, 15) c, generate_series(0, 1) b ORDER BY r, c, b))::raster;
