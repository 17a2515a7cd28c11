package app.attrs;

/**
 * Callers index attrIds by position, so reordering or inserting ids shifts every index.
 */
public abstract class StyleableAttrs {

    // Attribute ids of a styleable, in declaration order
    public static final int[] attrIds = {16842948, 16842987, 16842993, 2130969027, 2130969028, 2130969029, 2130969030,
            2130969031, 2130969182, 2130969472, 2130969544, 2130969550};
}
