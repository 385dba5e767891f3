/*
 * Reads a raster dataset described by a JSON string and serves it to GeoTools as a single
 * two-dimensional grid coverage. The constructor opens the dataset once. From it, the constructor
 * works out the coordinate reference system, the envelope, the grid range, the resolutions per
 * pyramid level and the grid-to-world transform, and keeps them in fields inherited from the base
 * reader. Each read clips the requested box to the dataset's envelope and asks the dataset for the
 * pixels. It may stretch their contrast from band statistics and may make one colour transparent.
 * It then wraps the image, with per-band sample dimensions, into a coverage.
 */
package com.aliyun.tst.ganos.raster;

import com.alibaba.fastjson.JSONObject;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.media.jai.PlanarImage;

import org.geotools.coverage.CoverageFactoryFinder;
import org.geotools.coverage.GridSampleDimension;
import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.coverage.grid.GridEnvelope2D;
import org.geotools.coverage.grid.io.AbstractGridCoverage2DReader;
import org.geotools.coverage.grid.io.AbstractGridFormat;
import org.geotools.coverage.util.CoverageUtilities;
import org.geotools.data.DataSourceException;
import org.geotools.geometry.GeneralEnvelope;
import org.geotools.image.ImageWorker;
import org.geotools.referencing.CRS;
import org.geotools.referencing.operation.builder.GridToEnvelopeMapper;
import org.geotools.styling.ChannelSelectionImpl;
import org.geotools.styling.ContrastEnhancement;
import org.geotools.styling.ContrastEnhancementImpl;
import org.geotools.styling.ContrastMethodStrategy;
import org.geotools.styling.NormalizeContrastMethodStrategy;
import org.geotools.styling.RasterSymbolizer;
import org.geotools.styling.SelectedChannelType;
import org.geotools.styling.SelectedChannelTypeImpl;
import org.geotools.styling.StyleBuilder;
import org.geotools.util.factory.Hints;
import org.geotools.util.logging.Logging;
import org.opengis.coverage.ColorInterpretation;
import org.opengis.coverage.grid.Format;
import org.opengis.coverage.grid.GridCoverageReader;
import org.opengis.parameter.GeneralParameterValue;
import org.opengis.parameter.ParameterDescriptor;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.referencing.datum.PixelInCell;
import org.opengis.referencing.operation.MathTransform;

/**
 * Grid coverage reader for a Ganos raster dataset.
 * The source is a JSON description of the dataset, which is opened
 * when the reader is created.
 */
public class RasterReader extends AbstractGridCoverage2DReader implements GridCoverageReader {

    /**
     * Holds exactly one entry, the dataset name, because the reader exposes the dataset as a
     * single coverage.
     */
    private String [] coverageNames;

    /**
     * Opened in the constructor and used by every later read for pixels, statistics, nodata and
     * band naming.
     */
    private RasterDataset rasterDataset;

    /** The logger for the GanosPostgisRaster raster reader module. */
    private static final Logger LOGGER = Logging.getLogger(
            "org.geotools.data.ganos.raster.reader");

    /**
     * Metadata key whose value is the separator, a comma, used between custom band entries.
     */
    private static final String CUSTOM_BAND_DOMAIN= "CUSTOM_BAND_DOMAIN";

    /**
     * Metadata key that always answers "true", telling callers that custom band selection is
     * available.
     */
    private static final String HAS_CUSTOM_BAND_DOMAIN= "HAS_CUSTOM_BAND_DOMAIN";

    /**
     * Metadata key answered by getMetadataValue with the Java String class name, although
     * getMetadataNames lists only the other two keys.
     */
    private static final String CUSTOM_BAND_DATATYPE="CUSTOM_BAND_DOMAIN_DATATYPE";

    /**
     * Built lazily on first request and then reused, holding only the custom band parameter of
     * RasterFormat.
     */
    private Set<ParameterDescriptor<List>> dynamicParameters;

