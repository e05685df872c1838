/*
 * Holds standalone helpers for several jobs: turning content and document URIs into file paths or
 * cache copies, building GAIA command packets, and exporting the device's contacts as JSON with a
 * MurmurHash3 of each E.164 number. It also has small null, reflection, reader and coroutine
 * utilities. getPathFromUri and copyUriToCache call each other. The resolver falls back to
 * copying, and the copier asks the resolver for a file name with forceResolve set, which stops the
 * loop after one step. queryDataPath is the cursor lookup the resolver uses, and buildContactsJson
 * hashes each number with murmurHash3.
 */
@file:JvmName("FileUtils")

package app.util2

import android.app.Activity
import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.ContactsContract
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.telephony.TelephonyManager
import android.text.TextUtils
import androidx.core.content.ContextCompat
import com.google.android.gms.common.internal.Preconditions
import com.google.android.gms.common.util.PlatformVersion
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.raltevex.mainapp.MainApp
import app.scheduling.Constants
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted
import org.acra.ACRA
import org.json.JSONArray
import org.json.JSONObject
import com.google.i18n.phonenumbers.PhoneNumberUtil as PhoneFormatter
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.Reader
import java.io.StringWriter
import java.util.Locale

/**
 * Throws a NullPointerException carrying message when value is null, and otherwise does nothing.
 */
fun checkNotNull(value: Any?, message: String?) {
    if (value == null) {
        throw NullPointerException(message)
    }
}

/**
 * Sorts null before any non-null value, so (null, "a") gives -1. The identity check runs first, so
 * two nulls compare as 0.
 */
fun compareNullable(a: Comparable<Any>?, b: Comparable<Any>?): Int {
    when {
        a === b -> return 0
        a == null -> return -1
        b == null -> return 1
        else -> return a.compareTo(b)
    }
}

/**
 * Only InstantiationException and IllegalAccessException are logged and replaced by default(), and
 * default is called only then. Any other throwable reaches the caller.
 */
fun newInstanceOrDefault(clazz: Class<*>, default: () -> Any?): Any? {
    val instance: Any? = try {
        clazz.newInstance()
    } catch (e: InstantiationException) {
        ACRA.log.e(ACRA.LOG_TAG, "Failed to create instance of class ${clazz.name}", e)
        null
    } catch (e: IllegalAccessException) {
        ACRA.log.e(ACRA.LOG_TAG, "Failed to create instance of class ${clazz.name}", e)
        null
    }
    return instance ?: default()
}

/**
 * Copies the URI's content into a file in the activity's cache directory and returns its absolute
 * path, or null on failure. When the resolver reports a MIME type, the name is the DISPLAY_NAME of
 * the first row. Otherwise it is taken from a resolved path or from the URI text.
 */
