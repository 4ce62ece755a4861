/*
 * Opens the system camera through ActivityResultContracts.TakePicture so it writes one JPEG into
 * the app's cache. It then finishes with a result that TakePictureContract turns into
 * Success(path), Failure or Cancelled. The mode name sets the file name, so each mode has its own
 * file, and a new capture in the same mode overwrites the old one. The camera receives a
 * FileProvider URI whose authority is the package name plus ".pictures".
 */
package com.tornelia.icedroidplus.core.mobilekey.idverification

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import java.io.File

/**
 * Takes one picture with the system camera, into a file of the app, and hands back its path.
 */
class TakeIdPictureActivity : AppCompatActivity() {
    enum class TakePictureMode { DOCUMENT, SELFIE }

    sealed class TakePictureResult {
        data class Success(val path: String) : TakePictureResult()
        object Failure : TakePictureResult()
        object Cancelled : TakePictureResult()
    }

    class TakePictureContract : ActivityResultContract<TakePictureMode, TakePictureResult>() {
        override fun createIntent(context: Context, input: TakePictureMode): Intent =
            Intent(context, TakeIdPictureActivity::class.java).putExtra(EXTRA_MODE, input.name)

        /**
         * RESULT_OK without a path counts as Cancelled, not Success.
         */
        override fun parseResult(resultCode: Int, intent: Intent?): TakePictureResult = when {
            resultCode == Activity.RESULT_OK && intent?.getStringExtra(EXTRA_PATH) != null ->
                TakePictureResult.Success(intent.getStringExtra(EXTRA_PATH)!!)
            resultCode == RESULT_FAILED -> TakePictureResult.Failure
            else -> TakePictureResult.Cancelled
        }
    }

    /**
     * Lowercasing gives, for SELFIE, cacheDir/id_pictures/selfie.jpg; without the extra the name
     * becomes "null.jpg".
     */
    private val picture: File by lazy {
        File(cacheDir, "id_pictures").apply { mkdirs() }.resolve("${intent.getStringExtra(EXTRA_MODE)}.jpg".lowercase())
    }

    /**
     * A reported success with an empty file is treated as a cancel.
     */
    private val takePicture = registerForActivityResult(ActivityResultContracts.TakePicture()) { taken ->
        if (taken && picture.length() > 0) setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_PATH, picture.path))
        else setResult(Activity.RESULT_CANCELED)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After recreation the camera is not launched again; the pending result still reaches the
        // registered callback.
        if (savedInstanceState != null) return
        // getUriForFile throws when the provider does not cover the path, and launch throws when
        // no camera app exists; both are RuntimeExceptions and end with RESULT_FAILED.
        try {
            takePicture.launch(FileProvider.getUriForFile(this, "$packageName.pictures", picture))
        } catch (e: RuntimeException) {
            setResult(RESULT_FAILED)
            finish()
        }
    }

    companion object {
        const val EXTRA_MODE = "mode"
        const val EXTRA_PATH = "path"
        /**
         * RESULT_FIRST_USER keeps the failure code apart from RESULT_OK and RESULT_CANCELED.
         */
        const val RESULT_FAILED = Activity.RESULT_FIRST_USER
    }
}