    /**
     * Creates a new instance of a {@link RasterReader}.
     * @param source Source object for which we want to build a {@link RasterReader}.
     * @throws DataSourceException if the source is null or the raster
     * dataset can't be opened
     */
    public RasterReader(Object source, Hints uHints) throws IOException {
        // /////////////////////////////////////////////////////////////////////
        //
        // INIT
        //
        // /////////////////////////////////////////////////////////////////////
        if (this.hints == null){
            this.hints = new Hints();
        }
        if (uHints != null){
            // Caller hints are merged over the existing ones, so a
            // DEFAULT_COORDINATE_REFERENCE_SYSTEM hint passed here overrides the CRS decoding
            // below.
            this.hints.add(uHints);
        }
        // The factory comes from the merged hints and is later used by prepareCoverage to build
        // every returned coverage.
        this.coverageFactory = CoverageFactoryFinder.getGridCoverageFactory(this.hints);
        if (source == null) {
            throw new DataSourceException("GanosRasterReader:null source set to read this coverage.");
        }

        LOGGER.log(RasterFormat.LoggerLevel,"ganos raster with source :" + source.toString());

        // /////////////////////////////////////////////////////////////////////
        //
        // TAKE CARE OF THE INPUT
        //
        // /////////////////////////////////////////////////////////////////////
        // Determine the input
        this.source = source;

        // The source's string form must be JSON matching RasterDatasetInfo; any failure in Open is
        // turned into a DataSourceException, and the cause is not kept.
        RasterDatasetInfo rdi = JSONObject.parseObject(source.toString(),RasterDatasetInfo.class);
        try {
            rasterDataset = rdi.Open();
        }catch (Exception e) {
            LOGGER.log(Level.SEVERE,"GanosRasterReader:Fail to open raster dataset ");
            throw new DataSourceException("GanosRasterReader:Failed to open raster dataset.");
        }

        int Srid =rasterDataset.getSrid();
        String  SpatialRef = rasterDataset.getSpatialRef();
        String AuthName = rasterDataset.getAuthName();
        int AuthSrid = rasterDataset.getAuthSrid();

        // reading coordinate system first
        final Object tempCRS = this.hints.get(Hints.DEFAULT_COORDINATE_REFERENCE_SYSTEM);

        // Order of CRS resolution is: forced hint, then authority name plus authority code, then
        // WKT, then EPSG with the authority code, then EPSG with the SRID, and finally the
        // GeoTools default CRS. Each step runs only while tempcrs is still null.
        if(tempCRS != null) {
            crs = (CoordinateReferenceSystem) tempCRS;
            LOGGER.log(Level.WARNING, "Using forced coordinate reference system " + crs.toWKT());
        } else {
            // decode the crs from the dataset's spatial reference information
            crs = AbstractGridFormat.getDefaultCRS();

            CoordinateReferenceSystem tempcrs = null;

            // A "USER_DEFINED" authority or a zero code cannot be looked up, so these cases go
            // straight to the WKT attempt.
            if (!AuthName.isEmpty() && !AuthName.equals("USER_DEFINED") && AuthSrid != 0){
                try {
                    tempcrs = CRS.decode(AuthName + ":" + String.valueOf(AuthSrid));
                } catch (Exception e) {
                    LOGGER.log(Level.WARNING, "Can't decode : " + AuthName + ":" + String.valueOf(AuthSrid));
                    tempcrs = null;
                }
            }

            if (tempcrs == null && SpatialRef != null && !SpatialRef.isEmpty()){
                try {
                    tempcrs = CRS.parseWKT(SpatialRef);
                } catch (Exception e) {
                    LOGGER.log(Level.WARNING, "Unable to parse wkt spatialref : " + SpatialRef);
                    tempcrs = null;
                }
            }

            // Tries the authority code as an EPSG code, for datasets whose authority name was
            // missing or could not be decoded.
            if (tempcrs == null && AuthSrid != 0)
            {
                try{
                    tempcrs = CRS.decode("EPSG:" + String.valueOf(AuthSrid));
                } catch (Exception e) {
                    LOGGER.log(Level.WARNING, "Can't decode EPSG code : " + String.valueOf(AuthSrid));
                    tempcrs = null;
                }
            }

            if (tempcrs == null && Srid != 0)
            {
                try{
                    tempcrs = CRS.decode("EPSG:" + String.valueOf(Srid));
                } catch (Exception e) {
                    LOGGER.log(Level.WARNING, "Can't decode EPSG code : " + String.valueOf(Srid));
                    tempcrs = null;
                }
            }

            if (tempcrs == null) {
                LOGGER.log(Level.WARNING, "Unable to find a CRS for this coverage, using a default one: " + crs.toWKT());
            } else {
                crs = tempcrs;
            }
        }
        // /////////////////////////////////////////////////////////////////////
        //
        // HANDLE original enevelope
        //
        // /////////////////////////////////////////////////////////////////////
        final double[][] cornersV = {
                { rasterDataset.getMinX(), rasterDataset.getMinY() },
                { rasterDataset.getMaxX(), rasterDataset.getMaxY() } };

        // The envelope uses the dataset's min and max corners and the resolved CRS, so every later
        // bounding-box test is done in that CRS.
        this.originalEnvelope = new GeneralEnvelope(cornersV[0], cornersV[1]);
        this.originalEnvelope.setCoordinateReferenceSystem(crs);

        final Rectangle actualDim = new Rectangle(0, 0, rasterDataset.getWidth(), rasterDataset.getHeight());
        this.originalGridRange = new GridEnvelope2D(actualDim);

        // Resolution per axis is envelope span divided by grid size; for example 1000 map units
        // over 100 pixels gives 10 units per pixel.
        this.highestRes = getResolution(this.originalEnvelope, actualDim, crs);

        // A pyramid level of 0 or less leaves overViewResolutions null, which means "no
        // overviews". Otherwise overview i is pyramid level i + 1 and holds highestRes times
        // 2^(i + 1), so with a base resolution of 8, levels 1..2 get 16 and 32.
        this.numOverviews = rasterDataset.getPyramidLevel();
        if(this.numOverviews>=1){
            this.overViewResolutions = new double[this.numOverviews][2];
            for(int i = 0; i < this.numOverviews; i++) {
                // The shift 2 << i equals 2^(i + 1), which gives the doubling per level described
                // above.
                this.overViewResolutions[i][0]=this.highestRes[0] * (2 << i);
                this.overViewResolutions[i][1]=this.highestRes[1] * (2 << i);
            }
        }else{
            this.overViewResolutions=null;
        }

        coverageNames = new String[1];
        coverageNames[0] = rasterDataset.getName();
        // coverageName is the inherited single name used by read(params); coverageNames backs
        // getGridCoverageNames.
        coverageName = rasterDataset.getName();

        final GridToEnvelopeMapper geMapper = new GridToEnvelopeMapper(originalGridRange, originalEnvelope);
        // Anchoring on cell corners maps pixel edges, not pixel centres, onto the envelope bounds,
        // so grid range and envelope line up exactly.
        geMapper.setPixelAnchor(PixelInCell.CELL_CORNER);
        raster2Model = geMapper.createTransform();
    }

