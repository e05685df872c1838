/*
 * Provides static helpers for copying and naming content URIs, appending values to a
 * StringBuilder, mapping primitive classes to their wrapper classes, building log tags, opening
 * preferences, and keeping a cached country list. The country list lives in the shared mutable
 * field countries. loadCountries reads a raw JSON resource, turns each row into a ListItem, sorts
 * the list, puts a "none" entry with id 0 at position 0 and stores the result in that field.
 * getCountries and indexOfItemId load only while the field is null and otherwise reuse the stored
 * list, while a direct call to loadCountries always rebuilds it.
 */
package app.util2

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.fragment.app.FragmentActivity
import app.listing.ListItem
import app.sync.CrashReportSender
import com.google.android.gms.tasks.Task
import com.raltevex.R
import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException
import java.io.FilterOutputStream
import java.io.IOException
import java.util.Collections
import kotlin.jvm.internal.ClassBasedDeclarationContainer
import kotlin.reflect.KClass
import org.json.JSONArray

/**
 * IoUtils – Utility-Klasse für diverse App-weite Hilfsfunktionen.
 *
 * Diese Klasse enthält statische Methoden und verwaltet einen Cache für die Länderliste.
 */
abstract class IoUtils {

    companion object {
        /**
         * Liste der zuvor geladenen Länder. Diese wird beim ersten Zugriff
         * über [loadCountries] befüllt.
         */
        @JvmField
        var countries: ArrayList<ListItem>? = null

        /**
         * Hängt einen Wert an einen StringBuilder an. Ist eine Umwandlung angegeben, wird deren
         * Ergebnis angehängt; null und CharSequence werden direkt, Zeichen als Char und alles
         * andere als String-Repräsentation angehängt.
         */
        @JvmStatic
        fun appendValue(sb: StringBuilder, value: Any?, transform: ((Any?) -> CharSequence?)?) {
            // The transform takes precedence over every type check, so it also receives null
            // values, and whatever it returns, null included, is appended.
            if (transform != null) {
                // A null result from the transform is appended through the CharSequence overload,
                // which writes the four characters "null".
                sb.append(transform.invoke(value) as CharSequence?)
            } else if (value == null || value is CharSequence) {
                // Null and CharSequence share this branch, so a null value also appends the text
                // "null", while a CharSequence is appended as it stands.
                sb.append(value as CharSequence?)
            } else if (value is Char) {
                // The smart cast selects the Char overload, so a single character such as 'A' is
                // appended as that one character.
                sb.append(value)
            } else {
                // Any other type is appended as its toString() result, for example the Int 42
                // becomes "42".
                sb.append(value.toString())
            }
        }

        /**
         * Kopiert Daten einer [Uri] in einen übergebenen [java.io.OutputStream].
         */
        @JvmStatic
        fun copyUriToStream(context: Context, outputStream: FilterOutputStream, uri: Uri) {
            // The stream is opened through the content resolver, so the Uri may point to any
            // content provider and not only to a file.
            val resolver = context.getContentResolver()
            // A null stream is turned into FileNotFoundException, so callers see the same
            // exception type as when the provider refuses to open the Uri.
            val iStream = resolver.openInputStream(uri)
                ?: throw FileNotFoundException("Could not open " + uri)
            // use closes the input stream even when a write throws, while the output stream is
            // left open because the caller owns it.
            iStream.use { input ->
                val buffer = ByteArray(8192)
                // read returns -1 only at the end of the stream, so with the 8192-byte buffer a
                // 20000-byte source is copied as 8192, 8192 and 3616 bytes before the loop ends.
                var read = input.read(buffer)
                while (read >= 0) {
                    // Only the first read bytes of the buffer hold new data, so the rest of the
                    // buffer is never written.
                    outputStream.write(buffer, 0, read)
                    read = input.read(buffer)
                }
            }
        }

        /**
         * Formatiert eine Debug-Nachricht, falls für den Tag das Log-Level DEBUG aktiv ist.
         * (Das Ergebnis wird derzeit nicht ausgegeben.)
         */
        @JvmStatic
        fun logDebugFormat(tag: Any?, format: String, message: String) {
            // The logging check uses the tag built by logTag from the format argument, not the tag
            // argument, so it is subject to the same prefix and length cut.
            if (Log.isLoggable(logTag(format), Log.DEBUG)) {
                // Here message acts as the format pattern and tag as its single argument, so
                // "id=%s" with 7 gives "id=7".
                String.format(message, tag)
            }
        }

        /**
         * Liest den Anzeigenamen aus der übergebenen [Uri] aus.
         */
        @JvmStatic
        fun getDisplayName(context: Context, uri: Uri): String {
            // The projection asks only for "_display_name", the column name that
            // OpenableColumns.DISPLAY_NAME stands for, and the query result may be null.
            val query = context.getContentResolver().query(
                uri,
                arrayOf("_display_name"),
                null,
                null,
                null
            )
            // use closes the cursor on every path, including the return from inside the lambda,
            // which is allowed because use is inline.
            query?.use { cursor ->
                if (cursor.moveToFirst()) {
                    // getColumnIndex returns -1 when the provider did not supply the column, so
                    // that case is checked before reading.
                    val columnIndex = cursor.getColumnIndex("_display_name")
                    if (columnIndex != -1) {
                        // Only the first row is read, so if a provider returns several rows the
                        // rest are ignored.
                        return cursor.getString(columnIndex)
                    }
                }
            }
            // This point is reached for a null cursor, an empty cursor or a missing column, and
            // all three give the same exception.
            throw FileNotFoundException("Could not resolve filename of " + uri)
        }

        /**
         * Ermittelt die entsprechende Wrapper-Klasse für primitive Datentypen.
         */
        @JvmStatic
        fun getWrapperClass(kClass: KClass<*>): Class<*> {
            // The cast only works for a KClass that is backed by a JVM class and exposes jClass,
            // and any other implementation throws ClassCastException here.
            val clazz = (kClass as ClassBasedDeclarationContainer).jClass
            // For Int::class the backing class is the primitive int, so this branch maps it to
            // java.lang.Integer.
            if (clazz.isPrimitive) {
                // The match is on the primitive's Java name, and "void" maps to Void because it
                // has no javaObjectType wrapper.
                when (clazz.name) {
                    "boolean" -> return Boolean::class.javaObjectType
                    "byte" -> return Byte::class.javaObjectType
                    "char" -> return Char::class.javaObjectType
                    "short" -> return Short::class.javaObjectType
                    "int" -> return Int::class.javaObjectType
                    "long" -> return Long::class.javaObjectType
                    "float" -> return Float::class.javaObjectType
                    "double" -> return Double::class.javaObjectType
                    "void" -> return Void::class.java
                    else -> {}
                }
            }
            // Non-primitive classes are returned unchanged, so String::class gives
            // java.lang.String.
            return clazz
        }

        /**
         * Liefert die Position in der Länderliste anhand der übergebenen ID zurück,
         * sonst 0.
         */
        @JvmStatic
        fun indexOfItemId(activity: FragmentActivity, id: Long): Int {
            // An id of 0 or less skips both loading and searching and returns 0, which is the
            // position of the id-0 "none" entry once the list is loaded.
            if (id > 0) {
                // Loading happens only while the cache is empty, and later calls reuse the cached
                // list.
                if (countries == null) {
                    loadCountries(activity)
                }
                // The scan is linear and returns the index of the first match, because the return
                // inside the inline forEachIndexed leaves indexOfItemId itself, and the Int id is
                // widened to Long before comparing.
                countries?.forEachIndexed { index, country ->
                    if (country.id.toLong() == id) return index
                }
            }
            // An id with no match also returns 0, so callers cannot tell an unknown id from the
            // "none" entry.
            return 0
        }

        /**
         * Liefert die Länderliste aus dem Cache oder lädt sie beim ersten Aufruf.
         */
        @JvmStatic
        fun getCountries(activity: Activity): ArrayList<ListItem> {
            // The cached list itself is returned, not a copy, so changes a caller makes to it also
            // change what later calls see.
            return countries ?: loadCountries(activity)
        }

        /**
         * Gibt die SharedPreferences für Firebase Messaging zurück.
         */
        @JvmStatic
        fun getMessagingPreferences(context: Context): SharedPreferences {
            // The application context keeps the preferences from being tied to the lifetime of an
            // activity passed in.
            val app = context.getApplicationContext()
            // The given context is used only when getApplicationContext returns null.
            val prefContext = app ?: context
            // MODE_PRIVATE keeps the preferences file readable only by this app.
            return prefContext.getSharedPreferences("com.google.firebase.messaging", Context.MODE_PRIVATE)
        }

        /**
         * Generiert einen geprefixten Log-Tag-Namen; vor API 26 wird er auf 23 Zeichen gekürzt.
         */
        @JvmStatic
        fun logTag(tag: String): String {
            // Before API 26, Log.isLoggable throws IllegalArgumentException for tags longer than
            // 23 characters, so only those versions cut the tag.
            return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                // The prefix "TRuntime." takes 9 characters, leaving 14 for the tag, so
                // "ExampleTagNameLong" (18 characters) becomes "TRuntime.ExampleTagName".
                var tagName = "TRuntime.$tag"
                if (tagName.length > 23) {
                    tagName = tagName.substring(0, 23)
                }
                tagName
            } else {
                "TRuntime.$tag"
            }
        }

