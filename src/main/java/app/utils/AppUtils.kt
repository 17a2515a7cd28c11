/*
 * Gathers unrelated static helpers in the companion object of an abstract class, alongside
 * instance methods that read or set a view's transition alpha or visibility. The helpers cover
 * network address lookup, stream-type detection, bit-level parsing of MPEG-TS packets and other
 * packed headers, certificate-chain validation, scrollbar arithmetic, system-settings writes and
 * log or crash text formatting. Most helpers are pure and independent. A few keep process-wide
 * state in mutable companion fields that cache reflection results or "try the hidden API" flags.
 * Once one of those flags is cleared after a NoSuchMethodError, every later call in the process
 * takes the fallback path.
 */
package app.utils

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.os.Trace
import android.provider.Settings
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.RelativeSizeSpan
import android.util.Log
import android.view.View
import android.view.ViewGroup

import checks.Preconditions
import codec.CodecInfo
import codec.CodecSelector
import codec.CodecUtil
import codec.DecoderQueryException
import collect.ImmutableHashMap
import com.cytavia.oxiplayfull.kiosk.AdminReceiver
import concurrent.FutureListener
import concurrent.FutureWaiter
import concurrent.ResolvableFuture
import data.DataRequest
import data.DataRequestBuilder
import app.crash2.Anr
import app.crash2.Crash
import exitinfo.ExcessiveResourceUsage
import app.crash2.ExitReason
import exitinfo.InitFailure
import app.crash2.LowMemory
import exitinfo.NativeCrash
import exitinfo.SessionInfo
import exitinfo.Signaled
import exitinfo.UncleanSession
import manifest.BaseUrl
import manifest.RangedUri
import manifest.Representation
import media.BitReader
import media.ByteReader
import media.MediaUtil
import media.UriResolver
import mediaformat.FormatBuilder
import mediaformat.MediaFormatInfo
import mediaformat.MimeTypeUtil
import recycler.ListLayoutManager
import recycler.ListState
import state.SavedStateOwner
import stream.StreamSource
import subtitle.CueBuilder
import transition.LayoutSuppression
import transition.TransitionAlpha
import validation.InputPatterns

import java.lang.reflect.Constructor
import java.lang.reflect.Field
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.math.RoundingMode
import java.security.cert.CertPathValidator
import java.security.cert.CertPathValidatorException
import java.security.cert.CertificateException
import java.security.cert.CertificateExpiredException
import java.security.cert.CertificateFactory
import java.security.cert.CertificateNotYetValidException
import java.security.cert.PKIXParameters
import java.security.cert.TrustAnchor
import java.security.cert.X509Certificate
import java.util.Collections
import java.util.Date
import java.util.Locale

import javax.net.ssl.SSLPeerUnverifiedException

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/** Permisos, redes, wake-lock y otros recursos del sistema. */
abstract class AppUtils {

    /** Fija la transparencia de transición; si la API oculta falta, usa el alpha normal. */
    open fun setTransitionAlpha(view: View, alpha: Float) {
        // The flag is shared with getTransitionAlpha. The hidden setter is tried only while the
        // flag stays true.
        if (tryHiddenTransitionAlpha) {
            try {
                TransitionAlpha.set(view, alpha)
                return
            } catch (_: NoSuchMethodError) {
                // Clearing the companion flag here also switches getTransitionAlpha to plain
                // view.alpha for the rest of the process, because both methods test the same
                // field.
                tryHiddenTransitionAlpha = false
            }
        }
        // Reached either when the hidden path is already disabled or right after it fails, so the
        // alpha is always applied one way or the other.
        view.alpha = alpha
    }

    /** Escribe la visibilidad directamente en el campo interno mViewFlags de la vista. */
    open fun setTransitionVisibility(view: View, visibility: Int) {
        // The reflective lookup runs at most once per process. viewFlagsFieldFetched is set even
        // when the field is missing, so a failed lookup is not retried and viewFlagsField stays
        // null.
        if (!viewFlagsFieldFetched) {
            try {
                val field = View::class.java.getDeclaredField("mViewFlags")
                viewFlagsField = field
                // Making the field accessible lets getInt and setInt reach it even though it is
                // not public.
                field.isAccessible = true
            } catch (_: NoSuchFieldException) {
                Log.i("ViewUtilsApi19", "fetchViewFlagsField: ")
            }
            viewFlagsFieldFetched = true
        }
        // With no field cached, the method silently does nothing. An IllegalAccessException below
        // is swallowed the same way, leaving the view unchanged.
        val field = viewFlagsField
        if (field != null) {
            try {
                val flags = field.getInt(view)
                // 0xc.inv() clears bits 0x4 and 0x8 and keeps every other flag bit. Example: flags
                // 0x1C gives 0x10, and ORing visibility 4 gives 0x14. The write bypasses
                // View.setVisibility. Values such as 0, 4 or 8 fit inside the cleared bits, but
                // any other bit in visibility would be ORed in as well.
                viewFlagsField!!.setInt(view, visibility or (flags and 0xc.inv()))
            } catch (_: IllegalAccessException) {
            }
        }
    }

    /** Lee la transparencia de transición; si la API oculta falta, usa el alpha normal. */
    open fun getTransitionAlpha(view: View): Float {
        // Uses the same shared flag as setTransitionAlpha, so a failure in either method disables
        // the hidden getter too.
        if (tryHiddenTransitionAlpha) {
            try {
                return TransitionAlpha.get(view)
            } catch (_: NoSuchMethodError) {
                tryHiddenTransitionAlpha = false
            }
        }
        return view.alpha
    }

    /**
     * Nothing in this class or its companion calls the abstract members below. Each concrete
     * subclass supplies them.
     */
    abstract fun isRecord(type: Class<*>): Boolean

