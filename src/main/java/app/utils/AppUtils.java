/*
 * Static, stateless helpers covering URL cleanup and checks, finding the device's IPv4 address,
 * and short formatting of durations, numbers, codecs and exit reasons. They also hold the log
 * category table, the crash line that CrashMonitor stores and later splits, and X.509 chain
 * checks. Only getLocalIpAddress reads system services. isValidityPeriodError can classify what
 * validateChain throws, because validateChain keeps the validator's exception as the cause.
 */
package app.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;

import app.config.ApiEndpointStore;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import text.StringSearch;

/** Java port of the app's own functions of AppUtils.kt that Java code calls, under the names the callers use. */
public final class AppUtils {

    /** Normaliza la URL base: barras "/", barra final y corte justo después de "/api/" (normalizeApiBaseUrl). */
    public static String normalizeBaseUrl(String url) {
        String base = StringSearch.trim(url).toString().replace("\\", "/");
        // Input that trims to nothing returns at once, before a slash would be added.
        if (base.length() == 0) {
            return "";
        }
        // The slash is added first so that a URL ending in "/api" also matches "/api/" and is kept
        // whole.
        if (!base.endsWith("/")) {
            base = base + "/";
        }
        // Example: "host\API\v2" becomes "host/API/v2/" and is then cut to "host/API/".
        String lower = base.toLowerCase(Locale.US);
        // Only a "/api/" after position 0 cuts the URL. Its case is preserved, because the cut
        // applies to the original string.
        int index = lower.indexOf("/api/");
        if (index > 0) {
            // 5 is the length of "/api/", so the cut keeps the slash after api and drops
            // everything beyond it.
            index += 5;
            base = base.substring(0, index);
        }
        return base;
    }

    /** matchesInputPattern: a non-blank text whose trimmed form is an API URL. */
    public static boolean isMatchingPattern(String s) {
        // A blank string is rejected before matching, and the pattern is applied to the trimmed
        // text.
        return !StringSearch.isBlank(s) && ApiEndpointStore.apiUrlPattern.matcher(StringSearch.trim(s)).matches();
    }

    /**
     * Extrae la dirección IPv4 local del dispositivo. Prueba primero ConnectivityManager y, si no
     * devuelve una IPv4 utilizable, cae a NetworkInterface.getNetworkInterfaces(). Descarta
     * loopback y la dirección comodín.
     */
    public static String getLocalIpAddress(Context context) {
        // 1. Intento primario: ConnectivityManager.getLinkProperties(getActiveNetwork())
        try {
            // ConnectivityManager needs network-state permission. Any failure falls through to the
            // interface scan.
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            LinkProperties linkProperties = cm.getLinkProperties(cm.getActiveNetwork());
            if (linkProperties != null) {
                // Only the first usable IPv4 address of the active network counts. If its text is
                // null, the loop stops and the interface scan below runs.
                for (LinkAddress linkAddress : linkProperties.getLinkAddresses()) {
                    InetAddress address = linkAddress.getAddress();
                    if (isUsableIpv4(address)) {
                        String host = address.getHostAddress();
                        if (host != null) {
                            return host;
                        }
                        break;
                    }
                }
            }
        } catch (Exception e) {
        }

        // 2. Fallback: NetworkInterface.getNetworkInterfaces()
        try {
            // Returns the first IPv4 address in interface enumeration order, which may not be the
            // active network. Returns null if there is none.
            List<NetworkInterface> up = new ArrayList<>();
            // Collections.list copies the enumeration so it can be iterated. Interfaces that are
            // down or loopback are skipped.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    up.add(networkInterface);
                }
            }
            List<InetAddress> addresses = new ArrayList<>();
            for (NetworkInterface networkInterface : up) {
                addresses.addAll(Collections.list(networkInterface.getInetAddresses()));
            }
            // Addresses are tried in interface order, then in address order within each interface.
            // IPv6 addresses are passed over.
            for (InetAddress address : addresses) {
                if (isUsableIpv4(address)) {
                    return address.getHostAddress();
                }
            }
            // Null when no interface has a usable IPv4 address, the same result as the outer
            // catch.
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean isUsableIpv4(InetAddress address) {
        return address instanceof Inet4Address && !address.isLoopbackAddress() && !address.isAnyLocalAddress();
    }