        /**
         * Erzeugt eine unveränderliche Einzelelement-Liste.
         */
        @JvmStatic
        fun singletonListOf(element: Any?): List<Any?> {
            // The list has a fixed size and cannot be changed, so add and set throw
            // UnsupportedOperationException, but it does accept a null element.
            return Collections.singletonList(element)
        }

        /**
         * Lädt die Länderliste aus einer JSON-Rohressource, weist jeweilige
         * Drawable-Ressourcen zu, sortiert die Liste und fügt an Position 0 einen
         * Eintrag mit der ID 0 ein.
         */
        @JvmStatic
        fun loadCountries(activity: Activity): ArrayList<ListItem> {
            // The cache is replaced with an empty list before reading, so if reading or parsing
            // fails the result still holds the "none" entry added below.
            countries = arrayListOf()
            var json: String? = null
            val inputStream = activity.getResources().openRawResource(R.raw.countries)
            val outputStream = ByteArrayOutputStream()
            try {
                // The resource is copied byte by byte into memory before it is parsed.
                var next = inputStream.read()
                while (next != -1) {
                    outputStream.write(next)
                    next = inputStream.read()
                }
                inputStream.close()
                // toString() decodes the bytes with the platform default charset.
                json = outputStream.toString()
            } catch (e: IOException) {
                // An IOException leaves json null, so parsing is skipped and only the "none" entry
                // ends up in the list.
                e.printStackTrace()
            }
            if (json != null) {
                try {
                    // The expected shape is an array of rows, each itself an array of id, name and
                    // description at indices 0, 1 and 2.
                    val array = JSONArray(json)
                    for (i in 0 until array.length()) {
                        val row = array.getJSONArray(i)
                        val item = ListItem()
                        item.id = row.getInt(0)
                        item.name = row.getString(1)
                        item.description = row.getString(2)
                        // Each id is mapped to a fixed integer stored in iconRes, and ids with no
                        // branch here, such as 80, 108, 185, anything above 204 or below 1, get 0.
                        when (item.id) {
                            1 -> item.iconRes = 2131230960
                            2 -> item.iconRes = 2131230961
                            3 -> item.iconRes = 2131230962
                            4 -> item.iconRes = 2131230963
                            5 -> item.iconRes = 2131230964
                            6 -> item.iconRes = 2131230965
                            7 -> item.iconRes = 2131230966
                            8 -> item.iconRes = 2131230967
                            9 -> item.iconRes = 2131230968
                            10 -> item.iconRes = 2131230978
                            11 -> item.iconRes = 2131230989
                            12 -> item.iconRes = 2131231000
                            13 -> item.iconRes = 2131231011
                            14 -> item.iconRes = 2131231022
                            15 -> item.iconRes = 2131231033
                            16 -> item.iconRes = 2131231044
                            17 -> item.iconRes = 2131231055
                            18 -> item.iconRes = 2131231065
                            19 -> item.iconRes = 2131231076
                            20 -> item.iconRes = 2131231082
                            21 -> item.iconRes = 2131231083
                            22 -> item.iconRes = 2131231084
                            23 -> item.iconRes = 2131231085
                            24 -> item.iconRes = 2131231086
                            25 -> item.iconRes = 2131231087
                            26 -> item.iconRes = 2131231088
                            27 -> item.iconRes = 2131231089
                            28 -> item.iconRes = 2131231090
                            29 -> item.iconRes = 2131231091
                            30 -> item.iconRes = 2131231092
                            31 -> item.iconRes = 2131231093
                            32 -> item.iconRes = 2131231094
                            33 -> item.iconRes = 2131231095
                            34 -> item.iconRes = 2131231096
                            35 -> item.iconRes = 2131231097
                            36 -> item.iconRes = 2131231098
                            37 -> item.iconRes = 2131231099
                            38 -> item.iconRes = 2131231100
                            39 -> item.iconRes = 2131231101
                            40 -> item.iconRes = 2131231102
                            41 -> item.iconRes = 2131231103
                            42 -> item.iconRes = 2131231104
                            43 -> item.iconRes = 2131231105
                            44 -> item.iconRes = 2131231106
                            45 -> item.iconRes = 2131231107
                            46 -> item.iconRes = 2131231108
                            47 -> item.iconRes = 2131231109
                            48 -> item.iconRes = 2131231110
                            49 -> item.iconRes = 2131231111
                            50 -> item.iconRes = 2131231112
                            51 -> item.iconRes = 2131231113
                            52 -> item.iconRes = 2131231114
                            53 -> item.iconRes = 2131231115
                            54 -> item.iconRes = 2131231116
                            55 -> item.iconRes = 2131231117
                            56 -> item.iconRes = 2131231118
                            57 -> item.iconRes = 2131231119
                            58 -> item.iconRes = 2131231120
                            59 -> item.iconRes = 2131231121
                            60 -> item.iconRes = 2131231122
                            61 -> item.iconRes = 2131231123
                            62 -> item.iconRes = 2131231124
                            63 -> item.iconRes = 2131231125
                            64 -> item.iconRes = 2131231126
                            65 -> item.iconRes = 2131231127
                            66 -> item.iconRes = 2131231128
                            67 -> item.iconRes = 2131231129
                            68 -> item.iconRes = 2131231130
                            69 -> item.iconRes = 2131231131
                            70 -> item.iconRes = 2131231132
                            71 -> item.iconRes = 2131231133
                            72 -> item.iconRes = 2131231134
                            73 -> item.iconRes = 2131231135
                            74 -> item.iconRes = 2131231136
                            75 -> item.iconRes = 2131231137
                            76 -> item.iconRes = 2131231138
                            77 -> item.iconRes = 2131231139
                            78 -> item.iconRes = 2131231140
                            79 -> item.iconRes = 2131231141
                            81 -> item.iconRes = 2131231142
                            82 -> item.iconRes = 2131231143
                            83 -> item.iconRes = 2131231144
                            84 -> item.iconRes = 2131231145
                            85 -> item.iconRes = 2131231146
                            86 -> item.iconRes = 2131231147
                            87 -> item.iconRes = 2131231148
                            88 -> item.iconRes = 2131231149
                            89 -> item.iconRes = 2131231150
                            90 -> item.iconRes = 2131231151
                            91 -> item.iconRes = 2131231152
                            92 -> item.iconRes = 2131231153
                            93 -> item.iconRes = 2131231154
                            94 -> item.iconRes = 2131231155
                            95 -> item.iconRes = 2131231156
                            96 -> item.iconRes = 2131231157
                            97 -> item.iconRes = 2131231158
                            98 -> item.iconRes = 2131231159
                            99 -> item.iconRes = 2131231160
                            100 -> item.iconRes = 2131230969
                            101 -> item.iconRes = 2131230970
                            102 -> item.iconRes = 2131230971
                            103 -> item.iconRes = 2131230972
                            104 -> item.iconRes = 2131230973
                            105 -> item.iconRes = 2131230974
                            106 -> item.iconRes = 2131230975
                            107 -> item.iconRes = 2131230976
                            109 -> item.iconRes = 2131230977
                            110 -> item.iconRes = 2131230979
                            111 -> item.iconRes = 2131230980
                            112 -> item.iconRes = 2131230981
                            113 -> item.iconRes = 2131230982
                            114 -> item.iconRes = 2131230983
                            115 -> item.iconRes = 2131230984
                            116 -> item.iconRes = 2131230985
                            117 -> item.iconRes = 2131230986
                            118 -> item.iconRes = 2131230987
                            119 -> item.iconRes = 2131230988
                            120 -> item.iconRes = 2131230990
                            121 -> item.iconRes = 2131230991
                            122 -> item.iconRes = 2131230992
                            123 -> item.iconRes = 2131230993
                            124 -> item.iconRes = 2131230994
                            125 -> item.iconRes = 2131230995
                            126 -> item.iconRes = 2131230996
                            127 -> item.iconRes = 2131230997
                            128 -> item.iconRes = 2131230998
                            129 -> item.iconRes = 2131230999
                            130 -> item.iconRes = 2131231001
                            131 -> item.iconRes = 2131231002
                            132 -> item.iconRes = 2131231003
                            133 -> item.iconRes = 2131231004
                            134 -> item.iconRes = 2131231005
                            135 -> item.iconRes = 2131231006
                            136 -> item.iconRes = 2131231007
                            137 -> item.iconRes = 2131231008
                            138 -> item.iconRes = 2131231009
                            139 -> item.iconRes = 2131231010
                            140 -> item.iconRes = 2131231012
                            141 -> item.iconRes = 2131231013
                            142 -> item.iconRes = 2131231014
                            143 -> item.iconRes = 2131231015
                            144 -> item.iconRes = 2131231016
                            145 -> item.iconRes = 2131231017
                            146 -> item.iconRes = 2131231018
                            147 -> item.iconRes = 2131231019
                            148 -> item.iconRes = 2131231020
                            149 -> item.iconRes = 2131231021
                            150 -> item.iconRes = 2131231023
                            151 -> item.iconRes = 2131231024
                            152 -> item.iconRes = 2131231025
                            153 -> item.iconRes = 2131231026
                            154 -> item.iconRes = 2131231027
                            155 -> item.iconRes = 2131231028
                            156 -> item.iconRes = 2131231029
                            157 -> item.iconRes = 2131231030
                            158 -> item.iconRes = 2131231031
                            159 -> item.iconRes = 2131231032
                            160 -> item.iconRes = 2131231034
                            161 -> item.iconRes = 2131231035
                            162 -> item.iconRes = 2131231036
                            163 -> item.iconRes = 2131231037
                            164 -> item.iconRes = 2131231038
                            165 -> item.iconRes = 2131231039
                            166 -> item.iconRes = 2131231040
                            167 -> item.iconRes = 2131231041
                            168 -> item.iconRes = 2131231042
                            169 -> item.iconRes = 2131231043
                            170 -> item.iconRes = 2131231045
                            171 -> item.iconRes = 2131231046
                            172 -> item.iconRes = 2131231047
                            173 -> item.iconRes = 2131231048
                            174 -> item.iconRes = 2131231049
                            175 -> item.iconRes = 2131231050
                            176 -> item.iconRes = 2131231051
                            177 -> item.iconRes = 2131231052
                            178 -> item.iconRes = 2131231053
                            179 -> item.iconRes = 2131231054
                            180 -> item.iconRes = 2131231056
                            181 -> item.iconRes = 2131231057
                            182 -> item.iconRes = 2131231058
                            183 -> item.iconRes = 2131231059
                            184 -> item.iconRes = 2131231060
                            186 -> item.iconRes = 2131231061
                            187 -> item.iconRes = 2131231062
                            188 -> item.iconRes = 2131231063
                            189 -> item.iconRes = 2131231064
                            190 -> item.iconRes = 2131231066
                            191 -> item.iconRes = 2131231067
                            192 -> item.iconRes = 2131231068
                            193 -> item.iconRes = 2131231069
                            194 -> item.iconRes = 2131231070
                            195 -> item.iconRes = 2131231071
                            196 -> item.iconRes = 2131231072
                            197 -> item.iconRes = 2131231073
                            198 -> item.iconRes = 2131231074
                            199 -> item.iconRes = 2131231075
                            200 -> item.iconRes = 2131231077
                            201 -> item.iconRes = 2131231078
                            202 -> item.iconRes = 2131231079
                            203 -> item.iconRes = 2131231080
                            204 -> item.iconRes = 2131231081
                            else -> item.iconRes = 0
                        }
                        // Rows are added one at a time, so a failure partway through the array
                        // keeps the rows parsed before it.
                        countries?.add(item)
                    }
                } catch (e: Exception) {
                    // Any parsing failure is caught, so the method still returns a list, which may
                    // be partial.
                    e.printStackTrace()
                }
            }
            // The list is sorted with ListItem's own ordering before the default entry is
            // inserted, so "none" stays at index 0 whatever its name.
            Collections.sort(countries)
            val defaultItem = ListItem()
            defaultItem.id = 0
            // The name of the default entry comes from a string resource, so it follows the app's
            // language, while its id 0 is what indexOfItemId relies on for its fallback.
            defaultItem.name = activity.getString(R.string.country_none)
            defaultItem.iconRes = 0
            // Inserting at index 0 shifts every parsed country up by one position.
            countries?.add(0, defaultItem)
            // The field was assigned at the start of this call, so the non-null assertion returns
            // the cached list itself.
            return countries!!
        }
    }
}