    /**
     * Convenience constructor with no extra hints; the CRS is then always decoded from the
     * dataset.
     */
    public RasterReader(final Object source) throws IOException {
        this(source, null);
    }


    @Override
    public Format getFormat() {
        // A fresh format object is returned on each call; no state is shared between the reader
        // and the format.
        return new RasterFormat();
    }

   @Override
    public GridCoverage2D read(GeneralParameterValue[] params) throws IOException {
        // Reads the dataset's only coverage, whatever name the caller might have in mind.
        return read(coverageName, params);
    }


    @Override
    public GeneralEnvelope getOriginalEnvelope(String coverageName) {
        // The coverage name is ignored because the reader holds only one coverage.
        return originalEnvelope;
    }


    public MathTransform getOriginalGridToWorld(String coverageName, PixelInCell pixInCell) {
        // Returns the corner-anchored transform built in the constructor for either pixel anchor
        // value.
        return raster2Model;
    }

    /**
     * Equals the dataset's pyramid level, so it is zero or less when no overviews exist.
     */
    public int getNumOverviews(String coverageName) {
        return numOverviews;
    }

    /**
     *  This method is responsible for the actual parsing of the input
     * coverage and the construction of the {@link GridCoverage2D}.
     */
    @Override
    public GridCoverage2D read(String coverageName, GeneralParameterValue[] params) throws IOException {
        RasterRequest request=null;
        if(params!=null) {
            // RasterRequest turns the GeoTools parameters into a requested box, a pixel size,
            // bands, background and transparency settings.
            request = new RasterRequest(params);
        }
        if (request == null) {
            throw new IOException("No parms");
        }
        return read(request);
    }