    /**
     * True si la URL empieza con un esquema de red soportado (http, https, srt, udp, rtsp o rtmp).
     */
    public static boolean isNetworkUrl(String url) {
        // Only the scheme prefix is checked, case-insensitively after trimming, so an upper-case
        // scheme with surrounding spaces is still accepted.
        String u = StringSearch.trim(url).toString().toLowerCase(Locale.US);
        return u.startsWith("http://") || u.startsWith("https://")
                || u.startsWith("srt://") || u.startsWith("udp://")
                || u.startsWith("rtsp://") || u.startsWith("rtmp://");
    }

    /** Duración compacta: días y horas, horas y minutos, o minutos y segundos (formatDuration). */
    public static String formatUptime(long millis) {
        // Example: 90061000 ms gives "1d01h", 3725000 ms gives "1h02m", and 65000 ms gives "1m05s".
        long seconds = millis / 1000;
        // Each unit comes from the remainder of the larger one, and the rest is dropped, not
        // rounded. So 3599999 ms gives "59m59s", and 5000 ms gives "0m05s".
        long days = seconds / 86400;
        long hours = seconds % 86400 / 3600;
        long minutes = seconds % 3600 / 60;
        if (days > 0L) {
            // Only two adjacent units are shown, so minutes and seconds are dropped once there are
            // days.
            return String.format(Locale.ROOT, "%dd%02dh", days, hours);
        } else if (hours > 0L) {
            return String.format(Locale.ROOT, "%dh%02dm", hours, minutes);
        } else {
            return String.format(Locale.ROOT, "%dm%02ds", minutes, seconds % 60);
        }
    }

    /** Tipos de registro que abarca cada categoría; null si la categoría no existe (typesForCategory). */
    public static Set<String> parseTypes(String category) {
        // A null or unknown category returns null, which differs from an empty set.
        if (category == null) {
            return null;
        }
        // A switch on strings compares with equals, so category names are case-sensitive.
        switch (category) {
            case "errores":
                // The LinkedHashSet results are mutable and keep the listed order, but the
                // singleton for medidas is immutable. Callers should treat every result as
                // read-only.
                return new LinkedHashSet<>(Arrays.asList("error", "aviso"));
            case "eventos":
                return new LinkedHashSet<>(Arrays.asList("evento", "congelado"));
            case "cierres":
                return new LinkedHashSet<>(Arrays.asList("cierre", "inicio", "fin"));
            case "medidas":
                return Collections.singleton("medida");
            default:
                return null;
        }
    }

    /** Nombre corto del códec de audio para un MIME type; "?" si no hay MIME (audioCodecName). */
    public static String describeMime(String mimeType) {
        if (mimeType == null) {
            return "?";
        }
        // Exact, case-sensitive matches give the short names; for example, audio/mp4a-latm gives
        // aac.
        switch (mimeType) {
            case "audio/mpeg-L2":
                return "mp2";
            case "audio/mp4a-latm":
                return "aac";
            case "audio/ac3":
                return "ac-3";
            case "audio/eac3":
                return "e-ac-3";
            case "audio/mpeg":
                return "mp3";
            default:
                // The part after the first '/', or the whole MIME type when it has none.
                int slash = mimeType.indexOf('/');
                // Example: audio/opus gives opus, and a value without a slash is returned whole.
                return slash == -1 ? mimeType : mimeType.substring(slash + 1);
        }
    }

    /** Número con la cantidad de decimales dada y coma decimal. */
    public static String formatDecimal(double value, int decimals) {
        // Locale.ROOT fixes '.' as the separator before it is replaced. Example: (3.14159, 2) gives
        // "3,14".
        return String.format(Locale.ROOT, "%." + decimals + "f", value).replace('.', ',');
    }

