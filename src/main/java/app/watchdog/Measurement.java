/*
 * Immutable snapshot of playback health at one moment, with equality and hashing over all twelve
 * fields. Everything except the time, state and the two audio counters may be null, and each
 * formatter adds only the parts that are present. summary builds a short line of frames, speed,
 * temperature and memory; detailedSummary builds the full line ReportCallback sends to the
 * reporter, adding time, state, signal rate, buffer, CPU, thermal status, audio counters and a
 * slowness flag. Numbers go through formatDecimal, which writes a comma as the decimal mark.
 */
package app.watchdog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import hash.HashUtil;

/**
 * Una medida de reproducción: cuadros, velocidad, colchón, cpu, memoria y temperatura.
 */
public final class Measurement {
    /**
     * Milliseconds; detailedSummary prints it as whole seconds rounded to nearest.
     */
    public final long timeMs;
    public final String state;
    /**
     * Null when no frame counters were available; both summaries then omit frames and losses.
     */
    public final VideoCounters frames;
    public final Double speed;
    public final Float signalFps;
    public final Long bufferMs;
    public final CpuUsage cpu;
    public final Integer memoryMb;
    public final Integer temperature;
    public final Integer thermal;
    public final int aacCorrected;
    public final int audioCuts;

    public Measurement(long timeMs, String state, VideoCounters frames, Double speed, Float signalFps, Long bufferMs, CpuUsage cpu, Integer memoryMb, Integer temperature, Integer thermal, int aacCorrected, int audioCuts) {
        this.timeMs = timeMs;
        this.state = state;
        this.frames = frames;
        this.speed = speed;
        this.signalFps = signalFps;
        this.bufferMs = bufferMs;
        this.cpu = cpu;
        this.memoryMb = memoryMb;
        this.temperature = temperature;
        this.thermal = thermal;
        this.aacCorrected = aacCorrected;
        this.audioCuts = audioCuts;
    }

    public final String summary() {
        ArrayList lineBuffer = new ArrayList(10);
        VideoCounters counters = this.frames;
        if (counters != null) {
            // fps() returns 0 when the counters span no time, so such a sample prints "0,0
            // cuadros/s".
            lineBuffer.add(formatDecimal(counters.fps(), 1).concat(" cuadros/s"));
            lineBuffer.add("perdidos " + counters.lost);
        }
        Double currentSpeed = this.speed;
        if (currentSpeed != null) {
            lineBuffer.add("velocidad ".concat(formatDecimal(currentSpeed.doubleValue(), 2)));
        }
        Integer currentTemperature = this.temperature;
        if (currentTemperature != null) {
            lineBuffer.add(currentTemperature.intValue() + " °C");
        }
        Integer memory = this.memoryMb;
        if (memory != null) {
            lineBuffer.add("mem " + memory.intValue() + " MB");
        }
        // Parts are joined with " · "; with nothing present the result is an empty string.
        return String.join(" · ", lineBuffer);
    }

    // Una muestra es lenta si la velocidad cae por debajo de 0,9.
    public final boolean isSlow() {
        Double currentSpeed;
        currentSpeed = this.speed;
        // A null speed counts as not slow.
        return currentSpeed != null && currentSpeed < 0.9;
    }

    public final String detailedSummary() {
        ArrayList lineBuffer = new ArrayList(10);
        // Adding 500 before the integer division rounds to the nearest second: 1499 ms gives 1 s
        // and 1500 ms gives 2 s.
        lineBuffer.add((this.timeMs + 500) / 1000 + " s");
        lineBuffer.add(this.state);
        VideoCounters counters = this.frames;
        if (counters != null) {
            lineBuffer.add("cuadros " + counters.shown + " (" + formatDecimal(counters.fps(), 1) + "/s)");
            lineBuffer.add("perdidos " + counters.lost);
            int skipped = counters.skipped;
            // Skipped and key-frame counts are listed only when above zero.
            if (skipped > 0) {
                lineBuffer.add("saltados " + skipped);
            }
            int keyFrame = counters.keyFrame;
            if (keyFrame > 0) {
                lineBuffer.add("al cuadro clave " + keyFrame);
            }
        }
        Float fps = this.signalFps;
        if (fps != null) {
            lineBuffer.add("señal " + formatDecimal(fps.floatValue(), 1) + "/s");
        }
        Double currentSpeed = this.speed;
        if (currentSpeed != null) {
            lineBuffer.add("velocidad ".concat(formatDecimal(currentSpeed.doubleValue(), 2)));
        }
        Long buffer = this.bufferMs;
        if (buffer != null) {
            // Shown in seconds with one decimal: 2300 ms becomes "colchón 2,3 s".
            lineBuffer.add("colchón " + formatDecimal(buffer.longValue() / 1000.0, 1) + " s");
        }
        CpuUsage cpuSample = this.cpu;
        if (cpuSample != null) {
            // Math.rint rounds halves to the even neighbor, so 12.5 percent prints as 12 and 13.5
            // as 14.
            lineBuffer.add("cpu " + ((int) Math.rint(cpuSample.percent)) + "%");
        }
        Integer memory = this.memoryMb;
        if (memory != null) {
            lineBuffer.add("mem " + memory.intValue() + " MB");
        }
        Integer currentTemperature = this.temperature;
        if (currentTemperature != null) {
            lineBuffer.add(currentTemperature.intValue() + " °C");
        }
        Integer thermalStatus = this.thermal;
        if (thermalStatus != null) {
            // Zero and negative thermal values become null and print nothing.
            thermalStatus = thermalStatus.intValue() > 0 ? thermalStatus : null;
            if (thermalStatus != null) {
                lineBuffer.add("térmico " + thermalStatus.intValue());
            }
        }
        if (this.aacCorrected > 0) {
            lineBuffer.add("aac corregidas " + this.aacCorrected);
        }
        if (this.audioCuts > 0) {
            lineBuffer.add("cortes de audio " + this.audioCuts);
        }
        // Added last, so the flag ends the line whenever isSlow holds.
        if (isSlow()) {
            lineBuffer.add("VA LENTO");
        }
        return String.join(" · ", lineBuffer);
    }