    abstract fun putNext(waiter: FutureWaiter, next: FutureWaiter?)

    abstract fun putThread(waiter: FutureWaiter, thread: Thread?)

    abstract fun casListeners(future: ResolvableFuture<*>, expect: FutureListener?, update: FutureListener?): Boolean

    abstract fun casValue(future: ResolvableFuture<*>, expect: Any?, update: Any?): Boolean

    abstract fun casWaiters(future: ResolvableFuture<*>, expect: FutureWaiter?, update: FutureWaiter?): Boolean

    @Throws(SSLPeerUnverifiedException::class)
    abstract fun clean(hostname: String, chain: List<*>): List<*>

    abstract fun getAccessor(type: Class<*>, field: Field): Method

    abstract fun getCanonicalConstructor(type: Class<*>): Constructor<*>

    abstract fun getRecordComponentNames(type: Class<*>): Array<String>

    companion object {
        @JvmField
        var cachedFlag: Boolean? = null

        @JvmField
        var wakeLock: PowerManager.WakeLock? = null

        @JvmField
        var traceTagApp: Long = 0

        @JvmField
        var isTagEnabledMethod: Method? = null

        // Starts true. suppressLayoutCompat clears it on the first NoSuchMethodError on devices
        // below API 29.
        @JvmField
        var tryHiddenSuppressLayout: Boolean = true

        // Shared by getTransitionAlpha and setTransitionAlpha.
        @JvmField
        var tryHiddenTransitionAlpha: Boolean = true

        // Filled at most once by setTransitionVisibility, together with viewFlagsFieldFetched. It
        // stays null if the lookup failed.
        @JvmField
        var viewFlagsField: Field? = null

        // Marks that the lookup has already been attempted, so a null viewFlagsField after this is
        // final.
        @JvmField
        var viewFlagsFieldFetched: Boolean = false

        /** True si el tipo de dispositivo de audio es USB (los headsets USB solo desde Android 12). */
        @JvmStatic
        fun isUsbAudioDevice(type: Int): Boolean {
            // Types 11 and 12 match on every SDK. Type 22 matches only from SDK 31, so 22 on SDK
            // 30 returns false.
            if (type != 11 && type != 12) {
                return Build.VERSION.SDK_INT >= 31 && type == 22
            }
            return true
        }

        @JvmStatic
        fun matchesInputPattern(s: String): Boolean {
            // Blank input fails before the pattern runs. The pattern is matched against the
            // trimmed text with matches(), so it must cover the whole trimmed string and
            // surrounding spaces never count.
            return !s.isBlank() && InputPatterns.PATTERN.matcher(s.trim()).matches()
        }

        /**
         * Extrae la dirección IPv4 local del dispositivo. Prueba primero ConnectivityManager y, si
         * no devuelve una IPv4 utilizable, cae a NetworkInterface.getNetworkInterfaces().
         * Descarta loopback y la dirección comodín.
         */
        @JvmStatic
        fun getLocalIpAddress(context: Context): String? {
            // 1. Intento primario: ConnectivityManager.getLinkProperties(getActiveNetwork())
            try {
                // Any exception in this block is swallowed, so the NetworkInterface route below
                // still runs.
                val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as android.net.ConnectivityManager
                val linkProperties = cm.getLinkProperties(cm.activeNetwork)
                // Takes the first IPv4 address that is neither loopback nor wildcard, skipping
                // IPv6. The return inside let leaves the whole function, so the fallback runs only
                // when this finds nothing.
                linkProperties?.linkAddresses?.map { it.address }?.firstOrNull {
                    it is java.net.Inet4Address && !it.isLoopbackAddress && !it.isAnyLocalAddress
                }?.hostAddress?.let { return it }
            } catch (_: Exception) {
            }

            // 2. Fallback: NetworkInterface.getNetworkInterfaces()
            return try {
                // Lists interfaces that are up and not loopback, in enumeration order, and returns
                // the first usable IPv4. If getNetworkInterfaces yields null, Collections.list
                // throws, and the catch turns that into null.
                java.util.Collections.list(java.net.NetworkInterface.getNetworkInterfaces())
                    .filter { it.isUp && !it.isLoopback }
                    .flatMap { java.util.Collections.list(it.inetAddresses) }
                    .firstOrNull {
                        it is java.net.Inet4Address && !it.isLoopbackAddress && !it.isAnyLocalAddress
                    }?.hostAddress
            } catch (_: Exception) {
                null
            }
        }

        /** Nombre corto del códec de audio para un MIME type; "?" si no hay MIME. */
        @JvmStatic
        fun audioCodecName(mimeType: String?): String {
            // A null MIME gives "?". Every non-null input gives some non-empty or derived text.
            if (mimeType == null) {
                return "?"
            }
            // Matching is exact and case-sensitive. Unknown types fall back to the part after the
            // first '/', for example "audio/opus" gives "opus". A string without '/' is returned
            // whole, and "audio/" gives "".
            return when (mimeType) {
                "audio/mpeg-L2" -> "mp2"
                "audio/mp4a-latm" -> "aac"
                "audio/ac3" -> "ac-3"
                "audio/eac3" -> "e-ac-3"
                "audio/mpeg" -> "mp3"
                else -> mimeType.substringAfter('/', mimeType)
            }
        }

        /** Normaliza la URL base: barras "/", barra final y corte justo después de "/api/". */
        @JvmStatic
        fun normalizeApiBaseUrl(url: String): String {
            // Backslashes become forward slashes after trimming. Whitespace-only input returns ""
            // before any slash is added.
            var base = url.trim().replace("\\", "/")
            if (base.length == 0) {
                return ""
            }
            // The trailing slash is added first so that a URL ending in "/api" also matches
            // "/api/" below.
            if (!base.endsWith("/")) {
                base = "$base/"
            }
            // The search runs on a lowercased copy so "/API/" matches, but the substring is taken
            // from the original, which keeps its case.
            val lower = base.lowercase(Locale.US)
            var index = lower.indexOf("/api/")
            if (index > 0) {
                index += 5
                base = base.substring(0, index)
            }
            return base
        }

        /**
         * Verifica permiso para dibujar sobre otras apps.
         *
         * Returns true si el sistema lo concede, si la app es el launcher por defecto
         * o si es device-owner.
         */
        @JvmStatic
        fun hasOverlayPermission(context: Context): Boolean {
            // Vía 1: el sistema ve el permiso directamente
            if (Settings.canDrawOverlays(context)) return true

            // Vía 2: siendo launcher por defecto se da el permiso por concedido
            if (isDefaultLauncher(context)) {
                // The checks run in order and the first success returns true, so the launcher and
                // device-owner checks only run when the system reports no overlay permission.
                return true
            }

            // Vía 3: siendo device-owner también se da por concedido
            val context2 = context.applicationContext
            // A safe cast, so a missing service yields null and skips the device-owner check.
            val dpm = context2.getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager
            ComponentName(context2, AdminReceiver::class.java)
            if (dpm != null) {
                try {
                    // Any exception from the policy manager is swallowed and leads to false.
                    if (dpm.isDeviceOwnerApp(context2.packageName)) {
                        return true
                    }
                } catch (_: Exception) {
                }
            }
            return false
        }

        /**
         * Lee un valor con escape en hasta tres tramos de bits: si un tramo vale su máximo,
         * se suma el siguiente. Devuelve -1 si no quedan bits suficientes.
         */
        @JvmStatic
        fun readEscapedValue(data: BitReader, bits1: Int, bits2: Int, bits3: Int): Int {
            // Each width must be at most 31 so that 1 shl bits stays a positive Int.
            Preconditions.checkArgument(max(max(bits1, bits2), bits3) <= 31)
            val maxValue1 = (1 shl bits1) - 1
            val maxValue2 = (1 shl bits2) - 1
            androidx.activity.w_2.i(androidx.activity.w_2.i(maxValue1, maxValue2), 1 shl bits3)
            // Returns -1 as soon as a segment cannot be fully read. Bits from earlier segments
            // stay consumed.
            if (data.bitsLeft() < bits1) {
                return -1
            }
            var value = data.readBits(bits1)
            // A segment adds the next one only when it is all ones. With widths 5, 8 and 16,
            // reading 31, then 255, then 1000 gives 1286. Reading 30 stops at 30.
            if (value == maxValue1) {
                if (data.bitsLeft() < bits2) {
                    return -1
                }
                val value2 = data.readBits(bits2)
                value += value2
                if (value2 == maxValue2) {
                    if (data.bitsLeft() < bits3) {
                        return -1
                    }
                    value += data.readBits(bits3)
                }
            }
            return value
        }

        /** Lee la base de 33 bits del PCR del adaptation field de un paquete TS del PID dado. */
        @JvmStatic
        fun readPcrFromPacket(packet: ByteReader, startOfPacket: Int, pcrPid: Int): Long {
            // Positions the reader at the packet start. At least 5 bytes are needed: the 4-byte
            // header plus the adaptation-field length byte.
            packet.setPosition(startOfPacket)
            if (packet.bytesLeft() < 5) {
                // -9223372036854775807 (Long.MIN_VALUE + 1) is the single value returned on every
                // path where no PCR is read.
                return -9223372036854775807L
            }
            val header = packet.readInt()
            // Following the MPEG-TS header layout, 0x800000 is the transport error indicator, so
            // packets marked as errored are rejected.
            if ((0x800000 and header) != 0) {
                return -9223372036854775807L
            }
            // Bits 8 to 20 of the header word hold the 13-bit PID. Packets from other PIDs are
            // ignored.
            if (((0x1fff00 and header) shr 8) != pcrPid) {
                return -9223372036854775807L
            }
            // Requires the adaptation-field flag (0x20), an adaptation length of at least 7 (flags
            // byte plus 6 PCR bytes), and the PCR flag 0x10. The && order matters because each
            // readUnsignedByte advances the reader.
            if ((header and 0x20) != 0 && packet.readUnsignedByte() >= 7 && packet.bytesLeft() >= 7 &&
                (packet.readUnsignedByte() and 0x10) == 16
            ) {
                val pcrBytes = ByteArray(6)
                packet.readBytes(pcrBytes, 0, 6)
                // Assembles the 33-bit PCR base from the top 33 bits of the 6 bytes. The reserved
                // bits and 9-bit extension are dropped. Example: bytes 00 00 00 01 80 give (1 shl
                // 1) or (0x80 shr 7) = 3.
                return ((pcrBytes[0].toLong() and 0xffL) shl 25) or
                        ((pcrBytes[1].toLong() and 0xffL) shl 17) or
                        ((pcrBytes[2].toLong() and 0xffL) shl 9) or
                        ((pcrBytes[3].toLong() and 0xffL) shl 1) or
                        ((pcrBytes[4].toLong() and 0xffL) shr 7)
            }
            return -9223372036854775807L
        }

        /** Quita el tamaño de texto del cue y los spans de tamaño embebidos en su texto. */
        @JvmStatic
        fun removeEmbeddedFontSizes(cue: CueBuilder) {
            // Sets the same -Float.MAX_VALUE marker that scaleByMode treats as no value, with
            // Int.MIN_VALUE as the size type.
            cue.textSize = -3.4028235E38f
            cue.textSizeType = Int.MIN_VALUE
            val text = cue.text
            if (text is Spanned) {
                // A read-only Spanned is copied into a SpannableString so its spans can be
                // removed. The bitmap is nulled only in this branch. Plain non-Spanned text is
                // left untouched.
                if (text !is Spannable) {
                    cue.text = SpannableString.valueOf(text)
                    cue.bitmap = null
                }
                val spannable = cue.text as Spannable
                val length = spannable.length
                // Fetches every span and removes only the absolute and relative size spans, so
                // other styling survives.
                for (span in spannable.getSpans(0, length, Any::class.java)) {
                    if (span is AbsoluteSizeSpan || span is RelativeSizeSpan) {
                        spannable.removeSpan(span)
                    }
                }
            }
        }

        /**
         * Determina el tipo de stream a partir del tipo declarado, el esquema y la extensión de la URL.
         * La categoría vacía se toma como "tv".
         */
        @JvmStatic
        fun resolveStream(url: String, declaredType: String, category: String): StreamSource {
            var normalizedCategory: String? = category.trim().lowercase(Locale.US)
            if (normalizedCategory == null || normalizedCategory.length == 0) {
                normalizedCategory = null
            }
            // Blank or whitespace-only categories become "tv".
            val streamCategory = normalizedCategory ?: "tv"

            val lowerType = declaredType.trim().lowercase(Locale.US)
            // Declared types are normalised: "mpd" becomes dash, "m3u8" becomes hls, "unknown" or
            // empty becomes auto, and any unrecognised value becomes progressive.
            val type = when (lowerType) {
                "shoutcast", "hls", "srt", "udp", "auto", "dash", "rtmp", "rtsp", "rtmps",
                "progressive", "icecast" -> lowerType
                "unknown", "" -> "auto"
                "mpd" -> "dash"
                "m3u8" -> "hls"
                else -> "progressive"
            }

            // A URL without a scheme yields "" here, so only the extension checks can detect its
            // type.
            val scheme = Uri.parse(url).scheme?.lowercase(Locale.US) ?: ""
            val lowerUrl = url.lowercase(Locale.US)
            val detected: String? = when {
                scheme == "srt" -> "srt"
                scheme == "rtmp" -> "rtmp"
                scheme == "rtmps" -> "rtmps"
                scheme == "rtsp" -> "rtsp"
                scheme == "udp" -> "udp"
                scheme == "icecast" -> "icecast"
                scheme == "shoutcast" -> "shoutcast"
                // The extension tests use contains, so ".m3u8" or ".mpd" anywhere, even in a query
                // string, counts. They run after the explicit schemes and before the plain http
                // check.
                lowerUrl.contains(".m3u8") -> "hls"
                lowerUrl.contains(".mpd") -> "dash"
                scheme == "http" || scheme == "https" -> "progressive"
                else -> null
            }

            // Un esquema específico manda; si no, el tipo declarado, y en "auto" la radio va como icecast
            val result = if (detected == null || detected == "progressive") {
                if (type != "auto") {
                    type
                } else if (streamCategory != "radio") {
                    detected ?: "progressive"
                } else {
                    "icecast"
                }
            } else {
                detected
            }
            // The result keeps the original URL untouched and carries the normalised category.
            return StreamSource(url, result, streamCategory)
        }

        /**
         * Escala un tamaño según su modo: 0 por [height], 1 por [displayWidth], 2 absoluto.
         * Un valor sin fijar o un modo desconocido dan el valor sin fijar.
         */
        @JvmStatic
        fun scaleByMode(mode: Int, value: Float, displayWidth: Int, height: Int): Float {
            // The comparison is exact against -Float.MAX_VALUE, so the marker passes through
            // unchanged instead of being multiplied.
            if (value == (-3.4028235E+38).toFloat()) {
                return -3.4028235E+38f
            }

            // Example: mode 0 with value 0.05 and height 1080 gives 54.0. Mode 1 with value 0.5
            // and width 1920 gives 960.0.
            return when (mode) {
                0 -> value * height
                1 -> value * displayWidth
                2 -> value
                else -> (-3.4028235E+38).toFloat()
            }
        }

        /** Guarda el dueño del estado como tag de la vista. */
        @JvmStatic
        fun setViewTagObject(view: View, subInfo: SavedStateOwner) {
            // Readers must use the same integer key. View.setTag(int, Object) accepts only
            // resource-id keys.
            view.setTag(2131362342, subInfo)
        }

        @JvmStatic
        fun skipHeaderFields(data: BitReader) {
            // Both presence bits are read before either optional field, so the layout is flag,
            // flag, field, field. The total is 13, 18, 19 or 24 bits.
            data.skipBits(3)
            data.skipBits(8)
            val hasFirst = data.readBit()
            val hasSecond = data.readBit()
            if (hasFirst) {
                data.skipBits(5)
            }
            if (hasSecond) {
                data.skipBits(6)
            }
        }

        @JvmStatic
        fun skipElementInfo(data: BitReader) {
            // Mode 0 consumes only 6 more bits and returns, 8 bits in all. Mode 3 consumes only
            // the count.
            val mode = data.readBits(2)
            var angleBits = 6
            if (mode == 0) {
                data.skipBits(6)
                return
            }
            var elevationBits = 5
            // A -1 from readEscapedValue (too few bits) makes count 0, so no elements are skipped.
            val count = readEscapedValue(data, 5, 8, 16) + 1
            if (mode == 1) {
                // In mode 1 each element takes exactly 7 bits.
                data.skipBits(count * 7)
            } else if (mode == 2) {
                // The fine flag chooses the step and widths: fine gives step 1 with 7 elevation
                // bits and 8 angle bits, coarse gives step 5 with 5 and 6 bits.
                val fine = data.readBit()
                val step = if (fine) 1 else 5
                if (fine) {
                    elevationBits = 7
                }
                if (fine) {
                    angleBits = 8
                }
                var index = 0
                while (index < count) {
                    var angle: Int
                    if (data.readBit()) {
                        data.skipBits(7)
                        angle = 0
                    } else {
                        // The && short-circuits, so the elevation bits are read only when the
                        // 2-bit code equals 3. One more bit is skipped only when the scaled
                        // elevation is non-zero.
                        if (data.readBits(2) == 3 && data.readBits(elevationBits) * step != 0) {
                            data.skipBit()
                        }
                        angle = data.readBits(angleBits) * step
                        if (angle != 0 && angle != 180) {
                            data.skipBit()
                        }
                        data.skipBit()
                    }
                    // Un elemento emparejado consume también el siguiente
                    if (angle != 0 && angle != 180 && data.readBit()) {
                        index++
                    }
                    index++
                }
            }
        }

        /** Suspende el layout del grupo; antes de Android 10 prueba la API oculta una sola vez. */
        @JvmStatic
        fun suppressLayoutCompat(group: ViewGroup, suppress: Boolean) {
            // From SDK 29 the call is made directly. Below that, it is attempted until a
            // NoSuchMethodError clears the companion flag, after which the method silently does
            // nothing.
            if (Build.VERSION.SDK_INT >= 29) {
                LayoutSuppression.suppressLayout(group, suppress)
            } else if (tryHiddenSuppressLayout) {
                try {
                    LayoutSuppression.suppressLayout(group, suppress)
                } catch (_: NoSuchMethodError) {
                    tryHiddenSuppressLayout = false
                }
            }
        }

        /** Tipos de registro que abarca cada categoría; null si la categoría no existe. */
        @JvmStatic
        fun typesForCategory(category: String): Set<String>? {
            // Matching is exact and case-sensitive. Each known category returns a read-only set.
            return when (category) {
                "errores" -> setOf("error", "aviso")
                "eventos" -> setOf("evento", "congelado")
                "cierres" -> setOf("cierre", "inicio", "fin")
                "medidas" -> setOf("medida")
                else -> null
            }
        }

        /** Color en formato CSS rgba(). */
        @JvmStatic
        fun toCssRgba(color: Int): String {
            // Locale.US keeps a dot as the decimal separator, as CSS needs. Example: 0x80FF0000
            // gives "rgba(255,0,0,0.502)".
            return String.format(
                Locale.US, "rgba(%d,%d,%d,%.3f)",
                Color.red(color), Color.green(color), Color.blue(color), Color.alpha(color) / 255.0
            )
        }

        /**
         * Suma a [l] la diferencia de timestamps de 32 bits ([nums] - [den]) convertida a
         * microsegundos con la frecuencia [inc], redondeando hacia abajo.
         */
        @JvmStatic
        fun addScaledTimestamp(l: Long, nums: Long, den: Long, inc: Int): Long {
            // Masking to 32 bits absorbs wraparound. Example: nums 5 and den 0xFFFFFFFB give 10
            // ticks, and with inc 90000 this adds 111 µs after rounding down.
            val skip = (nums - den) and 0xFFFFFFFFL
            return l + MediaUtil.scaleLargeValue(skip, 1_000_000L, inc, RoundingMode.DOWN)
        }

        /**
         * Valida la cadena contra las anclas dadas en una fecha en que todos sus certificados
         * están vigentes. Quita del final los autofirmados que ya son anclas.
         */
        @JvmStatic
        @Throws(CertificateException::class)
        fun validateChain(cadena: Array<X509Certificate>, anchors: Set<TrustAnchor>) {
            // An empty array is rejected before any other work.
            if (cadena.isEmpty()) {
                throw CertificateException("cadena vac\u00eda")
            }
            val chain = cadena.toMutableList()
            // The loop strips trailing self-issued certificates that equal a trust anchor. It
            // keeps at least one certificate and stops at the first trailing one that is not
            // self-issued or not an anchor.
            outer@ while (chain.size > 1) {
                val last = chain.last()
                if (last.subjectX500Principal != last.issuerX500Principal || anchors.isEmpty()) {
                    break
                }
                for (anchor in anchors) {
                    // X509Certificate.equals compares encoded forms, so the anchor must be the
                    // identical certificate, not just one with the same subject.
                    if (anchor.trustedCert == last) {
                        chain.removeAt(chain.lastIndex)
                        continue@outer
                    }
                }
                break
            }
            // The check date is the latest notBefore plus 60 s and must fall before the earliest
            // notAfter. Example: a latest start of T and an earliest end of T plus 30 days give T
            // plus 1 min. A window under a minute throws.
            val start = chain.maxOf { it.notBefore.time } + 60000
            val end = chain.minOf { it.notAfter.time }
            val date = if (start < end) Date(start) else null
            if (date == null) {
                throw CertificateException("la cadena no tiene una fecha com\u00fan de vigencia")
            }
            try {
                val parameters = PKIXParameters(anchors)
                // Revocation checking is off, so validation needs no CRL or OCSP access.
                parameters.isRevocationEnabled = false
                // PKIX checks validity at this computed date instead of the current clock.
                parameters.date = date
                // The path is built from the trimmed list in its given order.
                val path = CertificateFactory.getInstance("X.509").generateCertPath(chain)
                CertPathValidator.getInstance("PKIX").validate(path, parameters)
            } catch (e: Exception) {
                // Every failure is wrapped with its cause kept, which is what lets
                // isValidityPeriodError walk the causes.
                throw CertificateException("cadena no v\u00e1lida: ${e.message}", e)
            }
        }

        /** Línea de reporte de cierre: hora, versión y resumen, separados por U+001F. */
        @JvmStatic
        fun formatCrashReport(timestamp: Long, version: String, threadName: String?, e: Throwable): String {
            val time = timestamp.toString()
            // Walks at most six links, e plus five causes, so a cyclic cause chain cannot loop
            // forever. The last one reached counts as the root.
            val rootCause = generateSequence(e) { it.cause }.take(6).last()
            var frames: List<StackTraceElement> =
                e.stackTrace.filter { it.className.startsWith("com.cytavia.") }.take(3)
            if (frames.isEmpty()) {
                frames = e.stackTrace.take(2).toList()
            }
            // Each frame becomes SimpleClassName.method:line, and frames are joined with " ← ",
            // deepest frame first.
            val trace = frames.joinToString(" \u2190 ") {
                "${it.className.substringAfterLast('.')}.${it.methodName}:${it.lineNumber}"
            }
            // Identity comparison means a cause is shown only when the chain goes deeper than e.
            // Its message is capped at 60 characters.
            val causePart = if (rootCause !== e) {
                " (causa " + rootCause.javaClass.simpleName + ": " + (rootCause.message ?: "").take(60) + ")"
            } else {
                ""
            }
            val message = e.message ?: ""
            val summary = e.javaClass.simpleName + ": " + message.take(80) + causePart + " \u00b7 " + trace
            // Joins three fields with U+001F. A null thread name prints as "null".
            return listOf(
                time,
                version,
                "la app se cerr\u00f3: " + summary + " \u00b7 hilo " + threadName
            ).joinToString("\u001f")
        }

        @JvmStatic
        fun buildDataRequest(
            representation: Representation,
            baseUrl: String,
            rangedUri: RangedUri,
            flags: Int
        ): DataRequest {
            val builder = DataRequestBuilder()
            // The request URI is resolved against the given base, while the cache key below may be
            // resolved against the representation's first base URL.
            builder.uri = UriResolver.resolveToUri(baseUrl, rangedUri.referenceUri)
            builder.position = rangedUri.start
            builder.length = rangedUri.length
            val cacheKey = representation.cacheKey()
            // The representation's own cache key takes priority. Without one, the key is the
            // segment URI resolved against baseUrls[0].
            builder.key = cacheKey
                ?: UriResolver.resolveToUri((representation.baseUrls[0] as BaseUrl).url, rangedUri.referenceUri).toString()
            builder.flags = flags
            builder.headers = ImmutableHashMap.EMPTY
            // The URI check runs after every builder field is set, just before the request is
            // built from them positionally.
            Preconditions.checkStateNotNull(builder.uri, "The uri must be set.")
            return DataRequest(
                builder.uri, builder.method, null, builder.headers,
                builder.position, builder.length, builder.key, builder.flags
            )
        }

        @JvmStatic
        fun computeScrollExtent(
            state: ListState,
            helper: androidx.emoji2.text.g,
            startChild: View?,
            endChild: View?,
            layoutManager: ListLayoutManager,
            smoothScrollbar: Boolean
        ): Int {
            // Each of the three scroll methods returns 0 unless the list has children, the state
            // has items, and both edge children are known.
            if (layoutManager.childCount() != 0 && state.itemCount() != 0 && startChild != null && endChild != null) {
                if (!smoothScrollbar) {
                    // Without smooth scrolling, the extent is an item count. Example: positions 4
                    // and 9 give 6.
                    return abs(ListLayoutManager.position(startChild) - ListLayoutManager.position(endChild)) + 1
                }
                // With smooth scrolling, the extent is helper.b(endChild) minus
                // helper.e(startChild), capped at helper.l().
                val extent = helper.b(endChild) - helper.e(startChild)
                return min(helper.l(), extent)
            }
            return 0
        }

        @JvmStatic
        fun computeScrollOffset(
            state: ListState,
            helper: androidx.emoji2.text.g,
            startChild: View?,
            endChild: View?,
            layoutManager: ListLayoutManager,
            smoothScrollbar: Boolean,
            reverseLayout: Boolean
        ): Int {
            if (layoutManager.childCount() != 0 && state.itemCount() != 0 && startChild != null && endChild != null) {
                val minPosition = min(ListLayoutManager.position(startChild), ListLayoutManager.position(endChild))
                val maxPosition = max(ListLayoutManager.position(startChild), ListLayoutManager.position(endChild))
                // Example: with 50 items and visible positions 10 to 14, the count is 10 in normal
                // layout and 50 - 14 - 1 = 35 when reversed. max(0, ...) keeps it from going
                // negative.
                val itemsBefore = if (reverseLayout) {
                    max(0, state.itemCount() - maxPosition - 1)
                } else {
                    max(0, minPosition)
                }
                if (!smoothScrollbar) {
                    return itemsBefore
                }
                val laidOutArea = abs(helper.b(endChild) - helper.e(startChild))
                val itemRange = abs(ListLayoutManager.position(startChild) - ListLayoutManager.position(endChild)) + 1
                // The average item size is the laid-out area divided by the visible item count.
                // Example: 500 over 5 items gives 100, so the offset is 10 * 100 plus (helper.k()
                // - helper.e(startChild)), rounded.
                val sizePerItem = laidOutArea.toFloat() / itemRange
                return Math.round(itemsBefore * sizePerItem + (helper.k() - helper.e(startChild)))
            }
            return 0
        }

        @JvmStatic
        fun computeScrollRange(
            state: ListState,
            helper: androidx.emoji2.text.g,
            startChild: View?,
            endChild: View?,
            layoutManager: ListLayoutManager,
            smoothScrollbar: Boolean
        ): Int {
            if (layoutManager.childCount() != 0 && state.itemCount() != 0 && startChild != null && endChild != null) {
                if (!smoothScrollbar) {
                    // Without smooth scrolling, the range is simply the item count, which matches
                    // the item-based extent and offset above.
                    return state.itemCount()
                }
                val laidOutArea = helper.b(endChild) - helper.e(startChild)
                val itemRange = abs(ListLayoutManager.position(startChild) - ListLayoutManager.position(endChild)) + 1
                // The average size times the total count is truncated to Int. Example: 500 / 5 *
                // 50 = 5000.
                return (laidOutArea.toFloat() / itemRange * state.itemCount()).toInt()
            }
            return 0
        }

        /** Número con la cantidad de decimales dada y coma decimal. */
        @JvmStatic
        fun formatDecimal(value: Double, decimals: Int): String {
            // Locale.ROOT produces a dot, which is then replaced by a comma. Example: 3.14159 with
            // 2 decimals gives "3,14", and with 0 decimals gives "3".
            return String.format(Locale.ROOT, "%.${decimals}f", value).replace('.', ',')
        }

        /** Descripción legible del motivo de cierre de la sesión anterior. */
        @JvmStatic
        fun describeExitReason(reason: ExitReason, memoryKb: Long?, session: SessionInfo?): String {
            // The when has no else branch, so it compiles only because these branches cover every
            // ExitReason. A new subtype needs a branch here.
            val description = when (reason) {
                is NativeCrash -> "la app se cerr\u00f3: error nativo (se\u00f1al " + reason.signal + ")"
                Anr -> "la app no respond\u00eda y el sistema la cerr\u00f3 (ANR)"
                LowMemory -> "el sistema cerr\u00f3 la app por falta de memoria"
                is Signaled -> "el sistema cerr\u00f3 la app (se\u00f1al " + reason.signal + ")"
                ExcessiveResourceUsage -> "el sistema cerr\u00f3 la app por usar demasiada CPU o memoria"
                InitFailure -> "la app no pudo iniciar"
                Crash -> "la app se cerr\u00f3 por un error"
                UncleanSession -> "la sesi\u00f3n anterior no termin\u00f3 limpia (\u00bfmemoria?)"
            }
            // Null, zero or negative memory is omitted. Kilobytes become whole megabytes, so
            // 524288 gives " · mem 512 MB".
            val memory = memoryKb?.takeIf { it > 0L }?.let { " \u00b7 mem " + it / 1024 + " MB" }
            return description + (memory ?: "") +
                    (if (session != null && session.onAir) " \u00b7 con el canal al aire" else "")
        }

        /**
         * Deshabilita configuraciones que pueden causar que la pantalla entre en reposo.
         * Usa Secure, System y Global settings.
         */
        @JvmStatic
        fun disableSleepSettings(context: Context) {
            // Each write has its own try, so a rejected key, for instance without
            // WRITE_SECURE_SETTINGS, does not stop the remaining writes. Failures are silent.
            val cr = context.contentResolver
            // Deshabilitar protectores de pantalla
            try {
                Settings.Secure.putInt(cr, "screensaver_enabled", 0)
            } catch (_: Exception) {
            }
            try {
                Settings.Secure.putInt(cr, "screensaver_activate_on_sleep", 0)
            } catch (_: Exception) {
            }
            try {
                Settings.Secure.putInt(cr, "screensaver_activate_on_dock", 0)
            } catch (_: Exception) {
            }

            // Deshabilitar timeout de reposo/bloqueo
            try {
                Settings.Secure.putInt(cr, "sleep_timeout", -1)
            } catch (_: Exception) {
            }
            try {
                Settings.Secure.putInt(cr, "attentive_timeout", -1)
            } catch (_: Exception) {
            }

            // También intentar a través de System settings
            try {
                // Integer.MAX_VALUE milliseconds is the largest timeout this Int setting can hold.
                Settings.System.putInt(cr, "screen_off_timeout", Integer.MAX_VALUE)
            } catch (_: Exception) {
            }

            // Deshabilitar "Stay awake" mientras carga (máximo nivel: USB + AC + Wireless)
            try {
                // 7 sets bits 1, 2 and 4 together, the three plug types named in the comment
                // above.
                Settings.Global.putInt(cr, "stay_on_while_plugged_in", 7)
            } catch (_: Exception) {
            }
        }

        /** Duración compacta: días y horas, horas y minutos, o minutos y segundos. */
        @JvmStatic
        fun formatDuration(millis: Long): String {
            // Every step uses integer division, so parts are truncated. Example: 90061000 ms gives
            // "1d01h", 3725000 ms gives "1h02m", and 59999 ms gives "0m59s".
            val seconds = millis / 1000
            val days = seconds / 86400
            val hours = seconds % 86400 / 3600
            val minutes = seconds % 3600 / 60
            return if (days > 0L) {
                String.format(Locale.ROOT, "%dd%02dh", days, hours)
            } else if (hours > 0L) {
                String.format(Locale.ROOT, "%dh%02dm", hours, minutes)
            } else {
                String.format(Locale.ROOT, "%dm%02ds", minutes, seconds % 60)
            }
        }

        /** True si esta app es la que resuelve la actividad HOME; false ante cualquier error. */
        @JvmStatic
        fun isDefaultLauncher(contexto: Context): Boolean {
            // Any exception gives false. When no single HOME activity is the default, the resolved
            // activity belongs to another package, so the result is also false.
            return runCatching {
                val info = contexto.packageManager.resolveActivity(
                    Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
                    PackageManager.MATCH_DEFAULT_ONLY
                )
                info?.activityInfo?.packageName == contexto.packageName
            }.getOrDefault(false)
        }

        /** True si la excepción o alguna de sus causas se debe a un certificado vencido o aún no vigente. */
        @JvmStatic
        fun isValidityPeriodError(e: CertificateException): Boolean {
            // Checks e and up to seven causes, which bounds a cyclic cause chain.
            for (cause in generateSequence<Throwable>(e) { it.cause }.take(8)) {
                if (cause is CertificateExpiredException || cause is CertificateNotYetValidException) {
                    return true
                }
                if (cause is CertPathValidatorException) {
                    if (cause.reason == CertPathValidatorException.BasicReason.EXPIRED ||
                        cause.reason == CertPathValidatorException.BasicReason.NOT_YET_VALID
                    ) {
                        return true
                    }
                }
                val message = cause.message ?: ""
                // A case-insensitive text match catches causes that carry no typed reason but
                // whose message contains that phrase.
                if (message.contains("timestamp check failed", ignoreCase = true)) {
                    return true
                }
            }
            return false
        }

        /**
         * Cobertura de performance points del decoder H.264: 2 si cubre el punto objetivo,
         * 1 si declara puntos pero no lo cubre, 0 si no hay datos.
         */
        @JvmStatic
        fun performancePointCoverage(secure: Boolean): Int {
            try {
                val builder = FormatBuilder()
                builder.sampleMimeType = MimeTypeUtil.normalize("video/avc")
                val format = MediaFormatInfo(builder)
                if (format.sampleMimeType != null) {
                    // Decoders are examined in order. The first one that declares any performance
                    // points decides the result, and later decoders are not consulted.
                    val decoders = CodecUtil.getDecoderInfos(CodecSelector.DEFAULT, format, secure, false)
                    for (i in 0 until decoders.size) {
                        val capabilities = (decoders[i] as CodecInfo).capabilities
                        if (capabilities != null) {
                            val videoCapabilities = capabilities.videoCapabilities
                            if (videoCapabilities != null) {
                                val points = videoCapabilities.supportedPerformancePoints
                                if (points != null && !points.isEmpty()) {
                                    // prepare() is called before target() each time points are
                                    // found.
                                    PerformancePoints.prepare()
                                    val target = PerformancePoints.target()
                                    for (j in 0 until points.size) {
                                        if (points[j].covers(target)) {
                                            return 2
                                        }
                                    }
                                    return 1
                                }
                            }
                        }
                    }
                }
            } catch (_: DecoderQueryException) {
            }
            return 0
        }

        @JvmStatic
        fun rtpDataRequest(port: Int): DataRequest {
            // Binds to the wildcard address on the given port. The request has position 0, length
            // -1, no key, flags 0, and empty headers.
            val uri = Uri.parse("rtp://0.0.0.0:$port")
            val headers = Collections.emptyMap<String, String>()
            return DataRequest(uri, 1, null, headers, 0L, -1L, null, 0)
        }

        /** True si el tipo de dispositivo de audio es Bluetooth (BLE desde Android 12 y 13). */
        @JvmStatic
        fun isBluetoothAudioDevice(type: Int): Boolean {
            // Types 7 and 8 match on any SDK, 26 and 27 from SDK 31, and 30 only from SDK 33.
            if (type != 8 && type != 7) {
                val sdk = Build.VERSION.SDK_INT
                if (sdk >= 31 && (type == 26 || type == 27)) {
                    return true
                }
                return sdk >= 33 && type == 30
            }
            return true
        }

        /** True si el tracing está activo; sin Trace.isEnabled() recurre a isTagEnabled por reflexión. */
        @JvmStatic
        fun isTraceEnabled(): Boolean {
            // Trace.isEnabled() is used only until reflection has been cached. A missing method or
            // class falls through to reflection, and after that the fast path is never taken
            // again.
            try {
                if (isTagEnabledMethod == null) {
                    return Trace.isEnabled()
                }
            } catch (_: NoSuchMethodError) {
            } catch (_: NoClassDefFoundError) {
            }
            return try {
                if (isTagEnabledMethod == null) {
                    // The tag value and the isTagEnabled(long) method are looked up together once
                    // and kept in companion fields.
                    traceTagApp = Trace::class.java.getField("TRACE_TAG_APP").getLong(null)
                    isTagEnabledMethod = Trace::class.java.getMethod("isTagEnabled", Long::class.javaPrimitiveType)
                }
                isTagEnabledMethod!!.invoke(null, traceTagApp) as Boolean
            } catch (e: Exception) {
                // An exception thrown inside isTagEnabled is rethrown, unchanged if it is a
                // RuntimeException and wrapped otherwise. Lookup or cast failures are only logged
                // and give false.
                if (e is InvocationTargetException) {
                    val cause = e.cause
                    if (cause is RuntimeException) {
                        throw cause
                    }
                    throw RuntimeException(cause)
                }
                Log.v("Trace", "Unable to call isTagEnabled via reflection", e)
                false
            }
        }

        /** True si el tipo de dispositivo de audio es HDMI ARC. */
        @JvmStatic
        fun isHdmiArc(type: Int): Boolean {
            // Exact match on a single type code, with no SDK condition.
            return type == 10
        }

        /** True si el tipo de dispositivo de audio es HDMI eARC (desde Android 12). */
        @JvmStatic
        fun isHdmiEarc(type: Int): Boolean {
            // Returns false below SDK 31 whatever the type.
            return Build.VERSION.SDK_INT >= 31 && type == 29
        }

        /**
         * True si la URL empieza con un esquema de red soportado
         * (http, https, srt, udp, rtsp o rtmp).
         */
        @JvmStatic
        fun isNetworkUrl(url: String): Boolean {
            val u = url.trim().lowercase(Locale.US)
            return u.startsWith("http://") || u.startsWith("https://") ||
                    u.startsWith("srt://") || u.startsWith("udp://") ||
                    u.startsWith("rtsp://") || u.startsWith("rtmp://")
        }
    }
}