    /**
     * Builds one sample dimension per colour-model component, with name, colour interpretation,
     * nodata and value range, and creates the coverage. It is called twice when stretching: once
     * on the raw image, then on the result.
     */
    private GridCoverage2D prepareCoverage(BufferedImage bImage, GeneralEnvelope realEnvelope, RasterRequest request) throws IOException{

        RenderedImage image = bImage;

        final SampleModel sm = image.getSampleModel();
        ColorModel cm = image.getColorModel();
        final int numBands = sm.getNumBands();
        // The first band's sample type seeds nodata, min and max; the loop below recomputes them
        // for each band.
        org.opengis.coverage.SampleDimensionType st = org.geotools.coverage.TypeMap.getSampleDimensionType(sm, 0);
        //
        // SETTING BAND NAMES AND DESCRIPTIONS
        //
        double noData=Double.NaN;
        double min=-Double.MAX_VALUE;
        double max=Double.MAX_VALUE;

        int bandcount = numBands;

        // When the request names bands, only that many components get real band metadata, and any
        // further components are treated as alpha.
        if (request.getBands() != null)
        {
            bandcount = request.getBands().length;
        }

        if (st.compareTo(org.opengis.coverage.SampleDimensionType.REAL_32BITS)==0){
            noData= Double.NaN;
        }else if (st.compareTo(org.opengis.coverage.SampleDimensionType.REAL_64BITS)==0){
            noData=Double.NaN;
        }else if (st.compareTo(org.opengis.coverage.SampleDimensionType.SIGNED_16BITS)==0){
            noData=-32768;
            min=-32768;
            max=32767;
        }else if (st.compareTo(org.opengis.coverage.SampleDimensionType.SIGNED_32BITS)==0){
            noData=-2147483648;
            min=-2147483648;
            max=2147483647;
        }else if (st.compareTo(org.opengis.coverage.SampleDimensionType.SIGNED_8BITS)==0){
            noData=-128;
            min=-128;
            max=127;
        }else{
            noData=0;
            min=0;
            if (st.compareTo(org.opengis.coverage.SampleDimensionType.UNSIGNED_1BIT)==0){
                max=1;
            }else if (st.compareTo(org.opengis.coverage.SampleDimensionType.UNSIGNED_2BITS)==0){
                max=3;
            }else if (st.compareTo(org.opengis.coverage.SampleDimensionType.UNSIGNED_4BITS)==0){
                max=15;
            }else if (st.compareTo(org.opengis.coverage.SampleDimensionType.UNSIGNED_8BITS)==0){
                max=255;
            }else if (st.compareTo(org.opengis.coverage.SampleDimensionType.UNSIGNED_16BITS)==0){
                max=65535;
            }else if (st.compareTo(org.opengis.coverage.SampleDimensionType.UNSIGNED_32BITS)==0){
                max=Math.pow(2,32)-1;
            }
        }


        cm = image.getColorModel();
        Color bgColor = request.getBackgroundValues();

        // Sized by colour-model components, not by sample-model bands, so an image with an added
        // alpha channel gets one extra dimension.
        GridSampleDimension[] bands = new GridSampleDimension[cm.getNumComponents()];

        // Setting bands names.
        final Set<String> alreadyUsedNames = new HashSet<String>();
        LOGGER.log(Level.FINE,"Color Component count : " + String.valueOf(cm.getNumComponents()));

        for (int i = 0; i < cm.getNumComponents(); i++){
            // Example: three requested bands over a four-component colour model make component 3
            // an alpha dimension using the first band's nodata and range.
            if(i >= bandcount)
            {
                bands[i] = new SimplifiedGridSampleDimension("Alpha", st, ColorInterpretation.ALPHA_BAND,noData, min, max, 1.0, 0.0, null);
                continue;
            }

            // first let's look for a  band name
            ColorInterpretation colorInterpretation=null;
            // A name from the dataset wins; otherwise the name comes from the colour model's
            // interpretation, and "BandN" replaces undefined or repeated names.
            String bandName = rasterDataset.GetColorInterp(i);
            //check if this is a valid band name
            if (bandName != null) {
                //yes valid band name => Correct undefinited band name
                if ("Undefined".equals(bandName)){
                    // Band indexes are zero-based here but names are one-based, so component 0
                    // becomes "Band1".
                    bandName = "Band" +(i+1);
                }

            } else  {
                if(cm!=null){
                    colorInterpretation=org.geotools.coverage.TypeMap.getColorInterpretation(cm,i);
                    if (colorInterpretation == null ){
                        // Any component the colour model cannot interpret stops the whole read
                        // with an IOException.
                        throw new IOException("Unrecognized sample dimension type");
                    }

                    if (bandName == null ){
                        bandName = colorInterpretation.name();
                        if (colorInterpretation == ColorInterpretation.UNDEFINED || alreadyUsedNames.contains(bandName)){
                            bandName = "Band" +(i+1);
                        }
                    }
                } else {
                    if (bandName == null ){
                        bandName = "Band" +(i+1);
                    }
                    colorInterpretation=ColorInterpretation.UNDEFINED;
                }
            }
            alreadyUsedNames.add(bandName);

            // strip the CI_ prefix of color interpretation names
            bandName=bandName.replace("CI_","");
            st = org.geotools.coverage.TypeMap.getSampleDimensionType(sm, i);

            // nodata from the background color, otherwise from the sample type
            if(request.getBackgroundValues() != null)
            {
                // With a background colour, nodata comes from the colour per component: 0 red, 1
                // green, 2 blue, 3 alpha; any higher component falls back to red. In this case min
                // and max keep their previous values.
                switch (i)
                {
                    case 1:
                        noData = bgColor.getGreen();
                        break;
                    case 2:
                        noData = bgColor.getBlue();
                        break;
                    case 3:
                        noData = bgColor.getAlpha();
                        break;
                    default:
                        noData = bgColor.getRed();
                        break;
                }
            }
            else if (st.compareTo(org.opengis.coverage.SampleDimensionType.REAL_32BITS)==0){
                noData= Double.NaN;
            }else if (st.compareTo(org.opengis.coverage.SampleDimensionType.REAL_64BITS)==0){
                noData=Double.NaN;
            }else if (st.compareTo(org.opengis.coverage.SampleDimensionType.SIGNED_16BITS)==0){
                noData=-32768;
                min=-32768;
                max=32767;
            }else if (st.compareTo(org.opengis.coverage.SampleDimensionType.SIGNED_32BITS)==0){
                noData=-2147483648;
                min=-2147483648;
                max=2147483647;
            }else if (st.compareTo(org.opengis.coverage.SampleDimensionType.SIGNED_8BITS)==0){
                noData=-128;
                min=-128;
                max=127;
            }else{
                noData=0;
                min=0;
                if (st.compareTo(org.opengis.coverage.SampleDimensionType.UNSIGNED_1BIT)==0){
                    max=1;
                }else if (st.compareTo(org.opengis.coverage.SampleDimensionType.UNSIGNED_2BITS)==0){
                    max=3;
                }else if (st.compareTo(org.opengis.coverage.SampleDimensionType.UNSIGNED_4BITS)==0){
                    max=15;
                }else if (st.compareTo(org.opengis.coverage.SampleDimensionType.UNSIGNED_8BITS)==0){
                    max=255;
                }else if (st.compareTo(org.opengis.coverage.SampleDimensionType.UNSIGNED_16BITS)==0){
                    max=65535;
                }else if (st.compareTo(org.opengis.coverage.SampleDimensionType.UNSIGNED_32BITS)==0){
                    int b=32;
                    max=Math.pow(2,b);
                    max=max-1;
                }
            }

            // Stored statistics override the type range; for example an 8-bit band with stored min
            // 12 and max 240 gets 12 to 240 instead of 0 to 255.
            if (rasterDataset.HasStatistic(i))
            {
                min = rasterDataset.GetStatistic(i).getMin();
                max = rasterDataset.GetStatistic(i).getMax();
            }

            // The dataset's own nodata is used only when nodata is still NaN, which happens for
            // float bands without a background colour.
            if (Double.isNaN(noData) && rasterDataset.HasNoData(i))
            {
                noData = rasterDataset.GetNoData(i);
            }

            bands[i] = new SimplifiedGridSampleDimension(bandName, st, colorInterpretation, noData, min, max, 1.0, 0.0, null);
        }

        final Map<String, Object> properties = new HashMap<String, Object>();
        final ImageWorker worker = new ImageWorker(image);
        // The nodata that ImageWorker finds on the image is put into the coverage properties,
        // separately from the per-band nodata values.
        CoverageUtilities.setNoDataProperty(properties, worker.getNoData());

        return coverageFactory.create(coverageNames[0], image, realEnvelope, bands, null, properties);
    }