    /** Línea de reporte de cierre: hora, versión y resumen, separados por U+001F. */
    public static String formatCrashReport(long timestamp, String version, String threadName, Throwable e) {
        // The time is written as decimal epoch milliseconds, which CrashMonitor parses back with
        // Long.parseLong.
        String time = Long.toString(timestamp);
        // Follows the cause chain for at most six links and keeps the deepest one reached.
        Throwable rootCause = e;
        // i runs from 1 to 5, so at most five getCause steps are taken, which also stops a cyclic
        // cause chain.
        for (int i = 1; i < 6 && rootCause.getCause() != null; i++) {
            rootCause = rootCause.getCause();
        }
        // Frames come from the outer throwable's stack, while the cause part below names the
        // deepest cause reached.
        StackTraceElement[] stack = e.getStackTrace();
        List<StackTraceElement> frames = new ArrayList<>();
        for (StackTraceElement frame : stack) {
            // Keeps the first three frames, innermost first, whose class is in the app's own
            // package.
            if (frames.size() < 3 && frame.getClassName().startsWith("com.cytavia.")) {
                frames.add(frame);
            }
        }
        if (frames.isEmpty()) {
            // Without such frames, the first two frames of the whole stack are used. An empty
            // stack leaves the trace empty.
            frames = Arrays.asList(stack).subList(0, Math.min(2, stack.length));
        }
        StringBuilder trace = new StringBuilder();
        for (StackTraceElement frame : frames) {
            // An arrow separates the frames, so the innermost call reads first.
            if (trace.length() > 0) {
                trace.append(" \u2190 ");
            }
            String className = frame.getClassName();
            trace.append(className.substring(className.lastIndexOf('.') + 1)).append('.')
                    .append(frame.getMethodName()).append(':').append(frame.getLineNumber());
        }
        String causePart = "";
        // The cause part appears only when a cause was followed. Its message is cut to 60
        // characters, and the outer message to 80.
        if (rootCause != e) {
            String causeMessage = rootCause.getMessage() != null ? rootCause.getMessage() : "";
            causePart = " (causa " + rootCause.getClass().getSimpleName() + ": "
                    + causeMessage.substring(0, Math.min(60, causeMessage.length())) + ")";
        }
        String message = e.getMessage() != null ? e.getMessage() : "";
        // Example: IllegalStateException "boom" with no cause, trace Player.run:42 and thread main
        // give the text "la app se cerró: IllegalStateException: boom · Player.run:42 · hilo
        // main".
        String summary = e.getClass().getSimpleName() + ": " + message.substring(0, Math.min(80, message.length()))
                + causePart + " \u00b7 " + trace;
        // Fields are joined with U+001F so spaces and punctuation in messages never split a
        // field. A null thread name is written as "null".
        return time + "\u001f" + version + "\u001f" + "la app se cerr\u00f3: " + summary + " \u00b7 hilo " + threadName;
    }

    /**
     * Descripción legible del motivo de cierre de la sesión anterior. reason is an
     * ApplicationExitInfo reason (REASON_UNKNOWN: the session ended with no record of why);
     * status is the signal for REASON_CRASH_NATIVE and REASON_SIGNALED.
     */
    public static String describeExitReason(int reason, int status, Long memoryKb, boolean onAir) {
        String description;
        switch (reason) {
            case android.app.ApplicationExitInfo.REASON_CRASH_NATIVE:
                description = "la app se cerr\u00f3: error nativo (se\u00f1al " + status + ")";
                break;
            case android.app.ApplicationExitInfo.REASON_ANR:
                description = "la app no respond\u00eda y el sistema la cerr\u00f3 (ANR)";
                break;
            case android.app.ApplicationExitInfo.REASON_LOW_MEMORY:
                description = "el sistema cerr\u00f3 la app por falta de memoria";
                break;
            case android.app.ApplicationExitInfo.REASON_SIGNALED:
                description = "el sistema cerr\u00f3 la app (se\u00f1al " + status + ")";
                break;
            case android.app.ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE:
                description = "el sistema cerr\u00f3 la app por usar demasiada CPU o memoria";
                break;
            case android.app.ApplicationExitInfo.REASON_INITIALIZATION_FAILURE:
                description = "la app no pudo iniciar";
                break;
            case android.app.ApplicationExitInfo.REASON_CRASH:
                description = "la app se cerr\u00f3 por un error";
                break;
            // REASON_UNKNOWN and any reason not listed above fall here.
            default:
                description = "la sesi\u00f3n anterior no termin\u00f3 limpia (\u00bfmemoria?)";
                break;
        }
        // A null or non-positive amount is omitted. Kilobytes are divided down to whole
        // megabytes, so 524288 becomes "mem 512 MB".
        String memory = memoryKb != null && memoryKb > 0L ? " \u00b7 mem " + memoryKb / 1024 + " MB" : "";
        // Example: REASON_LOW_MEMORY with 1048575 kB, on air, gives "el sistema cerró la app por
        // falta de memoria · mem 1023 MB · con el canal al aire", since the division truncates.
        return description + memory + (onAir ? " \u00b7 con el canal al aire" : "");
    }

