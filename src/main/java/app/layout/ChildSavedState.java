/*
 * Saves the per-child states of a layout, keyed by int id, into a Parcel on top of the parent's
 * nested saved state, and rebuilds them from a Parcel in the same order.
 */
package app.layout;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import dispatch.IndexedCreator;
import savedstate.NestedSavedState;

public final class ChildSavedState extends NestedSavedState {
  public static final Parcelable.Creator<ChildSavedState> CREATOR = new IndexedCreator(8);
  public SparseArray childStates;

  @Override
  public final void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
    // A null map is written as size 0, so reading it back gives an empty SparseArray rather than
    // null.
    int size = this.childStates != null ? this.childStates.size() : 0;
    dest.writeInt(size);
    int[] ids = new int[size];
    Parcelable[] states = new Parcelable[size];

    for(int i = 0; i < size; ++i) {
      ids[i] = this.childStates.keyAt(i);
      states[i] = (Parcelable)this.childStates.valueAt(i);
    }

    dest.writeIntArray(ids);
    dest.writeParcelableArray(states, flags);
  }

  public ChildSavedState(Parcel source, ClassLoader loader) {
    super(source, loader);
    // Reads in exactly the order writeToParcel wrote: parent state, count, key array, then the
    // state array decoded with the given loader.
    int size = source.readInt();
    int[] ids = new int[size];
    source.readIntArray(ids);
    Parcelable[] states = source.readParcelableArray(loader);
    this.childStates = new SparseArray(size);

    for(int i = 0; i < size; ++i) {
      this.childStates.append(ids[i], states[i]);
    }

  }

  public ChildSavedState(Parcelable superState) {
    super(superState);
  }
}
