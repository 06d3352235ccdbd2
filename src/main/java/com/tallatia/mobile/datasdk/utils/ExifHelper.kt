/*
 * Turns one image's EXIF tags, plus a file name, a date-taken value and a file size, into a single
 * flat Gson JsonObject. A caller first assigns the four fields of the singleton and then calls
 * getExifMetaData. That method writes the three plain values unconditionally. It then walks a
 * fixed list of ExifInterface tag constants, reading each through getAttribute and passing it to
 * isNotEmptyOrNull. Only tags that pass are copied, under the tag name as key. The finished object
 * is logged and returned. The fields keep their last values after the call, so a later call sees
 * whatever the previous caller left there unless it assigns them again.
 */
package com.tallatia.mobile.datasdk.utils

import android.support.media.ExifInterface
import com.google.gson.JsonObject
import com.tallatia.mobile.core.Log
import java.io.IOException

/**
 * All input lives in shared mutable fields. One caller must set exifInterface, filename, datetaken
 * and filesize and then call getExifMetaData before another caller changes them. If two callers
 * interleave, the result mixes two files.
 */
object ExifHelper {

    /**
     * Key under which filename is written. This key and the two below share one JsonObject with
     * the EXIF tag names. Gson's addProperty replaces an existing member, so a tag whose name
     * matched one of these keys would overwrite that entry.
     */
    val FILE_NAME_KEY = "filename"
    /**
     * Holds datetaken as a JSON number. It is kept apart from the DateTime tags copied later, and
     * the two are never compared or reconciled here.
     */
    val DATE_TAKEN_KEY = "date_taken"
    /**
     * Holds filesize as a JSON number. Nothing in this object checks that figure against the file
     * that exifInterface actually reads.
     */
    val FILE_SIZE_KEY = "filesize"


    /**
     * Source of every tag value. Being lateinit, it must be assigned before the first call. If
     * filename is set but this is not, getExifMetaData throws UninitializedPropertyAccessException
     * at the first getAttribute, after the three plain properties were already added to a local
     * object that is then lost.
     */
    lateinit var exifInterface: ExifInterface
    /**
     * Read first in getExifMetaData. If it was never assigned, the call fails on the very first
     * addProperty, before any EXIF tag is read. Once assigned, it keeps its value for every later
     * call until replaced.
     */
    lateinit var filename : String
    /**
     * Defaults to 0, so a caller that never sets it gets "date_taken":0 rather than a missing key.
     * The value also carries over unchanged into later calls that do not reassign it.
     */
    var datetaken = 0L
    /**
     * Same rules as datetaken. It starts at 0, is written as a number without any check, and keeps
     * the last assigned value between calls.
     */
    var filesize = 0L

