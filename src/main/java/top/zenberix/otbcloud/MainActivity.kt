/*
 * Activates a phone against a server with a token, lists photos and videos from the "Camera"
 * bucket, and uploads the chosen ones. onCreate wires the buttons and shows either the activation
 * or the media section, based on a stored flag. Activation posts the token and a persistent random
 * device UUID, then saves the server's reply in shared preferences. Scans and uploads both run on
 * one single-thread executor, and every view change is posted back with runOnUiThread. mediaItems,
 * the adapter rows and the ListView check positions must stay index-aligned, because selection is
 * read by position.
 */
package top.zenberix.otbcloud

import android.Manifest
import android.app.AlertDialog
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.io.DataOutputStream
import java.io.File
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONObject
import top.zenberix.otbcloud.databinding.ActivityMainBinding

class MainActivity : AppCompatActivity() {

    companion object {
        private const val PREFS_NAME = "otb_cloud_prefs"
        /**
         * Request code passed to requestPermissions and matched in onRequestPermissionsResult;
         * results carrying any other code are ignored there.
         */
        private const val REQ_READ_STORAGE = 2001
        // The otbcloud.server system property points the three server URLs at another base.
        private val SERVER_URL = System.getProperty("otbcloud.server") ?: "https://cloud.example"
        private val ACTIVATE_URL = "$SERVER_URL/api/android/activate"

        private const val KEY_ACTIVATED = "activated"
        private const val KEY_DEVICE_ID = "device_id"
        private const val KEY_DEVICE_NAME = "device_name"
        private const val KEY_DEVICE_LABEL = "device_label"
        private const val KEY_RELATIVE_PATH = "relative_path"
        /**
         * Never removed by resetActivation, so the same device UUID is sent again after a reset
         * and on every later upload.
         */
        private const val KEY_DEVICE_UUID = "device_uuid"
        private const val KEY_TOKEN = "token"
        private val EXISTS_URL = "$SERVER_URL/api/android/file-exists"
        /**
         * Batch size is chosen once for the whole selection. Images only: 60 items become batches
         * of 25, 25 and 10. If even one video is selected, everything is chunked by 2, so 30
         * images plus 1 video make 16 batches.
         */
        private const val IMAGE_BATCH_SIZE = 25
        private const val VIDEO_BATCH_SIZE = 2

        private const val CONNECT_TIMEOUT_MS = 30000
        private const val READ_TIMEOUT_MS = 60000
        /**
         * Used both as the chunked streaming size and as the file read buffer in uploadSingleFile.
         */
        private const val STREAM_CHUNK_SIZE = 8192

        /**
         * Waits added to an upload are N × 350 ms plus (batches − 1) × 1500 ms. For 60 images in 3
         * batches that is 21 000 + 3 000 ms, about 24 s.
         */
        private const val PAUSE_BETWEEN_FILES_MS = 350L
        private const val PAUSE_BETWEEN_BATCHES_MS = 1500L
        private val UPLOAD_URL = "$SERVER_URL/api/android/upload"
    }

    private lateinit var binding: ActivityMainBinding
    /**
     * The single thread runs activation, scans and uploads one at a time in submission order, so a
     * task queued behind a long upload waits for it to finish.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Row i of mediaAdapter and check position i of the ListView describe mediaItems[i].
     * getSelectedItems and the select/clear loops depend on this alignment.
     */
    private val mediaItems = mutableListOf<MediaItem>()
    private lateinit var mediaAdapter: ArrayAdapter<String>

    enum class UploadMode {
        ALL,
        SELECTED,
        LAST_X
    }

    /**
     * uploadMode and lastXCount are set by the dialogs right before getItemsForUpload reads them
     * on the UI thread.
     */
    private var uploadMode = UploadMode.ALL
    private var lastXCount = 0


    data class MediaItem(
        val path: String,
        val displayName: String,
        val sizeBytes: Long,
        val mimeType: String
    )

    enum class ScanMode {
        IMAGES,
        VIDEOS,
        BOTH
    }

    /**
     * Changing the mode only relabels the button; the list changes on the next scan, which reads
     * this value when the background task runs.
     */
    private var currentScanMode = ScanMode.BOTH

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        mediaAdapter = ArrayAdapter(
            this,
            android.R.layout.simple_list_item_multiple_choice,
            mutableListOf<String>()
        )
        binding.mediaListView.choiceMode = android.widget.ListView.CHOICE_MODE_MULTIPLE
        binding.mediaListView.adapter = mediaAdapter

