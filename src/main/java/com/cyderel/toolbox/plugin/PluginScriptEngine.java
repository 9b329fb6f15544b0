/*
 * Runs plugin scripts in Lua (luaj) or JavaScript (Rhino) and gives each script an `app` object.
 * Calls on that object reach device services: speech, media playback, toasts, intents, per-plugin
 * settings, file access, timers and plugin views. One process-wide instance holds all shared
 * state: Lua globals and JS scopes keyed by plugin id, pending commands, the single media player,
 * and the timer maps. For Lua, the first run per plugin builds the globals, injects `app` and
 * `cmd`, runs `main.lua`, then runs the action script, and later runs reuse those globals. Timers
 * fire on their own threads and post back to the main looper, which then calls a named global Lua
 * function.
 */
package com.cyderel.toolbox.plugin;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.widget.Toast;

import com.cyderel.toolbox.PluginScriptActivity;
import com.cyderel.toolbox.PluginSettingsActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;
import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.compiler.LuaC;
import org.luaj.vm2.lib.OneArgFunction;
import org.luaj.vm2.lib.TwoArgFunction;
import org.luaj.vm2.lib.ZeroArgFunction;
import org.luaj.vm2.lib.jse.JsePlatform;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Script runs and timer callbacks are posted to the main looper, so the Lua globals and JS scopes
 * are used from that thread.
 */
public class PluginScriptEngine {
    
    /**
     * Created on the first getInstance call and never reset, not even by cleanup.
     */
    private static PluginScriptEngine instance;
    /**
     * The application context is kept rather than the caller's context, so the singleton holds no
     * activity; every intent started from it therefore needs FLAG_ACTIVITY_NEW_TASK.
     */
    private Context appContext;
    
    /**
     * Built once in the constructor and set to null by cleanup, after which the speech methods do
     * nothing.
     */
    private TextToSpeech tts;
    /**
     * One player is shared by beep and the music methods, so a beep releases any music that is
     * playing.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Kept in the range 0 to 1 by setVolume and applied to each new player in playMusic; beep does
     * not use it.
     */
    private float volume = 1.0f;
    
    /**
     * Keyed as pid + "_" + funcName, so each plugin/function pair has at most one stored one-shot
     * timer.
     */
    private Map<String, Timer> scheduledTasks;
    /**
     * Created lazily by scheduleRepeatingTask; cancelRepeatingTask and cleanup check it for null.
     */
    private Map<Integer, Timer> repeatingTasks;
    /**
     * Pre-incremented before use, so the first id handed out is 1 and no task gets id 0.
     */
    private int repeatingTaskIdCounter = 0;
    
    /**
     * Per-plugin Lua state, kept so that globals defined by main.lua or by earlier action scripts
     * survive between executeLuaScript calls.
     */
    private Map<String, Globals> luaGlobals;
    /**
     * Holds the scope from the most recent executeJSScript for each plugin; callJSFunction looks
     * up functions here.
     */
    private Map<String, Scriptable> jsScopes;
    
    private PluginScriptEngine(Context context) {
        appContext = context.getApplicationContext();
        // mainHandler is declared further down but must be set here, before any run or timer posts
        // to it.
        mainHandler = new Handler(Looper.getMainLooper());
        scheduledTasks = new HashMap<>();
        luaGlobals = new HashMap<>();
        jsScopes = new HashMap<>();
        // Speech engine setup is asynchronous; the constructor does not wait for it.
        initTTS();
    }

    
    /**
     * Not synchronized; the first caller's context decides appContext, and the context passed on
     * later calls is ignored.
     */
    public static PluginScriptEngine getInstance(Context context) {
        if (instance == null) {
            instance = new PluginScriptEngine(context);
        }
        return instance;
    }
    
    private void initTTS() {
        // The listener only logs a failure; tts stays non-null either way, so callers cannot tell
        // whether speech is available.
        tts = new TextToSpeech(appContext, status -> {
            if (status != TextToSpeech.SUCCESS) {
                Log.e("PluginScriptEngine", "TTS初始化失败");
            }
        });
    }
    
