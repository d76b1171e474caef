/*
 * Drives the SDK from a script of calls inside a Robolectric test. run reads the file line by
 * line. It sends idle lines to the main looper and file lines to the host activity's files folder,
 * and hands every other line to call. call picks a public method by name and argument count and
 * uses convert to turn each word into a value of the parameter's type. After each line, settle
 * pumps the looper, waits for HTTP and Facebook work, and starts any activity the SDK launched, so
 * output keeps the order of the calls. The activities list is shared by all three, and its first
 * entry is the host activity.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.facebook.FacebookSdk;
import com.solnevik.api.ApiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import gameserver.GameServer;
import okhttp3.OkHttpClient;

/**
 * The Unity host example: does the game's part under Robolectric, which stands in for the device.
 * It reads the calls file named by -Dcalls, one call a line ("class method args", the class
 * relative to com.solnevik, "idle ms", or "file name bytes", which writes a file of that size into
 * the game's storage), calls the SDK as Unity would, and prints every UnitySendMessage and callback
 * in order. "activity" and "application" stand for the host's, an interface-typed parameter gets a
 * proxy that prints its callbacks, a Bundle is written as JSON, "{files}" in an argument is the
 * game's files folder, and "null" is null.
 * Run: mvn -q test -Pexample -Dcalls=example/calls.txt
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {
    /**
     * Only ever appended to, so index 0 stays the host activity built in run; settle adds the
     * SDK's own screens and scans every entry for new start intents.
     */
    private final List<Activity> activities = new ArrayList<>();
    /**
     * Set only when a script calls ApiManager.init and stopped after the last line; null means no
     * server was started.
     */
    private GameServer server;

    @Test
    public void run() throws Exception {
        // The host activity has to exist before anything else, because the install source, file
        // paths and the activity and application arguments all come from it.
        activities.add(Robolectric.buildActivity(Activity.class).setup().get());
        // The game as a device has it: installed from Play (AppsFlyer reads the installer).
        String game = activities.get(0).getPackageName();
        shadowOf(activities.get(0).getPackageManager()).setInstallSourceInfo(game, "com.android.vending", "com.android.vending");
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            // Splitting on runs of whitespace means no argument can contain a space; a blank line
            // yields one empty word, which is skipped like a comment line.
            String[] words = line.trim().split("\\s+");
            if (words[0].isEmpty() || words[0].startsWith("#")) {
                continue;
            }
            System.out.println("> " + line.trim());
            if (words[0].equals("idle")) {
                // Advances the main looper's clock instead of waiting in real time, e.g. "idle
                // 5000" runs the tasks posted with delays up to 5 s.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(words[1])));
            } else if (words[0].equals("file")) {
                // Writes words[2] zero bytes, e.g. "file save.dat 1024" makes a 1024-byte file in
                // the host's files folder.
                Files.write(Paths.get(activities.get(0).getFilesDir().getPath(), words[1]), new byte[Integer.parseInt(words[2])]);
            } else {
                // Everything after the class and method names is an argument, so "api.ApiManager
                // init a b c" passes three words.
                Object result = call(words[0], words[1], Arrays.copyOfRange(words, 2, words.length));
                if (result != null) {
                    System.out.println("returned " + result);
                }
            }
            // Settling after every line, idle and file included, keeps each line's output together
            // before the next line is echoed.
            settle();
        }
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Tries each public method with the wanted name and arity in turn, and the first whose words
     * all convert is called. Overloads are therefore told apart by whether the words parse: "5"
     * fits an int overload, while "abc" falls through to a String one. Instance methods are called
     * on whatever the class's static getInstance returns.
     */
    private Object call(String className, String name, String[] args) throws Exception {
        Class<?> type = Class.forName("com.solnevik." + className);
        for (Method method : type.getMethods()) {
            if (!method.getName().equals(name) || method.getParameterCount() != args.length) {
                continue;
            }
            Object[] values = new Object[args.length];
            try {
                for (int i = 0; i < args.length; i++) {
                    values[i] = convert(method.getParameterTypes()[i], args[i]);
                }
            } catch (IllegalArgumentException e) {
                // A word that does not fit only moves on to the next candidate; any other
                // exception from convert ends the run.
                continue;
            }
            Object target = Modifier.isStatic(method.getModifiers()) ? null : type.getMethod("getInstance").invoke(null);
            Object result = method.invoke(target, values);
            // The local server is built from init's second and third words, after init itself has
            // run.
            if (type == ApiManager.class && name.equals("init")) {
                server = new GameServer(args[1], args[2]);
                server.install();
            }
            return result;
        }
        throw new NoSuchMethodException(className + "." + name + " taking " + args.length + " arguments like these");
    }

    /**
     * Turns one word into a value for one parameter type, or throws IllegalArgumentException so
     * that call tries another overload. The checks run in a fixed order: null, String, numbers,
     * boolean, host activity, application, JSON, Bundle, interface proxy, and last any class with
     * a static getInstance.
     */
    private Object convert(Class<?> type, String arg) throws Exception {
        // A primitive parameter never gets null; "null" for an int goes on to fail parsing.
        if (arg.equals("null") && !type.isPrimitive()) {
            return null;
        } else if (type == String.class) {
            return arg.replace("{files}", activities.get(0).getFilesDir().getPath());
        } else if (type == int.class || type == long.class || type == double.class || type == float.class) {
            try {
                return type == int.class ? Integer.valueOf(arg) : type == long.class ? Long.valueOf(arg)
                        : type == double.class ? (Object) Double.valueOf(arg) : Float.valueOf(arg);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException(e);
            }
        } else if (type == boolean.class) {
            // Boolean.valueOf never fails, so any word fits a boolean: "true" in any case gives
            // true, and everything else gives false.
            return Boolean.valueOf(arg);
        } else if (type.isAssignableFrom(Activity.class) && arg.equals("activity")) {
            return activities.get(0);
        } else if (type.isInstance(activities.get(0).getApplication()) && arg.equals("application")) {
            return activities.get(0).getApplication();
        } else if (type == com.alibaba.fastjson.JSONObject.class) {
            return JSON.parseObject(arg);
        } else if (type == Bundle.class) {
            Bundle bundle = new Bundle();
            // Every number becomes a double, so {"level":3} is read back as 3.0; everything else,
            // nested objects included, is stored as its string form.
            JSON.parseObject(arg).forEach((key, value) -> {
                if (value instanceof Number) {
                    bundle.putDouble(key, ((Number) value).doubleValue());
                } else {
                    bundle.putString(key, String.valueOf(value));
                }
            });
            return bundle;
        } else if (type.isInterface()) {
            // Each callback is printed with its arguments joined by spaces, e.g. "callback
            // NetCallBack.success {...}", and returns null.
            return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, values) -> {
                if (method.getDeclaringClass() == Object.class) {
                    // Object's own methods keep working so the SDK can compare, hash or print the
                    // proxy: equals is identity, and hashCode and toString are answered by this
                    // host object.
                    return method.getName().equals("equals") ? proxy == values[0] : method.invoke(this, values);
                }
                System.out.println("callback " + type.getSimpleName() + "." + method.getName() + " "
                        + (values == null ? "" : String.join(" ", Arrays.stream(values).map(String::valueOf).toArray(String[]::new))));
                return null;
            });
        }
        try {
            // Any other class-typed parameter takes the class's singleton whatever the word is; a
            // class without getInstance makes this overload unfit.
            return type.getMethod("getInstance").invoke(null);
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException(arg + " is no " + type.getSimpleName());
        }
    }

    /**
     * Lets the main looper and pending HTTP calls (the API's and Facebook's) finish, and starts the
     * SDK's activities.
     */
    private void settle() throws Exception {
        // The API's OkHttpClient is read reflectively from ApiManager's private static field named
        // client.
        Field field = ApiManager.class.getDeclaredField("client");
        field.setAccessible(true);
        // Gives up after 15 s so a call that never finishes cannot hang the run; otherwise the
        // loop ends on the first round with nothing running and nothing new started.
        long end = System.currentTimeMillis() + 15000;
        boolean busy = true;
        while (busy && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // Busy while OkHttp has calls in flight or Facebook's executor has active threads; the
            // cast relies on getExecutor returning a ThreadPoolExecutor.
            busy = ((OkHttpClient) field.get(null)).dispatcher().runningCallsCount() > 0
                    || ((ThreadPoolExecutor) FacebookSdk.getExecutor()).getActiveCount() > 0;
            // Iterates a copy because building a started activity appends to the list; the new
            // activity is checked in the next round.
            for (Activity activity : new ArrayList<>(activities)) {
                Intent intent = shadowOf(activity).getNextStartedActivity();
                if (intent == null) {
                    continue;
                }
                // A start counts as busy so the next round idles again and sees what the new
                // activity posts.
                busy = true;
                String started = intent.getComponent() == null ? null : intent.getComponent().getClassName();
                // Only the SDK's own activities are built and run; intents for other screens, such
                // as a share dialog, are just printed.
                if (started != null && started.startsWith("com.solnevik.")) {
                    activities.add(Robolectric.buildActivity(Class.forName(started).asSubclass(Activity.class), intent).setup().get());
                } else {
                    System.out.println("startActivity " + intent);
                }
            }
            // The 20 ms pause lets the HTTP and executor threads make progress between busy
            // rounds.
            Thread.sleep(busy ? 20 : 0);
        }
    }
}
