/*
 * Handles the Dexter result for a permission request made by an ExpertAdviceFragment, where type
 * chooses what opens once every permission is granted. Camera shows the image strip, resets its
 * URI list and starts the upload picker; audio opens the audio dialog; video opens video
 * selection; any other type does nothing. A permanently denied permission opens the settings
 * dialog, checked separately from the granted branch.
 */
package app.prilalor.ui.fragments

import android.view.View
import android.widget.LinearLayout

import app.prilalor.R

import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener

class MediaPermissionListener(private val type: String, private val expertAdviceFragment: ExpertAdviceFragment) :
    MultiplePermissionsListener {
    override fun onPermissionsChecked(report: MultiplePermissionsReport) {
        if (report.areAllPermissionsGranted()) {
            if(type.equals("camera", true)){
                // Needs the fragment to still have a view; view!! throws otherwise.
                expertAdviceFragment.view!!.findViewById<LinearLayout>(R.id.llImages).visibility = View.VISIBLE
                expertAdviceFragment.imageUriList = ArrayList()
                expertAdviceFragment.uploadMediaFiles(
                    expertAdviceFragment.GALLERY_REQUEST_CODE, expertAdviceFragment.CAMERA_CAPTURE_IMAGE_REQUEST_CODE)
            }else if(type.equals("audio", true)){
                expertAdviceFragment.openDialogForAudio()
            }else if(type.equals("video", true)){
                expertAdviceFragment.selectVideo()
            }
        }
        if (report.isAnyPermissionPermanentlyDenied) {
            expertAdviceFragment.openSettingsDialog()
        }
    }

    override fun onPermissionRationaleShouldBeShown(permissions: List<PermissionRequest>, token: PermissionToken) {
        // Continues straight to the system prompt without showing a rationale.
        token.continuePermissionRequest()
    }

}