        // Created before either section is shown, so the activation screen can display it.
        val deviceUuid = getOrCreateDeviceUuid()

        // In CHOICE_MODE_MULTIPLE the ListView flips the row's checked state before calling this
        // listener, so the count it refreshes is already current.
        binding.mediaListView.setOnItemClickListener { _, _, _, _ ->
            updateSelectionInfo()
        }
        updateScanButtonLabel()

        binding.scanButton.setOnClickListener {
            cycleScanMode()
        }

        binding.runScanButton.setOnClickListener {
            ensureStoragePermissionAndScanMedia()
        }

        binding.selectAllButton.setOnClickListener {
            for (i in 0 until mediaItems.size) {
                binding.mediaListView.setItemChecked(i, true)
            }
            updateSelectionInfo()
        }

        binding.clearAllButton.setOnClickListener {
            for (i in 0 until mediaItems.size) {
                binding.mediaListView.setItemChecked(i, false)
            }
            updateSelectionInfo()
        }

        binding.uploadSelectedButton.setOnClickListener {
            showUploadModeDialog()
        }

        binding.resetActivationButton.setOnClickListener {
            resetActivation()
            // The deviceUuid captured in onCreate stays valid after the reset because
            // resetActivation keeps KEY_DEVICE_UUID.
            showActivationSection(deviceUuid)
            Toast.makeText(this, "Activation cleared. Enter a new token.", Toast.LENGTH_LONG).show()
        }