    /**
     * Returns null when the requested box misses the dataset, and also when a blank replacement
     * image cannot be made.
     */
    public GridCoverage2D read(RasterRequest request) throws IOException {

        // intialize a buffered image
        BufferedImage img = null;

        GeneralEnvelope realEnvelope =new GeneralEnvelope(originalEnvelope);
        // realEnvelope is intersected before the overlap test. subsetValue clips the requested box
        // to the dataset too, so the pixels cover this clipped envelope.
        realEnvelope.intersect(request.getRequestedBBox());
        //nothing to read if the requested bounding box doesn't touch the coverage
        if (!originalEnvelope.intersects(request.getRequestedBBox(), false))
        {
            LOGGER.log(Level.SEVERE,"not intersects extent" );
            return null;

        }
        // now try and create the coverage

        double [] coords=new double[4];
        // Coordinates are passed in minX, minY, maxX, maxY order, taken from the unclipped
        // requested box.
        coords[0] = request.getRequestedBBox().getMinimum(0);
        coords[1] = request.getRequestedBBox().getMinimum(1);
        coords[2] = request.getRequestedBBox().getMaximum(0);
        coords[3] = request.getRequestedBBox().getMaximum(1);

        // The dataset resamples to the requested pixel width and height; a null result means no
        // pixels could be read.
        img = rasterDataset.subsetValue(request.getRequestedRasterArea().width, request.getRequestedRasterArea().height, coords, request);

        if (img ==null)
        {
            LOGGER.log(Level.WARNING,"failed subset value" );
            LOGGER.log(Level.WARNING,"Extent : " + Double.toString(coords[0]) + "," + Double.toString(coords[1]) + "," + Double.toString(coords[2]) + "," + Double.toString(coords[3]));
            LOGGER.log(Level.WARNING,"Pixel Extent : " + Double.toString(request.getRequestedRasterArea().width) + "," + Double.toString(request.getRequestedRasterArea().height));
            // Fallback image with the clipped envelope's aspect ratio, shortest side 1; for
            // example spans of 100 by 50 give width 2 and height 1 after dividing by the shorter
            // span.
            double width = realEnvelope.getSpan(0);
            double height= realEnvelope.getSpan(1);

            if(width < height) {
                height/= width;
                width=1;
            }else{
                width/= height;
                height=1;
            }

            LOGGER.log(Level.WARNING," make blank image : " + Double.toString(width) + "," + Double.toString(height));

            // Sizes are truncated to int and the band count is capped at four, matching what one
            // colour model can hold.
            img = rasterDataset.makeBufferedImage((int)height,(int)width, Math.min(rasterDataset.getBandCount(),4),null);

            if (img== null)
                return null;
        }

        // Stretching runs only when the dataset asks for it and band 0 has statistics. The raw
        // image is first wrapped as a coverage because the symbolizer works on coverages.
        if (rasterDataset.GetStretch())
        {
            if (rasterDataset.HasStatistic(0))
            {
                GridCoverage2D gc = prepareCoverage(img,realEnvelope, request);
                // The band list is either the request's custom bands or the dataset's band string
                // split on commas; each entry must parse as an int band index in setStretch.
                String[] _bands = null;
                if (request.getCustomBands() != null)
                    _bands = request.getCustomBands() ;
                else
                    _bands = rasterDataset.getBandsString(request).split(",") ;

                img = setStretch(gc,_bands);
            }
        }

        // Transparency is applied after stretching, so the colour is matched against stretched
        // values.
        img = setTransparentColor(img, request);

        //Creation from buffered image
        return prepareCoverage(img,realEnvelope, request);
    }


