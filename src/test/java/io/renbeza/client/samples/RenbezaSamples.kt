package io.renbeza.client.samples

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/**
 * The samples' start: runs the sample -Dsample=NAME with -Dargs="ARGS" (its constructor's
 * arguments, see SampleRunner) against the Renbeza app stand-in, whose settings -Dsettings="KEY=VALUE;..."
 * changes, and prints what the sample logs (-Dlog: the SDK's log too). Not part of the normal test run (see README).
 */
@RunWith(RobolectricTestRunner::class)
class RenbezaSamples {

    @Test
    fun run() {
        val sample = System.getProperty("sample", "CapabilitiesPrinter")
        val args = System.getProperty("args", "").split(" ").filter { it.isNotEmpty() }
        val settings = System.getProperty("settings", "").split(";").filter { it.contains("=") }
                .associate { it.substringBefore("=").trim() to it.substringAfter("=").trim() }
        if (System.getProperty("log") != null) ShadowLog.stream = System.out
        println("> $sample $args $settings")
        SampleRunner.run(sample, args, settings).forEach { println("  $it") }
    }
}