fun copyUriToCache(activity: Activity, contentUri: Uri): String? {
    var fileName: String? = null
    if (activity.contentResolver.getType(contentUri) == null) {
        // forceResolve true stops getPathFromUri from taking either copy branch back into this
        // function.
        val filePath = getPathFromUri(activity, contentUri, true)
        if (filePath != null) {
            fileName = File(filePath).name
        } else {
            val uriText = contentUri.toString()
            fileName = uriText.substring(uriText.lastIndexOf('/') + 1)
        }
    } else {
        val cursor = activity.contentResolver.query(contentUri, null, null, null, null)
        if (cursor != null) {
            try {
                val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                cursor.moveToFirst()
                fileName = cursor.getString(nameIndex)
            } finally {
                cursor.close()
            }
        }
    }
    if (fileName!!.isNotEmpty()) {
        val file = File(activity.cacheDir.absolutePath, fileName)
        var inputStream: InputStream? = null
        var outputStream: OutputStream? = null
        try {
            // The name is joined to cacheDir, so a name containing "../" or a subdirectory
            // resolves to a different parent and the copy is refused with null.
            if (file.canonicalFile.parentFile != activity.cacheDir.canonicalFile) {
                return null
            }
            inputStream = activity.contentResolver.openInputStream(contentUri)
            // Passing false opens the file in overwrite mode, so an earlier copy with the same
            // name is replaced rather than appended to.
            outputStream = BufferedOutputStream(FileOutputStream(file.absolutePath, false))
            val buf = ByteArray(1024)
            var count = inputStream!!.read(buf)
            while (count != -1) {
                outputStream.write(buf, 0, count)
                count = inputStream.read(buf)
            }
            try {
                inputStream.close()
                outputStream.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            return file.absolutePath
        } catch (e: IOException) {
            e.printStackTrace()
            try {
                inputStream?.close()
                outputStream?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            return null
        } catch (e: Throwable) {
            try {
                inputStream?.close()
                outputStream?.close()
            } catch (closeError: IOException) {
                closeError.printStackTrace()
            }
            throw e
        }
    } else {
        return null
    }
}

/**
 * Builds 8 header bytes followed by the first dataSize bytes of data. Byte 3 holds dataSize, and
 * bytes 6–7 hold the low 16 bits of command with the high byte first, so command 0x0201 gives 0x02
 * then 0x01.
 */
@Throws(IOException::class)
fun buildGaiaFrame(command: Int, dataSize: Int, data: ByteArray): ByteArray {
    if (dataSize > 254) {
        throw IOException("GAIA frame full")
    }
    val frame = ByteArray(dataSize + 8)
    frame[0] = 0xFF.toByte()
    frame[1] = 0x01.toByte()
    frame[2] = 0
    frame[3] = dataSize.toByte()
    frame[4] = 0
    frame[5] = 0x0A.toByte()
    frame[6] = (command shr 8).toByte()
    frame[7] = (command).toByte()
    // data must hold at least dataSize bytes, or indexing it throws.
    for (i in 0..dataSize - 1)
        frame[i + 8] = data[i]
    return frame
}

/**
 * Returns the "_data" column of the first matching row, or null when the query gives no cursor or
 * no rows. A null uri throws at the !!, and a provider without that column throws from
 * getColumnIndexOrThrow, so callers wrap this in try/catch.
 */
fun queryDataPath(activity: Activity, uri: Uri?, selection: String?, selectionArgs: Array<String>?): String? {
    val column = "_data"
    val projection = arrayOf(column)
    var cursor: Cursor? = null
    try {
        cursor = activity.contentResolver.query(uri!!, projection, selection, selectionArgs, null)
        if (cursor != null && cursor.moveToFirst()) {
            val columnIndex = cursor.getColumnIndexOrThrow(column)
            val result = cursor.getString(columnIndex)
            return result
        }
    } finally {
        if (cursor != null) cursor.close()
    }
    return null
}

/**
 * Returns {"list": [...]} or, with returnClearNumbers, {"clearlist": [...]}. Each element is a
 * pair: the sanitized display name or the E.164 number, then the decimal string of murmurHash3
 * over that number. A contact with several numbers gives one pair per number.
 */
fun Context.buildContactsJson(returnClearNumbers: Boolean): String {
    val result = JSONObject()
    val array = JSONArray()
    val resolver = contentResolver
    if (resolver != null) {
        val contacts = resolver.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null)
        if (contacts != null && contacts.count > 0) {
            // Numbers written without a country code are parsed against the "default_locale"
            // preference, or else the SIM country ISO upper-cased, so "us" becomes "US".
            val region: String = MainApp.instance.settings.preferences.getString("default_locale", null)
                ?: (getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).simCountryIso.uppercase(Locale.getDefault())
            while (contacts.moveToNext()) {
                try {
                    val displayName = contacts.getString(contacts.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME))
                    if (displayName != null) {
                        val encodedName = Constants.sanitize(-1, displayName)
                        val contactId = contacts.getString(contacts.getColumnIndex(ContactsContract.Contacts._ID))
                        // HAS_PHONE_NUMBER is read as a string and parsed. Contacts with 0 skip
                        // the phone query entirely.
                        if (Integer.parseInt(contacts.getString(contacts.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
                            val id: Array<String> = arrayOf(contactId)
                            val phones = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, "contact_id = ?", id, null)
                            val phoneUtil = PhoneFormatter.getInstance()
                            // A number the formatter refuses ends this contact; its cursor is closed.
                            try {
                                while (phones!!.moveToNext()) {
                                    var number = phones.getString(phones.getColumnIndex("data1"))
                                    val parsed = phoneUtil.parse(number, region)
                                    number = phoneUtil.format(parsed, PhoneFormatter.PhoneNumberFormat.E164)
                                    if (number != null) {
                                        val newEntry = JSONArray()
                                        if (!returnClearNumbers)
                                            newEntry.put(encodedName)
                                        else
                                            newEntry.put(number)
                                        // The formatted number is hashed in full in both modes,
                                        // even when the name is the one emitted.
                                        newEntry.put(murmurHash3(number.length, number).toString())
                                        array.put(newEntry)
                                    }
                                }
                            } finally {
                                phones?.close()
                            }
                        }
                    }
                } catch (e: Exception) {
                    e.message
                }
            }
            contacts.close()
        }
    }
    try {
        result.put(if (returnClearNumbers) "clearlist" else "list", array)
    } catch (e: Exception) {
    }
    return result.toString()
}

/**
 * Returns a filesystem path for the URI, or null. Known document authorities are mapped first,
 * then content and file schemes. Any exception is printed and gives null.
 */
@JvmName("getPath")
fun getPathFromUri(activity: Activity, uri: Uri, forceResolve: Boolean): String? {
    try {
        val permissionGranted = ContextCompat.checkSelfPermission(MainApp.instance,
            "android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED
        // Without direct storage access the content is copied into the cache instead
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || !permissionGranted) && !forceResolve) {
            return copyUriToCache(activity, uri)
        }
        if (DocumentsContract.isDocumentUri(activity, uri)) {
            if ("com.android.externalstorage.documents" == uri.authority) {
                // The document id "primary:Download/a.txt" gives the external storage root +
                // "/Download/a.txt". Other volume names fall through to the final return.
                val split = DocumentsContract.getDocumentId(uri).split(":").dropLastWhile { it.isEmpty() }
                if ("primary".equals(split[0], ignoreCase = true)) {
                    return Environment.getExternalStorageDirectory().toString() + "/" + split[1]
                }
            } else if ("com.android.providers.downloads.documents" == uri.authority) {
                val documentId = DocumentsContract.getDocumentId(uri)
                // A "raw:" id carries a full path after the prefix, which is returned as it is.
                if (documentId.startsWith("raw:")) {
                    return documentId.replaceFirst("raw:", "")
                }
                val contentUriPrefixes = arrayOf("content://downloads/public_downloads",
                    "content://downloads/my_downloads", "content://downloads/all_downloads")
                for (prefix in contentUriPrefixes) {
                    // toLong sits outside the inner try, so a non-numeric id throws to the outer
                    // catch and the method returns null. Each prefix is tried until one gives a
                    // path.
                    val contentUri = ContentUris.withAppendedId(Uri.parse(prefix), documentId.toLong())
                    try {
                        val path = queryDataPath(activity, contentUri, null, null)
                        if (path != null) {
                            return path
                        }
                    } catch (e: Exception) {
                    }
                }
            } else if ("com.android.providers.media.documents" == uri.authority) {
                val split = DocumentsContract.getDocumentId(uri).split(":").dropLastWhile { it.isEmpty() }
                // The id "image:42" selects the Images table and queries _id=42. An unknown type
                // leaves contentUri null, which the !! in queryDataPath turns into an exception
                // that the outer catch maps to null.
                val type = split[0]
                val contentUri = when (type) {
                    "image" -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    "video" -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    "audio" -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                    else -> null
                }
                return queryDataPath(activity, contentUri, "_id=?", arrayOf(split[1]))
            }
        } else if ("content".equals(uri.scheme, ignoreCase = true)) {
            try {
                val path = queryDataPath(activity, uri, null, null)
                if (path != null) {
                    return path
                }
            } catch (e: Exception) {
            }
        } else if ("file".equals(uri.scheme, ignoreCase = true)) {
            val path = uri.path
            if (path != null) {
                return path
            }
        }
        // Schemes and authorities not resolved above fall back to copying into the cache, unless
        // the copy itself asks (forceResolve), which then takes the URI's last segment.
        return if (forceResolve) null else copyUriToCache(activity, uri)
    } catch (e: Exception) {
        e.printStackTrace()
        return null
    }
}