    /**
     * Makes one input colour transparent, but only when footprint handling is off, because
     * footprints supply their own masking.
     */
    private BufferedImage setTransparentColor(BufferedImage image, RasterRequest request)
    {
        Color inputTransparentColor = request.getInputTransparentColor();
        if (inputTransparentColor != null
                && (request.getFootprintBehavior() == null || !request.getFootprintBehavior().handleFootprints())) {
            ColorModel cm = image.getColorModel();
            // Colour matching needs indexed or byte component images, so any other type is first
            // rescaled to bytes, which changes pixel values.
            if(!(cm instanceof IndexColorModel)
                    && !(cm instanceof ComponentColorModel && image.getSampleModel().getDataType() == DataBuffer.TYPE_BYTE)) {
                image = new ImageWorker(image).rescaleToBytes().getBufferedImage();
                LOGGER.log(Level.WARNING, "the image has been converted to byte type because 'inputTransparentColor' option only support bytetype image");
            }
            image = new ImageWorker(image).makeColorTransparent(inputTransparentColor).getBufferedImage();
            boolean hasAlpha = image.getColorModel().hasAlpha();
            // If the first pass gave no alpha channel, forcing a component colour model adds one,
            // and the colour is made transparent again.
            if (!hasAlpha) {
                image = new ImageWorker(image).forceComponentColorModel(true).makeColorTransparent(inputTransparentColor).getBufferedImage();
                hasAlpha = image.getColorModel().hasAlpha();
            }
            assert hasAlpha;
        }

        return image;
    }

