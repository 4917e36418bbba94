// Stand-in for com.pixplicity.sharp.Sharp (SVG loading). Kept small on purpose: it parses the SVG XML and renders
// its basic content into a Picture -- rect, circle, ellipse, line, polyline, polygon and path (arcs drawn as
// straight lines), nested <g>, transforms, and fill/stroke colours and opacity from attributes or style. No text,
// gradients, clipping or CSS. A file that is not SVG XML makes getSharpPicture() throw SvgParseException.
package com.pixplicity.sharp;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Sharp {
  public static class SvgParseException extends RuntimeException {
    public SvgParseException(String message, Throwable cause) {
      super(message, cause);
    }
  }

  private final byte[] data;
  private SharpPicture picture;

  private Sharp(byte[] data) {
    this.data = data;
  }

  public static Sharp loadFile(File file) {
    try {
      return new Sharp(Files.readAllBytes(file.toPath()));
    } catch (java.io.IOException e) {
      throw new SvgParseException("Cannot read " + file, e);
    }
  }

  public SharpPicture getSharpPicture() {
    if (picture == null) picture = new SharpPicture(render());
    return picture;
  }

  public Drawable getDrawable() {
    return getSharpPicture().getDrawable();
  }

  // --- rendering ---

  private static final class Style {
    Integer fill = Color.BLACK;
    Integer stroke = null;
    float strokeWidth = 1f;
    float opacity = 1f;
    float fillOpacity = 1f;
    float strokeOpacity = 1f;

    Style copy() {
      Style s = new Style();
      s.fill = fill;
      s.stroke = stroke;
      s.strokeWidth = strokeWidth;
      s.opacity = opacity;
      s.fillOpacity = fillOpacity;
      s.strokeOpacity = strokeOpacity;
      return s;
    }
  }

  private Picture render() {
    try {
      XmlPullParser p = Xml.newPullParser();
      p.setInput(new ByteArrayInputStream(data), null);
      Picture pic = new Picture();
      Canvas canvas = null;
      Deque<Style> styles = new ArrayDeque<>();
      boolean sawSvg = false;
      int event;
      while ((event = p.next()) != XmlPullParser.END_DOCUMENT) {
        if (event == XmlPullParser.START_TAG) {
          String name = p.getName();
          if (!sawSvg) {
            if (!"svg".equals(name)) throw new IllegalArgumentException("Root element is <" + name + ">, not <svg>");
            sawSvg = true;
            float[] box = parseFloats(attr(p, "viewBox"));
            float w = length(attr(p, "width"), box.length == 4 ? box[2] : 100f);
            float h = length(attr(p, "height"), box.length == 4 ? box[3] : 100f);
            canvas = pic.beginRecording(Math.max(1, Math.round(w)), Math.max(1, Math.round(h)));
            if (box.length == 4 && box[2] > 0 && box[3] > 0) {
              canvas.scale(w / box[2], h / box[3]);
              canvas.translate(-box[0], -box[1]);
            }
            styles.push(applyStyle(p, new Style()));
            continue;
          }
          Style style = applyStyle(p, styles.peek().copy());
          styles.push(style);
          canvas.save();
          String transform = attr(p, "transform");
          if (transform != null) canvas.concat(parseTransform(transform));
          Path path = shape(p, name);
          if (path != null) draw(canvas, path, style);
        } else if (event == XmlPullParser.END_TAG && canvas != null) {
          styles.pop();
          if (!styles.isEmpty()) canvas.restore();
        }
      }
      if (!sawSvg) throw new IllegalArgumentException("No <svg> element");
      pic.endRecording();
      return pic;
    } catch (Exception e) {
      throw new SvgParseException("Not a readable SVG", e);
    }
  }

  private static Path shape(XmlPullParser p, String name) {
    Path path = new Path();
    switch (name) {
      case "rect": {
        float x = num(p, "x"), y = num(p, "y"), w = num(p, "width"), h = num(p, "height");
        float rx = num(p, "rx"), ry = attr(p, "ry") != null ? num(p, "ry") : rx;
        if (rx > 0 || ry > 0) path.addRoundRect(new RectF(x, y, x + w, y + h), rx, ry, Path.Direction.CW);
        else path.addRect(x, y, x + w, y + h, Path.Direction.CW);
        return path;
      }
      case "circle":
        path.addCircle(num(p, "cx"), num(p, "cy"), num(p, "r"), Path.Direction.CW);
        return path;
      case "ellipse": {
        float cx = num(p, "cx"), cy = num(p, "cy"), rx = num(p, "rx"), ry = num(p, "ry");
        path.addOval(new RectF(cx - rx, cy - ry, cx + rx, cy + ry), Path.Direction.CW);
        return path;
      }
      case "line":
        path.moveTo(num(p, "x1"), num(p, "y1"));
        path.lineTo(num(p, "x2"), num(p, "y2"));
        return path;
      case "polyline":
      case "polygon": {
        float[] pts = parseFloats(attr(p, "points"));
        for (int i = 0; i + 1 < pts.length; i += 2) {
          if (i == 0) path.moveTo(pts[0], pts[1]);
          else path.lineTo(pts[i], pts[i + 1]);
        }
        if ("polygon".equals(name)) path.close();
        return path;
      }
      case "path":
        return parsePath(attr(p, "d"));
      default:
        return null;
    }
  }

  private static void draw(Canvas canvas, Path path, Style s) {
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    if (s.fill != null) {
      paint.setStyle(Paint.Style.FILL);
      paint.setColor(s.fill);
      paint.setAlpha(Math.round(Color.alpha(s.fill) * s.opacity * s.fillOpacity));
      canvas.drawPath(path, paint);
    }
    if (s.stroke != null && s.strokeWidth > 0) {
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(s.strokeWidth);
      paint.setColor(s.stroke);
      paint.setAlpha(Math.round(Color.alpha(s.stroke) * s.opacity * s.strokeOpacity));
      canvas.drawPath(path, paint);
    }
  }

  private static Style applyStyle(XmlPullParser p, Style s) {
    Map<String, String> props = new HashMap<>();
    for (String key : new String[] {"fill", "stroke", "stroke-width", "opacity", "fill-opacity", "stroke-opacity"}) {
      String v = attr(p, key);
      if (v != null) props.put(key, v);
    }
    String style = attr(p, "style");
    if (style != null) {
      for (String decl : style.split(";")) {
        int colon = decl.indexOf(':');
        if (colon > 0) props.put(decl.substring(0, colon).trim(), decl.substring(colon + 1).trim());
      }
    }
    if (props.containsKey("fill")) s.fill = color(props.get("fill"), s.fill);
    if (props.containsKey("stroke")) s.stroke = color(props.get("stroke"), s.stroke);
    if (props.containsKey("stroke-width")) s.strokeWidth = length(props.get("stroke-width"), s.strokeWidth);
    if (props.containsKey("opacity")) s.opacity *= length(props.get("opacity"), 1f);
    if (props.containsKey("fill-opacity")) s.fillOpacity = length(props.get("fill-opacity"), 1f);
    if (props.containsKey("stroke-opacity")) s.strokeOpacity = length(props.get("stroke-opacity"), 1f);
    return s;
  }

  private static Integer color(String v, Integer inherited) {
    v = v.trim();
    // url(...) paints, which the library resolves to a gradient, leave the shape unfilled or
    // unstroked here.
    if (v.equals("none") || v.startsWith("url(")) return null;
    if (v.equals("currentColor") || v.equals("inherit")) return inherited;
    try {
      if (v.startsWith("#") && v.length() == 4) {
        char r = v.charAt(1), g = v.charAt(2), b = v.charAt(3);
        return Color.parseColor("#" + r + r + g + g + b + b);
      }
      Matcher m = Pattern.compile("rgb\\(\\s*(\\d+)\\s*,\\s*(\\d+)\\s*,\\s*(\\d+)\\s*\\)").matcher(v);
      if (m.matches()) return Color.rgb(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
      return Color.parseColor(v);
    } catch (IllegalArgumentException e) {
      return inherited;
    }
  }

  private static Matrix parseTransform(String t) {
    Matrix result = new Matrix();
    Matcher m = Pattern.compile("(matrix|translate|scale|rotate)\\s*\\(([^)]*)\\)").matcher(t);
    while (m.find()) {
      float[] a = parseFloats(m.group(2));
      Matrix step = new Matrix();
      switch (m.group(1)) {
        case "matrix":
          if (a.length == 6) step.setValues(new float[] {a[0], a[2], a[4], a[1], a[3], a[5], 0, 0, 1});
          break;
        case "translate":
          step.setTranslate(a.length > 0 ? a[0] : 0, a.length > 1 ? a[1] : 0);
          break;
        case "scale":
          step.setScale(a.length > 0 ? a[0] : 1, a.length > 1 ? a[1] : (a.length > 0 ? a[0] : 1));
          break;
        default:
          if (a.length >= 3) step.setRotate(a[0], a[1], a[2]);
          else if (a.length > 0) step.setRotate(a[0]);
      }
      result.preConcat(step);
    }
    return result;
  }

  private static final Pattern PATH_TOKEN = Pattern.compile("[MmLlHhVvCcSsQqTtAaZz]|[-+]?(?:\\d+\\.?\\d*|\\.\\d+)(?:[eE][-+]?\\d+)?");

  private static Path parsePath(String d) {
    Path path = new Path();
    if (d == null) return path;
    java.util.List<String> tokens = new java.util.ArrayList<>();
    Matcher m = PATH_TOKEN.matcher(d);
    while (m.find()) tokens.add(m.group());
    float x = 0, y = 0, startX = 0, startY = 0, ctrlX = 0, ctrlY = 0;
    char cmd = 'M', prev = ' ';
    int i = 0;
    while (i < tokens.size()) {
      String tok = tokens.get(i);
      if (Character.isLetter(tok.charAt(0))) {
        cmd = tok.charAt(0);
        i++;
        if (cmd == 'Z' || cmd == 'z') {
          path.close();
          x = startX;
          y = startY;
          prev = cmd;
          continue;
        }
      }
      boolean rel = Character.isLowerCase(cmd);
      float ox = rel ? x : 0, oy = rel ? y : 0;
      switch (Character.toUpperCase(cmd)) {
        case 'M':
          x = ox + f(tokens, i++);
          y = oy + f(tokens, i++);
          path.moveTo(x, y);
          startX = x;
          startY = y;
          cmd = rel ? 'l' : 'L';
          break;
        case 'L':
          x = ox + f(tokens, i++);
          y = oy + f(tokens, i++);
          path.lineTo(x, y);
          break;
        case 'H':
          x = ox + f(tokens, i++);
          path.lineTo(x, y);
          break;
        case 'V':
          y = oy + f(tokens, i++);
          path.lineTo(x, y);
          break;
        case 'C': {
          float x1 = ox + f(tokens, i++), y1 = oy + f(tokens, i++);
          ctrlX = ox + f(tokens, i++);
          ctrlY = oy + f(tokens, i++);
          x = ox + f(tokens, i++);
          y = oy + f(tokens, i++);
          path.cubicTo(x1, y1, ctrlX, ctrlY, x, y);
          break;
        }
        case 'S': {
          boolean smooth = "CcSs".indexOf(prev) >= 0;
          float x1 = smooth ? 2 * x - ctrlX : x, y1 = smooth ? 2 * y - ctrlY : y;
          ctrlX = ox + f(tokens, i++);
          ctrlY = oy + f(tokens, i++);
          x = ox + f(tokens, i++);
          y = oy + f(tokens, i++);
          path.cubicTo(x1, y1, ctrlX, ctrlY, x, y);
          break;
        }
        case 'Q':
          ctrlX = ox + f(tokens, i++);
          ctrlY = oy + f(tokens, i++);
          x = ox + f(tokens, i++);
          y = oy + f(tokens, i++);
          path.quadTo(ctrlX, ctrlY, x, y);
          break;
        case 'T': {
          boolean smooth = "QqTt".indexOf(prev) >= 0;
          ctrlX = smooth ? 2 * x - ctrlX : x;
          ctrlY = smooth ? 2 * y - ctrlY : y;
          x = ox + f(tokens, i++);
          y = oy + f(tokens, i++);
          path.quadTo(ctrlX, ctrlY, x, y);
          break;
        }
        case 'A':
          i += 5;
          x = ox + f(tokens, i++);
          y = oy + f(tokens, i++);
          path.lineTo(x, y);
          break;
        default:
          i++;
      }
      prev = cmd;
    }
    return path;
  }

  private static float f(java.util.List<String> tokens, int i) {
    if (i >= tokens.size()) throw new IllegalArgumentException("Path data ends early");
    return Float.parseFloat(tokens.get(i));
  }

  private static String attr(XmlPullParser p, String name) {
    return p.getAttributeValue(null, name);
  }

  private static float num(XmlPullParser p, String name) {
    return length(attr(p, name), 0f);
  }

  private static float length(String v, float fallback) {
    if (v == null) return fallback;
    Matcher m = Pattern.compile("^\\s*([-+]?(?:\\d+\\.?\\d*|\\.\\d+)(?:[eE][-+]?\\d+)?)(%?)").matcher(v);
    if (!m.find() || "%".equals(m.group(2))) return fallback;
    return Float.parseFloat(m.group(1));
  }

  private static float[] parseFloats(String s) {
    if (s == null) return new float[0];
    Matcher m = Pattern.compile("[-+]?(?:\\d+\\.?\\d*|\\.\\d+)(?:[eE][-+]?\\d+)?").matcher(s);
    java.util.List<Float> out = new java.util.ArrayList<>();
    while (m.find()) out.add(Float.parseFloat(m.group()));
    float[] a = new float[out.size()];
    for (int i = 0; i < a.length; i++) a[i] = out.get(i);
    return a;
  }
}
