/*
 * Checks the generated view-binding classes for the main and splash layouts. inflate must expose
 * each id'd view as the same object that findViewById returns, and inflating with a parent must
 * place the root under it. bind on a view tree lacking a required view must throw a
 * NullPointerException whose message names one missing id as package:id/name. Views are built from
 * Robolectric's application context, with no activity.
 */
package com.example.jrmouse

import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.TextView
import com.example.jrmouse.databinding.ActivityMainBinding
import com.example.jrmouse.databinding.ActivitySplashBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ViewBindingsTest {

    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun inflateBindsEveryViewOfItsLayout() {
        val main = ActivityMainBinding.inflate(LayoutInflater.from(context))
        val root = main.root
        assertSame(root.findViewById(R.id.appVersionText), main.appVersionText)
        assertSame(root.findViewById(R.id.connectButton), main.connectButton)
        assertSame(root.findViewById(R.id.connectionScreen), main.connectionScreen)
        assertSame(root.findViewById(R.id.connectionsContainer), main.connectionsContainer)
        assertSame(root.findViewById(R.id.serverInput), main.serverInput)
        assertSame(root.findViewById(R.id.statusText), main.statusText)
        assertSame(root.findViewById(R.id.webView), main.webView)

        val parent = FrameLayout(context)
        // Passing true attaches the inflated root to parent, which the next assert checks.
        val splash = ActivitySplashBinding.inflate(LayoutInflater.from(context), parent, true)
        assertSame(parent, splash.root.parent)
        assertSame(splash.root.findViewById(R.id.splashVersionText), splash.splashVersionText)
    }

    @Test
    fun bindingALayoutWithoutAViewNamesItsId() {
        val layout = FrameLayout(context)
        // Only appVersionText is present, so binding fails, and the message names connectButton
        // alone rather than every missing view.
        layout.addView(TextView(context).apply { id = R.id.appVersionText })
        val main = assertThrows(NullPointerException::class.java) { ActivityMainBinding.bind(layout) }
        assertEquals("Missing required view with ID: com.example.jrmouse:id/connectButton", main.message)

        // An empty layout has no splashVersionText, so binding throws and names that id.
        val splash = assertThrows(NullPointerException::class.java) { ActivitySplashBinding.bind(FrameLayout(context)) }
        assertEquals("Missing required view with ID: com.example.jrmouse:id/splashVersionText", splash.message)
    }
}