    public void executeLuaScript(String pluginId, File pluginDir, String script) {
        // Posting makes the call return at once and keeps all Lua work on the main thread; errors
        // come back as a toast and a log entry, not as exceptions.
        mainHandler.post(() -> {
            try {
                Log.i("PluginScriptEngine", "executeLuaScript: pluginId=" + pluginId + " script=" + script);
                Globals globals = luaGlobals.get(pluginId);
                if (globals == null) {
                    Log.i("PluginScriptEngine", "Creating new globals for " + pluginId);
                    globals = JsePlatform.standardGlobals();
                    // The globals are stored before main.lua runs, so if main.lua throws, the next
                    // call finds them and skips main.lua.
                    luaGlobals.put(pluginId, globals);
                    
                    // The app table keeps the pluginDir from this first call; later calls with a
                    // different directory still use the original one.
                    LuaValue app = createLuaAppObject(pluginId, pluginDir);
                    globals.set("app", app);
                    
                    // 注入待处理指令
                    String pendingCmd = pendingCmdMap.remove(pluginId);
                    // remove() consumes the pending command so it is injected only once; with none
                    // pending, cmd is set to "" so scripts can treat it as a string.
                    if (pendingCmd != null) {
                        globals.set("cmd", LuaValue.valueOf(pendingCmd));
                        Log.i("PluginScriptEngine", "注入cmd=" + pendingCmd + " for " + pluginId);
                    } else {
                        globals.set("cmd", LuaValue.valueOf(""));
                    }
                    // Installs the LuaC compiler on these globals before any source text is passed
                    // to globals.load.
                    LuaC.install(globals);
                    
                    File mainFile = new File(pluginDir, "main.lua");
                    // main.lua is optional: a missing or unreadable file is only logged, and the
                    // action script below still runs.
                    if (mainFile.exists()) {
                        Log.i("PluginScriptEngine", "Loading main.lua from " + mainFile.getAbsolutePath());
                        String mainScript = readFile(mainFile.getAbsolutePath());
                        if (mainScript != null) {
                            LuaValue chunk = globals.load(mainScript, "main.lua");
                            LuaValue result = chunk.call();
                            Log.i("PluginScriptEngine", "main.lua executed, result type: " + result.typename());
                            // A table returned by main.lua becomes the global `plugin` so action
                            // scripts can reach its fields; any other return value is dropped.
                            if (result.istable()) {
                                globals.set("plugin", result);
                            }
                        } else {
                            Log.e("PluginScriptEngine", "main.lua read returned null");
                        }
                    } else {
                        Log.w("PluginScriptEngine", "main.lua not found at " + mainFile.getAbsolutePath());
                    }
                } else if (pendingCmdMap.get(pluginId) != null) {
                    globals.set("cmd", LuaValue.valueOf(pendingCmdMap.remove(pluginId)));
                }
                
                Log.i("PluginScriptEngine", "Executing action script: " + script);
                // Each action script is compiled fresh into the same globals, so it sees what
                // main.lua defined and can add globals of its own.
                LuaValue chunk = globals.load(script, "plugin_script");
                chunk.call();
                Log.i("PluginScriptEngine", "Action script executed successfully");
                
            } catch (Exception e) {
                showToast("Lua错误: " + e.getMessage());
                Log.e("PluginScriptEngine", "Lua脚本执行失败: " + e.getMessage(), e);
            }
        });
    }

    
    /**
     * Each entry wraps an engine method in a luaj function that converts its Lua arguments; pid
     * and pluginDir are captured, so the table is tied to one plugin.
     */
    private LuaValue createLuaAppObject(String pid, File pluginDir) {
        LuaValue app = LuaValue.tableOf();
        
        app.set("speak", new OneArgFunction() {
            @Override
            public LuaValue call(LuaValue text) {
                speak(text.tojstring());
                return LuaValue.NIL;
            }
        });
        
        app.set("stopSpeak", new ZeroArgFunction() {
            @Override
            public LuaValue call() {
                stopSpeak();
                return LuaValue.NIL;
            }
        });
        
        app.set("setSpeechRate", new OneArgFunction() {
            @Override
            public LuaValue call(LuaValue rate) {
                setSpeechRate((float) rate.todouble());
                return LuaValue.NIL;
            }
        });
        
        app.set("beep", new ZeroArgFunction() {
            @Override
            public LuaValue call() {
                beep();
                return LuaValue.NIL;
            }
        });
        
        app.set("showToast", new OneArgFunction() {
            @Override
            public LuaValue call(LuaValue text) {
                showToast(text.tojstring());
                return LuaValue.NIL;
            }
        });
        
        app.set("openUrl", new OneArgFunction() {
            @Override
            public LuaValue call(LuaValue url) {
                openUrl(url.tojstring());
                return LuaValue.NIL;
            }
        });
        
        app.set("openApp", new OneArgFunction() {
            @Override
            public LuaValue call(LuaValue packageName) {
                openApp(packageName.tojstring());
                return LuaValue.NIL;
            }
        });
        
        app.set("playMusic", new OneArgFunction() {
            @Override
            public LuaValue call(LuaValue path) {
                // The Lua path is resolved against the plugin directory; playMusic then decides
                // between a file path and an asset path.
                playMusic(pluginDir.getAbsolutePath() + "/" + path.tojstring());
                return LuaValue.NIL;
            }
        });
        
        app.set("pauseMusic", new ZeroArgFunction() {
            @Override
            public LuaValue call() {
                pauseMusic();
                return LuaValue.NIL;
            }
        });
        
        app.set("resumeMusic", new ZeroArgFunction() {
            @Override
            public LuaValue call() {
                resumeMusic();
                return LuaValue.NIL;
            }
        });
        
        app.set("stopMusic", new ZeroArgFunction() {
            @Override
            public LuaValue call() {
                stopMusic();
                return LuaValue.NIL;
            }
        });
        
        app.set("setVolume", new OneArgFunction() {
            @Override
            public LuaValue call(LuaValue vol) {
                setVolume((float) vol.todouble());
                return LuaValue.NIL;
            }
        });
        
        app.set("scheduleTask", new TwoArgFunction() {
            @Override
            public LuaValue call(LuaValue funcName, LuaValue delay) {
                // The delay is read as a double and truncated to whole milliseconds, so 1500.7
                // becomes 1500.
                scheduleTask(pid, funcName.tojstring(), (long) delay.todouble());
                return LuaValue.NIL;
            }
        });
        
        app.set("cancelScheduledTask", new OneArgFunction() {
            @Override
            public LuaValue call(LuaValue funcName) {
                // Builds the same pid_funcName key that scheduleTask stores timers under.
                cancelScheduledTask(pid + "_" + funcName.tojstring());
                return LuaValue.NIL;
            }
        });
        
        app.set("getSetting", new OneArgFunction() {
            @Override
            public LuaValue call(LuaValue key) {
                String value = getPluginSetting(pid, key.tojstring());
                // A missing setting comes back as "", so a script cannot tell an unset key from an
                // empty value.
                return LuaValue.valueOf(value != null ? value : "");
            }
        });
        
        app.set("setSetting", new TwoArgFunction() {
            @Override
            public LuaValue call(LuaValue key, LuaValue value) {
                setPluginSetting(pid, key.tojstring(), value.tojstring());
                return LuaValue.NIL;
            }
        });
        
        app.set("createView", new OneArgFunction() {
            @Override
            public LuaValue call(LuaValue config) {
                createView(pid, config.tojstring());
                return LuaValue.NIL;
            }
        });
        
        app.set("updateView", new TwoArgFunction() {
            @Override
            public LuaValue call(LuaValue viewId, LuaValue viewConfig) {
                updateView(pid, viewId.tojstring(), viewConfig.tojstring());
                return LuaValue.NIL;
            }
        });
        
        app.set("showFilePicker", new OneArgFunction() {
            @Override
            public LuaValue call(LuaValue type) {
                showFilePicker(type.tojstring());
                return LuaValue.NIL;
            }
        });
        
        app.set("openPluginSettings", new ZeroArgFunction() {
            @Override
            public LuaValue call() {
                openPluginSettings();
                return LuaValue.NIL;
            }
        });
        
        app.set("readFile", new OneArgFunction() {
            @Override
            public LuaValue call(LuaValue path) {
                // The path is passed on as given and is not resolved against the plugin directory;
                // a failed read gives "".
                String content = readFile(path.tojstring());
                return LuaValue.valueOf(content != null ? content : "");
            }
        });
        
        app.set("writeFile", new TwoArgFunction() {
            @Override
            public LuaValue call(LuaValue path, LuaValue content) {
                // The success flag from writeFile is dropped, so Lua always gets nil.
                writeFile(path.tojstring(), content.tojstring());
                return LuaValue.NIL;
            }
        });
        
        app.set("getPluginDataDir", new ZeroArgFunction() {
            @Override
            public LuaValue call() {
                return LuaValue.valueOf(pluginDir.getAbsolutePath());
            }
        });
        
        app.set("scheduleRepeatingTask", new TwoArgFunction() {
            @Override
            public LuaValue call(LuaValue interval, LuaValue funcName) {
                // The argument order is (interval, funcName), the reverse of scheduleTask; the
                // returned id is what cancelScheduledTask below expects.
                int taskId = scheduleRepeatingTask(interval.tolong(), pid, funcName.tojstring());
                return LuaValue.valueOf(taskId);
            }
        });
        
        // Replaces the name-based cancelScheduledTask entry set above
        app.set("cancelScheduledTask", new OneArgFunction() {
            @Override
            public LuaValue call(LuaValue taskId) {
                // The id is converted with toint, matching the int keys of repeatingTasks.
                cancelRepeatingTask(taskId.toint());
                return LuaValue.NIL;
            }
        });
        
        app.set("getTimeMillis", new ZeroArgFunction() {
            @Override
            public LuaValue call() {
                // Wall-clock time in milliseconds since the epoch, returned as a Lua number.
                return LuaValue.valueOf(System.currentTimeMillis());
            }
        });
        
        return app;
    }
    
