/*
 * Runs the app's AppActivity under Robolectric and drives it with text commands, from a script
 * file in run or one at a time from tests through start and exec. Each exec hands the line to
 * execute, then settle advances the main looper and real time until output goes quiet, and report
 * prints new JS calls, queued events, toasts, closed dialogs and the top window. exec returns the
 * text printed in that step. A stack of Running entries follows the activities: collectActivities
 * pushes the app's own started activities and pops finished ones, passing results back.
 */
package org.cocos2dx.javascript;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pritatix.sdk.PritatixSDK;
import com.pritatix.sdk.SdkConfigManager;
import com.pritatix.sdk.util.PropertiesUtil;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The start: Robolectric is the Android host. It starts the SDK server stand-in, builds
 * AppActivity (application PritatixApplication, from the manifest) and plays a script, one command
 * a line (see README): js, jsb, sdk, click, type, back, answer, wait, shot, # comments, and
 * `setting KEY [VALUE]` (overrides one value of assets/pritatix_sdk.properties for this run, "" without
 * VALUE; use it before `js initPritatixSdk`) and `config plug|channel|urlApi NAME [JSON]` (the server
 * stand-in's SDK config entry for the next config fetch; without JSON the entry is removed) and
 * `until TEXT` (waits, up to 10 s, until the output shows TEXT).
 * After each command it runs the main looper, waits (bounded) for background requests, then prints
 * what JS received, callbacks, toasts, started activities and the top window's views.
 *
 * Run: mvn -q test -Dtest=GameHost -Dscript=examples/start.txt   (-Dlog=true also prints logcat;
 * -Dobb.installed=FOLDER: the store installed that folder's expansion files with the app)
 * The name does not match surefire's default includes, so the normal test run skips it.
 * Tests: GameHost host = GameHost.start(); String out = host.exec("js initPritatixSdk {}"); host.server();
 * host.activity(); host.close().
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameHost {

    private static final int SERVER_PORT = 18765;
    /** Longest wait after one command, in ms. */
    private static final long SETTLE_MAX_MS = 5000;
    /** The wait ends after this long with nothing new and nothing running. */
    private static final long SETTLE_QUIET_MS = 300;
    /**
     * Each settle round advances the main looper's clock by 50 ms and sleeps as long in real time.
     */
    private static final long STEP_MS = 50;
    /**
     * Texts in window, toast and dialog lines are cut to 90 characters plus "...".
     */
    private static final int TEXT_MAX = 90;
    /**
     * Matches a whole window['CocosCaller'] call with two single-quoted arguments. Each group
     * takes any character but a quote or backslash, or a backslash with the character after it, so
     * an escaped quote stays inside. Group 1 is the name and group 2 the payload. DOTALL lets
     * payloads that contain newlines match.
     */
    private static final Pattern JS_CALL = Pattern.compile(
            "window\\['CocosCaller'\\]&&window\\['CocosCaller'\\]\\('((?:[^'\\\\]|\\\\.)*)','((?:[^'\\\\]|\\\\.)*)'\\)",
            Pattern.DOTALL);

    /** An activity the host runs: the game's, or one of the app's own that was started. */
    private static class Running {
        /**
         * controller drives the lifecycle when the entry is covered or closed; started is null for
         * the launched AppActivity and otherwise links the entry to the start request it came
         * from.
         */
        final Activity activity;
        final ActivityController<? extends Activity> controller;
        final Started started;

        Running(Activity activity, ActivityController<? extends Activity> controller, Started started) {
            this.activity = activity;
            this.controller = controller;
            this.started = started;
        }
    }

    /** One startActivity / startActivityForResult seen by the host. */
    private static class Started {
        /**
         * requestCode is negative for a plain startActivity, which never waits for an answer.
         */
        final Intent intent;
        final int requestCode;
        /**
         * The top activity at the moment the start was seen, or null if none ran; results are
         * delivered to it.
         */
        final Activity starter;
        /**
         * Set by answer or when a run activity finishes, so one request never gets two results.
         */
        boolean answered;

        Started(Intent intent, int requestCode, Activity starter) {
            this.intent = intent;
            this.requestCode = requestCode;
            this.starter = starter;
        }
    }

    /** Set when the app calls System.exit (the trap below turns the call into an exception). */
    private static volatile boolean exitCalled;

    /** Keeps System.exit (refusing the privacy policy ends the app) from ending the host's JVM. */
    @SuppressWarnings("removal")
    private static final class ExitTrap extends SecurityManager {
        /**
         * The empty permission checks let every other check pass, so the manager only affects
         * exits.
         */
        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkPermission(Permission perm, Object context) {
        }

        /**
         * Any surefire frame on the calling stack marks the test runner's own exit, which goes
         * through. Any other exit sets exitCalled and fails with an exception instead of ending
         * the JVM, and settle and collectActivities react to the flag.
         */
        @Override
        public void checkExit(int status) {
            for (StackTraceElement e : Thread.currentThread().getStackTrace()) {
                if (e.getClassName().startsWith("org.apache.maven.surefire")) {
                    return; // the test runner's own exit at the end of the JVM
                }
            }
            exitCalled = true;
            throw new SecurityException("System.exit(" + status + ") called by the app");
        }
    }

    /**
     * Index 0 is AppActivity and the last entry is on top; answer never closes index 0.
     */
    private final List<Running> stack = new ArrayList<>();
    /**
     * Every start seen so far, oldest first; answer searches it from the end.
     */
    private final List<Started> startedList = new ArrayList<>();
    /** Lines from callbacks (possibly on other threads), printed with the next report. */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    /** What the current step printed (exec returns it). */
    private final StringBuilder out = new StringBuilder();
    /**
     * Started once per JVM run in script mode; start() assigns the shared instance and resets it.
     */
    private stubs.server.SdkServer server;
    /**
     * toastsSeen and dialogsSeen count entries of the shadows' lists already printed; report
     * prints only those past them.
     */
    private int toastsSeen;
    private int dialogsSeen;
    /**
     * The previous rendering, so an unchanged window prints only its header marked unchanged.
     */
    private String lastWindow = "";
    /**
     * Set when the stack empties or an exit was trapped; run then skips the remaining script
     * lines.
     */
    private boolean appEnded;
    /**
     * Makes sure the exit line is queued only once, even though collectActivities runs after every
     * step.
     */
    private boolean exitReported;

    @Test
    public void run() throws Exception {
        // With -Dlog=true the shadow logcat is written to standard output as it comes.
        if ("true".equals(System.getProperty("log"))) {
            ShadowLog.stream = System.out;
        }
        String script = System.getProperty("script");
        // A missing or empty property, or a value still starting with ${, counts as no script, and
        // the run ends without starting anything.
        if (script == null || script.isEmpty() || script.startsWith("${")) {
            System.out.println("GameHost: no script. Use -Dscript=examples/start.txt");
            return;
        }
        List<String> lines = Files.readAllLines(Paths.get(script), StandardCharsets.UTF_8);
        // The trap goes in before launch, so refusing the privacy dialog during the first screens
        // cannot end the JVM.
        trapExit();

        server = stubs.server.SdkServer.start(SERVER_PORT);
        System.out.println("== SDK server stand-in on 127.0.0.1:" + SERVER_PORT);
        try {
            launch();
            for (String raw : lines) {
                String line = raw.trim();
                // Blank lines and # comments are skipped only here; exec itself treats every line
                // as a command.
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                exec(line);
                // Checked after each line, since any command can end the app through System.exit
                // or by finishing the last activity.
                if (appEnded) {
                    System.out.println("== the app has finished; the rest of the script is skipped");
                    break;
                }
            }
            System.out.println("== end of script");
        } finally {
            // Only script mode stops the server; close() leaves it running for the next start().
            server.stop();
            close();
        }
    }

    /** For tests: traps System.exit, (re)starts the server stand-in with its seed data, the settings file
     *  as shipped, and a resumed AppActivity. */
    public static GameHost start() {
        // Order matters. The trap goes in first. exitCalled is static and may still be set from an
        // earlier test, so it is cleared. The server's seed data and request log are reset so
        // counts start at zero. Overrides from earlier setting lines are dropped and
        // SdkConfigManager is refreshed to match. Bridge calls left from earlier are taken and
        // discarded. Statics are reset before AppActivity is built, so its start sees them
        // cleared.
        GameHost host = new GameHost();
        trapExit();
        exitCalled = false;
        host.server = stubs.server.SdkServer.start(SERVER_PORT);
        host.server.reset();
        host.server.clearRequests();
        settings().clear();
        refreshSettings();
        takeJs();
        freshProcess();
        host.launch();
        return host;
    }

    /**
     * Robolectric gives each test a new app but keeps static state: the SDK's services and plugs, the bridge's
     * flags, the stored lite user and the panels and tips cached with an earlier activity start again as in a new
     * process.
     */
    private static void freshProcess() {
        // On each of the four classes, every static field that is not final is set to false if its
        // type is boolean or Boolean, and to null otherwise.
        try {
            for (Class<?> c : new Class<?>[]{PritatixSDK.class, CocosBridge.class,
                    com.pritatix.sdk.channel.pritatix.PritatixUserManagerLite.class, com.pritatix.sdk.plug.PlugManager.class}) {
                for (Field f : c.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                        f.setAccessible(true);
                        f.set(null, f.getType() == boolean.class || f.getType() == Boolean.class ? false : null);
                    }
                }
            }
            // On each singleton, instance fields holding a Collection are emptied and an LruCache
            // is evicted, so references to them stay valid. Other non-null fields are set to null.
            // Static fields read as null here and are left alone.
            for (Object single : new Object[]{com.pritatix.sdk.dialog.DialogStack.getInstance(),
                    com.pritatix.sdk.overseaui.view.OverseaShowTipDialogManager.getInstanse(),
                    com.pritatix.sdk.channel.pritatix.view.OverseaAccountDialogManager.getInstanse()}) {
                for (Field f : single.getClass().getDeclaredFields()) {
                    f.setAccessible(true);
                    Object v = Modifier.isStatic(f.getModifiers()) ? null : f.get(single);
                    if (v instanceof java.util.Collection) {
                        ((java.util.Collection<?>) v).clear();
                    } else if (v instanceof android.util.LruCache) {
                        ((android.util.LruCache<?, ?>) v).evictAll();
                    } else if (v != null) {
                        f.set(single, null);
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            // A failed reflective reset stops start() instead of leaving state from an earlier
            // test in place.
            throw new IllegalStateException(e);
        }
    }

    /** Runs one script line as the script mode does and returns what that step printed. */
    public String exec(String line) {
        // until does not clear out, so text the previous step already printed counts. Each retry
        // runs a wait 500 through exec: 20 rounds make the 10 s bound. The return holds only the
        // waits' output plus the miss line.
        if (line.startsWith("until ")) {
            // until TEXT: waits (up to 10 s) for TEXT in what the previous step and the wait print
            String text = line.substring(6), seen = out.toString();
            StringBuilder waited = new StringBuilder();
            for (int i = 0; i < 20 && !(seen + waited).contains(text); i++) {
                waited.append(exec("wait 500"));
            }
            if (!(seen + waited).contains(text)) {
                say("! no '" + text + "' within 10 s");
                waited.append("! no '").append(text).append("' within 10 s\n");
            }
            return waited.toString();
        }
        // out is cleared here, so exec returns only what this step printed.
        out.setLength(0);
        say("> " + line);
        // Any Throwable, assertion errors included, is printed as a "  ! " line instead of being
        // thrown; settle and report still run, and callers find failures in the returned text.
        try {
            execute(line);
        } catch (Throwable t) {
            printError(t);
        }
        // settle runs before report, so callbacks and JS calls that arrive asynchronously after
        // the command show up in this step's output.
        report(settle(SETTLE_MAX_MS));
        return out.toString();
    }

    public stubs.server.SdkServer server() {
        return server;
    }

    /** The top activity the host runs. */
    public Activity activity() {
        // This can be an activity the app started rather than AppActivity once the app has opened
        // one of its own.
        return top().activity;
    }

    /**
     * Lets the app's background work finish. The System.exit trap stays for the rest of the JVM, since an app
     * thread may still call it; the server stand-in keeps running (start() resets it).
     */
    public void close() {
        // Only lets pending work settle for up to 5 s; activities are neither stopped nor
        // destroyed here.
        settle(SETTLE_MAX_MS);
    }

    @SuppressWarnings("removal")
    private static void trapExit() {
        try {
            // The instanceof check keeps repeated starts from stacking new managers on top of the
            // first one.
            if (!(System.getSecurityManager() instanceof ExitTrap)) {
                System.setSecurityManager(new ExitTrap());
            }
        } catch (UnsupportedOperationException e) {
            // a JVM without SecurityManager support: System.exit then ends the run
        }
    }

    private void launch() {
        // Expansion files the store installed with the app go into its OBB dir before AppActivity starts.
        String installed = System.getProperty("obb.installed");
        // listFiles returns null for a folder that does not exist, so a wrong path is skipped
        // silently; only names ending in .obb are copied.
        File[] obbs = installed == null ? null : new File(installed).listFiles((dir, name) -> name.endsWith(".obb"));
        if (obbs != null) {
            try {
                for (File obb : obbs) {
                    // The target is the path Helpers gives for that file name, so the downloader
                    // code finds the file where it expects it.
                    File to = new File(com.google.android.vending.expansion.downloader.Helpers.generateSaveFileName(
                            RuntimeEnvironment.getApplication(), obb.getName()));
                    to.getParentFile().mkdirs();
                    Files.copy(obb.toPath(), to.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                }
            } catch (java.io.IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        }
        // setup() takes AppActivity through create, start and resume; it becomes index 0 with no
        // start request attached.
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
        stack.add(new Running(controller.get(), controller, null));
        System.out.println("== AppActivity started (application "
                + RuntimeEnvironment.getApplication().getClass().getName() + ")");
        // Lets the launch settle and prints what the first screens showed, before any command
        // runs.
        report(settle(SETTLE_MAX_MS));
    }

    /**
     * The only way text reaches exec's return value; every printed line goes to standard output
     * and to out.
     */
    private void say(String line) {
        System.out.println(line);
        out.append(line).append('\n');
    }

    // ----------------------------------------------------------------------------- settings

    /** PropertiesUtil's storage with `setting` values on top (they outlast its reloads from the file). */
    private static final class Settings extends Properties {
        /**
         * A concurrent map lets app threads read settings while a command writes one; only the
         * one-argument getProperty consults it.
         */
        final Map<String, String> overrides = new ConcurrentHashMap<>();

        @Override
        public String getProperty(String key) {
            // An override wins over the file's value, including the empty string a setting without
            // VALUE stores.
            String v = overrides.get(key);
            return v != null ? v : super.getProperty(key);
        }
    }

    /** The overrides, after putting a Settings in place of PropertiesUtil.mProperties (a static final). */
    private static Map<String, String> settings() {
        // Once the swap is done, later calls return the same override map. Otherwise the loaded
        // entries are copied into a Settings. Field.set refuses to write a static final field, so
        // the new object is written through Unsafe at the field's static base and offset.
        try {
            Field f = PropertiesUtil.class.getDeclaredField("mProperties");
            f.setAccessible(true);
            Object current = f.get(null);
            if (current instanceof Settings) {
                return ((Settings) current).overrides;
            }
            Settings settings = new Settings();
            settings.putAll((Properties) current);
            Field uf = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
            uf.setAccessible(true);
            sun.misc.Unsafe unsafe = (sun.misc.Unsafe) uf.get(null);
            unsafe.putObject(unsafe.staticFieldBase(f), unsafe.staticFieldOffset(f), settings);
            return settings.overrides;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot override the settings", e);
        }
    }

    /** SdkConfigManager keeps game and channelType from when it was made: it gets the current values. */
    private static void refreshSettings() {
        try {
            // The manager read game and channel type when it was created, so it must be given the
            // current values again after any override.
            SdkConfigManager manager = SdkConfigManager.getInstanse();
            // Each pair maps a private SdkConfigManager field to the settings key whose value it
            // receives.
            for (String[] f : new String[][]{{"mGame", PropertiesUtil.GAME}, {"mChannelNo", PropertiesUtil.CHANNEL_TYPE}}) {
                Field field = SdkConfigManager.class.getDeclaredField(f[0]);
                field.setAccessible(true);
                field.set(manager, PropertiesUtil.getPropertiesValue(f[1]));
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot refresh SdkConfigManager", e);
        }
    }

    // ----------------------------------------------------------------------------- commands

    private void execute(String line) throws Exception {
        // The command is the first word; rest is the trimmed remainder, or "" when the line has
        // only the command.
        String[] head = line.split("\\s+", 2);
        String cmd = head[0];
        String rest = head.length > 1 ? head[1].trim() : "";
        switch (cmd) {
            case "js": {
                // The first word is the JS function name and the rest of the line, spaces and all,
                // its payload; without a payload "{}" is sent.
                String[] p = rest.split("\\s+", 2);
                CocosBridge.callNative(p[0], p.length > 1 ? p[1] : "{}");
                break;
            }
            case "jsb": {
                // A slash-separated class path as the JS bridge writes it, followed by the method
                // and its arguments; arguments are split on spaces, so none can contain one.
                String[] p = rest.split("\\s+");
                if (p.length < 2) {
                    throw new IllegalArgumentException("usage: jsb CLASS METHOD ARG...");
                }
                Class<?> cls = Class.forName(p[0].replace('/', '.'));
                // Only static methods are considered, and their result is printed.
                invoke(cls, null, p[1], Arrays.copyOfRange(p, 2, p.length), true);
                break;
            }
            case "sdk": {
                String[] p = rest.split("\\s+");
                // freshProcess cleared the SDK's statics, so the instance exists only after an
                // init through js.
                Object sdk = PritatixSDK.getInstance();
                if (sdk == null) {
                    throw new IllegalStateException("PritatixSDK.getInstance() is null (init first)");
                }
                invoke(sdk.getClass(), sdk, p[0], Arrays.copyOfRange(p, 1, p.length), false);
                break;
            }
            case "click": {
                // A tap on a view that takes no clicks lands on its nearest clickable parent.
                View v = findView(rest, false);
                // Climbs until a clickable ancestor is found or the root is reached; the root is
                // clicked even if it takes no clicks.
                while (!v.isClickable() && v.getParent() instanceof View) {
                    v = (View) v.getParent();
                }
                v.performClick();
                break;
            }
            case "type": {
                String[] p = rest.split("\\s+", 2);
                // Only text fields match, by id name, text or hint; the rest of the line, spaces
                // included, becomes the text.
                View v = findView(p[0], true);
                ((EditText) v).setText(p.length > 1 ? p[1] : "");
                break;
            }
            case "back": {
                // A showing dialog of the top activity gets the back press before the activity
                // does.
                Dialog d = topDialog();
                if (d != null) {
                    d.onBackPressed();
                } else {
                    top().activity.onBackPressed();
                }
                break;
            }
            case "answer":
                answer(rest.split("\\s+"));
                break;
            case "wait": {
                // Waits in real time, in slices of at most 50 ms; the last slice is the remainder
                // and may be zero or less, in which case step only idles.
                long ms = Long.parseLong(rest);
                long end = System.currentTimeMillis() + ms;
                while (System.currentTimeMillis() < end) {
                    step(Math.min(STEP_MS, end - System.currentTimeMillis()));
                }
                break;
            }
            case "shot":
                shot(rest);
                break;
            case "setting": {
                String[] p = rest.split("\\s+", 2);
                if (p[0].isEmpty()) {
                    throw new IllegalArgumentException("usage: setting KEY [VALUE]");
                }
                // A key alone stores "", and SdkConfigManager is refreshed right away, so game and
                // channel changes apply before init.
                settings().put(p[0], p.length > 1 ? p[1] : "");
                refreshSettings();
                break;
            }
            case "config": {
                // Splits into at most three parts, so the JSON keeps its spaces; without JSON,
                // null is passed and the entry is removed.
                String[] p = rest.split("\\s+", 3);
                String json = p.length > 2 ? p[2] : null;
                if (p.length < 2) {
                    throw new IllegalArgumentException("usage: config plug|channel|urlApi NAME [JSON]");
                } else if ("plug".equals(p[0])) {
                    server.setPlugConfig(p[1], json);
                } else if ("channel".equals(p[0])) {
                    server.setChannelConfig(p[1], json);
                } else if ("urlApi".equals(p[0])) {
                    server.setUrlApi(p[1], json);
                } else {
                    throw new IllegalArgumentException("config: plug, channel or urlApi, not " + p[0]);
                }
                break;
            }
            default:
                throw new IllegalArgumentException("unknown command: " + cmd);
        }
    }

    /** Calls the public method `name` whose text parameters number args.length; callbacks are made up. */
    private void invoke(Class<?> cls, Object target, String name, String[] args, boolean staticOnly) throws Exception {
        // The default message; a conversion error from a candidate method replaces it, so the last
        // one is what is thrown.
        String failure = "no public " + (staticOnly ? "static " : "") + "method " + name + " with "
                + args.length + " text argument(s) in " + cls.getName();
        // Candidates are checked in the order getMethods returns them. The first with a matching
        // name, matching static-ness, a matching count of text parameters and convertible
        // arguments is invoked.
        for (Method m : cls.getMethods()) {
            if (!m.getName().equals(name) || (staticOnly && !Modifier.isStatic(m.getModifiers()))) {
                continue;
            }
            Class<?>[] types = m.getParameterTypes();
            int textCount = 0;
            for (Class<?> t : types) {
                // Callback interfaces and Context parameters are filled by the host, so they do
                // not count toward the text arguments.
                if (!isCallback(t) && !Context.class.isAssignableFrom(t)) {
                    textCount++;
                }
            }
            if (textCount != args.length) {
                continue;
            }
            Object[] values = new Object[types.length];
            int a = 0;
            try {
                for (int i = 0; i < types.length; i++) {
                    if (isCallback(types[i])) {
                        // For example (Context, String, Callable) with the arguments ["x"] gets
                        // the top activity, "x" and a printing proxy.
                        values[i] = printingCallback(types[i]);
                    } else if (Context.class.isAssignableFrom(types[i])) {
                        values[i] = top().activity;
                    } else {
                        values[i] = convert(args[a++], types[i]);
                    }
                }
            } catch (IllegalArgumentException e) {
                // A failed conversion means this overload does not fit; the loop moves on to the
                // next one.
                failure = e.getMessage();
                continue;
            }
            m.setAccessible(true);
            // An exception thrown by the method comes out as InvocationTargetException, which
            // printError unwraps.
            Object result = m.invoke(target, values);
            if (m.getReturnType() != void.class) {
                // A non-void result is queued as "  = value", cut to 400 characters; a null result
                // prints as null.
                events.add("  = " + shorten(String.valueOf(result), 400));
            }
            return;
        }
        throw new IllegalArgumentException(failure);
    }

    private static boolean isCallback(Class<?> t) {
        // Only interfaces whose names start with the SDK's callback package prefix count,
        // subpackages included.
        return t.isInterface() && t.getName().startsWith("com.pritatix.sdk.callback.");
    }

    /**
     * The text null becomes a real null for text parameters; numbers are parsed strictly; booleans
     * accept only true or false in any case. Any other type cannot be given from text, so a method
     * that needs one never matches.
     */
    private static Object convert(String text, Class<?> type) {
        try {
            if (type == String.class || type == Object.class || type == CharSequence.class) {
                return "null".equals(text) ? null : text;
            } else if (type == int.class || type == Integer.class) {
                return Integer.parseInt(text);
            } else if (type == long.class || type == Long.class) {
                return Long.parseLong(text);
            } else if (type == float.class || type == Float.class) {
                return Float.parseFloat(text);
            } else if (type == double.class || type == Double.class) {
                return Double.parseDouble(text);
            } else if (type == boolean.class || type == Boolean.class) {
                if (!"true".equalsIgnoreCase(text) && !"false".equalsIgnoreCase(text)) {
                    throw new IllegalArgumentException("not a boolean: " + text);
                }
                return Boolean.parseBoolean(text);
            }
        } catch (NumberFormatException e) {
            // A parse failure is turned into IllegalArgumentException, which invoke reads as a
            // mismatch; for example "1" for an int works, "1.5" does not.
            throw new IllegalArgumentException("not a " + type.getSimpleName() + ": " + text);
        }
        throw new IllegalArgumentException("cannot pass text as " + type.getName());
    }

    /** A callback that prints each call it gets (with the next report). */
    private Object printingCallback(final Class<?> type) {
        // Object's own methods are answered without printing: equals is identity, hashCode the
        // identity hash, toString "callback Name". The proxy can then be stored and compared
        // without adding lines.
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                if (method.getDeclaringClass() == Object.class) {
                    switch (method.getName()) {
                        case "equals":
                            return proxy == args[0];
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        default:
                            return "callback " + type.getSimpleName();
                    }
                }
                // Each call becomes "  callback Type.method:" followed by each argument cut to 400
                // characters; other tests search for this exact format.
                StringBuilder sb = new StringBuilder("  callback ").append(type.getSimpleName())
                        .append('.').append(method.getName()).append(':');
                if (args != null) {
                    for (Object arg : args) {
                        sb.append(' ').append(shorten(String.valueOf(arg), 400));
                    }
                }
                events.add(sb.toString());
                Class<?> r = method.getReturnType();
                // Methods returning a boolean get false and other primitives get 0, so the caller
                // gets a value where a null would fail to unbox; object returns get null.
                if (r == boolean.class) {
                    return false;
                } else if (r.isPrimitive() && r != void.class) {
                    return 0;
                }
                return null;
            }
        });
    }

    /** answer CODE key=value...: the latest startActivityForResult gets that result. */
    private void answer(String[] p) {
        // The code may be OK, CANCELED (either spelling) or a number; "answer -1" therefore equals
        // OK. Extras are added as strings; an entry with nothing before = is rejected.
        if (p.length == 0 || p[0].isEmpty()) {
            throw new IllegalArgumentException("usage: answer CODE key=value...");
        }
        int code;
        if ("OK".equalsIgnoreCase(p[0])) {
            code = Activity.RESULT_OK;
        } else if ("CANCELED".equalsIgnoreCase(p[0]) || "CANCELLED".equalsIgnoreCase(p[0])) {
            code = Activity.RESULT_CANCELED;
        } else {
            code = Integer.parseInt(p[0]);
        }
        Intent data = new Intent();
        for (int i = 1; i < p.length; i++) {
            int eq = p[i].indexOf('=');
            if (eq <= 0) {
                throw new IllegalArgumentException("not key=value: " + p[i]);
            }
            data.putExtra(p[i].substring(0, eq), p[i].substring(eq + 1));
        }
        Started target = null;
        // Searches from the newest start back, taking the first one that asked for a result and
        // has no answer yet.
        for (int i = startedList.size() - 1; i >= 0; i--) {
            Started s = startedList.get(i);
            if (s.requestCode >= 0 && !s.answered) {
                target = s;
                break;
            }
        }
        if (target == null) {
            throw new IllegalStateException("no startActivityForResult waits for an answer");
        }
        target.answered = true;
        // An activity of the app's own that the host runs for this request closes first.
        for (int i = stack.size() - 1; i > 0; i--) {
            if (stack.get(i).started == target) {
                close(i);
            }
        }
        // The system's permission request: OK grants what it names, CANCELED denies; the activity it
        // paused resumes afterwards.
        boolean permissions = "android.content.pm.action.REQUEST_PERMISSIONS".equals(target.intent.getAction());
        // Only an OK answer grants the permissions listed in the request's extra; any other code
        // leaves them denied.
        if (permissions && code == Activity.RESULT_OK) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                    target.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"));
        }
        // The starter receives the result as onActivityResult for the original intent, with the
        // given code and extras.
        shadowOf(target.starter).receiveResult(target.intent, code, data);
        events.add("  answered " + describe(target.intent) + " with " + code + " " + extras(data.getExtras()));
        // For a permission request the starter is paused and resumed, the way the system's dialog
        // would do it; for any other request the loop runs over an empty list.
        for (Running r : permissions ? stack : Collections.<Running>emptyList()) {
            if (r.activity == target.starter) {
                r.controller.pause().resume();
            }
        }
    }

    /**
     * Two passes over the visible views of the top window: first by id name, then by text (or, for
     * text fields, by hint). The first match in drawing order wins, so an id always beats a text.
     */
    private View findView(String name, boolean editOnly) {
        View root = topRoot();
        List<View> all = new ArrayList<>();
        collect(root, all);
        for (View v : all) {
            if ((!editOnly || v instanceof EditText) && name.equals(idName(v))) {
                return v;
            }
        }
        for (View v : all) {
            if ((!editOnly || v instanceof EditText) && v instanceof TextView
                    && (name.equals(String.valueOf(((TextView) v).getText()))
                    || (editOnly && name.equals(String.valueOf(((TextView) v).getHint()))))) {
                return v;
            }
        }
        throw new IllegalArgumentException("no visible " + (editOnly ? "text field " : "view ") + "'" + name
                + "' in the top window");
    }

    private void shot(String file) throws Exception {
        View root = topRoot();
        // Uses the laid-out size; an unlaid root is measured at most screen size and laid out, and
        // each side is kept at least 1 pixel.
        int w = root.getWidth();
        int h = root.getHeight();
        if (w <= 0 || h <= 0) {
            DisplayMetrics dm = root.getResources().getDisplayMetrics();
            root.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.AT_MOST));
            root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
            w = Math.max(1, root.getWidth());
            h = Math.max(1, root.getHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File(file);
        // Parent folders are created first, so a script can name a path in a folder that does not
        // exist yet.
        if (out.getAbsoluteFile().getParentFile() != null) {
            out.getAbsoluteFile().getParentFile().mkdirs();
        }
        try (OutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        // The line is queued as an event, so it is printed with this step's report.
        events.add("  shot " + out.getPath() + " (" + w + "x" + h + ")");
    }

    // ----------------------------------------------------------------------------- waiting

    /** Runs the main looper for ms of clock time while the same real time passes for other threads. */
    private void step(long ms) {
        // idle runs what is due now. The sleep gives background threads the same real time, and
        // idleFor then advances the looper clock by that amount so delayed posts come due.
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        try {
            main.idle();
            if (ms > 0) {
                try {
                    Thread.sleep(ms);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                main.idleFor(ms, TimeUnit.MILLISECONDS);
            }
        } catch (Throwable t) {
            // Errors from looper tasks are printed instead of thrown, so one failing callback does
            // not stop the wait.
            printError(t);
        }
        try {
            // Looks for started and finished activities after every slice, so a screen change is
            // handled inside the same wait.
            collectActivities();
        } catch (Throwable t) {
            printError(t);
        }
    }

    /**
     * Waits until nothing new has appeared for SETTLE_QUIET_MS while no app thread runs and no main
     * looper task is due soon, or until maxMs. Returns what JS received meanwhile.
     */
    private List<String> settle(long maxMs) {
        // The quiet timer restarts whenever JS calls arrive, the signature changes, an app thread
        // runs or a main task is due within 100 ms. The wait ends after 300 ms of quiet, at maxMs,
        // or as soon as an exit is trapped. A request lasting 1 s keeps an app thread busy, so the
        // wait runs past it.
        List<String> js = new ArrayList<>();
        long start = System.currentTimeMillis();
        long lastChange = start;
        String sig = signature();
        while (System.currentTimeMillis() - start < maxMs) {
            step(STEP_MS);
            List<String> got = takeJs();
            String now = signature();
            if (!got.isEmpty() || !now.equals(sig) || appThreadBusy() || mainTaskSoon()) {
                lastChange = System.currentTimeMillis();
            }
            js.addAll(got);
            sig = now;
            if (System.currentTimeMillis() - lastChange >= SETTLE_QUIET_MS || exitCalled) {
                break;
            }
        }
        // A last step with no clock advance runs what is already due, then the final JS calls are
        // taken.
        step(0);
        js.addAll(takeJs());
        return js;
    }

    private String signature() {
        // Toast, start, event and activity counts plus the rendered window; any difference between
        // two rounds counts as a change.
        return toastCount() + "/" + startedList.size() + "/" + events.size() + "/" + stack.size() + "/"
                + renderWindow();
    }

    private static boolean mainTaskSoon() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Only the paused looper mode can report its next task time; in other modes nothing counts
        // as due.
        if (!(main instanceof ShadowPausedLooper)) {
            return false;
        }
        Duration next = ((ShadowPausedLooper) main).getNextScheduledTaskTime();
        // True only when a task is scheduled and due within 100 ms of the current uptime clock; a
        // time of zero counts as no task.
        return next != null && next.toMillis() > 0 && next.toMillis() - SystemClock.uptimeMillis() <= 100;
    }

    /** True while a thread other than this one runs app code (e.g. an HTTP request). */
    private static boolean appThreadBusy() {
        // A thread counts only if it is RUNNABLE or BLOCKED and has a frame from the app's or the
        // SDK's packages; waiting or sleeping pool threads do not keep settle going.
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            Thread t = e.getKey();
            if (t == Thread.currentThread() || e.getValue().length == 0) {
                continue;
            }
            Thread.State state = t.getState();
            if (state != Thread.State.RUNNABLE && state != Thread.State.BLOCKED) {
                continue;
            }
            for (StackTraceElement f : e.getValue()) {
                String c = f.getClassName();
                if (c.startsWith("com.pritatix.") || c.startsWith("org.cocos2dx.")) {
                    return true;
                }
            }
        }
        return false;
    }

    // ----------------------------------------------------------------------------- activities

    private Running top() {
        // Fails on an empty stack; callers that can meet one check for it first.
        return stack.get(stack.size() - 1);
    }

    private static Activity activityOf(Context c) {
        // Unwraps the ContextWrapper chain to the first Activity; an application context gives
        // null.
        while (c instanceof ContextWrapper) {
            if (c instanceof Activity) {
                return (Activity) c;
            }
            c = ((ContextWrapper) c).getBaseContext();
        }
        return null;
    }

    /** The showing dialog that belongs to the top activity, latest first. */
    private Dialog topDialog() {
        // Walks a copy of the shown-dialog list from newest to oldest. It returns the first dialog
        // still showing whose owner is the top activity or cannot be found; a dialog of a covered
        // activity is skipped.
        if (stack.isEmpty()) {
            return null;
        }
        Activity a = top().activity;
        List<Dialog> dialogs = new ArrayList<>(ShadowDialog.getShownDialogs());
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Dialog d = dialogs.get(i);
            if (d.isShowing()) {
                Activity owner = d.getOwnerActivity() != null ? d.getOwnerActivity() : activityOf(d.getContext());
                if (owner == null || owner == a) {
                    return d;
                }
            }
        }
        return null;
    }

    private View topRoot() {
        Dialog d = topDialog();
        if (d != null) {
            return d.getWindow().getDecorView();
        }
        return top().activity.getWindow().getDecorView();
    }

    /**
     * Takes the activities started since the last look. Those of the app's own package are run by
     * the host (the starter pauses); a finished run activity closes and hands its result back.
     */
    private void collectActivities() {
        // Inserting at the front reverses the order in which the shadow hands out the starts.
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        List<ShadowActivity.IntentForResult> fresh = new ArrayList<>();
        ShadowActivity.IntentForResult ifr;
        while ((ifr = app.getNextStartedActivityForResult()) != null) {
            fresh.add(0, ifr);
        }
        // Drains the plain start queue by as many entries, so those starts are not seen again.
        for (int i = 0; i < fresh.size(); i++) {
            app.getNextStartedActivity();
        }
        for (ShadowActivity.IntentForResult f : fresh) {
            Started s = new Started(f.intent, f.requestCode, stack.isEmpty() ? null : top().activity);
            startedList.add(s);
            String line = "  started " + describe(f.intent)
                    + (f.requestCode >= 0 ? " for result #" + f.requestCode : "") + " " + extras(f.intent.getExtras());
            Class<? extends Activity> own = ownActivity(f.intent);
            // Only an own-package activity with a known starter is run. The starter pauses, the
            // new one is set up and the starter stops: the lifecycle order of a real switch.
            if (own != null && s.starter != null) {
                Running below = top();
                below.controller.pause();
                ActivityController<? extends Activity> c = Robolectric.buildActivity(own, f.intent).setup();
                below.controller.stop();
                stack.add(new Running(c.get(), c, s));
                line += " (shown)";
            }
            events.add(line);
        }
        // Finished activities close; the one below comes back and gets the result.
        for (int i = stack.size() - 1; i >= 0; i--) {
            Running r = stack.get(i);
            if (!r.activity.isFinishing() && !r.activity.isDestroyed()) {
                continue;
            }
            close(i);
            events.add("  finished " + r.activity.getClass().getSimpleName());
            // A finished activity started for a result that answer did not already cover hands its
            // setResult code and data to its starter.
            if (r.started != null && r.started.requestCode >= 0 && !r.started.answered && r.started.starter != null) {
                r.started.answered = true;
                ShadowActivity sa = shadowOf(r.activity);
                shadowOf(r.started.starter).receiveResult(r.started.intent, sa.getResultCode(), sa.getResultIntent());
            }
        }
        // An empty stack means the last activity finished, which counts as the app ending.
        if (stack.isEmpty()) {
            appEnded = true;
        }
        if (exitCalled && !exitReported) {
            exitReported = true;
            appEnded = true;
            events.add("  the app called System.exit: it has ended");
        }
    }

    /** Closes the run activity at index i (pause, the one below resumes, stop, destroy). */
    private void close(int i) {
        // wasTop is computed after the removal: an index equal to the new size means the entry was
        // last. The leaving activity pauses, the one below restarts and resumes, and then the
        // leaving one stops and is destroyed.
        Running r = stack.remove(i);
        boolean wasTop = i == stack.size();
        if (!r.activity.isDestroyed()) {
            r.controller.pause();
        }
        if (wasTop && !stack.isEmpty()) {
            top().controller.restart().start().resume();
        }
        if (!r.activity.isDestroyed()) {
            r.controller.stop().destroy();
        }
    }

    /** The app's own activity class an intent resolves to, or null (then the start is only listed). */
    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> ownActivity(Intent intent) {
        try {
            Context ctx = RuntimeEnvironment.getApplication();
            ResolveInfo ri = ctx.getPackageManager().resolveActivity(intent, 0);
            // Only activities that resolve inside the app's own package are run; anything else,
            // including other apps and system screens, is only listed.
            if (ri == null || ri.activityInfo == null || !ctx.getPackageName().equals(ri.activityInfo.packageName)) {
                return null;
            }
            Class<?> c = Class.forName(ri.activityInfo.name);
            // A resolved class that cannot be loaded, or is not an Activity, also gives null, and
            // the start is only listed.
            return Activity.class.isAssignableFrom(c) ? (Class<? extends Activity>) c : null;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * An explicit component prints its class name; otherwise the action (or "(no action)") and any
     * data URI are printed.
     */
    private static String describe(Intent intent) {
        ComponentName cn = intent.getComponent();
        if (cn != null) {
            return cn.getClassName();
        }
        String s = intent.getAction() != null ? intent.getAction() : "(no action)";
        if (intent.getData() != null) {
            s += " " + intent.getData();
        }
        return s;
    }

    private static String extras(Bundle b) {
        if (b == null || b.isEmpty()) {
            return "{}";
        }
        StringBuilder sb = new StringBuilder("{");
        // Keys are sorted, so the same extras always print the same way; each value is cut to 120
        // characters.
        for (String k : new TreeSet<>(b.keySet())) {
            if (sb.length() > 1) {
                sb.append(", ");
            }
            sb.append(k).append('=').append(shorten(String.valueOf(b.get(k)), 120));
        }
        return sb.append('}').toString();
    }

    // ----------------------------------------------------------------------------- output

    private static List<String> takeJs() {
        // Returns the JS calls the bridge recorded; start() calls it only to discard calls left
        // from an earlier host.
        return Cocos2dxJavascriptJavaBridge.takeCalls();
    }

    private int toastCount() {
        return shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().size();
    }

    /**
     * Prints in a fixed order: JS calls, queued events, new toasts, dialogs closed meanwhile, then
     * the top window.
     */
    private void report(List<String> js) {
        for (String s : js) {
            Matcher m = JS_CALL.matcher(s);
            // Recognised bridge calls print as name plus unescaped payload, cut to 600 characters;
            // anything else prints raw.
            if (m.matches()) {
                say("  JS " + unescape(m.group(1)) + " " + shorten(unescape(m.group(2)), 600));
            } else {
                say("  JS " + shorten(s, 600));
            }
        }
        List<String> ev;
        // Copy and clear happen under the list's own lock, so a callback thread cannot add a line
        // in between and lose it.
        synchronized (events) {
            ev = new ArrayList<>(events);
            events.clear();
        }
        for (String e : ev) {
            say(e);
        }
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (int i = toastsSeen; i < toasts.size(); i++) {
            say("  toast \"" + shorten(toastText(toasts.get(i)), TEXT_MAX) + "\"");
        }
        toastsSeen = toasts.size();
        // Dialogs that came and went within the step (e.g. the welcome bar), with their texts.
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogsSeen; i < dialogs.size(); i++) {
            Dialog d = dialogs.get(i);
            // Only dialogs no longer showing are listed here; a showing dialog appears in the
            // window rendering instead.
            if (!d.isShowing() && d.getWindow() != null) {
                StringBuilder sb = new StringBuilder("  shown and closed: dialog " + d.getClass().getName());
                List<View> views = new ArrayList<>();
                collect(d.getWindow().getDecorView(), views);
                for (View v : views) {
                    if (v instanceof TextView && idName(v) != null && ((TextView) v).getText().length() > 0) {
                        sb.append(' ').append(idName(v)).append(" \"")
                                .append(shorten(((TextView) v).getText().toString(), TEXT_MAX)).append('"');
                    }
                }
                say(sb.toString());
            }
        }
        // Every entry up to the current size is now counted as seen, whether it was printed or
        // not.
        dialogsSeen = dialogs.size();
        if (stack.isEmpty()) {
            return;
        }
        String window = renderWindow();
        // An unchanged window prints only its header line, marked as unchanged.
        if (window.equals(lastWindow)) {
            int nl = window.indexOf('\n');
            say((nl < 0 ? window : window.substring(0, nl)) + " (unchanged)");
        } else {
            say(window);
        }
        lastWindow = window;
        System.out.flush();
    }

    private static String toastText(Toast toast) {
        try {
            Object shadow = Shadow.extract(toast);
            // Reads the toast shadow's private text field first; a toast with a custom view falls
            // back to its first TextView, and "?" means neither gave a text.
            Field f = shadow.getClass().getDeclaredField("text");
            f.setAccessible(true);
            Object text = f.get(shadow);
            if (text != null) {
                return text.toString();
            }
        } catch (Throwable ignored) {
            // the view below is the fallback
        }
        View v = toast.getView();
        if (v != null) {
            List<View> all = new ArrayList<>();
            collect(v, all);
            for (View c : all) {
                if (c instanceof TextView) {
                    return String.valueOf(((TextView) c).getText());
                }
            }
        }
        return "?";
    }

    /**
     * After a header naming the dialog or activity class come: WebViews with their URL, with or
     * without an id; TextViews and ImageViews that have an id, with their text, image name or
     * hint. Views without an id are left out, except WebViews.
     */
    private String renderWindow() {
        if (stack.isEmpty()) {
            return "";
        }
        Dialog d = topDialog();
        StringBuilder sb = new StringBuilder("  window ");
        sb.append(d != null ? "dialog " + d.getClass().getName() : "activity " + top().activity.getClass().getName());
        List<View> all = new ArrayList<>();
        collect(topRoot(), all);
        for (View v : all) {
            String id = idName(v);
            if (v instanceof WebView) {
                sb.append("\n    WebView ").append(id == null ? "" : id + " ").append(((WebView) v).getUrl());
                continue;
            }
            if (id == null || !(v instanceof TextView || v instanceof ImageView)) {
                continue;
            }
            sb.append("\n    ").append(v.getClass().getSimpleName()).append(' ').append(id);
            if (v instanceof ImageView) {
                String image = imageName((ImageView) v);
                if (image != null) {
                    sb.append(" [").append(image).append(']');
                }
            } else {
                CharSequence text = ((TextView) v).getText();
                if (text != null && text.length() > 0) {
                    sb.append(" \"").append(shorten(text.toString(), TEXT_MAX)).append('"');
                } else if (v instanceof EditText && ((EditText) v).getHint() != null) {
                    sb.append(" (hint \"").append(shorten(((EditText) v).getHint().toString(), TEXT_MAX)).append("\")");
                }
            }
        }
        return sb.toString();
    }

    /**
     * The reflective handle on ImageView.mResource, looked up once and reused for every later
     * call.
     */
    private static Field imageResource;

    /** The resource name of the image set with setImageResource, if any. */
    private static String imageName(ImageView v) {
        try {
            if (imageResource == null) {
                imageResource = ImageView.class.getDeclaredField("mResource");
                imageResource.setAccessible(true);
            }
            // Zero means the image was not set from a resource, so no name is shown.
            int res = imageResource.getInt(v);
            return res == 0 ? null : v.getResources().getResourceEntryName(res);
        } catch (Throwable t) {
            return null;
        }
    }

    /** The visible views under root, in drawing order. */
    private static void collect(View v, List<View> out) {
        // Pre-order, matching drawing order; a view that is not VISIBLE hides its whole subtree.
        if (v == null || v.getVisibility() != View.VISIBLE) {
            return;
        }
        out.add(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out);
            }
        }
    }

    private static String idName(View v) {
        if (v.getId() == View.NO_ID) {
            return null;
        }
        try {
            // An id without a resource entry makes the lookup throw, so such views count as having
            // no id.
            return v.getResources().getResourceEntryName(v.getId());
        } catch (Exception e) {
            return null;
        }
    }

    private static String unescape(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                char n = s.charAt(++i);
                // A backslash before n or r gives a newline or carriage return; before any other
                // character it gives that character, so \' becomes a quote. A lone trailing
                // backslash is kept.
                sb.append(n == 'n' ? '\n' : n == 'r' ? '\r' : n);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private static String shorten(String s, int max) {
        // Carriage returns are dropped and newlines become a literal \n, so one entry stays on one
        // line; a 130-character text with max 120 comes out as 120 characters plus "...".
        String one = s.replace("\r", "").replace("\n", "\\n");
        return one.length() > max ? one.substring(0, max) + "..." : one;
    }

    private void printError(Throwable t) {
        // Unwraps the exception from a reflective call, so the method's own failure is shown.
        if (t instanceof InvocationTargetException && t.getCause() != null) {
            t = t.getCause();
        }
        say("  ! " + t);
        int shown = 0;
        for (StackTraceElement f : t.getStackTrace()) {
            String c = f.getClassName();
            // At most four frames are printed, taken from the app's, the SDK's and the stubs'
            // packages, leaving out GameHost's own frames.
            if ((c.startsWith("com.pritatix.") || c.startsWith("org.cocos2dx.") || c.startsWith("stubs."))
                    && !c.equals(GameHost.class.getName()) && shown++ < 4) {
                say("      at " + f);
            }
        }
        // Then the cause chain, one line per cause; the loop ends when a cause equals the one
        // before it.
        for (Throwable cause = t.getCause(); cause != null && cause != t; cause = cause.getCause()) {
            say("    caused by " + cause);
            t = cause;
        }
        System.out.flush();
    }
}