    /**
     * Applies a min-max normalize contrast stretch to each listed band via an SLD raster
     * symbolizer and returns the rendered result as a BufferedImage.
     */
    private BufferedImage setStretch(GridCoverage2D gc, String []_bands)
    {
        StyleBuilder sldBuilder = new StyleBuilder();
        // create a new RasterSymlbolizer
        RasterSymbolizer symbolizer = sldBuilder.createRasterSymbolizer();

        ChannelSelectionImpl    channelSelection = new  ChannelSelectionImpl();

        ArrayList<SelectedChannelType> channels = new ArrayList<SelectedChannelType>();
        for(int i =0;i<_bands.length;i++)
        {
            String _band = _bands[i];
            SelectedChannelTypeImpl selectedChannel =new SelectedChannelTypeImpl();
            ContrastMethodStrategy method = new NormalizeContrastMethodStrategy();
            method.addOption("algorithm", sldBuilder.literalExpression("StretchToMinimumMaximum"));

            int band = Integer.parseInt(_band);
            // Statistics are looked up by the dataset band number from the list, while channel
            // names below use the position in the list.
            RasterStatitics rasterStatitics = rasterDataset.GetStatistic(band);

            long _min;
            long _max;

            // Percentile statistics, when present, clip at the 2nd and 98th percentiles, rounded
            // to whole values.
            if (rasterDataset.hasPercentile[band])
            {
                _min = Math.round(rasterStatitics.getP2());
                _max = Math.round(rasterStatitics.getP98());
            }
            else
            {
                // Without percentiles the range is mean plus or minus two standard deviations,
                // kept inside the band's min and max; for example mean 100, std 20, min 50, max
                // 130 gives 60 to 130.
                _min = Math.round(Math.max(rasterStatitics.getMean() - 2 * rasterStatitics.getStd(), rasterStatitics.getMin()));
                _max = Math.round(Math.min(rasterStatitics.getMean() + 2 * rasterStatitics.getStd(), rasterStatitics.getMax()));
            }

            method.addOption("minValue", sldBuilder.literalExpression(_min));
            method.addOption("maxValue", sldBuilder.literalExpression(_max));

            ContrastEnhancement cntEnh = new ContrastEnhancementImpl();
            cntEnh.setMethod(method);
            // Channel names are one-based positions within the coverage built by prepareCoverage,
            // for example "1", "2", "3".
            selectedChannel.setChannelName(i+1 + "");
            selectedChannel.setContrastEnhancement(cntEnh);
            channels.add(selectedChannel);
        }

        // Exactly three bands are shown as RGB; any other count shows only the first band as gray,
        // and any further channels are ignored.
        if (_bands.length == 3)
            channelSelection.setRGBChannels(channels.get(0),channels.get(1),channels.get(2));
        else
            channelSelection.setGrayChannel(channels.get(0));

        symbolizer.setChannelSelection(channelSelection);

        // The helper applies the symbolizer to the coverage; a null hints argument means default
        // rendering settings.
        final org.geotools.renderer.lite.gridcoverage2d.RasterSymbolizerHelper symbolizerHelper = new org.geotools.renderer.lite.gridcoverage2d.RasterSymbolizerHelper(gc, null);
        symbolizerHelper.visit(symbolizer);
        return PlanarImage.wrapRenderedImage(symbolizerHelper.getOutput().getRenderedImage()).getAsBufferedImage();
    }