    /**
     * Valida la cadena contra las anclas dadas en una fecha en que todos sus certificados
     * están vigentes. Quita del final los autofirmados que ya son anclas.
     */
    public static void validateChain(java.security.cert.X509Certificate[] cadena,
            Set<java.security.cert.TrustAnchor> anchors) throws java.security.cert.CertificateException {
        if (cadena.length == 0) {
            throw new java.security.cert.CertificateException("cadena vac\u00eda");
        }
        // Works on a copy, so the caller's array keeps its trailing certificates.
        List<java.security.cert.X509Certificate> chain = new ArrayList<>(Arrays.asList(cadena));
        // Trailing self-signed certificates are removed only while they equal an anchor's
        // certificate. At least one certificate always remains.
        outer:
        while (chain.size() > 1) {
            java.security.cert.X509Certificate last = chain.get(chain.size() - 1);
            // Stops at once if the last certificate is not self-signed (its subject differs from
            // its issuer) or if there are no anchors.
            if (!last.getSubjectX500Principal().equals(last.getIssuerX500Principal()) || anchors.isEmpty()) {
                break;
            }
            for (java.security.cert.TrustAnchor anchor : anchors) {
                // X509Certificate.equals compares the encoded certificates, so only an identical
                // anchor certificate removes the last one.
                if (last.equals(anchor.getTrustedCert())) {
                    chain.remove(chain.size() - 1);
                    continue outer;
                }
            }
            // A self-signed certificate that matches no anchor stays at the end of the path.
            break;
        }
        // The validation date is one minute after the newest notBefore. It must fall before
        // the earliest notAfter, or no common window exists.
        long start = Long.MIN_VALUE;
        long end = Long.MAX_VALUE;
        // Example: notBefore 1000 and 5000 with notAfter 90000 and 70000 (ms) give start 65000 and
        // end 70000, so validation runs at 65000. An end of 64000 would throw.
        for (java.security.cert.X509Certificate cert : chain) {
            start = Math.max(start, cert.getNotBefore().getTime());
            end = Math.min(end, cert.getNotAfter().getTime());
        }
        start += 60000;
        if (start >= end) {
            throw new java.security.cert.CertificateException("la cadena no tiene una fecha com\u00fan de vigencia");
        }
        try {
            java.security.cert.PKIXParameters parameters = new java.security.cert.PKIXParameters(anchors);
            // The date set here comes from the chain itself, not from the device clock.
            // Revocation is not checked.
            parameters.setRevocationEnabled(false);
            parameters.setDate(new java.util.Date(start));
            // The list order, leaf first, becomes the path order PKIX expects, running from the
            // target toward the anchor.
            java.security.cert.CertPath path = java.security.cert.CertificateFactory.getInstance("X.509").generateCertPath(chain);
            java.security.cert.CertPathValidator.getInstance("PKIX").validate(path, parameters);
        } catch (Exception e) {
            // Every validator failure, including an empty anchor set rejected by
            // PKIXParameters, is rethrown as a CertificateException with the original as its
            // cause.
            throw new java.security.cert.CertificateException("cadena no v\u00e1lida: " + e.getMessage(), e);
        }
    }

    /** True si la excepción o alguna de sus causas se debe a un certificado vencido o aún no vigente. */
    public static boolean isValidityPeriodError(java.security.cert.CertificateException e) {
        // At most 8 links of the cause chain are checked, so a cyclic cause chain cannot loop
        // forever.
        Throwable cause = e;
        // The passed exception itself is checked first (i = 0), then each cause in turn.
        for (int i = 0; i < 8 && cause != null; i++, cause = cause.getCause()) {
            if (cause instanceof java.security.cert.CertificateExpiredException
                    || cause instanceof java.security.cert.CertificateNotYetValidException) {
                return true;
            }
            if (cause instanceof java.security.cert.CertPathValidatorException) {
                // A validator exception may carry the expiry as its reason rather than as a cause.
                java.security.cert.CertPathValidatorException.Reason reason = ((java.security.cert.CertPathValidatorException) cause).getReason();
                if (reason == java.security.cert.CertPathValidatorException.BasicReason.EXPIRED
                        || reason == java.security.cert.CertPathValidatorException.BasicReason.NOT_YET_VALID) {
                    return true;
                }
            }
            // Lower-casing with Locale.ROOT makes the text match independent of the device
            // language.
            String message = cause.getMessage() != null ? cause.getMessage() : "";
            // Also matches by message text, for failures that arrive without the specific
            // exception type or reason.
            if (message.toLowerCase(Locale.ROOT).contains("timestamp check failed")) {
                return true;
            }
        }
        return false;
    }
}
