/*
 * Reads a QR code from one camera photo and returns it as the activity result. onCreate binds the
 * camera to this activity's lifecycle and registers a listener. onPostResume asks for a picture.
 * The picture's bytes pass through readQrCode, which decodes the JPEG, copies its pixels and runs
 * the QR reader. returnBarcode then sets the result and finishes. A camera error or any failed
 * step leads to the same returnBarcode with null.
 */
package com.tallatia.mobile.verifime.barcode

import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.vision.barcode.Barcode
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.otaliastudios.cameraview.CameraException
import com.otaliastudios.cameraview.CameraListener
import com.otaliastudios.cameraview.CameraView
import com.tallatia.mobile.core.Log
import com.tallatia.mobile.verifime.R

/**
 * Takes a picture with the camera and reads the QR code in it. The code comes back under the extra
 * "Barcode" with CommonStatusCodes.SUCCESS; when none can be read, the result is
 * CommonStatusCodes.ERROR.
 */
class BarcodeCaptureActivity : AppCompatActivity() {

    /**
     * This tag is used for both error logs.
     */
    private val TAG = javaClass.simpleName
    private lateinit var camera: CameraView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_barcode_capture)

        camera = findViewById(R.id.camera_view)
        // The camera opens on resume and closes on pause.
        camera.setLifecycleOwner(this)
        camera.addCameraListener(object : CameraListener() {
            override fun onPictureTaken(jpeg: ByteArray?) {
                // A null picture skips decoding and ends with the error result.
                returnBarcode(if (jpeg == null) null else readQrCode(jpeg))
            }

            override fun onCameraError(exception: CameraException) {
                Log.e(TAG, exception.message.toString())
                returnBarcode(null)
            }
        })
    }

    override fun onPostResume() {
        // The camera has been opened by now.
        super.onPostResume()
        // A picture is requested on each resume, and the first result finishes the activity.
        camera.capturePicture()
    }

    private fun readQrCode(jpeg: ByteArray): String? {
        // Bytes that BitmapFactory cannot decode end here with null, which becomes the error
        // result.
        val bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size) ?: return null
        val pixels = IntArray(bitmap.width * bitmap.height)
        // The pixels are copied row by row, with stride equal to the width, as ARGB ints for
        // RGBLuminanceSource.
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        return try {
            // Only ReaderException is caught, so any unreadable image becomes null.
            QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))).text
        } catch (e: ReaderException) {
            Log.e(TAG, "No QR code read: $e")
            null
        }
    }

    private fun returnBarcode(value: String?) {
        if (value == null) {
            setResult(CommonStatusCodes.ERROR)
        } else {
            // The decoded text is passed as both Barcode arguments.
            setResult(CommonStatusCodes.SUCCESS, Intent().putExtra("Barcode", Barcode(value, value)))
        }
        finish()
    }
}
