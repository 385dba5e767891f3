-- Stand-in for the Ganos raster database functions (a database extension that can't be had).
-- Only the function forms that RasterDataset and RasterOverviewDataset call, computed for real
-- from the stored raster, on PostgreSQL 15 with PostGIS (spatial_ref_sys, geometry, box2d).
-- A raster is a plain composite value: its id, SRID, cell type, size, band count, world extent,
-- top pyramid level, per-band nodata and colour interpretation, metadata JSON, and its samples,
-- pixel-interleaved from the top-left row. Bands count from 0. Pyramid level k holds every
-- 2^k-th sample of level 0 in both directions: ceil(width/2^k) by ceil(height/2^k) pixels.

CREATE TYPE CoorSpatialOption AS ENUM ('Raster', 'World', 'WorldFirst');
CREATE TYPE BoxType AS ENUM ('Raster', 'World');
CREATE TYPE raster AS (id text, srid integer, celltype text, width integer, height integer, bands integer,
    extent box, pyramid integer, nodata float8[], colorinterp text[], metadata text, pixels float8[]);

CREATE FUNCTION ST_RasterID(r raster) RETURNS text AS $$ SELECT r.id $$ LANGUAGE sql IMMUTABLE;
CREATE FUNCTION ST_NumBands(r raster) RETURNS integer AS $$ SELECT r.bands $$ LANGUAGE sql IMMUTABLE;
CREATE FUNCTION ST_Width(r raster) RETURNS integer AS $$ SELECT r.width $$ LANGUAGE sql IMMUTABLE;
CREATE FUNCTION ST_Height(r raster) RETURNS integer AS $$ SELECT r.height $$ LANGUAGE sql IMMUTABLE;
CREATE FUNCTION ST_SRID(r raster) RETURNS integer AS $$ SELECT r.srid $$ LANGUAGE sql IMMUTABLE;
CREATE FUNCTION ST_CellType(r raster) RETURNS text AS $$ SELECT r.celltype $$ LANGUAGE sql IMMUTABLE;
CREATE FUNCTION ST_TopPyramidLevel(r raster) RETURNS integer AS $$ SELECT r.pyramid $$ LANGUAGE sql IMMUTABLE;
CREATE FUNCTION ST_MetaData(r raster) RETURNS text AS $$ SELECT coalesce(r.metadata, '{}') $$ LANGUAGE sql IMMUTABLE;
CREATE FUNCTION ST_NoData(r raster, band integer) RETURNS float8 AS $$ SELECT r.nodata[band + 1] $$ LANGUAGE sql IMMUTABLE;
CREATE FUNCTION ST_ColorInterp(r raster, band integer) RETURNS text AS $$ SELECT r.colorinterp[band + 1] $$ LANGUAGE sql IMMUTABLE;

-- The size of one pixel at a pyramid level, in world units.
CREATE FUNCTION ganos_pixel_size(r raster, level integer, OUT x float8, OUT y float8) AS $$
    SELECT width(r.extent) / r.width * 2 ^ level, height(r.extent) / r.height * 2 ^ level
$$ LANGUAGE sql IMMUTABLE;

CREATE FUNCTION ST_Extent(r raster, level integer, opt CoorSpatialOption) RETURNS box AS $$
    SELECT CASE WHEN opt = 'Raster'
        THEN box(point(0, 0), point(ceil(r.width / 2 ^ level), ceil(r.height / 2 ^ level)))
        ELSE r.extent END
$$ LANGUAGE sql IMMUTABLE;
CREATE FUNCTION ST_Extent(r raster, opt CoorSpatialOption DEFAULT 'WorldFirst') RETURNS box AS $$
    SELECT ST_Extent(r, 0, opt)
$$ LANGUAGE sql IMMUTABLE;

-- The samples of one band that are not its nodata value. The raster's fields are read into
-- variables once: reading them per sample would unpack the whole raster each time.
CREATE FUNCTION ganos_band_values(r raster, band integer) RETURNS SETOF float8 AS $$
DECLARE
    pixels float8[] := r.pixels;
    bands integer := r.bands;
    nodata float8 := r.nodata[band + 1];
BEGIN
    RETURN QUERY SELECT v FROM unnest(pixels) WITH ORDINALITY AS u(v, i)
        WHERE (i - 1) % bands = band AND (nodata IS NULL OR v <> nodata);
END
$$ LANGUAGE plpgsql IMMUTABLE;

CREATE FUNCTION ST_Statistics(r raster, band integer) RETURNS text AS $$
    SELECT json_build_object('min', min(v), 'max', max(v), 'mean', avg(v), 'std', coalesce(stddev_pop(v), 0),
        'approx', false)::text
    FROM ganos_band_values(r, band) v
$$ LANGUAGE sql IMMUTABLE;

CREATE FUNCTION ST_Percentile(r raster, band integer, percentage integer) RETURNS float8 AS $$
    SELECT percentile_disc(percentage / 100.0) WITHIN GROUP (ORDER BY v) FROM ganos_band_values(r, band) v
$$ LANGUAGE sql IMMUTABLE;

-- The point (column,row) of a world point at a level; it may lie outside the raster.
CREATE FUNCTION ST_World2RastCoord(r raster, level integer, p point) RETURNS point AS $$
    SELECT point(floor((p[0] - (r.extent[1])[0]) / s.x), floor(((r.extent[0])[1] - p[1]) / s.y))
    FROM ganos_pixel_size(r, level) s
$$ LANGUAGE sql IMMUTABLE;

-- The pixel columns and rows (inclusive) that a world box covers at a level, clamped to the raster.
CREATE FUNCTION ST_ClipDimension(r raster, level integer, b box) RETURNS box AS $$
    SELECT box(point(least(greatest(floor(((b[1])[0] - (r.extent[1])[0]) / s.x), 0), w - 1),
                     least(greatest(floor(((r.extent[0])[1] - (b[0])[1]) / s.y), 0), h - 1)),
               point(least(greatest(ceil(((b[0])[0] - (r.extent[1])[0]) / s.x) - 1, 0), w - 1),
                     least(greatest(ceil(((r.extent[0])[1] - (b[1])[1]) / s.y) - 1, 0), h - 1)))
    FROM ganos_pixel_size(r, level) s,
         LATERAL (SELECT ceil(r.width / 2 ^ level) AS w, ceil(r.height / 2 ^ level) AS h) size
$$ LANGUAGE sql IMMUTABLE;

-- One sample in a cell type, little-endian.
CREATE FUNCTION ganos_sample_bytes(celltype text, v float8) RETURNS bytea AS $$
DECLARE
    big bytea;
    n integer;
BEGIN
    IF celltype = '32BF' THEN
        big := float4send(v::float4);
        n := 4;
    ELSIF celltype = '64BF' THEN
        big := float8send(v);
        n := 8;
    ELSE
        big := int8send(v::bigint);
        n := substring(celltype from '^[0-9]+')::integer / 8;
    END IF;
    RETURN (SELECT string_agg(substring(big from length(big) - i + 1 for 1), ''::bytea ORDER BY i)
            FROM generate_series(1, n) i);
END
$$ LANGUAGE plpgsql IMMUTABLE;

-- The window that a world box covers at a level, for the listed bands ("0,1,2", in that order):
-- pixel-interleaved samples in the raster's cell type, little-endian, no header, no compression.
CREATE FUNCTION ST_Clip(r raster, level integer, bands text, b box, boxtype BoxType, options text) RETURNS bytea AS $$
DECLARE
    pixels float8[] := r.pixels;
    celltype text := r.celltype;
    count integer := r.bands;
    width integer := r.width;
    step integer := 2 ^ level;
    d box := ST_ClipDimension(r, level, b);
BEGIN
    RETURN (SELECT string_agg(ganos_sample_bytes(celltype, s.v), ''::bytea ORDER BY s.row, s.col, t.pos)
        FROM (SELECT v, (i - 1) % count AS band, (i - 1) / count / width AS row, (i - 1) / count % width AS col
              FROM unnest(pixels) WITH ORDINALITY AS u(v, i)) s,
             unnest(string_to_array(bands, ',')::integer[]) WITH ORDINALITY AS t(band, pos)
        WHERE s.band = t.band AND s.row % step = 0 AND s.col % step = 0
          AND s.row / step BETWEEN (d[1])[1] AND (d[0])[1] AND s.col / step BETWEEN (d[1])[0] AND (d[0])[0]);
END
$$ LANGUAGE plpgsql IMMUTABLE;