    /**
     * Builds a JSON object with the file name, date taken and file size,
     * plus every EXIF tag of [exifInterface] that has a non-empty value.
     */
    @Throws(IOException::class)
    fun getExifMetaData(): JsonObject {
        // A new object on every call, so the caller owns the result. Two calls never share or
        // append to the same JsonObject, even though the inputs are shared fields.
        val metadata = JsonObject()
        // These three properties skip the isNotEmptyOrNull filter. An empty filename is still
        // written, as "filename":"", unlike an empty EXIF tag, which is left out.
        metadata.addProperty(FILE_NAME_KEY, filename)
        // Uses the Number overload of addProperty, so the value appears unquoted. For example,
        // datetaken = 1500 gives "date_taken":1500.
        metadata.addProperty(DATE_TAKEN_KEY, datetaken)
        metadata.addProperty(FILE_SIZE_KEY, filesize)
        // getAttribute returns null when the file lacks the tag, and the filter drops null and "".
        // Each tag is therefore read twice: once for the test and once for the stored value. If
        // the aperture string is absent, no key is written. If it is "28/10", the key maps to that
        // exact string. Every block below repeats this pattern, so adding a tag means copying the
        // pair of lines with the new constant in both places.
        if (isNotEmptyOrNull(exifInterface.getAttribute(ExifInterface.TAG_APERTURE_VALUE))) {
            metadata.addProperty(ExifInterface.TAG_APERTURE_VALUE, exifInterface.getAttribute(ExifInterface.TAG_APERTURE_VALUE))
        }
        // Free-text tag. The filter tests only for null or zero length, so an artist value of a
        // single space still passes and is stored as " ".
        if (isNotEmptyOrNull(exifInterface.getAttribute(ExifInterface.TAG_ARTIST))) {
            metadata.addProperty(ExifInterface.TAG_ARTIST, exifInterface.getAttribute(ExifInterface.TAG_ARTIST))
        }
        // All values go through the String overload of addProperty. A numeric or multi-valued tag
        // therefore ends up as one JSON string, exactly as getAttribute formatted it, and nothing
        // here splits it into an array or parses it into a number.
        if (isNotEmptyOrNull(exifInterface.getAttribute(ExifInterface.TAG_BITS_PER_SAMPLE))) {
            metadata.addProperty(ExifInterface.TAG_BITS_PER_SAMPLE, exifInterface.getAttribute(ExifInterface.TAG_BITS_PER_SAMPLE))
        }
        if (isNotEmptyOrNull(exifInterface.getAttribute(ExifInterface.TAG_BRIGHTNESS_VALUE))) {
            metadata.addProperty(ExifInterface.TAG_BRIGHTNESS_VALUE, exifInterface.getAttribute(ExifInterface.TAG_BRIGHTNESS_VALUE))
        }
        if (isNotEmptyOrNull(exifInterface.getAttribute(ExifInterface.TAG_CFA_PATTERN))) {
            metadata.addProperty(ExifInterface.TAG_CFA_PATTERN, exifInterface.getAttribute(ExifInterface.TAG_CFA_PATTERN))
        }
        if (isNotEmptyOrNull(exifInterface.getAttribute(ExifInterface.TAG_COLOR_SPACE))) {
            metadata.addProperty(ExifInterface.TAG_COLOR_SPACE, exifInterface.getAttribute(ExifInterface.TAG_COLOR_SPACE))
        }
        if (isNotEmptyOrNull(exifInterface.getAttribute(ExifInterface.TAG_COMPONENTS_CONFIGURATION))) {
            metadata.addProperty(ExifInterface.TAG_COMPONENTS_CONFIGURATION, exifInterface.getAttribute(ExifInterface.TAG_COMPONENTS_CONFIGURATION))
        }
        if (isNotEmptyOrNull(exifInterface.getAttribute(ExifInterface.TAG_COMPRESSED_BITS_PER_PIXEL))) {
            metadata.addProperty(ExifInterface.TAG_COMPRESSED_BITS_PER_PIXEL, exifInterface.getAttribute(ExifInterface.TAG_COMPRESSED_BITS_PER_PIXEL))
        }
        if (isNotEmptyOrNull(exifInterface.getAttribute(ExifInterface.TAG_COMPRESSION))) {
            metadata.addProperty(ExifInterface.TAG_COMPRESSION, exifInterface.getAttribute(ExifInterface.TAG_COMPRESSION))
        }
        if (isNotEmptyOrNull(exifInterface.getAttribute(ExifInterface.TAG_CONTRAST))) {
            metadata.addProperty(ExifInterface.TAG_CONTRAST, exifInterface.getAttribute(ExifInterface.TAG_CONTRAST))
        }
        if (isNotEmptyOrNull(exifInterface.getAttribute(ExifInterface.TAG_COPYRIGHT))) {
            metadata.addProperty(ExifInterface.TAG_COPYRIGHT, exifInterface.getAttribute(ExifInterface.TAG_COPYRIGHT))
        }
        if (isNotEmptyOrNull(exifInterface.getAttribute(ExifInterface.TAG_CUSTOM_RENDERED))) {
            metadata.addProperty(ExifInterface.TAG_CUSTOM_RENDERED, exifInterface.getAttribute(ExifInterface.TAG_CUSTOM_RENDERED))
        }
        // DateTime, its digitized form and its original form each get their own key and their own
        // filter. A file may yield any subset of the three, and none of them is reconciled with
        // date_taken.
        if (isNotEmptyOrNull(exifInterface.getAttribute(ExifInterface.TAG_DATETIME))) {
            metadata.addProperty(ExifInterface.TAG_DATETIME, exifInterface.getAttribute(ExifInterface.TAG_DATETIME))
        }
        if (isNotEmptyOrNull(exifInterface.getAttribute(ExifInterface.TAG_DATETIME_DIGITIZED))) {
            metadata.addProperty(ExifInterface.TAG_DATETIME_DIGITIZED, exifInterface.getAttribute(ExifInterface.TAG_DATETIME_DIGITIZED))
        }
        if (isNotEmptyOrNull(exifInterface.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL))) {
            metadata.addProperty(ExifInterface.TAG_DATETIME_ORIGINAL, exifInterface.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL))
        }
        if (isNotEmptyOrNull(exifInterface.getAttribute(ExifInterface.TAG_DEVICE_SETTING_DESCRIPTION))) {
            metadata.addProperty(ExifInterface.TAG_DEVICE_SETTING_DESCRIPTION, exifInterface.getAttribute(ExifInterface.TAG_DEVICE_SETTING_DESCRIPTION))
        }
        if (isNotEmptyOrNull(exifInterface.getAttribute(ExifInterface.TAG_DIGITAL_ZOOM_RATIO))) {
            metadata.addProperty(ExifInterface.TAG_DIGITAL_ZOOM_RATIO, exifInterface.getAttribute(ExifInterface.TAG_DIGITAL_ZOOM_RATIO))
        }
        // Version-style tags are copied as whatever string getAttribute produces. No decoding or
        // normalisation happens here.
        if (isNotEmptyOrNull(exifInterface.getAttribute(ExifInterface.TAG_EXIF_VERSION))) {
            metadata.addProperty(ExifInterface.TAG_EXIF_VERSION, exifInterface.getAttribute(ExifInterface.TAG_EXIF_VERSION))
        }
        if (isNotEmptyOrNull(exifInterface.getAttribute(ExifInterface.TAG_EXPOSURE_BIAS_VALUE))) {
            metadata.addProperty(ExifInterface.TAG_EXPOSURE_BIAS_VALUE, exifInterface.getAttribute(ExifInterface.TAG_EXPOSURE_BIAS_VALUE))
        }
        if (isNotEmptyOrNull(exifInterface.getAttribute(ExifInterface.TAG_EXPOSURE_INDEX))) {
            metadata.addProperty(ExifInterface.TAG_EXPOSURE_INDEX, exifInterface.getAttribute(ExifInterface.TAG_EXPOSURE_INDEX))
        }
        if (isNotEmptyOrNull(exifInterface.getAttribute(ExifInterface.TAG_EXPOSURE_MODE))) {
            metadata.addProperty(ExifInterface.TAG_EXPOSURE_MODE, exifInterface.getAttribute(ExifInterface.TAG_EXPOSURE_MODE))
        }
        if (isNotEmptyOrNull(exifInterface.getAttribute(ExifInterface.TAG_EXPOSURE_PROGRAM))) {
            metadata.addProperty(ExifInterface.TAG_EXPOSURE_PROGRAM, exifInterface.getAttribute(ExifInterface.TAG_EXPOSURE_PROGRAM))
        }
        if (isNotEmptyOrNull(exifInterface.getAttribute(ExifInterface.TAG_EXPOSURE_TIME))) {
            metadata.addProperty(ExifInterface.TAG_EXPOSURE_TIME, exifInterface.getAttribute(ExifInterface.TAG_EXPOSURE_TIME))
        }
        if (isNotEmptyOrNull(exifInterface.getAttribute(ExifInterface.TAG_FILE_SOURCE))) {
            metadata.addProperty(ExifInterface.TAG_FILE_SOURCE, exifInterface.getAttribute(ExifInterface.TAG_FILE_SOURCE))
        }
        // The flash value is kept as a string, so a consumer that wants the number must parse it.
        // A missing tag and an empty string both simply leave the key out.
        if (isNotEmptyOrNull(exifInterface.getAttribute(ExifInterface.TAG_FLASH))) {
            metadata.addProperty(ExifInterface.TAG_FLASH, exifInterface.getAttribute(ExifInterface.TAG_FLASH))
        }
        if (isNotEmptyOrNull(exifInterface.getAttribute(ExifInterface.TAG_FLASHPIX_VERSION))) {
            metadata.addProperty(ExifInterface.TAG_FLASHPIX_VERSION, exifInterface.getAttribute(ExifInterface.TAG_FLASHPIX_VERSION))
        }
        if (isNotEmptyOrNull(exifInterface.getAttribute(ExifInterface.TAG_FLASH_ENERGY))) {
            metadata.addProperty(ExifInterface.TAG_FLASH_ENERGY, exifInterface.getAttribute(ExifInterface.TAG_FLASH_ENERGY))
        }
        if (isNotEmptyOrNull(exifInterface.getAttribute(ExifInterface.TAG_FOCAL_LENGTH))) {
            metadata.addProperty(ExifInterface.TAG_FOCAL_LENGTH, exifInterface.getAttribute(ExifInterface.TAG_FOCAL_LENGTH))
        }
        if (isNotEmptyOrNull(exifInterface.getAttribute(ExifInterface.TAG_FOCAL_LENGTH_IN_35MM_FILM))) {
            metadata.addProperty(ExifInterface.TAG_FOCAL_LENGTH_IN_35MM_FILM, exifInterface.getAttribute(ExifInterface.TAG_FOCAL_LENGTH_IN_35MM_FILM))
        }
        if (isNotEmptyOrNull(exifInterface.getAttribute(ExifInterface.TAG_FOCAL_PLANE_RESOLUTION_UNIT))) {
            metadata.addProperty(ExifInterface.TAG_FOCAL_PLANE_RESOLUTION_UNIT, exifInterface.getAttribute(ExifInterface.TAG_FOCAL_PLANE_RESOLUTION_UNIT))
        }
        if (isNotEmptyOrNull(exifInterface.getAttribute(ExifInterface.TAG_FOCAL_PLANE_X_RESOLUTION))) {
            metadata.addProperty(ExifInterface.TAG_FOCAL_PLANE_X_RESOLUTION, exifInterface.getAttribute(ExifInterface.TAG_FOCAL_PLANE_X_RESOLUTION))
        }
        if (isNotEmptyOrNull(exifInterface.getAttribute(ExifInterface.TAG_FOCAL_PLANE_Y_RESOLUTION))) {
            metadata.addProperty(ExifInterface.TAG_FOCAL_PLANE_Y_RESOLUTION, exifInterface.getAttribute(ExifInterface.TAG_FOCAL_PLANE_Y_RESOLUTION))
        }
        if (isNotEmptyOrNull(exifInterface.getAttribute(ExifInterface.TAG_F_NUMBER))) {
            metadata.addProperty(ExifInterface.TAG_F_NUMBER, exifInterface.getAttribute(ExifInterface.TAG_F_NUMBER))
        }
        if (isNotEmptyOrNull(exifInterface.getAttribute(ExifInterface.TAG_GAIN_CONTROL))) {
            metadata.addProperty(ExifInterface.TAG_GAIN_CONTROL, exifInterface.getAttribute(ExifInterface.TAG_GAIN_CONTROL))
        }
        // The GPS tags start here. Each value and its _REF partner are filtered on their own. A
        // file with an altitude but no altitude reference yields only the altitude key, and a
        // consumer has to allow for that.
        if (isNotEmptyOrNull(exifInterface.getAttribute(ExifInterface.TAG_GPS_ALTITUDE))) {
            metadata.addProperty(ExifInterface.TAG_GPS_ALTITUDE, exifInterface.getAttribute(ExifInterface.TAG_GPS_ALTITUDE))
        }
        if (isNotEmptyOrNull(exifInterface.getAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF))) {
            metadata.addProperty(ExifInterface.TAG_GPS_ALTITUDE_REF, exifInterface.getAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF))
        }
        if (isNotEmptyOrNull(exifInterface.getAttribute(ExifInterface.TAG_GPS_AREA_INFORMATION))) {
            metadata.addProperty(ExifInterface.TAG_GPS_AREA_INFORMATION, exifInterface.getAttribute(ExifInterface.TAG_GPS_AREA_INFORMATION))
        }
        if (isNotEmptyOrNull(exifInterface.getAttribute(ExifInterface.TAG_GPS_DATESTAMP))) {
            metadata.addProperty(ExifInterface.TAG_GPS_DATESTAMP, exifInterface.getAttribute(ExifInterface.TAG_GPS_DATESTAMP))
        }
        if (isNotEmptyOrNull(exifInterface.getAttribute(ExifInterface.TAG_GPS_DEST_BEARING))) {
            metadata.addProperty(ExifInterface.TAG_GPS_DEST_BEARING, exifInterface.getAttribute(ExifInterface.TAG_GPS_DEST_BEARING))
        }
        if (isNotEmptyOrNull(exifInterface.getAttribute(ExifInterface.TAG_GPS_DEST_BEARING_REF))) {
            metadata.addProperty(ExifInterface.TAG_GPS_DEST_BEARING_REF, exifInterface.getAttribute(ExifInterface.TAG_GPS_DEST_BEARING_REF))
        }
        if (isNotEmptyOrNull(exifInterface.getAttribute(ExifInterface.TAG_GPS_DEST_DISTANCE))) {
            metadata.addProperty(ExifInterface.TAG_GPS_DEST_DISTANCE, exifInterface.getAttribute(ExifInterface.TAG_GPS_DEST_DISTANCE))
        }
        if (isNotEmptyOrNull(exifInterface.getAttribute(ExifInterface.TAG_GPS_DEST_DISTANCE_REF))) {
            metadata.addProperty(ExifInterface.TAG_GPS_DEST_DISTANCE_REF, exifInterface.getAttribute(ExifInterface.TAG_GPS_DEST_DISTANCE_REF))
        }
        if (isNotEmptyOrNull(exifInterface.getAttribute(ExifInterface.TAG_GPS_DEST_LATITUDE))) {
            metadata.addProperty(ExifInterface.TAG_GPS_DEST_LATITUDE, exifInterface.getAttribute(ExifInterface.TAG_GPS_DEST_LATITUDE))
        }
        if (isNotEmptyOrNull(exifInterface.getAttribute(ExifInterface.TAG_GPS_DEST_LATITUDE_REF))) {
            metadata.addProperty(ExifInterface.TAG_GPS_DEST_LATITUDE_REF, exifInterface.getAttribute(ExifInterface.TAG_GPS_DEST_LATITUDE_REF))
        }
        if (isNotEmptyOrNull(exifInterface.getAttribute(ExifInterface.TAG_GPS_DEST_LONGITUDE))) {
            metadata.addProperty(ExifInterface.TAG_GPS_DEST_LONGITUDE, exifInterface.getAttribute(ExifInterface.TAG_GPS_DEST_LONGITUDE))
        }
        if (isNotEmptyOrNull(exifInterface.getAttribute(ExifInterface.TAG_GPS_DEST_LONGITUDE_REF))) {
            metadata.addProperty(ExifInterface.TAG_GPS_DEST_LONGITUDE_REF, exifInterface.getAttribute(ExifInterface.TAG_GPS_DEST_LONGITUDE_REF))
        }
        if (isNotEmptyOrNull(exifInterface.getAttribute(ExifInterface.TAG_GPS_DIFFERENTIAL))) {
            metadata.addProperty(ExifInterface.TAG_GPS_DIFFERENTIAL, exifInterface.getAttribute(ExifInterface.TAG_GPS_DIFFERENTIAL))
        }
        if (isNotEmptyOrNull(exifInterface.getAttribute(ExifInterface.TAG_GPS_DOP))) {
            metadata.addProperty(ExifInterface.TAG_GPS_DOP, exifInterface.getAttribute(ExifInterface.TAG_GPS_DOP))
        }
        if (isNotEmptyOrNull(exifInterface.getAttribute(ExifInterface.TAG_GPS_IMG_DIRECTION))) {
            metadata.addProperty(ExifInterface.TAG_GPS_IMG_DIRECTION, exifInterface.getAttribute(ExifInterface.TAG_GPS_IMG_DIRECTION))
        }
        if (isNotEmptyOrNull(exifInterface.getAttribute(ExifInterface.TAG_GPS_IMG_DIRECTION_REF))) {
            metadata.addProperty(ExifInterface.TAG_GPS_IMG_DIRECTION_REF, exifInterface.getAttribute(ExifInterface.TAG_GPS_IMG_DIRECTION_REF))
        }
        // Under the EXIF standard, latitude and its _REF letter together give the position's
        // hemisphere. The code checks them separately, so the JSON can hold either one alone,
        // both, or neither.
        if (isNotEmptyOrNull(exifInterface.getAttribute(ExifInterface.TAG_GPS_LATITUDE))) {
            metadata.addProperty(ExifInterface.TAG_GPS_LATITUDE, exifInterface.getAttribute(ExifInterface.TAG_GPS_LATITUDE))
        }
        if (isNotEmptyOrNull(exifInterface.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF))) {
            metadata.addProperty(ExifInterface.TAG_GPS_LATITUDE_REF, exifInterface.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF))
        }
        if (isNotEmptyOrNull(exifInterface.getAttribute(ExifInterface.TAG_GPS_LONGITUDE))) {
            metadata.addProperty(ExifInterface.TAG_GPS_LONGITUDE, exifInterface.getAttribute(ExifInterface.TAG_GPS_LONGITUDE))
        }
        if (isNotEmptyOrNull(exifInterface.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF))) {
            metadata.addProperty(ExifInterface.TAG_GPS_LONGITUDE_REF, exifInterface.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF))
        }
        if (isNotEmptyOrNull(exifInterface.getAttribute(ExifInterface.TAG_GPS_MAP_DATUM))) {
            metadata.addProperty(ExifInterface.TAG_GPS_MAP_DATUM, exifInterface.getAttribute(ExifInterface.TAG_GPS_MAP_DATUM))
        }
        if (isNotEmptyOrNull(exifInterface.getAttribute(ExifInterface.TAG_GPS_MEASURE_MODE))) {
            metadata.addProperty(ExifInterface.TAG_GPS_MEASURE_MODE, exifInterface.getAttribute(ExifInterface.TAG_GPS_MEASURE_MODE))
        }
        if (isNotEmptyOrNull(exifInterface.getAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD))) {
            metadata.addProperty(ExifInterface.TAG_GPS_PROCESSING_METHOD, exifInterface.getAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD))
        }
        if (isNotEmptyOrNull(exifInterface.getAttribute(ExifInterface.TAG_GPS_SATELLITES))) {
            metadata.addProperty(ExifInterface.TAG_GPS_SATELLITES, exifInterface.getAttribute(ExifInterface.TAG_GPS_SATELLITES))
        }
        if (isNotEmptyOrNull(exifInterface.getAttribute(ExifInterface.TAG_GPS_SPEED))) {
            metadata.addProperty(ExifInterface.TAG_GPS_SPEED, exifInterface.getAttribute(ExifInterface.TAG_GPS_SPEED))
        }
        if (isNotEmptyOrNull(exifInterface.getAttribute(ExifInterface.TAG_GPS_SPEED_REF))) {
            metadata.addProperty(ExifInterface.TAG_GPS_SPEED_REF, exifInterface.getAttribute(ExifInterface.TAG_GPS_SPEED_REF))
        }
        if (isNotEmptyOrNull(exifInterface.getAttribute(ExifInterface.TAG_GPS_STATUS))) {
            metadata.addProperty(ExifInterface.TAG_GPS_STATUS, exifInterface.getAttribute(ExifInterface.TAG_GPS_STATUS))
        }
        // The GPS time and GPS date stay two separate keys, as read. Nothing combines them into
        // one instant or relates them to datetaken.
        if (isNotEmptyOrNull(exifInterface.getAttribute(ExifInterface.TAG_GPS_TIMESTAMP))) {
            metadata.addProperty(ExifInterface.TAG_GPS_TIMESTAMP, exifInterface.getAttribute(ExifInterface.TAG_GPS_TIMESTAMP))
        }
        if (isNotEmptyOrNull(exifInterface.getAttribute(ExifInterface.TAG_GPS_TRACK))) {
            metadata.addProperty(ExifInterface.TAG_GPS_TRACK, exifInterface.getAttribute(ExifInterface.TAG_GPS_TRACK))
        }
        if (isNotEmptyOrNull(exifInterface.getAttribute(ExifInterface.TAG_GPS_TRACK_REF))) {
            metadata.addProperty(ExifInterface.TAG_GPS_TRACK_REF, exifInterface.getAttribute(ExifInterface.TAG_GPS_TRACK_REF))
        }
        if (isNotEmptyOrNull(exifInterface.getAttribute(ExifInterface.TAG_GPS_VERSION_ID))) {
            metadata.addProperty(ExifInterface.TAG_GPS_VERSION_ID, exifInterface.getAttribute(ExifInterface.TAG_GPS_VERSION_ID))
        }
        if (isNotEmptyOrNull(exifInterface.getAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION))) {
            metadata.addProperty(ExifInterface.TAG_IMAGE_DESCRIPTION, exifInterface.getAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION))
        }
        // Dimensions are copied from the EXIF data, not measured from pixels. If the tags disagree
        // with the real image, this object reports the tags.
        if (isNotEmptyOrNull(exifInterface.getAttribute(ExifInterface.TAG_IMAGE_LENGTH))) {
            metadata.addProperty(ExifInterface.TAG_IMAGE_LENGTH, exifInterface.getAttribute(ExifInterface.TAG_IMAGE_LENGTH))
        }
        if (isNotEmptyOrNull(exifInterface.getAttribute(ExifInterface.TAG_IMAGE_UNIQUE_ID))) {
            metadata.addProperty(ExifInterface.TAG_IMAGE_UNIQUE_ID, exifInterface.getAttribute(ExifInterface.TAG_IMAGE_UNIQUE_ID))
        }
        if (isNotEmptyOrNull(exifInterface.getAttribute(ExifInterface.TAG_IMAGE_WIDTH))) {
            metadata.addProperty(ExifInterface.TAG_IMAGE_WIDTH, exifInterface.getAttribute(ExifInterface.TAG_IMAGE_WIDTH))
        }
        if (isNotEmptyOrNull(exifInterface.getAttribute(ExifInterface.TAG_INTEROPERABILITY_INDEX))) {
            metadata.addProperty(ExifInterface.TAG_INTEROPERABILITY_INDEX, exifInterface.getAttribute(ExifInterface.TAG_INTEROPERABILITY_INDEX))
        }
        if (isNotEmptyOrNull(exifInterface.getAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS))) {
            metadata.addProperty(ExifInterface.TAG_ISO_SPEED_RATINGS, exifInterface.getAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS))
        }
        // These are values stored inside the file's EXIF block and are passed on as strings.
        // Nothing here uses them to read the embedded data.
        if (isNotEmptyOrNull(exifInterface.getAttribute(ExifInterface.TAG_JPEG_INTERCHANGE_FORMAT))) {
            metadata.addProperty(ExifInterface.TAG_JPEG_INTERCHANGE_FORMAT, exifInterface.getAttribute(ExifInterface.TAG_JPEG_INTERCHANGE_FORMAT))
        }
        if (isNotEmptyOrNull(exifInterface.getAttribute(ExifInterface.TAG_JPEG_INTERCHANGE_FORMAT_LENGTH))) {
            metadata.addProperty(ExifInterface.TAG_JPEG_INTERCHANGE_FORMAT_LENGTH, exifInterface.getAttribute(ExifInterface.TAG_JPEG_INTERCHANGE_FORMAT_LENGTH))
        }
        if (isNotEmptyOrNull(exifInterface.getAttribute(ExifInterface.TAG_LIGHT_SOURCE))) {
            metadata.addProperty(ExifInterface.TAG_LIGHT_SOURCE, exifInterface.getAttribute(ExifInterface.TAG_LIGHT_SOURCE))
        }
        if (isNotEmptyOrNull(exifInterface.getAttribute(ExifInterface.TAG_MAKE))) {
            metadata.addProperty(ExifInterface.TAG_MAKE, exifInterface.getAttribute(ExifInterface.TAG_MAKE))
        }
        // Copied as whatever string getAttribute returns, with no length limit. A large maker note
        // enlarges both the returned object and the logged string.
        if (isNotEmptyOrNull(exifInterface.getAttribute(ExifInterface.TAG_MAKER_NOTE))) {
            metadata.addProperty(ExifInterface.TAG_MAKER_NOTE, exifInterface.getAttribute(ExifInterface.TAG_MAKER_NOTE))
        }
        if (isNotEmptyOrNull(exifInterface.getAttribute(ExifInterface.TAG_MAX_APERTURE_VALUE))) {
            metadata.addProperty(ExifInterface.TAG_MAX_APERTURE_VALUE, exifInterface.getAttribute(ExifInterface.TAG_MAX_APERTURE_VALUE))
        }
        if (isNotEmptyOrNull(exifInterface.getAttribute(ExifInterface.TAG_METERING_MODE))) {
            metadata.addProperty(ExifInterface.TAG_METERING_MODE, exifInterface.getAttribute(ExifInterface.TAG_METERING_MODE))
        }
        if (isNotEmptyOrNull(exifInterface.getAttribute(ExifInterface.TAG_MODEL))) {
            metadata.addProperty(ExifInterface.TAG_MODEL, exifInterface.getAttribute(ExifInterface.TAG_MODEL))
        }
        if (isNotEmptyOrNull(exifInterface.getAttribute(ExifInterface.TAG_OECF))) {
            metadata.addProperty(ExifInterface.TAG_OECF, exifInterface.getAttribute(ExifInterface.TAG_OECF))
        }
        // The orientation code is recorded as a string only. Nothing in this object rotates the
        // image or turns the code into an angle.
        if (isNotEmptyOrNull(exifInterface.getAttribute(ExifInterface.TAG_ORIENTATION))) {
            metadata.addProperty(ExifInterface.TAG_ORIENTATION, exifInterface.getAttribute(ExifInterface.TAG_ORIENTATION))
        }
        if (isNotEmptyOrNull(exifInterface.getAttribute(ExifInterface.TAG_PHOTOMETRIC_INTERPRETATION))) {
            metadata.addProperty(ExifInterface.TAG_PHOTOMETRIC_INTERPRETATION, exifInterface.getAttribute(ExifInterface.TAG_PHOTOMETRIC_INTERPRETATION))
        }
        if (isNotEmptyOrNull(exifInterface.getAttribute(ExifInterface.TAG_PIXEL_X_DIMENSION))) {
            metadata.addProperty(ExifInterface.TAG_PIXEL_X_DIMENSION, exifInterface.getAttribute(ExifInterface.TAG_PIXEL_X_DIMENSION))
        }
        if (isNotEmptyOrNull(exifInterface.getAttribute(ExifInterface.TAG_PIXEL_Y_DIMENSION))) {
            metadata.addProperty(ExifInterface.TAG_PIXEL_Y_DIMENSION, exifInterface.getAttribute(ExifInterface.TAG_PIXEL_Y_DIMENSION))
        }
        if (isNotEmptyOrNull(exifInterface.getAttribute(ExifInterface.TAG_PLANAR_CONFIGURATION))) {
            metadata.addProperty(ExifInterface.TAG_PLANAR_CONFIGURATION, exifInterface.getAttribute(ExifInterface.TAG_PLANAR_CONFIGURATION))
        }
        if (isNotEmptyOrNull(exifInterface.getAttribute(ExifInterface.TAG_PRIMARY_CHROMATICITIES))) {
            metadata.addProperty(ExifInterface.TAG_PRIMARY_CHROMATICITIES, exifInterface.getAttribute(ExifInterface.TAG_PRIMARY_CHROMATICITIES))
        }
        if (isNotEmptyOrNull(exifInterface.getAttribute(ExifInterface.TAG_REFERENCE_BLACK_WHITE))) {
            metadata.addProperty(ExifInterface.TAG_REFERENCE_BLACK_WHITE, exifInterface.getAttribute(ExifInterface.TAG_REFERENCE_BLACK_WHITE))
        }
        if (isNotEmptyOrNull(exifInterface.getAttribute(ExifInterface.TAG_RELATED_SOUND_FILE))) {
            metadata.addProperty(ExifInterface.TAG_RELATED_SOUND_FILE, exifInterface.getAttribute(ExifInterface.TAG_RELATED_SOUND_FILE))
        }
        if (isNotEmptyOrNull(exifInterface.getAttribute(ExifInterface.TAG_RESOLUTION_UNIT))) {
            metadata.addProperty(ExifInterface.TAG_RESOLUTION_UNIT, exifInterface.getAttribute(ExifInterface.TAG_RESOLUTION_UNIT))
        }
        if (isNotEmptyOrNull(exifInterface.getAttribute(ExifInterface.TAG_ROWS_PER_STRIP))) {
            metadata.addProperty(ExifInterface.TAG_ROWS_PER_STRIP, exifInterface.getAttribute(ExifInterface.TAG_ROWS_PER_STRIP))
        }
        if (isNotEmptyOrNull(exifInterface.getAttribute(ExifInterface.TAG_SAMPLES_PER_PIXEL))) {
            metadata.addProperty(ExifInterface.TAG_SAMPLES_PER_PIXEL, exifInterface.getAttribute(ExifInterface.TAG_SAMPLES_PER_PIXEL))
        }
        if (isNotEmptyOrNull(exifInterface.getAttribute(ExifInterface.TAG_SATURATION))) {
            metadata.addProperty(ExifInterface.TAG_SATURATION, exifInterface.getAttribute(ExifInterface.TAG_SATURATION))
        }
        if (isNotEmptyOrNull(exifInterface.getAttribute(ExifInterface.TAG_SCENE_CAPTURE_TYPE))) {
            metadata.addProperty(ExifInterface.TAG_SCENE_CAPTURE_TYPE, exifInterface.getAttribute(ExifInterface.TAG_SCENE_CAPTURE_TYPE))
        }
        if (isNotEmptyOrNull(exifInterface.getAttribute(ExifInterface.TAG_SCENE_TYPE))) {
            metadata.addProperty(ExifInterface.TAG_SCENE_TYPE, exifInterface.getAttribute(ExifInterface.TAG_SCENE_TYPE))
        }
        if (isNotEmptyOrNull(exifInterface.getAttribute(ExifInterface.TAG_SENSING_METHOD))) {
            metadata.addProperty(ExifInterface.TAG_SENSING_METHOD, exifInterface.getAttribute(ExifInterface.TAG_SENSING_METHOD))
        }
        if (isNotEmptyOrNull(exifInterface.getAttribute(ExifInterface.TAG_SHARPNESS))) {
            metadata.addProperty(ExifInterface.TAG_SHARPNESS, exifInterface.getAttribute(ExifInterface.TAG_SHARPNESS))
        }
        if (isNotEmptyOrNull(exifInterface.getAttribute(ExifInterface.TAG_SHUTTER_SPEED_VALUE))) {
            metadata.addProperty(ExifInterface.TAG_SHUTTER_SPEED_VALUE, exifInterface.getAttribute(ExifInterface.TAG_SHUTTER_SPEED_VALUE))
        }
        if (isNotEmptyOrNull(exifInterface.getAttribute(ExifInterface.TAG_SOFTWARE))) {
            metadata.addProperty(ExifInterface.TAG_SOFTWARE, exifInterface.getAttribute(ExifInterface.TAG_SOFTWARE))
        }
        if (isNotEmptyOrNull(exifInterface.getAttribute(ExifInterface.TAG_SPATIAL_FREQUENCY_RESPONSE))) {
            metadata.addProperty(ExifInterface.TAG_SPATIAL_FREQUENCY_RESPONSE, exifInterface.getAttribute(ExifInterface.TAG_SPATIAL_FREQUENCY_RESPONSE))
        }
        if (isNotEmptyOrNull(exifInterface.getAttribute(ExifInterface.TAG_SPECTRAL_SENSITIVITY))) {
            metadata.addProperty(ExifInterface.TAG_SPECTRAL_SENSITIVITY, exifInterface.getAttribute(ExifInterface.TAG_SPECTRAL_SENSITIVITY))
        }
        if (isNotEmptyOrNull(exifInterface.getAttribute(ExifInterface.TAG_STRIP_BYTE_COUNTS))) {
            metadata.addProperty(ExifInterface.TAG_STRIP_BYTE_COUNTS, exifInterface.getAttribute(ExifInterface.TAG_STRIP_BYTE_COUNTS))
        }
        if (isNotEmptyOrNull(exifInterface.getAttribute(ExifInterface.TAG_STRIP_OFFSETS))) {
            metadata.addProperty(ExifInterface.TAG_STRIP_OFFSETS, exifInterface.getAttribute(ExifInterface.TAG_STRIP_OFFSETS))
        }
        if (isNotEmptyOrNull(exifInterface.getAttribute(ExifInterface.TAG_SUBJECT_AREA))) {
            metadata.addProperty(ExifInterface.TAG_SUBJECT_AREA, exifInterface.getAttribute(ExifInterface.TAG_SUBJECT_AREA))
        }
        if (isNotEmptyOrNull(exifInterface.getAttribute(ExifInterface.TAG_SUBJECT_DISTANCE))) {
            metadata.addProperty(ExifInterface.TAG_SUBJECT_DISTANCE, exifInterface.getAttribute(ExifInterface.TAG_SUBJECT_DISTANCE))
        }
        if (isNotEmptyOrNull(exifInterface.getAttribute(ExifInterface.TAG_SUBJECT_DISTANCE_RANGE))) {
            metadata.addProperty(ExifInterface.TAG_SUBJECT_DISTANCE_RANGE, exifInterface.getAttribute(ExifInterface.TAG_SUBJECT_DISTANCE_RANGE))
        }
        if (isNotEmptyOrNull(exifInterface.getAttribute(ExifInterface.TAG_SUBJECT_LOCATION))) {
            metadata.addProperty(ExifInterface.TAG_SUBJECT_LOCATION, exifInterface.getAttribute(ExifInterface.TAG_SUBJECT_LOCATION))
        }
        // Sub-second tags are separate keys from their DateTime counterparts. A consumer joining
        // them must look up both, and either may be missing.
        if (isNotEmptyOrNull(exifInterface.getAttribute(ExifInterface.TAG_SUBSEC_TIME))) {
            metadata.addProperty(ExifInterface.TAG_SUBSEC_TIME, exifInterface.getAttribute(ExifInterface.TAG_SUBSEC_TIME))
        }
        if (isNotEmptyOrNull(exifInterface.getAttribute(ExifInterface.TAG_SUBSEC_TIME_DIGITIZED))) {
            metadata.addProperty(ExifInterface.TAG_SUBSEC_TIME_DIGITIZED, exifInterface.getAttribute(ExifInterface.TAG_SUBSEC_TIME_DIGITIZED))
        }
        if (isNotEmptyOrNull(exifInterface.getAttribute(ExifInterface.TAG_SUBSEC_TIME_ORIGINAL))) {
            metadata.addProperty(ExifInterface.TAG_SUBSEC_TIME_ORIGINAL, exifInterface.getAttribute(ExifInterface.TAG_SUBSEC_TIME_ORIGINAL))
        }
        // Describes the embedded thumbnail, not the main image. Its keys sit beside ImageWidth and
        // ImageLength, with no nesting to tell them apart beyond the name.
        if (isNotEmptyOrNull(exifInterface.getAttribute(ExifInterface.TAG_THUMBNAIL_IMAGE_LENGTH))) {
            metadata.addProperty(ExifInterface.TAG_THUMBNAIL_IMAGE_LENGTH, exifInterface.getAttribute(ExifInterface.TAG_THUMBNAIL_IMAGE_LENGTH))
        }
        if (isNotEmptyOrNull(exifInterface.getAttribute(ExifInterface.TAG_THUMBNAIL_IMAGE_WIDTH))) {
            metadata.addProperty(ExifInterface.TAG_THUMBNAIL_IMAGE_WIDTH, exifInterface.getAttribute(ExifInterface.TAG_THUMBNAIL_IMAGE_WIDTH))
        }
        if (isNotEmptyOrNull(exifInterface.getAttribute(ExifInterface.TAG_TRANSFER_FUNCTION))) {
            metadata.addProperty(ExifInterface.TAG_TRANSFER_FUNCTION, exifInterface.getAttribute(ExifInterface.TAG_TRANSFER_FUNCTION))
        }
        // Free text, like Artist. Whitespace-only content passes the filter because only null and
        // zero length are rejected.
        if (isNotEmptyOrNull(exifInterface.getAttribute(ExifInterface.TAG_USER_COMMENT))) {
            metadata.addProperty(ExifInterface.TAG_USER_COMMENT, exifInterface.getAttribute(ExifInterface.TAG_USER_COMMENT))
        }
        if (isNotEmptyOrNull(exifInterface.getAttribute(ExifInterface.TAG_WHITE_BALANCE))) {
            metadata.addProperty(ExifInterface.TAG_WHITE_BALANCE, exifInterface.getAttribute(ExifInterface.TAG_WHITE_BALANCE))
        }
        if (isNotEmptyOrNull(exifInterface.getAttribute(ExifInterface.TAG_WHITE_POINT))) {
            metadata.addProperty(ExifInterface.TAG_WHITE_POINT, exifInterface.getAttribute(ExifInterface.TAG_WHITE_POINT))
        }
        if (isNotEmptyOrNull(exifInterface.getAttribute(ExifInterface.TAG_X_RESOLUTION))) {
            metadata.addProperty(ExifInterface.TAG_X_RESOLUTION, exifInterface.getAttribute(ExifInterface.TAG_X_RESOLUTION))
        }
        if (isNotEmptyOrNull(exifInterface.getAttribute(ExifInterface.TAG_Y_CB_CR_COEFFICIENTS))) {
            metadata.addProperty(ExifInterface.TAG_Y_CB_CR_COEFFICIENTS, exifInterface.getAttribute(ExifInterface.TAG_Y_CB_CR_COEFFICIENTS))
        }
        if (isNotEmptyOrNull(exifInterface.getAttribute(ExifInterface.TAG_Y_CB_CR_POSITIONING))) {
            metadata.addProperty(ExifInterface.TAG_Y_CB_CR_POSITIONING, exifInterface.getAttribute(ExifInterface.TAG_Y_CB_CR_POSITIONING))
        }
        if (isNotEmptyOrNull(exifInterface.getAttribute(ExifInterface.TAG_Y_CB_CR_SUB_SAMPLING))) {
            metadata.addProperty(ExifInterface.TAG_Y_CB_CR_SUB_SAMPLING, exifInterface.getAttribute(ExifInterface.TAG_Y_CB_CR_SUB_SAMPLING))
        }
        // Last entry of the fixed list. A tag the file contains but that is not listed above is
        // never exported, so new tags appear only once a block is added.
        if (isNotEmptyOrNull(exifInterface.getAttribute(ExifInterface.TAG_Y_RESOLUTION))) {
            metadata.addProperty(ExifInterface.TAG_Y_RESOLUTION, exifInterface.getAttribute(ExifInterface.TAG_Y_RESOLUTION))
        }
        // metadata.toString() runs before Log.d is entered, so the full JSON serialisation,
        // location tags included, is built on every call. What happens to it next depends on Log.
        Log.d("EXIF", metadata.toString())
        // Returns the same instance that was just logged. Changes the caller makes afterwards do
        // not touch the singleton's fields or any later result.
        return metadata
    }

    /**
     * Shared test for every tag in getExifMetaData. It decides whether a key is written at all, so
     * changing it changes which keys can appear for every tag at once.
     */
    private fun isNotEmptyOrNull(value: String?): Boolean {
        // Returns true only for a non-null string of length one or more. For example, null gives
        // false, "" gives false, " " gives true and "0" gives true. Zero-valued tags are therefore
        // kept, and only absent or empty ones are dropped.
        return !(value == null || value.isEmpty())
    }
}