    /**
     * Runs on the caller's thread; timer callbacks call it only through the main handler. An
     * unknown plugin or a non-function global is silently ignored, and the function gets no
     * arguments.
     */
    public void callLuaFunction(String pluginId, String functionName) {
        try {
            Globals globals = luaGlobals.get(pluginId);
            if (globals == null) return;
            
            // Looks up only top-level globals, so functions stored inside the `plugin` table
            // cannot be reached by name here.
            LuaValue func = globals.get(functionName);
            if (func.isfunction()) {
                func.invoke();
            }
            
        } catch (Exception e) {
            Log.e("PluginScriptEngine", "调用Lua函数失败: " + e.getMessage(), e);
        }
    }
    
    /**
     * Unlike the Lua path, every call builds a new scope and replaces the stored one, so JS
     * globals do not carry over between calls; no main file is loaded and no cmd is injected.
     */
    public void executeJSScript(String pluginId, File pluginDir, String script) {
        mainHandler.post(() -> {
            try {
            // Context.enter binds a Rhino context to the current thread and must be balanced by
            // the exit in finally.
            org.mozilla.javascript.Context rhinoContext = org.mozilla.javascript.Context.enter();
            // Level -1 makes Rhino interpret scripts instead of generating JVM bytecode, which
            // Android cannot load.
            rhinoContext.setOptimizationLevel(-1);
            
            ScriptableObject scope = rhinoContext.initStandardObjects();
            jsScopes.put(pluginId, scope);
            
            // Wraps the bridge so that its public methods can be called from scripts as
            // app.speak(...) and so on.
            Object appObj = org.mozilla.javascript.Context.javaToJS(new JSAppBridge(this, pluginId, pluginDir), scope);
            ScriptableObject.putProperty(scope, "app", appObj);
            
            // The source name and starting line number 1 appear in Rhino error messages.
            rhinoContext.evaluateString(scope, script, "plugin_script", 1, null);
            
        } catch (RhinoException e) {
            Log.e("PluginScriptEngine", "JavaScript脚本执行失败: " + e.getMessage(), e);
            showToast("JavaScript错误: " + e.getMessage());
        } finally {
            org.mozilla.javascript.Context.exit();
        }
        });
    }
    
