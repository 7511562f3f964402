package app.prilalor.ui.reiever

import android.content.Context
import android.content.ContextWrapper
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import android.util.Base64
import android.util.Log
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

/**
 * Computes this app's SMS Retriever hash: the 11 characters an OTP SMS must end with for
 * SmsRetriever to hand it to the app.
 */
class AppSignatureHashHelper(context: Context) : ContextWrapper(context) {

    /**
     * One hash per signing certificate of this package; empty when none can be read.
     */
    val appSignatures: ArrayList<String>
        get() {
            val hashes = ArrayList<String>()
            try {
                for (signature in signingCertificates()) {
                    hash(packageName, signature.toCharsString())?.let { hashes.add(it) }
                }
            } catch (e: PackageManager.NameNotFoundException) {
                Log.e(TAG, "Package not found", e)
            }
            return hashes
        }

    @Suppress("DEPRECATION")
    private fun signingCertificates(): Array<Signature> {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val info = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES)
            val signers = info.signingInfo?.apkContentsSigners
            if (!signers.isNullOrEmpty()) {
                return signers
            }
        }
        val info = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
        return info.signatures ?: arrayOf()
    }

    companion object {
        private const val TAG = "AppSignatureHashHelper"
        private const val HASH_TYPE = "SHA-256"
        private const val NUM_HASHED_BYTES = 9
        private const val NUM_BASE64_CHAR = 11

        /**
         * SHA-256 over "<packageName> <signature>" in UTF-8, the first 9 bytes in Base64 without
         * padding or line breaks, cut to 11 characters.
         */
        private fun hash(packageName: String, signature: String): String? {
            val appInfo = "$packageName $signature"
            return try {
                val messageDigest = MessageDigest.getInstance(HASH_TYPE)
                messageDigest.update(appInfo.toByteArray(StandardCharsets.UTF_8))
                val hashSignature = messageDigest.digest().copyOfRange(0, NUM_HASHED_BYTES)
                val base64Hash = Base64.encodeToString(hashSignature, Base64.NO_PADDING or Base64.NO_WRAP)
                base64Hash.substring(0, NUM_BASE64_CHAR)
            } catch (e: NoSuchAlgorithmException) {
                Log.e(TAG, "No $HASH_TYPE digest", e)
                null
            }
        }
    }
}