    // Formatea con el número de decimales indicado y coma decimal.
    public static String formatDecimal(double value, int decimals) {
        // Locale.ROOT fixes '.' as the separator whatever the device locale, so the replace finds
        // it: 1.234 with 2 decimals gives "1.23", then "1,23".
        String pattern = "%." + decimals + "f";
        String formatted = String.format(Locale.ROOT, pattern, Arrays.copyOf(new Object[]{Double.valueOf(value)}, 1));
        return formatted.replace('.', ',');
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Measurement)) {
            return false;
        }
        Measurement medida = (Measurement) other;
        // Compares the fields in declaration order; the same twelve fields feed hashCode, so equal
        // measurements hash equally.
        if (this.timeMs != medida.timeMs) {
            return false;
        }
        if (!R2.g.a(this.state, medida.state)) {
            return false;
        }
        if (!R2.g.a(this.frames, medida.frames)) {
            return false;
        }
        if (!R2.g.a(this.speed, medida.speed)) {
            return false;
        }
        if (!R2.g.a(this.signalFps, medida.signalFps)) {
            return false;
        }
        if (!R2.g.a(this.bufferMs, medida.bufferMs)) {
            return false;
        }
        if (!R2.g.a(this.cpu, medida.cpu)) {
            return false;
        }
        if (!R2.g.a(this.memoryMb, medida.memoryMb)) {
            return false;
        }
        if (!R2.g.a(this.temperature, medida.temperature)) {
            return false;
        }
        if (!R2.g.a(this.thermal, medida.thermal)) {
            return false;
        }
        if (this.aacCorrected != medida.aacCorrected) {
            return false;
        }
        return this.audioCuts == medida.audioCuts;
    }

    @Override
    public final int hashCode() {
        // Each step multiplies the running hash by 31 and adds the next field, using 0 for a null
        // field; the two int counters are folded in last through HashUtil.
        int timeHash = Long.hashCode(this.timeMs) * 31;
        String stateValue = this.state;
        int stateHash = (timeHash + (stateValue == null ? 0 : stateValue.hashCode())) * 31;
        VideoCounters contadoresVideo = this.frames;
        int framesHash = (stateHash + (contadoresVideo == null ? 0 : contadoresVideo.hashCode())) * 31;
        Double currentSpeed = this.speed;
        int speedHash = (framesHash + (currentSpeed == null ? 0 : currentSpeed.hashCode())) * 31;
        Float fps = this.signalFps;
        int fpsHash = (speedHash + (fps == null ? 0 : fps.hashCode())) * 31;
        Long buffer = this.bufferMs;
        int bufferHash = (fpsHash + (buffer == null ? 0 : buffer.hashCode())) * 31;
        CpuUsage cpuSample = this.cpu;
        int cpuHash = (bufferHash + (cpuSample == null ? 0 : cpuSample.hashCode())) * 31;
        Integer memory = this.memoryMb;
        int memoryHash = (cpuHash + (memory == null ? 0 : memory.hashCode())) * 31;
        Integer currentTemperature = this.temperature;
        int temperatureHash = (memoryHash + (currentTemperature == null ? 0 : currentTemperature.hashCode())) * 31;
        Integer thermalStatus = this.thermal;
        return Integer.hashCode(this.audioCuts)
                + HashUtil.hashCombineInt(this.aacCorrected, (temperatureHash + (thermalStatus != null ? thermalStatus.hashCode() : 0)) * 31, 31);
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("Medida(ms=");
        sb.append(this.timeMs);
        sb.append(", estado=");
        sb.append(this.state);
        sb.append(", cuadros=");
        sb.append(this.frames);
        sb.append(", velocidad=");
        sb.append(this.speed);
        sb.append(", fpsSenal=");
        sb.append(this.signalFps);
        sb.append(", colchonMs=");
        sb.append(this.bufferMs);
        sb.append(", cpu=");
        sb.append(this.cpu);
        sb.append(", memoriaMb=");
        sb.append(this.memoryMb);
        sb.append(", temperatura=");
        sb.append(this.temperature);
        sb.append(", termico=");
        sb.append(this.thermal);
        sb.append(", aacCorregidas=");
        sb.append(this.aacCorrected);
        sb.append(", cortesAudio=");
        sb.append(this.audioCuts);
        sb.append(")");
        return sb.toString();
    }
}