    public void callJSFunction(String pluginId, String functionName) {
        mainHandler.post(() -> {
            try {
            org.mozilla.javascript.Context rhinoContext = org.mozilla.javascript.Context.enter();
            Scriptable scope = jsScopes.get(pluginId);
            // This early return still passes through finally, so enter and exit stay balanced.
            if (scope == null) return;
            
            Object func = scope.get(functionName, scope);
            // Only callable Function values are invoked, with the scope as `this` and no
            // arguments; other values are ignored.
            if (func instanceof Function) {
                ((Function) func).call(rhinoContext, scope, scope, new Object[0]);
            }
            
        } catch (Exception e) {
            Log.e("PluginScriptEngine", "调用JS函数失败: " + e.getMessage(), e);
        } finally {
            org.mozilla.javascript.Context.exit();
        }
        });
    }
    
    public void speak(String text) {
        if (tts != null) {
            // QUEUE_FLUSH drops any utterance already queued or playing, so each call interrupts
            // the last.
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
        }
    }
    
    public void stopSpeak() {
        if (tts != null) {
            tts.stop();
        }
    }
    
    public void setSpeechRate(float rate) {
        if (tts != null) {
            tts.setSpeechRate(rate);
        }
    }
    
    /**
     * Releases the current player first, which stops any music, then plays the device's default
     * notification sound on a new player.
     */
    public void beep() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(appContext, Settings.System.DEFAULT_NOTIFICATION_URI);
            // prepare() is synchronous, so the calling thread waits until the sound is ready to
            // start.
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception e) {
            Log.e("PluginScriptEngine", "beep失败", e);
        }
    }

    
    public void showToast(String text) {
        // Toasts need a looper thread; calls from scripts arrive on the main looper.
        Toast.makeText(appContext, text, Toast.LENGTH_SHORT).show();
    }
    
    public void openUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        appContext.startActivity(intent);
    }
    
    public void openApp(String packageName) {
        // The launch intent is null when the package is missing or has no launcher activity, and
        // then nothing is started.
        Intent intent = appContext.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            appContext.startActivity(intent);
        }
    }
    
    /**
     * Any current player is stopped and released first; the path is used as a file when it exists
     * and otherwise opened as an app asset.
     */
    public void playMusic(String path) {
        try {
            stopMusic();
            mediaPlayer = new MediaPlayer();
            
            File file = new File(path);
            if (file.exists()) {
                mediaPlayer.setDataSource(path);
            } else {
                AssetFileDescriptor afd = appContext.getAssets().openFd(path);
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The player has taken the descriptor during setDataSource, so it can be closed
                // here.
                afd.close();
            }
            
            // The stored volume is applied before start so that a new track begins at the last
            // level set.
            mediaPlayer.setVolume(volume, volume);
            mediaPlayer.prepare();
            mediaPlayer.start();
            
        } catch (Exception e) {
            Log.e("PluginScriptEngine", "playMusic失败: " + e.getMessage(), e);
        }
    }
    
    public void pauseMusic() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }
    
    public void resumeMusic() {
        // Also restarts a track that has finished, since a completed player reports that it is not
        // playing.
        if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
            mediaPlayer.start();
        }
    }
    
    /**
     * The player is stopped only if it is playing but always released and nulled, so later pause
     * and resume calls do nothing.
     */
    public void stopMusic() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
    
    public void setVolume(float vol) {
        // Clamps to the 0..1 range MediaPlayer accepts: 1.5 becomes 1 and -0.2 becomes 0.
        volume = Math.max(0, Math.min(1, vol));
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(volume, volume);
        }
    }
    
    /**
     * One-shot: for example, scheduleTask("p", "tick", 2000) calls global tick of plugin p about 2
     * s later. A second call for the same pair cancels the first, so only the latest one fires.
     */
    public void scheduleTask(String pid, String funcName, long delayMillis) {
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Cancelling its own Timer ends that timer thread after this run; the map entry
                // stays until it is replaced, cancelled or cleared by cleanup.
                timer.cancel();
                mainHandler.post(() -> callLuaFunction(pid, funcName));
            }
        }, delayMillis);
        Timer replaced = scheduledTasks.put(pid + "_" + funcName, timer);
        if (replaced != null) {
            replaced.cancel();
        }
    }
    
    public void cancelScheduledTask(String taskId) {
        Timer timer = scheduledTasks.remove(taskId);
        if (timer != null) {
            timer.cancel();
        }
    }
    
    /**
     * Held until the next executeLuaScript for this plugin consumes it; a second call before then
     * overwrites the first.
     */
    public void setCmdForPlugin(String pid, String cmd) {
        pendingCmdMap.put(pid, cmd);
    }
    
    /**
     * Fixed-rate repetition: with 1000 ms the function runs at about 1 s, 2 s, 3 s and so on.
     * Timer rejects an interval of zero or less with IllegalArgumentException.
     */
    public int scheduleRepeatingTask(long intervalMillis, String pid, String funcName) {
        if (repeatingTasks == null) {
            repeatingTasks = new HashMap<>();
        }
        int taskId = ++repeatingTaskIdCounter;
        Timer timer = new Timer();
        // At fixed rate, missed runs are caught up in quick succession, and each run posts its own
        // call.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                mainHandler.post(() -> {
                    callLuaFunction(pid, funcName);
                });
            }
        }, intervalMillis, intervalMillis);
        repeatingTasks.put(taskId, timer);
        return taskId;
    }
    
    /**
     * An unknown id, or one that was already cancelled, is ignored.
     */
    public void cancelRepeatingTask(int taskId) {
        if (repeatingTasks == null) {
            return;
        }
        Timer timer = repeatingTasks.remove(taskId);
        if (timer != null) {
            timer.cancel();
        }
    }
    
    public String getPluginSetting(String pluginId, String key) {
        // Each plugin has its own preferences file named "plugin_settings_" plus its id; getString
        // returns null for a missing key.
        android.content.SharedPreferences prefs = appContext.getSharedPreferences("plugin_settings_" + pluginId, Context.MODE_PRIVATE);
        return prefs.getString(key, null);
    }
    
    public void setPluginSetting(String pluginId, String key, String value) {
        android.content.SharedPreferences prefs = appContext.getSharedPreferences("plugin_settings_" + pluginId, Context.MODE_PRIVATE);
        // apply() updates memory at once and writes to disk in the background, so a
        // getPluginSetting right after sees the new value.
        prefs.edit().putString(key, value).apply();
    }
    
    /**
     * Assigned in the constructor before any other method can post to it.
     */
    private Handler mainHandler;
    /**
     * Commands waiting to be injected as the Lua global cmd, keyed by plugin id and removed once
     * used.
     */
    private final Map<String, String> pendingCmdMap = new HashMap<>();
    
    public void createView(String pluginId, String viewConfig) {
        // The view config string is passed through unchanged as an extra; PluginScriptActivity
        // interprets it.
        mainHandler.post(() -> {
            try {
                Intent intent = new Intent(appContext, PluginScriptActivity.class);
                intent.putExtra(PluginScriptActivity.EXTRA_PLUGIN_ID, pluginId);
                intent.putExtra(PluginScriptActivity.EXTRA_VIEW_CONFIG, viewConfig);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                appContext.startActivity(intent);
            } catch (Exception e) {
                showToast("打开插件页面失败: " + e.getMessage());
            }
        });
    }
    
    public void updateView(String pluginId, String viewId, String viewConfig) {
        // Only the activity currently registered for this plugin is updated; with none active, the
        // update is dropped.
        PluginScriptActivity activity = PluginScriptActivity.getActive(pluginId);
        if (activity != null) {
            try {
                // Expects a JSON object, e.g. {"text":"Go","backgroundColor":"#FF0000"}. Text is
                // applied through both the view and button updaters, so viewId can name either
                // kind of widget.
                JSONObject config = new JSONObject(viewConfig);
                if (config.has("text")) {
                    String text = config.getString("text");
                    activity.updateViewText(viewId, text);
                    activity.updateButtonText(viewId, text);
                }
                if (config.has("textColor")) {
                    activity.updateViewColor(viewId, config.getString("textColor"));
                }
                if (config.has("backgroundColor")) {
                    activity.updateButtonColor(viewId, config.getString("backgroundColor"));
                }
            } catch (Exception e) {
                // A config that is not JSON, such as plain "Hello", is used as the new text;
                // exceptions from the update calls above also end up here.
                activity.updateViewText(viewId, viewConfig);
                activity.updateButtonText(viewId, viewConfig);
            }
        }
    }
    
    public void showFilePicker(String filter) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType(filter != null ? filter : "*/*");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The picker is started with startActivity, not for a result, so the chosen file does not
        // reach the script.
        appContext.startActivity(intent);
    }
    
    public void openPluginSettings() {
        try {
            // Opens the settings screen without a plugin id extra.
            Intent intent = new Intent(appContext, PluginSettingsActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            appContext.startActivity(intent);
        } catch (Exception e) {
            Log.e("PluginScriptEngine", "openPluginSettings失败", e);
        }
    }
    
    /**
     * Reads the whole file into a buffer sized from file.length() and decodes it as UTF-8; any
     * error, such as a missing file, gives null.
     */
    public String readFile(String filePath) {
        try {
            File file = new File(filePath);
            FileInputStream fis = new FileInputStream(file);
            byte[] data = new byte[(int) file.length()];
            int totalRead = 0;
            while (totalRead < data.length) {
                // read() may return fewer bytes than asked for, so the loop keeps going until the
                // buffer is full.
                int read = fis.read(data, totalRead, data.length - totalRead);
                // Stops early if the stream ends before the reported length.
                if (read < 0) break;
                totalRead += read;
            }
            fis.close();
            return new String(data, "UTF-8");
        } catch (Exception e) {
            Log.e("PluginScriptEngine", "readFile失败: " + e.getMessage(), e);
            return null;
        }
    }
    
    public boolean writeFile(String filePath, String content) {
        try {
            File file = new File(filePath);
            // Creates missing parent directories first; a bare file name has no parent, which
            // throws here and gives false.
            file.getParentFile().mkdirs();
            // Opening without append truncates the file, so existing content is replaced.
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(content.getBytes("UTF-8"));
            fos.close();
            return true;
        } catch (Exception e) {
            Log.e("PluginScriptEngine", "writeFile失败: " + e.getMessage(), e);
            return false;
        }
    }
    
    /**
     * Releases speech, the player and all timers, but keeps the Lua globals, JS scopes, pending
     * commands and the instance itself; speech stays off afterwards because initTTS is not run
     * again.
     */
    public void cleanup() {
        if (tts != null) {
            tts.shutdown();
            tts = null;
        }
        
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        
        for (Timer timer : scheduledTasks.values()) {
            timer.cancel();
        }
        scheduledTasks.clear();
        
        if (repeatingTasks != null) {
            for (Timer timer : repeatingTasks.values()) {
                timer.cancel();
            }
            repeatingTasks.clear();
        }
    }
    
    /**
     * Exposed to Rhino so that its public methods become app.* in JS; it mirrors the Lua table but
     * has no timer or time functions.
     */
    public static class JSAppBridge {
        private PluginScriptEngine engine;
        private String pluginId;
        private File pluginDir;
        
        public JSAppBridge(PluginScriptEngine engine, String pluginId, File pluginDir) {
            this.engine = engine;
            this.pluginId = pluginId;
            this.pluginDir = pluginDir;
        }
        
        public void speak(String text) { engine.speak(text); }
        public void stopSpeak() { engine.stopSpeak(); }
        public void setSpeechRate(float rate) { engine.setSpeechRate(rate); }
        public void beep() { engine.beep(); }
        public void showToast(String text) { engine.showToast(text); }
        public void openUrl(String url) { engine.openUrl(url); }
        public void openApp(String packageName) { engine.openApp(packageName); }
        /**
         * Resolves the path against the plugin directory, as the Lua playMusic does.
         */
        public void playMusic(String path) { engine.playMusic(pluginDir.getAbsolutePath() + "/" + path); }
        public void pauseMusic() { engine.pauseMusic(); }
        public void resumeMusic() { engine.resumeMusic(); }
        public void stopMusic() { engine.stopMusic(); }
        public void setVolume(float vol) { engine.setVolume(vol); }
        
        public String getSetting(String key) {
            String value = engine.getPluginSetting(pluginId, key);
            // A missing setting becomes "", matching the Lua getSetting.
            return value != null ? value : "";
        }
        
        public void setSetting(String key, String value) {
            engine.setPluginSetting(pluginId, key, value);
        }
        
        /**
         * File paths are passed on unresolved, and a failed read gives null to the script.
         */
        public String readFile(String filePath) { return engine.readFile(filePath); }
        public boolean writeFile(String filePath, String content) { return engine.writeFile(filePath, content); }
        public String getPluginDataDir() { return pluginDir.getAbsolutePath(); }
        public void createView(String viewConfig) { engine.createView(pluginId, viewConfig); }
        public void updateView(String viewId, String viewConfig) { engine.updateView(pluginId, viewId, viewConfig); }
        public void showFilePicker(String filter) { engine.showFilePicker(filter); }
        public void openPluginSettings() { engine.openPluginSettings(); }
    }
}
