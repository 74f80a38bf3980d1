package study.kjv.bible;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.bytecode.Sandbox;

/**
 * The host's part of a device for each test, as a fresh install has it: an empty data directory
 * (the working directory stands for the device root), no database handle or helper activity left
 * from an earlier test, a process lifecycle not yet started, and the manifest's content providers installed before the
 * Application's onCreate.
 */
public class Device extends RobolectricTestRunner {
    public Device(Class<?> test) throws InitializationError {
        super(test);
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method test) throws Throwable {
        File data = new File("data");
        if (data.exists()) {
            try (Stream<java.nio.file.Path> files = Files.walk(data.toPath())) {
                // Reverse order deletes children before their directories, because File.delete
                // fails on a non-empty directory.
                files.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
            }
        }
        // Recreates the databases directory under the working directory, mirroring the device path
        // the app copies its database into.
        new File(data, "data/study.kjv.bible/databases").mkdirs();
        for (String singleton : new String[]{"app.bible.data.BibleDatabase", "study.kjv.bible.BibleActivity"}) {
            // Statics are reached through the sandbox class loader. Those are the copies the
            // test's code sees, not this runner's own.
            Field instance = sandbox.getRobolectricClassLoader().loadClass(singleton).getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // Library caches of the previous test's application and activities.
        String[][] caches = {{"androidx.core.content.FileProvider", "sCache"}, {"androidx.appcompat.app.AppCompatDelegate", "sActiveDelegates"}};
        for (String[] cache : caches) {
            Field field = sandbox.getRobolectricClassLoader().loadClass(cache[0]).getDeclaredField(cache[1]);
            field.setAccessible(true);
            ((java.util.Collection<?>) (field.get(null) instanceof java.util.Map ? ((java.util.Map<?, ?>) field.get(null)).values() : field.get(null))).clear();
        }
        // lifecycle-process's start-up state: the process lifecycle starts anew, as in a new process.
        ClassLoader loader = sandbox.getRobolectricClassLoader();
        Field dispatcher = loader.loadClass("androidx.lifecycle.LifecycleDispatcher").getDeclaredField("sInitialized");
        dispatcher.setAccessible(true);
        ((java.util.concurrent.atomic.AtomicBoolean) dispatcher.get(null)).set(false);
        Class<?> owner = loader.loadClass("androidx.lifecycle.ProcessLifecycleOwner");
        Field instance = owner.getDeclaredField("sInstance");
        instance.setAccessible(true);
        Object process = instance.get(null);
        // Zero counters with the pause and stop flags already set, plus a new LifecycleRegistry
        // for the same owner, match a process that has not started. The first public constructor
        // must take the owner.
        Object[][] fresh = {{"mStartedCounter", 0}, {"mResumedCounter", 0}, {"mPauseSent", true}, {"mStopSent", true},
                {"mRegistry", loader.loadClass("androidx.lifecycle.LifecycleRegistry").getConstructors()[0].newInstance(process)}};
        for (Object[] f : fresh) {
            Field field = owner.getDeclaredField((String) f[0]);
            field.setAccessible(true);
            field.set(process, f[1]);
        }
        Object env = ((AndroidSandbox) sandbox).getTestEnvironment();
        // This must be set before super.beforeTest creates the Application, so providers are
        // installed before its onCreate.
        env.getClass().getMethod("setInstallContentProviders", boolean.class).invoke(env, true);
        super.beforeTest(sandbox, method, test);
    }
}
