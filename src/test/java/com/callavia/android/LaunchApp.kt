package com.callavia.android

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.callavia.android.appsetup.AppSetupActivity
import com.callavia.android.db.Prefs
import java.io.File
import java.io.FileOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.security.Key
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowAlertDialog

/**
 * Starts the app as a user does: the real AppSetupActivity under Robolectric (the host), pointed
 * at the stub server through the admin base-URL setting, with the intent given by system
 * properties (launch.url: a VIEW link; launch.extras: k=v,k=v notification extras). It follows
 * the activities the app starts until it settles, prints the one it lands on with its visible
 * texts and writes a PNG of it. The app's stored state (every preferences file, the databases,
 * the [TestKeyStore] keys) is kept in launch.state between runs, so a second run is a second
 * start; launch.taps taps views by their text in turn (in a dialog, a popup or the screen; Allow or
 * Don't allow answers the system's permission dialog; "type:TEXT" fills the first empty field);
 * launch.qualifiers sets the device, e.g. a tablet. Run it with ./start.sh.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class LaunchApp {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val state = File(System.getProperty("launch.state") ?: "target/app-state").absoluteFile

    @Test
    fun launch() {
        System.getProperty("launch.qualifiers")?.takeIf { it.isNotEmpty() }?.let { RuntimeEnvironment.setQualifiers(it) }
        restoreState()
        Prefs.setAdminBaseUrl(System.getProperty("launch.base") ?: "http://127.0.0.1:8080/")
        val intent = Intent(context, AppSetupActivity::class.java)
        System.getProperty("launch.url")?.takeIf { it.isNotEmpty() }?.let {
            intent.action = Intent.ACTION_VIEW
            intent.data = Uri.parse(it)
        }
        System.getProperty("launch.extras")?.split(",")?.filter { it.contains("=") }?.forEach {
            intent.putExtra(it.substringBefore("="), it.substringAfter("="))
        }
        var controller: ActivityController<out Activity> =
            Robolectric.buildActivity(AppSetupActivity::class.java, intent).setup()
        val app = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
        val seconds = (System.getProperty("launch.seconds") ?: "30").toLong()
        // Runs the app until nothing new has started for 4 s, following the activities it starts.
        fun settle() {
            var quietSince = System.currentTimeMillis()
            val end = System.currentTimeMillis() + seconds * 1000
            while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 4000) {
                // The app's clock runs with real time, so its delays and frames come due.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
                Thread.sleep(20)
                val next = app.nextStartedActivity ?: continue
                val cls = next.component?.className?.let { Class.forName(it) } ?: continue
                if (!Activity::class.java.isAssignableFrom(cls)) continue
                println("Started ${cls.name}")
                @Suppress("UNCHECKED_CAST")
                controller = Robolectric.buildActivity(cls as Class<Activity>, next).setup()
                quietSince = System.currentTimeMillis()
            }
        }
        settle()
        // The system's permission dialog: the app's last request until it is answered.
        var answered: ShadowActivity.PermissionsRequest? = null
        fun permissionRequest() = shadowOf(controller.get()).lastRequestedPermission?.takeIf { it !== answered }
        // launch.taps: texts of the views to tap in turn, as a user would (a|b|c).
        System.getProperty("launch.taps")?.split("|")?.filter { it.isNotEmpty() }?.forEach { text ->
            val request = permissionRequest()
            if (request != null && (text.equals("Allow", true) || text.equals("Don't allow", true))) {
                answered = request
                val allow = text.equals("Allow", true)
                if (allow) app.grantPermissions(*request.requestedPermissions)
                println("Tap \"$text\" (${request.requestedPermissions.joinToString()})")
                controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    IntArray(request.requestedPermissions.size) { if (allow) PERMISSION_GRANTED else PERMISSION_DENIED })
                settle()
                return@forEach
            }
            if (text.startsWith("type:")) {
                // Types into the first empty field on screen, as a user fills a form in order.
                val field = findEmptyField(controller.get().window.decorView) ?: error("no empty field for \"$text\"")
                field.setText(text.removePrefix("type:"))
                println("Type \"${text.removePrefix("type:")}\"")
                return@forEach
            }
            val roots = listOfNotNull(ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }?.window?.decorView,
                app.latestPopupWindow?.takeIf { it.isShowing }?.contentView, controller.get().window.decorView)
            val label = roots.firstNotNullOfOrNull { findText(it, text) } ?: error("no visible view \"$text\"")
            // A tap lands on the label's nearest clickable view, such as a tab around its text.
            val view = generateSequence(label) { it.parent as? View }.firstOrNull { it.isClickable } ?: label
            println("Tap \"$text\"")
            view.performClick()
            settle()
        }
        val activity = controller.get()
        println("Landed on ${activity.javaClass.name}")
        val root = activity.window.decorView
        visibleTexts(root).filter { it.isNotBlank() }.forEach { println("  text: $it") }
        permissionRequest()?.let { println("  dialog: Allow ${it.requestedPermissions.joinToString()}? Allow / Don't allow") }
        ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }?.window?.decorView?.let { dialog ->
            visibleTexts(dialog).filter { it.isNotBlank() }.forEach { println("  dialog: $it") }
        }
        val out = File(System.getProperty("launch.png") ?: "target/launch.png").absoluteFile
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        out.parentFile?.mkdirs()
        FileOutputStream(out).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot ${root.width}x${root.height} -> $out")
        saveState()
    }

    private fun findText(v: View, text: String): View? = when {
        v.visibility != View.VISIBLE -> null
        v is TextView && (v.text.toString().equals(text, true) || v.text.lines().first().equals(text, true)) -> v
        v.contentDescription?.toString().equals(text, true) -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { findText(v.getChildAt(it), text) }
        else -> null
    }

    private fun findEmptyField(v: View): EditText? = when {
        v.visibility != View.VISIBLE -> null
        v is EditText -> v.takeIf { it.text.isEmpty() }
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { findEmptyField(v.getChildAt(it)) }
        else -> null
    }

    /** The app's preferences files by name: the default one and those of its modules. */
    private fun preferenceFiles() =
        File(context.dataDir, "shared_prefs").list().orEmpty().map { it.removeSuffix(".xml") }

    private fun restoreState() {
        val prefsFile = File(state, "preferences.bin")
        if (!prefsFile.exists()) return
        @Suppress("UNCHECKED_CAST")
        val saved = ObjectInputStream(prefsFile.inputStream()).use { it.readObject() as Map<String, Map<String, Any?>> }
        saved.forEach { (name, values) ->
            val editor = context.getSharedPreferences(name, Context.MODE_PRIVATE).edit()
            values.forEach { (k, v) ->
                @Suppress("UNCHECKED_CAST")
                when (v) {
                    is String -> editor.putString(k, v)
                    is Boolean -> editor.putBoolean(k, v)
                    is Int -> editor.putInt(k, v)
                    is Long -> editor.putLong(k, v)
                    is Float -> editor.putFloat(k, v)
                    is Set<*> -> editor.putStringSet(k, v as Set<String>)
                }
            }
            editor.commit()
        }
        File(state, "databases").listFiles()?.forEach { it.copyTo(context.getDatabasePath(it.name), true) }
        @Suppress("UNCHECKED_CAST")
        File(state, "keys.bin").takeIf { it.exists() }?.let { f ->
            TestKeyStore.stored.putAll(ObjectInputStream(f.inputStream()).use { it.readObject() as Map<String, Key> })
        }
    }

    private fun saveState() {
        state.mkdirs()
        val all = HashMap<String, HashMap<String, Any?>>()
        preferenceFiles().forEach { name ->
            all[name] = HashMap(context.getSharedPreferences(name, Context.MODE_PRIVATE).all.mapValues { (_, v) ->
                if (v is Set<*>) HashSet(v) else v
            })
        }
        ObjectOutputStream(File(state, "preferences.bin").outputStream()).use { it.writeObject(all) }
        val dbs = File(state, "databases").apply { mkdirs() }
        context.databaseList().forEach { context.getDatabasePath(it).copyTo(File(dbs, it), true) }
        ObjectOutputStream(File(state, "keys.bin").outputStream()).use { it.writeObject(HashMap(TestKeyStore.stored)) }
    }
}
