/*
 * Holds one process-wide manager tied to the application Context and to the thread that created
 * it, reached through static accessors. Components are built on demand by their no-argument
 * constructor and cached per class until cleanup, and startup builds the GoogleAnalyticsReporter
 * component up front. The asset and private-file helpers read plists, JSON, drawables and text,
 * and they log failures and return null instead of throwing. Drawables are cached weakly by asset
 * name, and WebView state set up by prepareWebView is undone by cleanup. createInstance must run
 * before get or getInstance, which use the static field without a null check.
 */
package jp.ne.calmebex.travel.hotel;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.webkit.CookieManager;
import android.webkit.WebIconDatabase;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.ne.calmebex.travel.hotel.app.AppLog;
import jp.ne.calmebex.travel.hotel.app.GoogleAnalyticsReporter;
import jp.ne.calmebex.travel.hotel.utils.plist.PlistParseException;
import jp.ne.calmebex.travel.hotel.utils.plist.PlistParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResourceManager {

   /**
    * These are compile-time switches; with both false, prepareWebView only sets initWebView and
    * cleanupWebView only resets it.
    */
   final private static boolean USE_WEB_ICON_DATABASE = false;
   final private static boolean CLEAR_WEB_VIEW = false;

   /**
    * Set by createInstance and cleared by destroyInstance, so it is null before startup and after
    * teardown.
    */
   private static ResourceManager instance = null;

   /**
    * checkThread compares the calling thread against this one, captured at construction.
    */
   private final Thread thread;
   private final boolean isDebuggable;

   // Lazily created singleton components, keyed by their class
   @SuppressWarnings("rawtypes")
   private final Map<Class, Object> components = new HashMap<Class, Object>();

   /**
    * Weak references let the garbage collector reclaim drawables nobody holds; a cleared entry is
    * decoded again on the next lookup.
    */
   private final Map<String, WeakReference<Drawable>> cachedDrawable = new HashMap<String, WeakReference<Drawable>>();

   private final Context context;

   /**
    * initWebView keeps prepareWebView from repeating its work and tells cleanupWebView whether
    * there is anything to undo.
    */
   private boolean initWebView = false;
   private boolean openWebIconDatabase = false;

   /**
    * Must run on the thread that will use the manager, because that thread is captured here.
    */
   private ResourceManager(Context context) {
      this.context = context;
      this.thread = Thread.currentThread();

      PackageManager pm = context.getPackageManager();
      boolean isDebuggable = false;
      try {
         ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(), 0);
         // The FLAG_DEBUGGABLE bit of the app's own ApplicationInfo decides the value; if the
         // package lookup fails, the manager treats the build as not debuggable.
         if ((appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE) {
            isDebuggable = true;
         } else {
            isDebuggable = false;
         }
      } catch (PackageManager.NameNotFoundException e) {
         isDebuggable = false;
      }
      this.isDebuggable = isDebuggable;
   }

   /**
    * Replaces any existing instance without cleaning it up first, then runs startup on the new
    * one.
    */
   static ResourceManager createInstance(Context context) {
      instance = new ResourceManager(context);
      instance.startup();
      return instance;
   }

   /**
    * Throws NullPointerException when no instance exists; the torn-down manager is returned after
    * the static field is cleared.
    */
   static ResourceManager destroyInstance() {
      instance.cleanup();
      ResourceManager i = instance;
      instance = null;
      return i;
   }

   public static ResourceManager getInstance() {
      return instance;
   }

   @SuppressWarnings("unchecked")
   public static <T> T get(Class<T> cls) {
      // ResourceManager and Context are special-cased; any other class goes to getComponent, so it
      // needs an accessible no-argument constructor.
      if (cls == ResourceManager.class) {
         return (T) getInstance();
      } else if (cls == Context.class) {
         return (T) getInstance().getContext();
      } else {
         return (T) getInstance().getComponent(cls);
      }
   }

   // All access must happen on the thread that created the manager
   private void checkThread() {
      if (thread != Thread.currentThread()) {
         throw new IllegalThreadStateException();
      }
   }

   public Context getContext() {
      return context;
   }

   public boolean isDebuggable() {
      return isDebuggable;
   }

   public void startup() {
      checkThread();
      // Forces the reporter to be created at startup rather than on its first request.
      if (components.containsKey(GoogleAnalyticsReporter.class) == false) {
         getComponent(GoogleAnalyticsReporter.class);
      }
   }

   public void cleanup() {
      checkThread();
      // Clearing the map means the next getComponent builds fresh components; the drawable cache
      // is dropped as well, WebView state is closed, and a collection is requested.
      components.clear();
      cachedDrawable.clear();
      cleanupWebView();
      System.gc();
   }

   @SuppressWarnings("unchecked")
   public <T> T getComponent(Class<T> cls) {
      checkThread();
      Object component;
      // The first request for a class instantiates it and caches it, so later requests return the
      // same object; access or instantiation failures surface as IllegalArgumentException.
      if (components.containsKey(cls)) {
         component = components.get(cls);
      } else {
         try {
            component = cls.newInstance();
            components.put(cls, component);
         } catch (IllegalAccessException e) {
            throw new IllegalArgumentException(e);
         } catch (InstantiationException e) {
            throw new IllegalArgumentException(e);
         }
      }
      return (T) component;
   }

   public void prepareWebView() {
      checkThread();
      if (!initWebView) {
         initWebView = true;
         if (USE_WEB_ICON_DATABASE && !openWebIconDatabase) {
            // The icon database file sits in the app's database directory under the name
            // "webicon".
            WebIconDatabase.getInstance().open(context.getDatabasePath("webicon").getPath());
            openWebIconDatabase = true;
         }
      }
   }

   private void cleanupWebView() {
      // Acts only if prepareWebView ran since the last cleanup, and closes the icon database only
      // if it was opened.
      if (initWebView) {
         initWebView = false;
         if (CLEAR_WEB_VIEW) {
            WebView tmpWebView = new WebView(context);
            tmpWebView.clearCache(true);
            tmpWebView.clearFormData();
            tmpWebView.clearHistory();
            CookieManager.getInstance().removeAllCookie();
            if (openWebIconDatabase) {
               WebIconDatabase.getInstance().removeAllIcons();
            }
         }
         if (openWebIconDatabase) {
            WebIconDatabase.getInstance().close();
            openWebIconDatabase = false;
         }
      }
   }

   /**
    * Returns null if the asset is missing, unreadable or not a plist dictionary. The stream is set
    * to null after a successful close so that the finally block does not close it a second time.
    */
   public Map<String, Object> readPlistDictionaryFromAssets(String name) {
      InputStream in = null;
      Map<String, Object> dict = null;
      try {
         in = getContext().getAssets().open(name);
         dict = PlistParser.parseDictionary(in);
         in.close();
         in = null;
      } catch (PlistParseException e) {
         AppLog.error(e);
      } catch (IOException e) {
         AppLog.error(e);
      } finally {
         if (in != null) {
            try {
               in.close();
            } catch (IOException e) {
            }
         }
      }
      return dict;
   }

   /**
    * Follows the same pattern as readPlistDictionaryFromAssets but expects a top-level array.
    */
   public List<Object> readPlistArrayFromAssets(String name) {
      InputStream in = null;
      List<Object> array = null;
      try {
         in = getContext().getAssets().open(name);
         array = PlistParser.parseArray(in);
         in.close();
         in = null;
      } catch (PlistParseException e) {
         AppLog.error(e);
      } catch (IOException e) {
         AppLog.error(e);
      } finally {
         if (in != null) {
            try {
               in.close();
            } catch (IOException e) {
            }
         }
      }
      return array;
   }

   public JSONObject readJSONObjectFromAssets(String name) {
      InputStream in = null;
      JSONObject obj = null;
      try {
         StringWriter sw = new StringWriter();
         in = getContext().getAssets().open(name);
         // The JSON assets are stored in UTF-8.
         Reader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
         int ch;
         // Copies one char at a time; read returns -1 at the end of the stream, which ends the
         // loop.
         while ((ch = reader.read()) >= 0) {
            sw.append((char) ch);
         }
         in.close();
         in = null;
         sw.flush();
         // Text that is not a single JSON object throws JSONException, which is logged, so the
         // method returns null.
         obj = new JSONObject(sw.toString());
      } catch (JSONException e) {
         AppLog.error(e);
      } catch (IOException e) {
         AppLog.error(e);
      } finally {
         if (in != null) {
            try {
               in.close();
            } catch (IOException e) {
            }
         }
      }
      return obj;
   }

   public Drawable readDrawableFromAssets(String name) {
      InputStream in = null;
      Drawable dr = null;
      try {
         in = getContext().getAssets().open(name);
         BitmapFactory.Options opts = new BitmapFactory.Options();
         // inPurgeable lets the system reclaim the decoded pixel memory and decode it again when
         // needed.
         opts.inPurgeable = true;
         Bitmap b = BitmapFactory.decodeStream(in, null, opts);
         BitmapDrawable bitmapDrawable = new BitmapDrawable(b);
         // Setting the target density to the bitmap's own density makes the intrinsic size equal
         // the pixel size; for example, a 100x50 image reports 100x50 on any screen.
         bitmapDrawable.setTargetDensity(b.getDensity());
         dr = bitmapDrawable;
         in.close();
         in = null;
      } catch (IOException e) {
         AppLog.error(e);
      } finally {
         if (in != null) {
            try {
               in.close();
            } catch (IOException e) {
            }
         }
      }
      return dr;
   }

   public Drawable getDrawableFromAssets(String name) {
      Drawable bd = null;
      checkThread();
      WeakReference<Drawable> wr;
      wr = cachedDrawable.get(name);
      // It is a cache hit only while the weak reference is still live; otherwise the asset is
      // decoded again and the entry is replaced.
      if (wr != null) {
         bd = wr.get();
      }
      if (bd == null) {
         bd = readDrawableFromAssets(name);
         if (bd != null) {
            cachedDrawable.put(name, new WeakReference<Drawable>(bd));
         }
      }
      // mutate gives the returned drawable its own state, so changes such as alpha do not spread
      // to other drawables that share the original state.
      return (bd == null) ? null : bd.mutate();
   }

   /**
    * Reads from app-private storage. A missing file is logged at debug level and gives null, and
    * other IO errors, including an unsupported charset, are logged as errors and also give null.
    */
   public String readFile(String name, String charset) {
      InputStream in = null;
      String str = null;
      try {
         StringWriter sw = new StringWriter();
         in = getContext().openFileInput(name);
         Reader reader = new BufferedReader(new InputStreamReader(in, charset));
         int ch;
         while ((ch = reader.read()) >= 0) {
            sw.append((char) ch);
         }
         in.close();
         in = null;
         sw.flush();
         str = sw.toString();
      } catch (FileNotFoundException e) {
         AppLog.debug(e);
      } catch (IOException e) {
         AppLog.error(e);
      } finally {
         if (in != null) {
            try {
               in.close();
            } catch (IOException e) {
            }
         }
      }
      return str;
   }

   /**
    * Returns null when the file is missing or does not hold a JSON object.
    */
   public JSONObject readJSONObject(String name, String charset) {
      JSONObject obj = null;
      String str = readFile(name, charset);
      if (str != null) {
         try {
            obj = new JSONObject(str);
         } catch (JSONException e) {
            AppLog.error(e);
         }
      }
      return obj;
   }

   /**
    * Returns null when the file is missing or does not hold a JSON array.
    */
   public JSONArray readJSONArray(String name, String charset) {
      JSONArray a = null;
      String str = readFile(name, charset);
      if (str != null) {
         try {
            a = new JSONArray(str);
         } catch (JSONException e) {
            AppLog.error(e);
         }
      }
      return a;
   }

   public void writeFile(String name, String charset, String str) {
      OutputStream out = null;
      try {
         // MODE_PRIVATE overwrites any existing file of that name, and failures are only logged,
         // so the caller cannot tell that a write was lost.
         out = getContext().openFileOutput(name, Context.MODE_PRIVATE);
         Writer w = new BufferedWriter(new OutputStreamWriter(out, charset));
         w.write(str);
         // The writer must be flushed because only the underlying stream is closed, and that alone
         // would drop characters still held in the writer's buffers.
         w.flush();
         out.close();
         out = null;
      } catch (IOException e) {
         AppLog.error(e);
      } finally {
         if (out != null) {
            try {
               out.close();
            } catch (IOException e) {
            }
         }
      }
   }

}