    @Override
    public synchronized void dispose() {
        // Only the base reader's resources are released; the opened dataset is not closed here.
        super.dispose();
    }

    @Override
    public String[] getGridCoverageNames() {
        return coverageNames;
    }

    @Override
    public int getGridCoverageCount() {
        // Always one, matching the single entry in coverageNames.
        return 1;
    }

    @Override
    public String[] getMetadataNames() {
        // CUSTOM_BAND_DATATYPE is left out of this list although getMetadataValue answers it.
        return new String[]{HAS_CUSTOM_BAND_DOMAIN,CUSTOM_BAND_DOMAIN};
    }

    @Override
    public String getMetadataValue(String coverageName, String name) {
        // The coverage name is ignored since all metadata applies to the single coverage.
        return getMetadataValue(name);
    }

    @Override
    public String getMetadataValue(String name) {
        if (HAS_CUSTOM_BAND_DOMAIN.equalsIgnoreCase(name)) {
            return String.valueOf(true);
        } else if (CUSTOM_BAND_DOMAIN.equalsIgnoreCase(name)) {
            return ",";
        } else if (CUSTOM_BAND_DATATYPE.equalsIgnoreCase(name)) {
            return String.class.getName();
        }
        // Unknown keys, null included, yield null.
        return null;
    }

    @Override
    public Set<ParameterDescriptor<List>> getDynamicParameters(String coverageName) throws IOException {
        // Same set for any coverage name.
        return getDynamicParameters();
    }

    public Set<ParameterDescriptor<List>> getDynamicParameters() throws IOException {
        // Lazily created on first call, then the same set instance is returned on every later
        // call.
        if(dynamicParameters == null) {
            dynamicParameters = new HashSet<>();
            dynamicParameters.add(RasterFormat.CUSTOM_BAND);
        }
        return dynamicParameters;
    }
}
