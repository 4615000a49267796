/*
 * Static helpers that read a value from a TypedArray only when the XML element being parsed
 * declares that attribute in the Android namespace. Otherwise they return the caller's default or
 * null. Each getter takes the attribute name, used for the presence check on the parser, and its
 * index in the TypedArray; both must refer to the same attribute. obtainStyledAttributes builds
 * the TypedArray these getters read.
 */
package app.xml;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads typed attributes from XML, falling back to defaults when the attribute is absent.
 */
public class AttributeReader {
  public static boolean getBooleanAttr(TypedArray typedArray, XmlPullParser parser, String name, int index,
    boolean defaultValue) {
    // When the attribute is absent the TypedArray is not read at all, so the default is returned
    // unchanged.
    return hasAttribute(parser, name) ? typedArray.getBoolean(index, defaultValue) : defaultValue;
  }

  public static int getColorAttr(TypedArray typedArray, XmlPullParser parser, String name, int index,
    int defaultValue) {
    return hasAttribute(parser, name) ? typedArray.getColor(index, defaultValue) : defaultValue;
  }

  /**
   * Returns null when the attribute is absent. A literal color becomes a single-color list, and
   * anything else is treated as a resource id resolved with the theme.
   */
  public static ColorStateList getColorStateListAttr(TypedArray typedArray, XmlPullParser parser,
    Resources.Theme theme, String name, int index) {
    if (!hasAttribute(parser, name)) {
      return null;
    }

    TypedValue value = new TypedValue();
    typedArray.getValue(index, value);
    // TYPE_ATTRIBUTE means a theme reference was left unresolved, for example when the array was
    // obtained without a theme, so no color can be produced.
    if (value.type == TypedValue.TYPE_ATTRIBUTE) {
      throw new UnsupportedOperationException(
        "Failed to resolve attribute at index " + index + ": " + value);
    }

    // This range covers every inline color format, such as #RGB or #AARRGGBB, whose data field is
    // already the packed color int.
    if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
      return toColorStateList(value);
    } else {
      // If the value holds no resource reference, the id passed on is 0.
      return BatteryManager.getColorStateList(typedArray.getResources(), typedArray.getResourceId(index, 0), theme);
    }
  }

  /**
   * Returns a color read inline, or one inflated from a resource. An absent attribute or a null
   * inflate result falls back to defaultValue, e.g. 0xFF000000 gives fromColor(0xFF000000).
   */
  public static AppBlockManager getColorValueAttr(TypedArray typedArray, XmlPullParser parser,
    Resources.Theme theme, String name, int index, int defaultValue) {
    if (hasAttribute(parser, name)) {
      TypedValue value = new TypedValue();
      typedArray.getValue(index, value);
      if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
        return AppBlockManager.fromColor(value.data);
      } else {
        AppBlockManager colorStateList = AppBlockManager.inflate(typedArray.getResources(),
          typedArray.getResourceId(index, 0), theme);
        if (colorStateList != null) {
          return colorStateList;
        }
      }
    }
    return AppBlockManager.fromColor(defaultValue);
  }

  public static float getFloatAttr(TypedArray typedArray, XmlPullParser parser, String name, int index,
    float defaultValue) {
    return hasAttribute(parser, name) ? typedArray.getFloat(index, defaultValue) : defaultValue;
  }

  public static int getIntAttr(TypedArray typedArray, XmlPullParser parser, String name, int index,
    int defaultValue) {
    return hasAttribute(parser, name) ? typedArray.getInt(index, defaultValue) : defaultValue;
  }

  public static int getResourceIdAttr(TypedArray typedArray, XmlPullParser parser, String name,
    int index, int defaultValue) {
    return hasAttribute(parser, name) ? typedArray.getResourceId(index, defaultValue) : defaultValue;
  }

  /**
   * Returns the string value of the attribute, or null when the attribute is not present.
   */
  public static String getStringAttr(TypedArray typedArray, XmlPullParser parser, String name, int index) {
    return hasAttribute(parser, name) ? typedArray.getString(index) : null;
  }

  /**
   * Checks the element's own attributes on the parser, not the TypedArray, so a value supplied
   * only through a style or theme counts as absent.
   */
  public static boolean hasAttribute(XmlPullParser parser, String name) {
    return parser.getAttributeValue("http://schemas.android.com/apk/res/android", name) != null;
  }

  /**
   * Obtains the attributes from the theme when one is given, otherwise from the resources.
   */
  public static TypedArray obtainStyledAttributes(Resources resources, Resources.Theme theme, AttributeSet set,
    int[] attrs) {
    // With a theme, zero for both defStyleAttr and defStyleRes means no default style is applied.
    return theme == null ? resources.obtainAttributes(set, attrs) : theme.obtainStyledAttributes(set, attrs, 0, 0);
  }

  /**
   * Returns the raw value of the attribute, or null when the attribute is not present.
   */
  public static TypedValue peekAttrValue(TypedArray typedArray, XmlPullParser parser, String name, int index) {
    return hasAttribute(parser, name) ? typedArray.peekValue(index) : null;
  }

  /**
   * The resulting list returns this one color for every state.
   */
  private static ColorStateList toColorStateList(TypedValue value) {
    return ColorStateList.valueOf(value.data);
  }
}
