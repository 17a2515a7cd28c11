/*
 * Immutable CPU reading that compares and hashes field by field.
 */
package app.watchdog;

/** Lectura de carga de CPU: porcentaje, núcleos usados y núcleos del equipo. */
public final class CpuUsage {
  public final double percent;
  public final double coresUsed;
  public final int cores;

  public CpuUsage(double percent, double coresUsed, int cores) {
    this.percent = percent;
    this.coresUsed = coresUsed;
    this.cores = cores;
  }

  @Override
  public final boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof CpuUsage)) {
      return false;
    }
    CpuUsage other = (CpuUsage) o;
    // Double.compare treats NaN as equal to itself and 0.0 as different from -0.0, which matches
    // Double.hashCode used below.
    if (Double.compare(this.percent, other.percent) != 0) {
      return false;
    }
    if (Double.compare(this.coresUsed, other.coresUsed) != 0) {
      return false;
    }
    return this.cores == other.cores;
  }

  @Override
  public final int hashCode() {
    // Combines hashes as (h(percent)*31 + h(coresUsed))*31 + cores, since Integer.hashCode(cores)
    // is cores itself.
    int result = Double.hashCode(percent) * 31;
    result = (Double.hashCode(coresUsed) + result) * 31;
    return Integer.hashCode(cores) + result;
  }

  @Override
  public final String toString() {
    return "UsoCpu(porcentaje=" + percent + ", nucleosUsados=" + coresUsed + ", nucleos=" + cores + ")";
  }
}
