/*
 * Tests a console that prints each log call as "[tag/level] message", first on stdout and then
 * across a Zipline bridge in both directions. The anonymous subclass records output lines and
 * close calls in the shared lines and closed fields, which the bridge tests assert on.
 */
package dev.obdezo.console

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class ObdezoConsoleTest {
  private val adapter = ObdezoConsole.Companion.Adapter(listOf(), ObdezoConsole::class.qualifiedName!!)
  private val lines = mutableListOf<String>()
  private var closed = false
  private val console = object : DefaultObdezoConsole("app") {
    override fun output(line: String) {
      lines += line
    }

    override fun close() {
      closed = true
    }
  }

  /**
   * Restores the original System.out in finally, so a failing block cannot leave later tests
   * writing into the buffer.
   */
  private fun stdout(block: () -> Unit): String {
    val out = System.out
    val buffer = ByteArrayOutputStream()
    System.setOut(PrintStream(buffer, true))
    try {
      block()
    } finally {
      System.setOut(out)
    }
    return buffer.toString()
  }

  @Test fun logPrintsTaggedLine() {
    val printed = stdout {
      DefaultObdezoConsole().log("warn", "disk full")
      DefaultObdezoConsole("app").log("info", "up")
    }
    // The printed text ends with a line separator, so lines() yields a trailing empty string that
    // dropLast(1) removes.
    assertEquals(listOf("[Obdezo/warn] disk full", "[app/info] up"), printed.lines().dropLast(1))
  }

  @Test fun subclassOutputGetsLineInsteadOfStdout() {
    assertEquals("", stdout { console.log("warn", "disk full") })
    assertEquals(listOf("[app/warn] disk full"), lines)
  }

  @Test fun guestCallsReachBoundConsole() = withZipline {
    bind<ObdezoConsole>("console", console, adapter)
    assertEquals("""{"success":{}}""", guestCall("console", "nt00cM2P", listOf("warn", "disk full")))
    assertEquals(listOf("[app/warn] disk full"), lines)
    // An unknown function name comes back to the guest as a failure envelope rather than throwing
    // in the host.
    assertTrue(guestCall("console", "unknown", listOf()).startsWith("""{"failure":"""))
    guestCall("console", "moYx+T3e", listOf())
    assertTrue(closed)
    assertFalse("console" in serviceNames)
  }

  @Test fun takenConsoleSendsCallsAcrossBridge() = withZipline {
    // Stubs the inbound channel in JavaScript to record each parsed call and answer success, so
    // calls from take are captured without a real guest service.
    quickJs.evaluate(
      """globalThis.calls = [];
      globalThis.app_cash_zipline_inboundChannel = {
        call(json) { calls.push(JSON.parse(json)); return '{"success":{}}'; },
      };"""
    )
    val remote = take<ObdezoConsole>("remote", adapter = adapter)
    remote.log("warn", "disk full")
    remote.close()
    assertEquals(
      """[{"service":"remote","function":"nt00cM2P","args":["warn","disk full"]},""" +
        """{"service":"remote","function":"moYx+T3e","args":[]}]""",
      quickJs.evaluate("JSON.stringify(calls)")
    )
  }
}