        val prefs = getPrefs()
        // Only a successful activation reply sets this flag, so a fresh install or a reset lands
        // on the activation section.
        if (prefs.getBoolean(KEY_ACTIVATED, false)) {
            showMediaSection()
        } else {
            showActivationSection(deviceUuid)
        }
    }

    override fun onDestroy() {
        // Queued tasks still run after shutdown, but no new ones are accepted.
        executor.shutdown()
        super.onDestroy()
    }

    private fun getPrefs(): SharedPreferences {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
    }

    /**
     * Drops every activation-derived key but keeps the device UUID. The list and adapter are
     * emptied together so no stale rows stay checked.
     */
    private fun resetActivation() {
        getPrefs().edit()
            .remove(KEY_ACTIVATED)
            .remove(KEY_DEVICE_ID)
            .remove(KEY_DEVICE_NAME)
            .remove(KEY_DEVICE_LABEL)
            .remove(KEY_RELATIVE_PATH)
            .remove(KEY_TOKEN)
            .apply()

        mediaItems.clear()
        mediaAdapter.clear()
        mediaAdapter.notifyDataSetChanged()

        binding.statusText.text = "Activation cleared"
        updateSelectionInfo()
    }

    private fun showActivationSection(deviceUuid: String) {
        binding.activationSection.visibility = View.VISIBLE
        binding.mediaSection.visibility = View.GONE
        binding.tokenInput.isEnabled = true
        binding.activateButton.isEnabled = true
        binding.activateButton.text = "Activate"

        binding.tokenInput.setText("")

        binding.statusText.text = "Device UUID: $deviceUuid"

        // setOnClickListener replaces any earlier listener, so showing this section again does not
        // stack handlers.
        binding.activateButton.setOnClickListener {
            val token = binding.tokenInput.text?.toString()?.trim().orEmpty()

            if (token.isEmpty()) {
                binding.statusText.text = "Token required"
                return@setOnClickListener
            }

            // Blocks duplicate requests until a reply arrives. The failure and exception paths
            // re-enable the button; on success the section is hidden instead.
            binding.activateButton.isEnabled = false
            binding.statusText.text = "Activating device..."

            // Read on the UI thread before the task is queued.
            val phoneLabel = buildPhoneLabel()

            executor.execute {
                var conn: HttpURLConnection? = null
                try {
                    val payload = JSONObject().apply {
                        put("token", token)
                        put("device_uuid", deviceUuid)
                        put("phone_label", phoneLabel)
                    }

                    val url = URL(ACTIVATE_URL)
                    conn = (url.openConnection() as HttpURLConnection).apply {
                        requestMethod = "POST"
                        connectTimeout = 15000
                        readTimeout = 20000
                        doOutput = true
                        useCaches = false
                        setRequestProperty("Content-Type", "application/json")
                        setRequestProperty("Accept", "application/json")
                        setRequestProperty("Connection", "close")
                    }

                    // The body must be fully written before responseCode is read. use closes the
                    // writer and with it the request stream.
                    OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { writer ->
                        writer.write(payload.toString())
                        writer.flush()
                    }

                    val responseCode = conn.responseCode
                    // For non-2xx replies the error stream may be null; ?. plus orEmpty turns that
                    // into "", which becomes an empty JSONObject below.
                    val responseStream = if (responseCode in 200..299) {
                        conn.inputStream
                    } else {
                        conn.errorStream
                    }

                    val responseText = responseStream
                        ?.bufferedReader(Charsets.UTF_8)
                        ?.use { it.readText() }
                        .orEmpty()

                    // An empty body gives an empty object, so "ok" is false and the failure branch
                    // reports "activation_failed". A non-JSON body throws JSONException and lands
                    // in the catch block instead.
                    val responseJson = if (responseText.isNotBlank()) {
                        JSONObject(responseText)
                    } else {
                        JSONObject()
                    }

                    runOnUiThread {
                        // Both conditions are required: a 200 reply with {"ok":false,"error":"x"}
                        // shows "Activation failed: x".
                        if (responseCode in 200..299 && responseJson.optBoolean("ok", false)) {
                            // device_id is stored as an Int, defaulting to 0; the string fields
                            // default to "" when the reply omits them.
                            getPrefs().edit()
                                .putBoolean(KEY_ACTIVATED, true)
                                .putString(KEY_TOKEN, token)
                                .putInt(KEY_DEVICE_ID, responseJson.optInt("device_id", 0))
                                .putString(KEY_DEVICE_NAME, responseJson.optString("device_name", ""))
                                .putString(KEY_DEVICE_LABEL, responseJson.optString("device_label", ""))
                                .putString(KEY_RELATIVE_PATH, responseJson.optString("relative_path", ""))
                                .apply()

                            Toast.makeText(this, "Activation successful", Toast.LENGTH_LONG).show()
                            showMediaSection()
                        } else {
                            val errorText = responseJson.optString("error", "activation_failed")
                            binding.activateButton.isEnabled = true
                            binding.statusText.text = "Activation failed: $errorText"
                            Toast.makeText(this, "Activation failed: $errorText", Toast.LENGTH_LONG).show()
                        }
                    }
                } catch (e: Exception) {
                    runOnUiThread {
                        binding.activateButton.isEnabled = true
                        binding.statusText.text = "Activation error: ${e.message ?: "unknown error"}"
                        Toast.makeText(this, "Activation error", Toast.LENGTH_LONG).show()
                    }
                } finally {
                    // Runs on every path, including when the request failed before a connection
                    // object existed.
                    conn?.disconnect()
                }
            }
        }
    }

    private fun showMediaSection() {
        val prefs = getPrefs()
        val deviceName = prefs.getString(KEY_DEVICE_NAME, "unknown-device") ?: "unknown-device"
        val relativePath = prefs.getString(KEY_RELATIVE_PATH, "") ?: ""

        binding.activationSection.visibility = View.GONE
        binding.mediaSection.visibility = View.VISIBLE
        binding.deviceInfoText.text = "Activated to $deviceName\n$relativePath"
        binding.statusText.text = "Ready to scan media"
        updateScanButtonLabel()
        updateSelectionInfo()
    }

    private fun cycleScanMode() {
        // Cycles IMAGES → VIDEOS → BOTH → IMAGES.
        currentScanMode = when (currentScanMode) {
            ScanMode.IMAGES -> ScanMode.VIDEOS
            ScanMode.VIDEOS -> ScanMode.BOTH
            ScanMode.BOTH -> ScanMode.IMAGES
        }
        updateScanButtonLabel()
    }

    private fun updateScanButtonLabel() {
        val label = when (currentScanMode) {
            ScanMode.IMAGES -> "Mode: Images"
            ScanMode.VIDEOS -> "Mode: Videos"
            ScanMode.BOTH -> "Mode: Images + Videos"
        }
        binding.scanButton.text = label
    }

    private fun ensureStoragePermissionAndScanMedia() {
        // From API 33, each media type has its own permission, so the set depends on the mode.
        // Older releases use one READ_EXTERNAL_STORAGE permission for both.
        val permissions = if (Build.VERSION.SDK_INT >= 33) {
            when (currentScanMode) {
                ScanMode.IMAGES -> arrayOf(Manifest.permission.READ_MEDIA_IMAGES)
                ScanMode.VIDEOS -> arrayOf(Manifest.permission.READ_MEDIA_VIDEO)
                ScanMode.BOTH -> arrayOf(
                    Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.READ_MEDIA_VIDEO
                )
            }
        } else {
            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        }

        // Every permission in the set must be granted. In BOTH mode with only images allowed, both
        // permissions are requested again.
        val granted = permissions.all {
            ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED
        }

        if (granted) {
            scanCameraMedia()
        } else {
            // The answer arrives later in onRequestPermissionsResult, which starts the scan on a
            // grant.
            ActivityCompat.requestPermissions(this, permissions, REQ_READ_STORAGE)
        }
    }

    private fun scanCameraMedia() {
        executor.execute {
            val results = mutableListOf<MediaItem>()

            // BOTH appends images (newest first) and then videos (newest first), so the list is
            // not date-ordered overall. For example, with 10 images and 5 videos, "last 12" takes
            // all images and the 2 newest videos.
            when (currentScanMode) {
                ScanMode.IMAGES -> {
                    scanImages(results)
                }
                ScanMode.VIDEOS -> {
                    scanVideos(results)
                }
                ScanMode.BOTH -> {
                    scanImages(results)
                    scanVideos(results)
                }
            }

            // mediaItems is only replaced here on the UI thread; upload work gets its own copy
            // from getItemsForUpload.
            runOnUiThread {
                mediaItems.clear()
                mediaItems.addAll(results)

                mediaAdapter.clear()
                mediaAdapter.addAll(
                    results.map { item ->
                        val typeIcon = if (item.mimeType.startsWith("video/")) "🎥" else "📷"
                        "$typeIcon ${item.displayName}  (${formatBytes(item.sizeBytes)})"
                    }
                )
                mediaAdapter.notifyDataSetChanged()

                // Positions now refer to different items, so checks left from the previous list
                // are cleared.
                for (i in 0 until mediaItems.size) {
                    binding.mediaListView.setItemChecked(i, false)
                }

                binding.statusText.text = "Scan complete: ${results.size} media file(s) found"
                updateSelectionInfo()
                Toast.makeText(this, "Found ${results.size} media file(s)", Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun scanImages(results: MutableList<MediaItem>) {
        val collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI

        val projection = arrayOf(
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.SIZE,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME
        )

        // Only rows in the bucket named "Camera" are returned; the name is bound as a selection
        // argument.
        val selection = "${MediaStore.Images.Media.BUCKET_DISPLAY_NAME} = ?"
        val selectionArgs = arrayOf("Camera")
        val sortOrder = "${MediaStore.Images.Media.DATE_ADDED} DESC"

        contentResolver.query(
            collection,
            projection,
            selection,
            selectionArgs,
            sortOrder
        )?.use { cursor ->
            val dataCol = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
            val nameCol = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME)
            val sizeCol = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE)

            while (cursor.moveToNext()) {
                // Rows without a file path are skipped, because uploadSingleFile opens the file by
                // this path.
                val path = cursor.getString(dataCol) ?: continue
                val name = cursor.getString(nameCol) ?: "unknown"
                val size = cursor.getLong(sizeCol)

                results.add(
                    MediaItem(
                        path = path,
                        displayName = name,
                        sizeBytes = size,
                        mimeType = "image/*"
                    )
                )
            }
        }
    }

    /**
     * Same query as scanImages against the video collection, with mimeType fixed to "video/mp4".
     */
    private fun scanVideos(results: MutableList<MediaItem>) {
        val collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI

        val projection = arrayOf(
            MediaStore.Video.Media.DATA,
            MediaStore.Video.Media.DISPLAY_NAME,
            MediaStore.Video.Media.SIZE,
            MediaStore.Video.Media.BUCKET_DISPLAY_NAME
        )

        val selection = "${MediaStore.Video.Media.BUCKET_DISPLAY_NAME} = ?"
        val selectionArgs = arrayOf("Camera")
        val sortOrder = "${MediaStore.Video.Media.DATE_ADDED} DESC"

        contentResolver.query(
            collection,
            projection,
            selection,
            selectionArgs,
            sortOrder
        )?.use { cursor ->
            val dataCol = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA)
            val nameCol = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME)
            val sizeCol = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE)

            while (cursor.moveToNext()) {
                val path = cursor.getString(dataCol) ?: continue
                val name = cursor.getString(nameCol) ?: "unknown"
                val size = cursor.getLong(sizeCol)

                results.add(
                    MediaItem(
                        path = path,
                        displayName = name,
                        sizeBytes = size,
                        mimeType = "video/mp4"
                    )
                )
            }
        }
    }

    /**
     * The UUID is re-read from preferences rather than taken from onCreate. Requests carry only
     * device_uuid, not the stored token. An empty list produces no batches and goes straight to "0
     * uploaded, 0 skipped, 0 failed".
     */
    private fun uploadSelectedMedia(selected: List<MediaItem>) {
        val prefs = getPrefs()
        val deviceUuid = prefs.getString(KEY_DEVICE_UUID, null)

        if (deviceUuid.isNullOrBlank()) {
            binding.statusText.text = "Missing local device UUID"
            Toast.makeText(this, "Missing device UUID", Toast.LENGTH_LONG).show()
            return
        }

        // Keeps the user from rescanning or starting a second upload while this one holds the
        // executor; the final UI post turns the buttons back on.
        binding.uploadSelectedButton.isEnabled = false
        binding.scanButton.isEnabled = false
        binding.runScanButton.isEnabled = false
        binding.selectAllButton.isEnabled = false
        binding.clearAllButton.isEnabled = false

        executor.execute {
            var uploaded = 0
            var skipped = 0
            var failed = 0

            // Smaller batches as soon as any video is part of the selection
            val containsVideo = selected.any { it.mimeType.startsWith("video/") }
            val batchSize = if (!containsVideo) IMAGE_BATCH_SIZE else VIDEO_BATCH_SIZE

            val batches = selected.chunked(batchSize)

            // Files are handled strictly one after another; each one is an exists check followed
            // by an upload only when needed.
            batches.forEachIndexed { batchIndex, batch ->
                runOnUiThread {
                    binding.statusText.text =
                        "Starting batch ${batchIndex + 1} of ${batches.size} (${batch.size} file(s))"
                }

                batch.forEachIndexed { itemIndex, item ->
                    runOnUiThread {
                        binding.statusText.text =
                            "Batch ${batchIndex + 1}/${batches.size} - File ${itemIndex + 1}/${batch.size}: ${item.displayName}"
                    }

                    // A failed or non-2xx check returns false, so an unreachable check leads to an
                    // upload attempt rather than a skip.
                    val exists = serverFileExists(deviceUuid, item)

                    if (exists) {
                        skipped++
                        runOnUiThread {
                            binding.statusText.text =
                                "Batch ${batchIndex + 1}/${batches.size} - Skipping existing: ${item.displayName}"
                        }
                    } else {
                        val ok = uploadSingleFile(deviceUuid, item)
                        if (ok) uploaded++ else failed++
                    }

                    // Also runs after skipped files and after the last file of each batch.
                    try {
                        Thread.sleep(PAUSE_BETWEEN_FILES_MS)
                    } catch (_: Exception) {
                    }
                }

                // The last batch gets no inter-batch pause.
                if (batchIndex < batches.lastIndex) {
                    runOnUiThread {
                        binding.statusText.text =
                            "Completed batch ${batchIndex + 1}/${batches.size}. Pausing before next batch..."
                    }

                    try {
                        Thread.sleep(PAUSE_BETWEEN_BATCHES_MS)
                    } catch (_: Exception) {
                    }
                }
            }

            // Both network helpers catch their own exceptions and return false, so the loop
            // finishes and this restore step is reached.
            runOnUiThread {
                binding.uploadSelectedButton.isEnabled = true
                binding.scanButton.isEnabled = true
                binding.runScanButton.isEnabled = true
                binding.selectAllButton.isEnabled = true
                binding.clearAllButton.isEnabled = true

                binding.statusText.text =
                    "Upload complete: $uploaded uploaded, $skipped skipped, $failed failed"

                Toast.makeText(
                    this,
                    "Upload complete: $uploaded uploaded, $skipped skipped, $failed failed",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    /**
     * Asks the server whether it already holds a file with this UUID, display name and size.
     * URLEncoder uses form encoding, so "IMG 1.jpg" is sent as "IMG+1.jpg". Any non-2xx reply,
     * missing "exists" key or exception yields false.
     */
    private fun serverFileExists(deviceUuid: String, item: MediaItem): Boolean {
        var conn: HttpURLConnection? = null

        try {
            val url = URL(
                "$EXISTS_URL?device_uuid=${URLEncoder.encode(deviceUuid, "UTF-8")}" +
                    "&original_filename=${URLEncoder.encode(item.displayName, "UTF-8")}" +
                    "&size_bytes=${item.sizeBytes}"
            )

            conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 15000
                readTimeout = 20000
                useCaches = false
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Connection", "close")
            }

            val responseCode = conn.responseCode
            // The body is read, even for an error code, before the status decides the result.
            val stream = if (responseCode in 200..299) conn.inputStream else conn.errorStream

            val responseText = stream
                ?.bufferedReader(Charsets.UTF_8)
                ?.use { it.readText() }
                .orEmpty()

            if (responseCode !in 200..299) {
                return false
            }

            val json = if (responseText.isNotBlank()) {
                JSONObject(responseText)
            } else {
                JSONObject()
            }

            return json.optBoolean("exists", false)
        } catch (_: Exception) {
            return false
        } finally {
            conn?.disconnect()
        }
    }

    /**
     * Sends one multipart POST and returns true only for a 2xx reply whose JSON has "ok" true. A
     * path that no longer exists returns false before any connection is opened.
     */
    private fun uploadSingleFile(deviceUuid: String, item: MediaItem): Boolean {
        var conn: HttpURLConnection? = null

        try {
            // The boundary is a fixed prefix plus the current milliseconds; nothing checks it
            // against the file bytes.
            val boundary = "----OTBCloudBoundary${System.currentTimeMillis()}"
            val file = File(item.path)
            if (!file.exists()) return false

            val url = URL(UPLOAD_URL)

            conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                doOutput = true
                doInput = true
                useCaches = false
                // Chunked mode streams the body without first buffering it to compute
                // Content-Length, so large videos go out in 8192-byte chunks.
                setChunkedStreamingMode(STREAM_CHUNK_SIZE)
                setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Connection", "close")
            }

            // Part order is the device_uuid field, then the file under field name "files", then
            // the closing delimiter. Closing the stream ends the chunked body before responseCode
            // is read.
            DataOutputStream(conn.outputStream).use { output ->
                writeFormField(output, boundary, "device_uuid", deviceUuid)

                output.writeBytes("--$boundary\r\n")
                // The filename comes from the file on disk, while the exists check sends the
                // MediaStore display name.
                output.writeBytes(
                    "Content-Disposition: form-data; name=\"files\"; filename=\"${file.name}\"\r\n"
                )
                output.writeBytes("Content-Type: ${item.mimeType}\r\n\r\n")

                file.inputStream().use { fileIn ->
                    val buffer = ByteArray(STREAM_CHUNK_SIZE)
                    var bytesRead: Int

                    // read returns -1 at end of file; each pass writes exactly the bytes read.
                    while (true) {
                        bytesRead = fileIn.read(buffer)
                        if (bytesRead == -1) break
                        output.write(buffer, 0, bytesRead)
                    }
                }

                // CRLF ends the file data; the delimiter with a trailing "--" closes the multipart
                // body.
                output.writeBytes("\r\n")
                output.writeBytes("--$boundary--\r\n")
                output.flush()
            }

            val responseCode = conn.responseCode
            val stream = if (responseCode in 200..299) conn.inputStream else conn.errorStream

            val responseText = stream
                ?.bufferedReader(Charsets.UTF_8)
                ?.use { it.readText() }
                .orEmpty()

            if (responseCode !in 200..299) return false

            val json = if (responseText.isNotBlank()) {
                JSONObject(responseText)
            } else {
                JSONObject()
            }

            return json.optBoolean("ok", false)
        } catch (_: OutOfMemoryError) {
            return false
        } catch (_: Exception) {
            return false
        } finally {
            conn?.disconnect()
        }
    }

    /**
     * Writes one text part. DataOutputStream.writeBytes keeps only the low byte of each char, so
     * the name and value must be single-byte characters, as UUID strings are.
     */
    private fun writeFormField(
        output: DataOutputStream,
        boundary: String,
        name: String,
        value: String
    ) {
        output.writeBytes("--$boundary\r\n")
        output.writeBytes("Content-Disposition: form-data; name=\"$name\"\r\n\r\n")
        output.writeBytes(value)
        output.writeBytes("\r\n")
    }

    private fun showUploadModeDialog() {
        // Array positions 0, 1 and 2 match the branches of the when below.
        val options = arrayOf("All Media", "Selected Media", "Last X Media")

        AlertDialog.Builder(this)
            .setTitle("Upload Mode")
            .setItems(options) { _, which ->
                when (which) {
                    // ALL ignores check state and uploads every scanned item.
                    0 -> {
                        uploadMode = UploadMode.ALL
                        uploadSelectedMedia(getItemsForUpload())
                    }
                    1 -> {
                        uploadMode = UploadMode.SELECTED
                        uploadSelectedMedia(getItemsForUpload())
                    }
                    2 -> promptForLastX()
                }
            }
            .show()
    }

    private fun promptForLastX() {
        val input = EditText(this)
        // Only digits can be typed, but an empty field or a value beyond Int range makes
        // toIntOrNull return null, which becomes 0 and shows "Invalid number".
        input.inputType = android.text.InputType.TYPE_CLASS_NUMBER

        AlertDialog.Builder(this)
            .setTitle("Last X Media")
            .setMessage("Enter number of most recent items to upload")
            .setView(input)
            .setPositiveButton("OK") { _, _ ->
                lastXCount = input.text.toString().toIntOrNull() ?: 0
                if (lastXCount > 0) {
                    uploadMode = UploadMode.LAST_X
                    uploadSelectedMedia(getItemsForUpload())
                } else {
                    Toast.makeText(this, "Invalid number", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun getItemsForUpload(): List<MediaItem> {
        return when (uploadMode) {
            // toList copies the list, so a later rescan cannot change what the background upload
            // iterates.
            UploadMode.ALL -> mediaItems.toList()
            UploadMode.SELECTED -> getSelectedItems()
            // take never exceeds the list: asking for 50 of 20 items returns all 20, taken from
            // the front (newest images first in BOTH mode).
            UploadMode.LAST_X -> mediaItems.take(lastXCount)
        }
    }

    /**
     * Reads check state by position, relying on mediaItems and the ListView rows staying aligned.
     */
    private fun getSelectedItems(): List<MediaItem> {
        val selected = mutableListOf<MediaItem>()
        for (i in 0 until mediaItems.size) {
            if (binding.mediaListView.isItemChecked(i)) {
                selected.add(mediaItems[i])
            }
        }
        return selected
    }

    private fun updateSelectionInfo() {
        val selectedCount = getSelectedItems().size
        val totalCount = mediaItems.size
        binding.selectionInfoText.text = "Selected $selectedCount of $totalCount media file(s)"
    }

    /**
     * Generated once and persisted; a stored blank value counts as missing and is replaced.
     */
    private fun getOrCreateDeviceUuid(): String {
        val prefs = getPrefs()
        val existing = prefs.getString(KEY_DEVICE_UUID, null)
        if (!existing.isNullOrBlank()) return existing

        val newUuid = UUID.randomUUID().toString()
        prefs.edit().putString(KEY_DEVICE_UUID, newUuid).apply()
        return newUuid
    }

    private fun buildPhoneLabel(): String {
        val manufacturer = Build.MANUFACTURER ?: "Android"
        val model = Build.MODEL ?: "Device"
        // trim removes stray edges when either Build field is blank.
        return "$manufacturer $model".trim()
    }

    /**
     * Uses 1024-based units: 1536 gives "1.5 KB" and 5 242 880 gives "5.0 MB". String.format uses
     * the default locale, so the decimal mark may be a comma.
     */
    private fun formatBytes(bytes: Long): String {
        if (bytes < 1024) return "$bytes B"
        val kb = bytes / 1024.0
        if (kb < 1024) return String.format("%.1f KB", kb)
        val mb = kb / 1024.0
        if (mb < 1024) return String.format("%.1f MB", mb)
        val gb = mb / 1024.0
        return String.format("%.2f GB", gb)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQ_READ_STORAGE) {
            // An empty result array, as when the request is interrupted, counts as denied.
            val granted = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
            if (granted) {
                scanCameraMedia()
            } else {
                binding.statusText.text = "Storage permission denied"
                Toast.makeText(this, "Storage permission is required to scan media", Toast.LENGTH_LONG).show()
            }
        }
    }
}
