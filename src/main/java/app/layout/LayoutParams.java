/*
 * Holds per-child layout options for a coordinator-style parent: gravity, keyline, inset and dodge
 * edges, anchor and an optional Behavior. The attribute constructor reads them from a
 * styled-attribute array. When a behavior class name is present, it resolves the name to a full
 * class name, finds a matching constructor through a per-thread cache and builds the behavior from
 * the context and attributes. It then attaches the behavior to these params. The copy constructors
 * pass the argument to the superclass and leave every field declared here at its default.
 */
package app.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import attrs.Styleables;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

public final class LayoutParams extends ViewGroup.MarginLayoutParams {
  public Behavior behavior;
  public boolean blockedTop;
  public boolean blockedBottom;
  public int gravity = 0;
  public int anchorGravity;
  public int keyline = 0;
  public int anchorId;
  public int insetEdge = -1;
  public int dodgeInsetEdges = 0;
  public int dodgeEdge = 0;
  public View anchorView;
  public View dodgeView;
  public boolean hasBehavior = false;
  public final Rect insetsRect = new Rect();
  public int behaviorResId = -1;

  public LayoutParams() {
    // -2 is ViewGroup.LayoutParams.WRAP_CONTENT, so both dimensions wrap content.
    super(-2, -2);
  }

  /**
   * Type 0 reports blockedTop, type 1 reports blockedBottom, and any other type returns false.
   */
  public final boolean blocksInteraction(int type) {
    if (type == 0) {
      return this.blockedTop;
    } else {
      return type == 1 && this.blockedBottom;
    }
  }

  public LayoutParams(Context context, AttributeSet attrs) {
    super(context, attrs);
    TypedArray array = context.obtainStyledAttributes(attrs, Styleables.LAYOUT);
    // Attributes that are not set keep the same defaults as the field initializers: insetEdge and
    // behaviorResId -1, the others 0.
    this.gravity = array.getInteger(0, 0);
    this.behaviorResId = array.getResourceId(1, -1);
    this.keyline = array.getInteger(2, 0);
    this.insetEdge = array.getInteger(6, -1);
    this.dodgeEdge = array.getInt(5, 0);
    this.dodgeInsetEdges = array.getInt(4, 0);
    // hasBehavior records only that the attribute exists; an empty name still leaves behavior
    // null.
    this.hasBehavior = array.hasValue(3);
    if (this.hasBehavior) {
      String name = array.getString(3);
      Behavior built = null;
      if (!TextUtils.isEmpty(name)) {
        // Nombres relativos: ".Clase" cuelga del paquete de la app; sin punto, del paquete por defecto.
        if (name.startsWith(".")) {
          name = context.getPackageName() + name;
        } else if (name.indexOf('.') < 0) {
          String defaultPackage = CoordinatorLayout.B;
          if (!TextUtils.isEmpty(defaultPackage)) {
            name = defaultPackage + '.' + name;
          }
        }

        try {
          ThreadLocal threadLocal = CoordinatorLayout.D;
          // Constructors are cached per thread by resolved class name, so repeated inflation of
          // the same class skips Class.forName and the lookup.
          Map constructors = (Map)threadLocal.get();
          if (constructors == null) {
            constructors = new HashMap();
            threadLocal.set(constructors);
          }

          Constructor constructor = (Constructor)constructors.get(name);
          if (constructor == null) {
            // Passing false loads the class without initializing it here; it is initialized when
            // newInstance first runs.
            Class clazz = Class.forName(name, false, context.getClassLoader());
            constructor = clazz.getConstructor(CoordinatorLayout.C);
            constructor.setAccessible(true);
            constructors.put(name, constructor);
          }

          built = (Behavior)constructor.newInstance(context, attrs);
        } catch (Exception e) {
          // Any failure (missing class, no matching constructor, a throwing constructor) is
          // rethrown unchecked with the resolved name, which aborts inflation.
          throw new RuntimeException("Could not inflate Behavior subclass " + name, e);
        }
      }

      this.behavior = built;
    }

    array.recycle();
    // attach runs only after every attribute has been read and the array recycled, so the behavior
    // sees fully populated params.
    if (this.behavior != null) {
      this.behavior.attach(this);
    }
  }

  public LayoutParams(LayoutParams other) {
    super(other);
  }

  public LayoutParams(ViewGroup.MarginLayoutParams other) {
    super(other);
  }

  public LayoutParams(ViewGroup.LayoutParams other) {
    super(other);
  }
}
