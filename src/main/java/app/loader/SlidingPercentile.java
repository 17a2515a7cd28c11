/*
 * Keeps a weighted median over the most recent samples, capping the total weight at 2000 by
 * dropping or trimming the oldest samples. The list is sorted lazily: addSample sorts with
 * INDEX_COMPARATOR and getPercentile with VALUE_COMPARATOR, and sortOrder records which order the
 * list is in so repeated calls of one kind skip the sort. Up to five removed Sample objects are
 * kept and reused by later adds.
 */
package app.loader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import sorting.LambdaComparator;

/** Maintains a percentile value of a stream of values samples slides over a window. */
public final class SlidingPercentile {

  public final Sample[] recycledSamples;
  public final ArrayList samples;
  /**
   * Sum of the weights of the listed samples; never above 2000 once addSample returns.
   */
  public int totalWeight;
  public int nextSequenceNumber;
  /**
   * -1 means never sorted, 1 sorted with INDEX_COMPARATOR, 0 sorted with VALUE_COMPARATOR.
   */
  public int sortOrder;
  public int recycledCount;

  public final void addSample(int weight, float value) {
    // Trimming below takes samples.get(0), so the list must first be back in INDEX_COMPARATOR
    // order.
    if (sortOrder != 1) {
      Collections.sort(samples, INDEX_COMPARATOR);
      sortOrder = 1;
    }
    Sample sample;
    Sample lastSample;
    if (recycledCount > 0) {
      lastSample = recycledSamples[--recycledCount];
    } else {
      lastSample = new Sample();
    }

    lastSample.index = this.nextSequenceNumber++;
    lastSample.weight = weight;
    lastSample.value = value;
    samples.add(lastSample);
    totalWeight += weight;
    while (true) {
      // Example: total 1900 plus weight 300 gives 2200, excess 200; an oldest sample of weight 150
      // is removed (total 2050), then a next sample of weight 500 is trimmed by 50 to 450, leaving
      // exactly 2000.
      if (totalWeight <= 2000) {
        break;
      }
      int excessWeight = totalWeight - 2000;
      sample = (Sample) samples.get(0);
      int remainingExcessWeight = sample.weight;
      if (remainingExcessWeight <= excessWeight) {
        totalWeight -= remainingExcessWeight;
        samples.remove(0);
        // Only five removed samples are kept; further ones are left to the garbage collector.
        if (recycledCount < 5) {
          lastSample = sample;
          int sc = recycledCount++;
          recycledSamples[sc] = lastSample;
        }
      } else {
        // A sample heavier than the excess stays in the list with only the excess taken off its
        // weight.
        sample.weight = sample.weight - excessWeight;
        totalWeight -= excessWeight;
      }
    }
  }

  public final float getPercentile() {
    if (sortOrder != 0) {
      Collections.sort(samples, VALUE_COMPARATOR);
      sortOrder = 0;
    }
    // Walks samples in value order until the running weight reaches half the total; weights 3, 1,
    // 4 with values 10, 20, 30 give a target of 4.0, reached at the second sample, so 20 is
    // returned.
    float desiredWeight = 0.5f * totalWeight;
    int accumulatedWeight = 0;
    for (int i = 0; i < samples.size(); i++) {
      Sample currentSample = (Sample) samples.get(i);
      accumulatedWeight += currentSample.weight;
      if (accumulatedWeight >= desiredWeight) {
        return currentSample.value;
      }
    }
    // An empty list gives NaN.
    if (samples.isEmpty()) {
      return Float.NaN;
    } else {
      return ((Sample) samples.get(samples.size() - 1)).value;
    }
  }

  public static final Comparator INDEX_COMPARATOR =
      new LambdaComparator(19);
  public static final Comparator VALUE_COMPARATOR =
      new LambdaComparator(20);

  // Maximum number of recycled samples to hold.
  private static final int MAX_RECYCLED_SAMPLES = 5;

  public SlidingPercentile() {
    recycledSamples = new Sample[MAX_RECYCLED_SAMPLES];
    samples = new ArrayList<>();
    // -1 matches neither order, so the first add and the first query both sort.
    sortOrder = -1;
  }
}