// 32-bit MurmurHash3 over the UTF-8 bytes of the first [length] chars of [key]
@JvmName("computeHash")
fun murmurHash3(length: Int, key: String): Long {
    // Encodes the chars to UTF-8 on the fly and packs the bytes little-endian into remainingBytes.
    // Each full 32 bits is mixed into hash as one block. Chars past length are ignored.
    var charPos = 0
    var remainingBits = 0
    var byteCount = 0
    var remainingBytes = 0
    var hash = 0
    while (charPos < length) {
        val nextPos = charPos + 1
        var encoded = key[charPos].code
        var encodedBits = 8
        if (encoded < 0x80) {        // Single byte
            charPos = nextPos
        } else if (encoded < 0x800) { // Two bytes
            // 'é' (0xE9) becomes the bytes 0xC3, 0xA9, stored as 0xA9C3 so that the first byte
            // sits lowest.
            encoded = (encoded shr 6) or 0xc0 or (((encoded and 0x3f) or 0x80) shl 8)
            charPos = nextPos
            encodedBits = 16
        } else if (encoded in 0xd800..0xdfff && nextPos < length) { // Four bytes
            charPos += 2
            // Subtracting 0xd7c0 before the shift removes the high-surrogate base and adds the
            // 0x10000 offset in one step.
            val codePoint = ((encoded - 0xd7c0) shl 10) + (key[nextPos].code and 0x3ff)
            encoded = ((((codePoint shr 18) or 0xf0) and 0xff) or
                    ((((codePoint shr 12) and 0x3f) or 0x80) shl 8) or
                    ((((codePoint shr 6) and 0x3f) or 0x80) shl 16) or
                    (((codePoint and 0x3f) or 0x80) shl 24))
            encodedBits = 32
        } else {                // Three bytes
            encoded = ((encoded shr 12) or 0xe0 or
                    ((((encoded shr 6) and 0x3f) or 0x80) shl 8) or
                    (((encoded and 0x3f) or 0x80) shl 16))
            charPos = nextPos
            encodedBits = 24
        }
        remainingBytes = (encoded shl remainingBits) or remainingBytes
        remainingBits += encodedBits
        if (remainingBits >= 32) {
            val k = (remainingBytes * -862048943L).toInt()
            val mixed = (((k ushr 17) or (k shl 15)) * 461845907) xor hash
            hash = ((mixed ushr 19) or (mixed shl 13)) * 5 - 430675100
            remainingBits -= 32
            // Carries the bits of the current char that did not fit the flushed block. With 24
            // bits pending, a three-byte char makes 48: the low 32 are mixed, 16 remain, and
            // encoded ushr 8 keeps the char's top two bytes.
            remainingBytes = if (remainingBits != 0) encoded ushr (encodedBits - remainingBits) else 0
            byteCount += 4
        }
    }
    // A tail of 1 to 3 bytes is mixed without the rotate-and-add step, and its bytes are added to
    // byteCount.
    if (remainingBits > 0) {
        byteCount += remainingBits shr 3
        val k = (remainingBytes * -862048943L).toInt()
        hash = hash xor (((k shl 15) or (k ushr 17)) * 461845907)
    }
    // Folds in the total byte count and scrambles the bits. The final mask turns a negative Int
    // into the range 0..4294967295.
    val h1 = hash xor byteCount
    val h2 = (h1 xor (h1 ushr 16)) * -2048144789
    val h3 = (h2 xor (h2 ushr 13)) * -1028477387
    return (h3 xor (h3 ushr 16)).toLong() and 0xffffffffL
}

/**
 * Reads 8192-char chunks until read returns -1 and returns the text. The reader is left open.
 */
@Throws(IOException::class)
fun Reader.readAll(): String {
    val writer = StringWriter()
    val chars = CharArray(8192)
    var len = read(chars)
    while (len >= 0) {
        writer.write(chars, 0, len)
        len = read(chars)
    }
    return writer.toString()
}

/**
 * Starts the suspend function by resuming it with Unit, and completion receives its eventual
 * result.
 */
fun <R, T> (suspend (R) -> T).startCoroutine(receiver: R, completion: Continuation<T>) {
    try {
        // Intercept before resuming to ensure dispatch to the correct context
        val continuation = createCoroutineUnintercepted(receiver, completion).intercepted()
        continuation.resumeWith(Result.success(Unit))
    } catch (e: Throwable) {
        // Handle exception thrown at the first invocation.
        completion.resumeWith(Result.failure(e))
        // A failure at start is sent to completion and also rethrown, so the caller sees it as
        // well.
        throw e
    }
}
